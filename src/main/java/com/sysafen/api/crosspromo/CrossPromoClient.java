package com.sysafen.api.crosspromo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.sysafen.enhance.Enhance;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cross-promo client. It loads the JSON feed named by the meta-data fgl.crosspromo.feed, prepares
 * one ad at a time from it (the next app that is neither this app nor installed, with its icon and
 * promo image downloaded), and shows that ad full screen or as an overlay strip, or the whole feed
 * as the "more games" wall. Downloads run in the background; their results are handled on the
 * main thread.
 */
@SuppressLint("LongLogTag")
public class CrossPromoClient implements CrossPromoAdViewListener
{
	public interface AdListener
	{
		public void onAdReady();
		public void onAdUnavailable();
		public void onAdShowing();
		public void onAdFailedToShow();
		public void onAdCompleted();
		public void onAdClicked();
		public void onAppInstall(String pkgName);
	}

	public interface OfferwallListener
	{
		public void onCrossPromoOfferwallReady();
		public void onCrossPromoOfferwallUnavailable();
		public void onCrossPromoOfferwallCompleted();
	}

	public enum OverlayMode
	{
		PROMO_IMAGE
	}

	static final String TRACKED_INSTALLS = "tracked_installs";

	static CrossPromoClient m_instance;

	Activity m_activity;
	AdListener m_adListener;
	OfferwallListener m_offerwallListener;
	JSONObject m_jsonFeed;
	/**
	 * Set while the feed or an ad is loading, so only one load runs at a time.
	 */
	boolean m_isLoading;
	/**
	 * Where in the feed's apps the search for the next ad starts.
	 */
	int m_nextAdIndex;
	/**
	 * The ready ad, with its images; null while none is ready.
	 */
	JSONObject m_ad;
	byte[] m_iconImage;
	byte[] m_promoImage;
	ImageView m_overlayView;

	/**
	 * Creates the client and starts loading the feed.
	 */
	public static void onCreate(Activity activity)
	{
		Log.d("fgl.sdk.api.CrossPromoClient", "onCreate");
		m_instance = new CrossPromoClient();
		m_instance.m_activity = activity;
		m_instance.loadFeed();
	}

	public static CrossPromoClient getInstance()
	{
		return m_instance;
	}

	/**
	 * Keeps the resumed activity and reports each tracked app that is now installed.
	 */
	public static void onResume(Activity activity)
	{
		if (m_instance != null)
		{
			m_instance.m_activity = activity;
			m_instance.checkInstalledApps();
		}
	}

	public void setInterstitialListener(AdListener listener)
	{
		m_adListener = listener;
	}

	public void setOfferwallListener(OfferwallListener listener)
	{
		m_offerwallListener = listener;
	}

	public JSONObject getJSONFeed()
	{
		return m_jsonFeed;
	}

	public boolean isAdReady()
	{
		return m_ad != null;
	}

	public boolean isMoreGamesReady()
	{
		return !getFeedApps().isEmpty();
	}

	/**
	 * Loads again what failed to load: the feed, or else an ad.
	 */
	public void networkIsConnected()
	{
		if (m_jsonFeed == null)
			loadFeed();
		else if (m_ad == null)
			loadNextAd();
	}

	// ---------------------------------------------------------------------------------------------
	// Full-screen ad

	public void showAdWithActivity()
	{
		if (m_ad == null)
		{
			Log.d("fgl.sdk.api.CrossPromoClient", "showAdWithActivity: no ad is ready");
			if (m_adListener != null)
				m_adListener.onAdFailedToShow();
			return;
		}

		Intent intent = new Intent(m_activity, CrossPromoActivity.class);
		intent.putExtra("json", m_ad.toString());
		intent.putExtra("coins", Enhance.getIntMetadata("fgl.crosspromo.coins"));
		intent.putExtra("icon", m_iconImage);
		intent.putExtra("promo", m_promoImage);
		intent.putExtra("rotation", m_activity.getRequestedOrientation());
		m_activity.startActivity(intent);
	}

	@Override
	public void onAdOpened(CrossPromoAdView view, JSONObject ad)
	{
		if (m_adListener != null)
			m_adListener.onAdShowing();
	}

	@Override
	public void onAdFailed(CrossPromoAdView view)
	{
		if (m_adListener != null)
			m_adListener.onAdFailedToShow();
	}

	@Override
	public void onAdClicked(CrossPromoAdView view, JSONObject ad)
	{
		trackInstalledApp(ad);
		if (m_adListener != null)
			m_adListener.onAdClicked();
	}

	@Override
	public void onViewClosed(CrossPromoAdView view)
	{
		if (m_adListener != null)
			m_adListener.onAdCompleted();
		loadNextAd();
	}

	// ---------------------------------------------------------------------------------------------
	// More games wall

	/**
	 * Opens the wall; its dismissal reaches the offerwall listener as completed.
	 */
	public void showMoreGames()
	{
		Intent intent = new Intent(m_activity, CrossPromoWallActivity.class);
		intent.putExtra("rotation", m_activity.getRequestedOrientation());
		intent.putExtra("fgl_wall_receiver", new ResultReceiver(new Handler(Looper.getMainLooper()))
		{
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData)
			{
				if (resultCode == CrossPromoWallActivity.RESULT_DISMISSED && m_offerwallListener != null)
					m_offerwallListener.onCrossPromoOfferwallCompleted();
			}
		});
		m_activity.startActivity(intent);
	}

	// ---------------------------------------------------------------------------------------------
	// Overlay

	/**
	 * Shows the ready ad's promo image in the given rectangle of the window's visible display frame,
	 * fading in.
	 * A tap opens the ad full screen. bFlag is not used; the promo image is the only mode.
	 */
	public void showAdOverlay(float left, float top, float right, float bottom, int fadeMillis, boolean bFlag, OverlayMode mode)
	{
		hideAdOverlay(0);

		m_overlayView = new ImageView(m_activity);
		m_overlayView.setImageBitmap(BitmapFactory.decodeByteArray(m_promoImage, 0, m_promoImage.length));
		m_overlayView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showAdWithActivity();
			}
		});

		// The decor view holds the whole window, action bar included: the margins add where the
		// visible frame lies within it.
		ViewGroup decorView = (ViewGroup) m_activity.getWindow().getDecorView();
		Rect frame = new Rect();
		int[] decorLocation = new int[2];
		decorView.getWindowVisibleDisplayFrame(frame);
		decorView.getLocationOnScreen(decorLocation);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)(right - left), (int)(bottom - top));
		params.leftMargin = (int) left + frame.left - decorLocation[0];
		params.topMargin = (int) top + frame.top - decorLocation[1];
		decorView.addView(m_overlayView, params);

		m_overlayView.setAlpha(0f);
		m_overlayView.animate().alpha(1f).setDuration(fadeMillis);
	}

	/**
	 * Prepares the next ad; the overlay shows its promo image once it is ready.
	 */
	public void advanceAdOverlay()
	{
		loadNextAd();
	}

	public void hideAdOverlay(int fadeMillis)
	{
		final ImageView overlayView = m_overlayView;
		m_overlayView = null;
		if (overlayView != null)
		{
			overlayView.animate().alpha(0f).setDuration(fadeMillis).withEndAction(new Runnable()
			{
				@Override
				public void run()
				{
					((ViewGroup) overlayView.getParent()).removeView(overlayView);
				}
			});
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Install tracking

	/**
	 * Remembers, across restarts, that the user was sent to install this app.
	 */
	public void trackInstalledApp(JSONObject app)
	{
		try
		{
			SharedPreferences prefs = getPreferences();
			Set<String> tracked = new HashSet<String>(prefs.getStringSet(TRACKED_INSTALLS, new HashSet<String>()));
			tracked.add(app.getString("packagename"));
			prefs.edit().putStringSet(TRACKED_INSTALLS, tracked).apply();
		}
		catch (Exception e)
		{
			Log.d("fgl.sdk.api.CrossPromoClient", "exception in trackInstalledApp: " + e.toString());
		}
	}

	void checkInstalledApps()
	{
		SharedPreferences prefs = getPreferences();
		Set<String> tracked = new HashSet<String>(prefs.getStringSet(TRACKED_INSTALLS, new HashSet<String>()));
		for (String packageName : new ArrayList<String>(tracked))
		{
			if (isInstalled(packageName))
			{
				// Forgotten before it is reported, so it is reported once.
				tracked.remove(packageName);
				prefs.edit().putStringSet(TRACKED_INSTALLS, new HashSet<String>(tracked)).apply();
				Log.d("fgl.sdk.api.CrossPromoClient", "installed: " + packageName);
				if (m_adListener != null)
					m_adListener.onAppInstall(packageName);
			}
		}
	}

	SharedPreferences getPreferences()
	{
		return m_activity.getSharedPreferences("fgl_crosspromo", Context.MODE_PRIVATE);
	}

	boolean isInstalled(String packageName)
	{
		try
		{
			m_activity.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Loading

	/**
	 * The feed's apps, "featured" then "all", leaving out entries without a package name and this
	 * app itself.
	 */
	List<JSONObject> getFeedApps()
	{
		List<JSONObject> apps = new ArrayList<JSONObject>();
		if (m_jsonFeed == null)
			return apps;

		String thisAppPackageName = m_activity.getPackageName();
		for (String listName : new String[] { "featured", "all" })
		{
			JSONArray feedApps = m_jsonFeed.optJSONArray(listName);
			for (int i = 0; feedApps != null && i < feedApps.length(); ++i)
			{
				JSONObject app = feedApps.optJSONObject(i);
				if (app != null && app.has("packagename") && !app.optString("packagename").equalsIgnoreCase(thisAppPackageName))
					apps.add(app);
			}
		}
		return apps;
	}

	void loadFeed()
	{
		if (m_isLoading)
			return;
		m_isLoading = true;

		final String feedUrl = Enhance.getStringMetadata("fgl.crosspromo.feed");
		Log.d("fgl.sdk.api.CrossPromoClient", "load feed: " + feedUrl);

		new AsyncTask<Void, Void, JSONObject>()
		{
			@Override
			protected JSONObject doInBackground(Void... params)
			{
				try
				{
					return new JSONObject(new String(download(feedUrl), "UTF-8"));
				}
				catch (Exception e)
				{
					Log.d("fgl.sdk.api.CrossPromoClient", "exception loading feed: " + e.toString());
					return null;
				}
			}

			@Override
			protected void onPostExecute(JSONObject feed)
			{
				m_isLoading = false;
				m_jsonFeed = feed;

				if (m_offerwallListener != null)
				{
					if (isMoreGamesReady())
						m_offerwallListener.onCrossPromoOfferwallReady();
					else
						m_offerwallListener.onCrossPromoOfferwallUnavailable();
				}

				if (feed != null)
					loadNextAd();
				else if (m_adListener != null)
					m_adListener.onAdUnavailable();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	void loadNextAd()
	{
		if (m_isLoading)
			return;
		m_isLoading = true;
		m_ad = null;

		new AdTask(getFeedApps(), m_nextAdIndex).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Looks for the next app, from the start index on and wrapping around, that is not installed
	 * and whose icon and promo image both download.
	 */
	class AdTask extends AsyncTask<Void, Void, JSONObject>
	{
		List<JSONObject> m_apps;
		int m_index;
		byte[] m_icon;
		byte[] m_promo;

		AdTask(List<JSONObject> apps, int startIndex)
		{
			m_apps = apps;
			m_index = startIndex;
		}

		@Override
		protected JSONObject doInBackground(Void... params)
		{
			for (int n = 0; n < m_apps.size(); ++n, ++m_index)
			{
				JSONObject app = m_apps.get(m_index % m_apps.size());
				try
				{
					if (!isInstalled(app.getString("packagename")))
					{
						m_icon = download(app.getString("icon"));
						m_promo = download(app.getString("promo"));
						return app;
					}
				}
				catch (Exception e)
				{
					Log.d("fgl.sdk.api.CrossPromoClient", "no ad from " + app.optString("packagename") + ": " + e.toString());
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject app)
		{
			m_isLoading = false;
			if (app == null)
			{
				Log.d("fgl.sdk.api.CrossPromoClient", "no ad available");
				if (m_adListener != null)
					m_adListener.onAdUnavailable();
				return;
			}

			Log.d("fgl.sdk.api.CrossPromoClient", "ad ready: " + app.optString("packagename"));
			m_nextAdIndex = m_index + 1;
			m_iconImage = m_icon;
			m_promoImage = m_promo;
			m_ad = app;

			if (m_overlayView != null)
				m_overlayView.setImageBitmap(BitmapFactory.decodeByteArray(m_promoImage, 0, m_promoImage.length));
			if (m_adListener != null)
				m_adListener.onAdReady();
		}
	}

	static byte[] download(String url) throws IOException
	{
		InputStream in = new URL(url).openStream();
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0)
				out.write(buffer, 0, count);
			return out.toByteArray();
		}
		finally
		{
			in.close();
		}
	}
}
