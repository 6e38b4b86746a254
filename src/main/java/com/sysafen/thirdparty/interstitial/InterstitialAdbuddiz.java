/*
 * Shows AdBuddiz interstitials once the shared AdBuddiz setup has succeeded and the interstitial
 * flag in the manifest metadata is on. The constructor starts ad caching and installs a delegate
 * that turns each library callback into the matching interstitial lifecycle notification of the
 * base class. To show, it asks the library whether an ad is ready for the foreground activity.
 * Every path that does not reach showAd reports a failed show and returns false. CommonAdbuddiz
 * must be constructed before this class, because its static instance decides whether anything is
 * set up here.
 */
package com.sysafen.thirdparty.interstitial;

import android.app.Activity;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.Log;
import com.sysafen.enhance.sdks.implementation.InterstitialAdSdk;
import com.sysafen.thirdparty.common.CommonAdbuddiz;

import fgl.com.purplebrain.adbuddiz.sdk.AdBuddiz;
import fgl.com.purplebrain.adbuddiz.sdk.AdBuddizDelegate;
import fgl.com.purplebrain.adbuddiz.sdk.AdBuddizError;

public class InterstitialAdbuddiz extends InterstitialAdSdk
{
	/**
	 * Set only after caching started and the delegate was installed without an exception;
	 * showInterstitialAd refuses to show while it is false.
	 */
	boolean m_isConfigured;
	
	public InterstitialAdbuddiz ()
    {
		// All three are needed: the interstitial flag, an existing CommonAdbuddiz instance, and
		// that instance having configured the library with a publisher key.
		if (! InterstitialAdSdk.getBooleanMetadata("fgl.adbuddiz.interstitials_enable") || (CommonAdbuddiz.getInstance() == null) || ! CommonAdbuddiz.getInstance().isConfigured()) {
    		logDebug("interstitials not configured");
    	}
    	else {
    		try {
    			Activity adActivity = Enhance.getForegroundActivity();
    			// Caching starts against the foreground activity at construction, so ads may be
    			// loading before any show request.
    			AdBuddiz.cacheAds(adActivity);
    			AdBuddiz.setDelegate(new AdBuddizDelegate() {
	    		    @Override
	    		    public void didCacheAd() {
	    		    	logDebug( "interstitial: didCacheAd" );
	    		    	// Each cached ad is reported to the base class as an interstitial becoming
	    		    	// ready.
	    		    	InterstitialAdbuddiz.this.onInterstitialReady();
	    		    }
	
	    		    @Override
	    		    public void didFailToShowAd(AdBuddizError errorCode) {
	    		    	logDebug( "interstitial: didFailToShowAd with errorCode: " + errorCode );
	    		    	// A failure to show is reported as the interstitial being unavailable, not
	    		    	// as a failed show request.
	    		    	InterstitialAdbuddiz.this.onInterstitialUnavailable();
	    		    }
	
	    		    @Override
	    		    public void didShowAd() {
	    		    	logDebug( "interstitial: didShowAd" );
	    		    	InterstitialAdbuddiz.this.onInterstitialShowing();
	    		    }
	
	    		    @Override
	    		    public void didHideAd() {
	    		    	logDebug( "interstitial: didHideAd" );
	    		    	// Hiding the ad ends the interstitial's lifecycle and is reported as
	    		    	// completed.
	    		    	InterstitialAdbuddiz.this.onInterstitialCompleted();
	    		    }
	
	    		    @Override
	    		    public void didClick() {
	    		    	logDebug( "interstitial: didClick" );
	    		    	InterstitialAdbuddiz.this.onInterstitialClicked();
	    		    }
	    		});
    			
    			
    			m_isConfigured = true;
    		}
    		catch (Exception ex) {
				logError( "exception initializing AdBuddiz interstitials: " + ex.toString(), ex );
			}
			catch (Error er) {
				logError( "error initializing AdBuddiz interstitials: " + er.toString(), er );
			}
    	}
    }
	
	// ---------------------------------------------------------------------------------------------
	@Override
    public boolean showInterstitialAd (){
        // The overload below ignores the placement, so both forms behave the same.
        return showInterstitialAd(null);
	}
		    
    // ---------------------------------------------------------------------------------------------
    @Override
    public boolean showInterstitialAd (String placement){
    	if (m_isConfigured) {
            Activity adActivity = Enhance.getForegroundActivity();
    		try {
    			// Readiness is queried from the library at call time rather than tracked from
    			// didCacheAd.
    			if (AdBuddiz.isReadyToShowAd(adActivity)) {
	    			logDebug("show");
	    			AdBuddiz.showAd(adActivity);
	    			// True means the show was started, not that the ad was seen; didShowAd and
	    			// didHideAd report the rest.
	    			return true;
    			}
    			else {
    				logDebug("no ad is currently ready");
    				onInterstitialFailedToShow();
    			}
    		}
	    	catch (Exception ex){
	    		logError("exception showing Adbuddiz ad: " + ex.toString(), ex);
	    		onInterstitialFailedToShow();
	        }
	        catch (Error er) {
	        	logError("error showing Adbuddiz ad: " + er.toString(), er);
	        	onInterstitialFailedToShow();
	        }
        }
    	else {
    		logDebug("not configured");
    		onInterstitialFailedToShow();
    	}
        
        return false;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void forceHide () {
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
    	String ver;
    	try {
    		ver = AdBuddiz.getVersion();
        }
    	catch (Exception ex){
    		Log.e("fgl.sdk.adbuddiz", "exception in AdBuddiz.getVersion: " + ex.toString(), ex);
    		ver = "0.0.0";
	    }
	    catch (Error er) {
    		Log.e("fgl.sdk.adbuddiz", "error in AdBuddiz.getVersion: " + er.toString(), er);
    		ver = "0.0.0";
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
