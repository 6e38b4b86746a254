/*
 * Shows cross-promotion interstitials through the shared cross-promo client, provided
 * CommonFGLCrossPromo started that client and interstitials may be shown. The constructor attaches
 * a listener that records readiness in m_isInterstitialReady and passes each client event on as
 * the matching lifecycle notification of the base class. Showing depends on that recorded flag
 * rather than asking the client. Network reconnects are forwarded to the client once this class is
 * configured. CommonFGLCrossPromo has to be constructed first, because its instance is
 * dereferenced here without a null check.
 */
package com.sysafen.thirdparty.interstitial;

import com.sysafen.api.crosspromo.CrossPromoClient;
import com.sysafen.enhance.Log;
import com.sysafen.enhance.sdks.implementation.InterstitialAdSdk;
import com.sysafen.thirdparty.common.CommonFGLCrossPromo;

public class InterstitialFGLCrossPromo extends InterstitialAdSdk
{
	/**
	 * True once the listener has been attached; it gates both showing and the network forwarding.
	 */
	boolean m_isConfigured;
	/**
	 * Written only by the listener: set by onAdReady and cleared by onAdUnavailable, so it
	 * reflects the later of those two events.
	 */
	boolean m_isInterstitialReady;
	
	public InterstitialFGLCrossPromo ()
    {
		// Both the shared client setup and the interstitial show permission are required;
		// otherwise no listener is attached and every show request fails.
		if (! CommonFGLCrossPromo.getInstance().isConfigured() || !InterstitialAdSdk.canShow()) {
    		logDebug("interstitials not configured");
    	}
    	else {
    		try {
    			// Attaching this listener is the only setup step here; the client itself was
    			// started by CommonFGLCrossPromo.
    			CrossPromoClient.getInstance().setInterstitialListener(new CrossPromoClient.AdListener() {
    				
    				@Override
					public void onAdReady()
    				{
    	                logDebug("interstitial: onAdReady");
    					// Recorded before the base class is notified, so a show request made
    					// during that notification already sees the ad as ready.
    					m_isInterstitialReady = true;
    	        		InterstitialFGLCrossPromo.this.onInterstitialReady();
    	            }

    				@Override
					public void onAdUnavailable()
    				{
    	                logDebug("interstitial: onAdUnavailable");
    	                m_isInterstitialReady = false;
    	        		InterstitialFGLCrossPromo.this.onInterstitialUnavailable();
    	            }
    	            
    				@Override
					public void onAdShowing()
    				{
    	                logDebug("interstitial: onAdShowing");
    	        		InterstitialFGLCrossPromo.this.onInterstitialShowing();
    	            }
    	            
    				@Override
					public void onAdFailedToShow()
    				{
    	                logDebug("interstitial: onAdFailedToShow");
    	        		// Failed shows reported by the client reach the base class through the
    	        		// same notification that showInterstitialAd uses for its own refusals.
    	        		InterstitialFGLCrossPromo.this.onInterstitialFailedToShow();
    	            }
    	            
    				@Override
					public void onAdCompleted()
    				{
    	                logDebug("interstitial: onAdCompleted");
    	        		InterstitialFGLCrossPromo.this.onInterstitialCompleted();
    				}
    					
    				@Override
					public void onAdClicked() {
    	                logDebug("interstitial: onAdClicked");
    	        		InterstitialFGLCrossPromo.this.onInterstitialClicked();
    	            }
    				
    				@Override
					public void onAppInstall(String pkgName) {
    	                // Only logged; no lifecycle notification corresponds to an install.
    	                logDebug("interstitial: onAppInstall: " + pkgName);
    	            }
    			});
	            
	            
	            m_isConfigured = true;
				
	    	} catch (Exception ex) {
		            logError("exception while initializing: " + ex.toString());
		        } catch (Error er) {
		            logError("error while initializing: " + er.toString());
		        }
    	}
    }
	
	// ---------------------------------------------------------------------------------------------
	@Override
    public boolean showInterstitialAd (){
        // The overload below does not use the placement.
        return showInterstitialAd(null);
	}
		    
    // ---------------------------------------------------------------------------------------------
    @Override
    public boolean showInterstitialAd (String placement){
    	if (m_isConfigured) {
    		try {
    			// Showing does not clear the flag here; it changes only when the client calls
    			// onAdReady or onAdUnavailable.
    			if (m_isInterstitialReady) {
	    			logDebug("show");
	    			// Returning true means the client was asked to show; the outcome arrives later
	    			// through onAdShowing, onAdFailedToShow or onAdCompleted.
	    			CrossPromoClient.getInstance().showAdWithActivity();
	    			return true;
    			}
    			else {
    				logDebug("no ad is currently ready");
    				onInterstitialFailedToShow();
    			}
    		}
	    	catch (Exception ex){
	    		logError("exception showing Admob ad: " + ex.toString(), ex);
	    		onInterstitialFailedToShow();
	        }
	        catch (Error er) {
	        	logError("error showing Admob ad: " + er.toString(), er);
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
        return "FGLCrossPromo";
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public String getSdkVersion ()
    {
    	String ver = "0.0.0";
		try {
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
	public void networkIsConnected() {
		if (m_isConfigured) {
			// Skipped while unconfigured, so reconnects that happen before a successful setup are
			// not passed to the client.
			CrossPromoClient.getInstance().networkIsConnected();
		}
	}
}
