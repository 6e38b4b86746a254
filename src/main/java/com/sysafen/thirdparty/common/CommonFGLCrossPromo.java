/*
 * Starts the cross-promotion client once, when a feed URL is present in the manifest metadata and
 * either interstitial or overlay ads are allowed to show. The first constructed object becomes the
 * static instance that getInstance returns. The cross-promo interstitial class reads that instance
 * to decide whether it may attach its listener. Activity resumes are forwarded to the client.
 */
package com.sysafen.thirdparty.common;

import android.app.Activity;

import com.sysafen.api.crosspromo.CrossPromoClient;
import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.Log;
import com.sysafen.enhance.sdks.implementation.CommonSdk;
import com.sysafen.enhance.sdks.implementation.InterstitialAdSdk;
import com.sysafen.enhance.sdks.implementation.OverlayAdSdk;

public class CommonFGLCrossPromo extends CommonSdk
{
    /**
     * Holds the first constructed object even when setup was skipped or failed; null before any
     * construction.
     */
    static CommonFGLCrossPromo m_instance;
    
	boolean m_configured;
	
    // ---------------------------------------------------------------------------------------------
    public static CommonFGLCrossPromo getInstance ()
    {
		return m_instance;
    }

    // ---------------------------------------------------------------------------------------------
    public CommonFGLCrossPromo ()
    {
    	// Only the first construction reads metadata and starts the client; later ones stay
    	// unconfigured.
    	if (m_instance == null) {
			// ----------------------------------
			// read config from Meta Data in AndroidManifest.xml
			String feedUrl = Enhance.getStringMetadata("fgl.crosspromo.feed");
			
			m_instance = this;

			// The feed URL alone is not enough: if neither interstitials nor overlays can show,
			// the client is never created.
			if (feedUrl != null && (InterstitialAdSdk.canShow() || OverlayAdSdk.canShow())) {
				try {
					logDebug( "initialize SDK" );
					
					// Requires a foreground activity; m_configured is set only if this call
					// returns normally.
					CrossPromoClient.onCreate(Enhance.getForegroundActivity());
					
					m_configured = true;
				}
				catch (Exception ex) {
					logError( "exception initializing FGL crosspromo: " + ex.toString(), ex );
				}
				catch (Error er) {
					logError( "error initializing FGL crosspromo: " + er.toString(), er );
				}
			}
			else {
				logDebug( "not configured" );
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
        return "FGLCrossPromo";
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public String getSdkVersion ()
    {
    	String ver = "0.0.0";
		try {
			// Always yields the fixed string "1.0.0".
			ver = "1.0.0";
        }
    	catch (Exception ex) {
    		Log.e("fgl.sdk.fgl_crosspromo", "exception getting version: " + ex.toString(), ex);
	    }
	    catch (Error er) {
    		Log.e("fgl.sdk.fgl_crosspromo", "error getting version: " + er.toString(), er);
	    }
	        
        return ver;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public String getSdkId ()
    {
        return "fgl_crosspromo";
    }
	
	// ---------------------------------------------------------------------------------------------
	@Override
	public void activityOnResume(Activity activity) {
    	// Forwarded on every resume, without checking m_configured.
    	CrossPromoClient.onResume(activity);
	}	
	
}
