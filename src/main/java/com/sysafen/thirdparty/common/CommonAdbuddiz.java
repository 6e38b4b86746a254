/*
 * Sets up the AdBuddiz library once for the app and exposes the result to the interstitial and
 * rewarded ad classes through a static instance. The first constructed object claims the static
 * slot and does all the configuration; any later construction leaves both the slot and the library
 * untouched. Setup needs a publisher key in the manifest metadata and at least one of the
 * interstitial or rewarded enable flags.
 */
package com.sysafen.thirdparty.common;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.Log;
import com.sysafen.enhance.sdks.implementation.CommonSdk;
import com.sysafen.enhance.sdks.implementation.InterstitialAdSdk;
import com.sysafen.enhance.sdks.implementation.RewardedAdSdk;

import fgl.com.purplebrain.adbuddiz.sdk.AdBuddiz;
import fgl.com.purplebrain.adbuddiz.sdk.AdBuddizLogLevel;

public class CommonAdbuddiz extends CommonSdk
{
    /**
     * Set by the first constructor call whether or not configuration succeeds, so getInstance can
     * return an unconfigured object; null until then.
     */
    static CommonAdbuddiz m_instance;
    
	boolean m_configured;
	
    // ---------------------------------------------------------------------------------------------
    public static CommonAdbuddiz getInstance ()
    {
		return m_instance;
    }

    // ---------------------------------------------------------------------------------------------
    public CommonAdbuddiz ()
    {
    	// Guards against a second setup: later instances keep m_configured false and are not the
    	// one getInstance returns.
    	if (m_instance == null) {
			// ----------------------------------
			// read config from Meta Data in AndroidManifest.xml
			String key = Enhance.getStringMetadata("fgl.adbuddiz.publisher_key");
			
			m_instance = this;

			// Skips setup when the key is absent or both ad types are disabled; a key plus either
			// enabled flag is enough.
			if ((! InterstitialAdSdk.getBooleanMetadata("fgl.adbuddiz.interstitials_enable") && ! RewardedAdSdk.getBooleanMetadata("fgl.adbuddiz.rewarded_enable")) || (key == null)) {
				logDebug( "not configured" );
			}
			else {
				try {
					logDebug( "initialize SDK" );
					
					AdBuddiz.setLogLevel(AdBuddizLogLevel.Info);
					AdBuddiz.setPublisherKey(key);

					m_configured = true;
				}
				catch (Exception ex) {
					logError( "exception initializing Adbuddiz: " + ex.toString(), ex );
				}
				catch (Error er) {
					logError( "error initializing Adbuddiz: " + er.toString(), er );
				}
			}
    	}
    }
    
	// ---------------------------------------------------------------------------------------------
    @Override
    public boolean isConfigured () {
    	return m_configured;
    }
    
    // ---------------------------------------------------------------------------------------------
    @Override
    public String getSdkName ()
    {
        return "Adbuddiz";
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public String getSdkVersion ()
    {
    	// Falls back to "0.0.0" if the library call throws.
    	String ver = "0.0.0";
		try {
			ver = AdBuddiz.getVersion();
        }
    	catch (Exception ex){
    		Log.e("fgl.sdk.adbuddiz", "exception in AdBuddiz.getVersion: " + ex.toString(), ex);
	    }
	    catch (Error er) {
    		Log.e("fgl.sdk.adbuddiz", "error in AdBuddiz.getVersion: " + er.toString(), er);
	    }
	        
        return ver;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public String getSdkId ()
    {
        return "adbuddiz";
    }
}
