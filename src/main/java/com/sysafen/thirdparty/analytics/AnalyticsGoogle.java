/*
 * Reports custom events to Google Analytics through one tracker that the constructor builds from a
 * property id in the app manifest metadata. Setup runs once, at construction, and sets
 * m_isConfigured only after every tracker setting succeeds. When the property id is missing or
 * setup threw, both logCustomEvent overloads do nothing. Each event becomes one event hit whose
 * category is the event type, and any parameters are folded into the action and label fields. The
 * reported SDK version comes from the Play services version metadata and is cached after the first
 * call.
 */
package com.sysafen.thirdparty.analytics;

import android.app.Application;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.sdks.implementation.AnalyticsSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

public class AnalyticsGoogle extends AnalyticsSdk
{
	
	/**
	 * True only when the constructor reached its final step; both event methods check it before
	 * touching the tracker.
	 */
	boolean m_isConfigured;
	String m_sdkVersion;
	Tracker m_appTracker;
    
    // ---------------------------------------------------------------------------------------------
    public AnalyticsGoogle ()
    {
    	// ----------------------------------
		// read config from Meta Data in AndroidManifest.xml
		String propId = Enhance.getStringMetadata("fgl.googleanalytics.propertyid");
		// Without a property id no tracker is built, and the instance stays unconfigured with no
		// error logged.
		if (propId != null)
		{
			try
			{
				// A foreground activity must exist at construction time to reach the Application
				// that the analytics instance is bound to.
				Application anApplication = Enhance.getForegroundActivity().getApplication();
				GoogleAnalytics gInstance = GoogleAnalytics.getInstance(anApplication);
				gInstance.enableAutoActivityReports(anApplication);
				// With dry run off, the hits built below are actually dispatched rather than only
				// processed locally.
				gInstance.setDryRun(false);
				m_appTracker = gInstance.newTracker(propId);
				
				m_appTracker.enableAdvertisingIdCollection(true);
				m_appTracker.enableAutoActivityTracking(false);
				m_appTracker.setAnonymizeIp(true);
				// 3000 seconds, which is 50 minutes.
				m_appTracker.setSessionTimeout(3000);
				// A rate of 100 percent keeps every hit instead of sampling some users out.
				m_appTracker.setSampleRate(100);
				
				logDebug( "ready" );
				
				// Set last, so an exception in any earlier call leaves the event methods disabled.
				m_isConfigured = true;
			}
			catch (Exception ex)
			{
				logError( "exception while initializing: " + ex.toString(), ex );
			}
			catch (Error er)
			{
				logError( "error while initializing: " + er.toString(), er );
			}
		}
    }
    
    // ---------------------------------------------------------------------------------------------
    @Override
    public boolean autoEnable ()
    {
    	return true;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public String getSdkName ()
    {
        return "GoogleAnalytics";
    }
    
    // ---------------------------------------------------------------------------------------------
    @Override
    public String getSdkVersion ()
    {
		// Computed once and cached; later calls return the stored string, including the fallback.
		if (m_sdkVersion == null) {
			try {
				int ver = Enhance.getIntMetadata("com.google.android.gms.version");
				// Splits the packed integer by powers of a thousand: 12451000 gives major 12,
				// minor 451 and micro 0, so "12.451.0".
				int major = ver/1000000;
				int minor = (ver/1000)%1000;
				int micro = ver%1000;
				m_sdkVersion = "" + major + "." + minor + "." + micro;
			}
			catch (Exception ex) {
				logError( "exception while logging Google Game Services version: " + ex.toString(), ex );
			}
			catch (Error er) {
				logError( "error while logging Google Game Services version: " + er.toString(), er );
				er.printStackTrace();
			}
			
			// Reached when the metadata read threw, so a caught failure still yields a non-null
			// version.
			if (m_sdkVersion == null) {
				m_sdkVersion = "1.0.0";
			}
		}

        return m_sdkVersion;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public String getSdkId ()
    {
        return "googleanalytics";
    }
    
    // ---------------------------------------------------------------------------------------------
    @Override
    public void logCustomEvent (String eventType)
    {
    	// An unconfigured instance drops the event without logging anything.
    	if (m_isConfigured) {
    		try {
    			if (m_appTracker != null) {
    				try {
    					logDebug("logCustomEvent: " + eventType);
	            		HitBuilders.EventBuilder hBuilder = new HitBuilders.EventBuilder();
		            	
	            		// The event type alone fills the category; action, label and value are
	            		// left unset.
	            		hBuilder.setCategory(eventType);
		            	
	            		m_appTracker.send(hBuilder.build());
    				}
    				catch (Exception ex) {
    					logError( "exception while sending: " + ex.toString(), ex );
    				}
    				catch (Error er) {
    					logError( "exception in while sending: " + er.toString(), er );
    				}
            	}
            	else {
                	logDebug("no app tracker");
            	}
    		}
    		catch (Exception ex) {
            	logError("exception while sending: " + ex.toString(), ex);
            }
            catch (Error er) {
            	logError("error while sending: " + er.toString(), er);
            }
    	}
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void logCustomEvent (String eventType, Map<String, String> customParameters)
    {
		if (m_isConfigured) 
		{
			try {
	    		if (m_appTracker != null) {
	    			try {
	    				logDebug("logCustomEvent: " + eventType + " with: " + customParameters);
	            		HitBuilders.EventBuilder hBuilder = new HitBuilders.EventBuilder();
		            	
	            		hBuilder.setCategory(eventType);
		            	
	            		if (customParameters != null) {
		            		// Two or more parameters cannot each get their own field, so the
		            		// action becomes the marker "multiple" and the label carries the map's
		            		// toString, whose entry order follows the map implementation.
		            		if (customParameters.size() > 1) {
		            			hBuilder.setAction("multiple");
		            			hBuilder.setLabel(customParameters.toString());
		            		}
		            		else {
			            		// This loop runs at most once: a single entry like {level=3} sends
			            		// action "level" and label "3", while an empty map sends the
			            		// category only.
			            		for (Map.Entry<String, String> curParam : customParameters.entrySet()) {
			            		    hBuilder.setAction(curParam.getKey());
			            		    hBuilder.setLabel(curParam.getValue());
			            		}
		            		}
	            		}
	            		
	            		m_appTracker.send(hBuilder.build());
	    			}
	    			catch (Exception ex) {
		            	logError("exception while sending: " + ex.toString(), ex);
		            }
		            catch (Error er) {
	    				logError( "exception while sending: " + er.toString(), er );
	    			}
	            }
	            else {
	            	logDebug("no app tracker");
	            }
			}
			catch (Exception ex) {
            	logError("exception while sending: " + ex.toString(), ex);
            }
            catch (Error er) {
            	logError("error while sending: " + er.toString(), er);
            }
		}
    }

}
