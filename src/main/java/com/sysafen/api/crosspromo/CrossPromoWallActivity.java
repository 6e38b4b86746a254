/*
 * Shows the more-games wall. onCreate applies the "rotation" orientation, keeps an optional
 * ResultReceiver from the "fgl_wall_receiver" extra, inflates a layout looked up by name at
 * runtime, wires the close button and registers itself as the wall list's listener. A row tap
 * arrives in onAppClicked, which either launches an installed game or opens its store page, logs a
 * session event and finishes. finish sends RESULT_DISMISSED to the receiver, when there is one,
 * before closing, and m_bDismissed keeps a close and an app tap from both acting.
 */
package com.sysafen.api.crosspromo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.tracking.EnhanceEvent;

import org.json.JSONObject;

@SuppressLint("LongLogTag")
public class CrossPromoWallActivity extends Activity implements CrossPromoWallListListener
{
	/**
	 * Sent from finish whenever a receiver is present, whether the wall was closed or an app was
	 * tapped.
	 */
	public static final int RESULT_DISMISSED = 101;

	/**
	 * Set by the first close or app tap; later taps are ignored so finish and launch happen once.
	 * A tap whose launch fails clears it again, so the wall can still be closed.
	 */
	boolean m_bDismissed;
	CrossPromoAdView m_view;
	ResultReceiver m_resultReceiver;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	Log.d("fgl.sdk.api.CrossPromoWallActivity", "onCreate");
    	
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
        	// A missing extra leaves the receiver null, and finish then reports nothing.
        	m_resultReceiver = (ResultReceiver) getIntent().getParcelableExtra("fgl_wall_receiver");
        }
        catch (Exception e)
        {
        }
        
        try
        {
	        // Layout and ids are found by resource name, so the host app must ship resources with
	        // these names; a missing one throws, is logged below, and leaves the wall without a
	        // working close button or list events.
	        setContentView(this.getResources().getIdentifier("fgl_moregames_wall", "layout",  this.getPackageName()));
	        
	        ImageView closeButton = (ImageView)findViewById(getResources().getIdentifier("fgl_moreGamesWallClose", "id", getPackageName()));
	        closeButton.setOnClickListener(new View.OnClickListener()
	        {
	        	@Override
				public void onClick(View v)
	        	{
					if (!m_bDismissed)
					{
						Log.d("fgl.sdk.api.CrossPromoWallActivity", "dismiss");
						m_bDismissed = true;
						finish();
					}
				}
			});
	        closeButton.setClickable(true);
	        
	        CrossPromoWallList wallList = (CrossPromoWallList)findViewById(this.getResources().getIdentifier("fgl_moreGamesWallList", "id", getPackageName()));
	        wallList.setEventListener(this);
        }
        catch (Exception e)
        {
			Log.d("fgl.sdk.api.CrossPromoWallActivity", "exception in onCreate: " + e.toString());
			e.printStackTrace();        	
        }
    }
    
    @Override
    public void finish()
    {
		Log.d("fgl.sdk.api.CrossPromoWallActivity", "finish");

    	try
    	{		
    		if (m_view != null)
    		{
    			m_view.shutdown();
    			m_view = null;
    		}
    		
    		Bundle bundleData = new Bundle();
    		if (m_resultReceiver != null)
    			m_resultReceiver.send(RESULT_DISMISSED, bundleData);
    	}
    	catch (Exception e)
    	{
			Log.d("fgl.sdk.api.CrossPromoWallActivity", "exception in finish: " + e.toString());
			e.printStackTrace();    		
    	}
    	
    	super.finish();
    }
    
    @Override
    public void onAppClicked(JSONObject app)
    {
    	// A tap after a close or an earlier tap is ignored.
    	if (m_bDismissed)
    		return;
    	
		try
		{			
			Log.d("fgl.sdk.api.CrossPromoWallActivity", "onAppClicked");
			// Set before any work so a second tap during the launch does nothing.
			m_bDismissed = true;

	    	String strPackageName = app.getString("packagename");

			// "_installed" is written by CrossPromoWallList for apps it found on the device.
			if (app.has("_installed"))
			{
				// the user clicked the button of an already installed game, launch it
				Log.d("fgl.sdk.api.CrossPromoWallActivity", "launch game: " + strPackageName);
				
		    	EnhanceEvent.getInstance().logSessionEvent("e_crosspromo_open", "wall", strPackageName);
		    	
		    	PackageManager pm = getPackageManager();
		    	// launch
		        Intent it = pm.getLaunchIntentForPackage(strPackageName);
		        // A package with no launch intent starts nothing, but the wall still finishes
		        // below.
		        if (it != null)
		        	startActivity(it);
			}
			else
			{
				// the user clicked the button of a not-yet-installed game, send them to the store
				Log.d("fgl.sdk.api.CrossPromoWallActivity", "install game: " + strPackageName);
				
				String strInstallLink = null;

		    	final String strGoogleHttpsPrefix = "https://play.google.com/store/apps/details?";
		    	final String strAmazonHttpPrefix = "http://www.amazon.com/gp/mas/dl/android?";

				// select install link to use
				String strMarket = Enhance.getAppMarket();
				// On the amazon market with an Amazon link, that link is used; otherwise a
				// non-empty "install_link_moregames" wins, then "install_link", whose absence
				// throws and leaves the wall open with the flag cleared.
				if (strMarket != null && strMarket.equals("amazon") && app.has("install_link_amazon"))
				{
					// amazon market
					strInstallLink = app.getString("install_link_amazon");
				}
				else
				{
					// anything else
					if (app.has("install_link_moregames"))
						strInstallLink = app.getString("install_link_moregames");
					
					if (strInstallLink == null || strInstallLink.length() == 0)
						strInstallLink = app.getString("install_link");
				}

				Log.d("fgl.sdk.api.CrossPromoWallActivity", "install link: " + strInstallLink);
				
		    	if (strInstallLink.startsWith(strGoogleHttpsPrefix) == true)
		    	{
		    		strInstallLink = "market://details?" + strInstallLink.substring(strGoogleHttpsPrefix.length());
		    		Log.d("fgl.sdk.api.CrossPromoWallActivity", "rewritten as market link: " + strInstallLink);
		    	}
		    	else if (strInstallLink.startsWith(strAmazonHttpPrefix) == true)
		    	{
		    		strInstallLink = "amzn://apps/android?" + strInstallLink.substring(strAmazonHttpPrefix.length());
		    		Log.d("fgl.sdk.api.CrossPromoWallActivity", "rewritten as amzn link: " + strInstallLink);
		    	}

				EnhanceEvent.getInstance().logSessionEvent("e_crosspromo_install", "wall", strPackageName);
				// The event and tracking happen before startActivity, so if the store intent then
				// throws they are already recorded while the wall stays open.
				CrossPromoClient.getInstance().trackInstalledApp(app);
				
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(strInstallLink));
				startActivity(intent);
			}
			
			finish();
		}
		catch (Exception e)
		{
			Log.d("fgl.sdk.api.CrossPromoWallActivity", "exception in onAppClicked: " + e.toString());
			e.printStackTrace();			
			m_bDismissed = false;
		}
    }
}
