/*
 * Hosts one cross-promo ad view full screen and forwards its events to the CrossPromoClient
 * singleton. onCreate applies the orientation from the launching intent's "rotation" extra, builds
 * the view from the same extras and wraps it in a full-size layout; if that throws, it reports
 * onAdFailed, which closes the activity. finish shuts the view down before closing, and the close
 * and failure callbacks both end by calling finish.
 */
package com.sysafen.api.crosspromo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.RelativeLayout;

import org.json.JSONObject;

@SuppressLint("LongLogTag")
public class CrossPromoActivity extends Activity implements CrossPromoAdViewListener
{
	CrossPromoAdView m_view;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	Log.d("fgl.sdk.api.CrossPromoActivity", "onCreate");
    	
    	// Orientation is requested before super.onCreate; a null extras bundle throws here and is
    	// swallowed, leaving the orientation unchanged.
    	try
    	{
    		setRequestedOrientation(getIntent().getExtras().getInt("rotation"));
    	}
    	catch (Exception e)
    	{
    	}
    	
        super.onCreate(savedInstanceState);

        try
        {
	        m_view = new CrossPromoAdView(this, getIntent().getExtras(), this);
	        
	        // make it full screen
	        RelativeLayout relativeLayout = new RelativeLayout(this);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            relativeLayout.addView(m_view, params);
            setContentView(relativeLayout);
        }
        catch (Exception e)
        {
			Log.d("fgl.sdk.api.CrossPromoActivity", "exception in onCreate: " + e.toString());
			e.printStackTrace();        	
			// If the constructor itself threw, m_view is still null, so the client receives null
			// as the view.
			onAdFailed(m_view);
        }
    }
    
    @Override
    public void finish()
    {
		Log.d("fgl.sdk.api.CrossPromoActivity", "finish");

    	try
    	{		
    		// Clearing m_view after shutdown makes a repeated finish call skip the shutdown.
    		if (m_view != null)
    		{
    			m_view.shutdown();
    			m_view = null;
    		}
    	}
    	catch (Exception e)
    	{
			Log.d("fgl.sdk.api.CrossPromoActivity", "exception in finish: " + e.toString());
			e.printStackTrace();    		
    	}
    	
    	super.finish();
    }

	@Override
	public void onViewClosed(CrossPromoAdView view)
	{
		CrossPromoClient.getInstance().onViewClosed(view);
		finish();
	}

	@Override
	public void onAdOpened(CrossPromoAdView view, JSONObject ad)
	{
		CrossPromoClient.getInstance().onAdOpened(view, ad);
	}

	@Override
	public void onAdClicked(CrossPromoAdView view, JSONObject ad)
	{
		CrossPromoClient.getInstance().onAdClicked(view, ad);
	}

	@Override
	public void onAdFailed(CrossPromoAdView view)
	{
		CrossPromoClient.getInstance().onAdFailed(view);
		finish();
	}
}
