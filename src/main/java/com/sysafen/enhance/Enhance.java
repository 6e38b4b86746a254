package com.sysafen.enhance;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sysafen.enhance.sdks.implementation.CommonSdk;
import com.sysafen.enhance.sdks.implementation.InterstitialAdSdk;
import com.sysafen.enhance.sdks.implementation.OfferwallSdk;
import com.sysafen.enhance.sdks.implementation.OverlayAdSdk;
import com.sysafen.enhance.sdks.implementation.RewardedAdSdk;
import com.sysafen.enhance.sdks.implementation.overlay.Position;
import com.sysafen.enhance.sdks.implementation.rewarded.Placement;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardCallback;
import com.sysafen.thirdparty.analytics.AnalyticsGoogle;
import com.sysafen.thirdparty.common.CommonAdbuddiz;
import com.sysafen.thirdparty.common.CommonFGLCrossPromo;
import com.sysafen.thirdparty.interstitial.InterstitialAdbuddiz;
import com.sysafen.thirdparty.interstitial.InterstitialFGLCrossPromo;
import com.sysafen.thirdparty.offerwall.OfferwallFGLCrossPromo;
import com.sysafen.thirdparty.overlay.OverlayFGLCrossPromo;
import com.sysafen.thirdparty.rewarded.RewardedAdbuddiz;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The runtime: started by the game's main activity, it creates the SDKs, follows the foreground
 * activity, and hands the game's ad calls on to the SDKs of each kind.
 */
public class Enhance
{
	static Activity m_foregroundActivity;
	/**
	 * Null until onCreate has created the SDKs.
	 */
	static List<CommonSdk> m_sdks;

	/**
	 * Starts the runtime with the game's activity. The SDKs are created once, common ones first
	 * because the others read them.
	 */
	public static void onCreate(Activity activity)
	{
		m_foregroundActivity = activity;
		if (m_sdks != null)
			return;

		activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks()
		{
			@Override
			public void onActivityResumed(Activity resumedActivity)
			{
				m_foregroundActivity = resumedActivity;
				for (CommonSdk sdk : m_sdks)
					sdk.activityOnResume(resumedActivity);
			}

			@Override
			public void onActivityCreated(Activity createdActivity, Bundle savedInstanceState)
			{
			}

			@Override
			public void onActivityStarted(Activity startedActivity)
			{
			}

			@Override
			public void onActivityPaused(Activity pausedActivity)
			{
			}

			@Override
			public void onActivityStopped(Activity stoppedActivity)
			{
			}

			@Override
			public void onActivitySaveInstanceState(Activity savedActivity, Bundle outState)
			{
			}

			@Override
			public void onActivityDestroyed(Activity destroyedActivity)
			{
			}
		});

		ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		connectivityManager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback()
		{
			@Override
			public void onAvailable(Network network)
			{
				for (InterstitialAdSdk sdk : getSdks(InterstitialAdSdk.class))
					sdk.networkIsConnected();
			}
		}, new Handler(Looper.getMainLooper()));

		m_sdks = Arrays.asList(
				new CommonAdbuddiz(),
				new CommonFGLCrossPromo(),
				new AnalyticsGoogle(),
				new InterstitialAdbuddiz(),
				new InterstitialFGLCrossPromo(),
				new RewardedAdbuddiz(),
				new OverlayFGLCrossPromo(),
				new OfferwallFGLCrossPromo());
	}

	public static Activity getForegroundActivity()
	{
		return m_foregroundActivity;
	}

	/**
	 * The created SDKs of one kind, in creation order.
	 */
	public static <T> List<T> getSdks(Class<T> kind)
	{
		List<T> sdks = new ArrayList<T>();
		if (m_sdks != null)
		{
			for (CommonSdk sdk : m_sdks)
			{
				if (kind.isInstance(sdk))
					sdks.add(kind.cast(sdk));
			}
		}
		return sdks;
	}

	/**
	 * A setting from the app's meta-data as text, null when absent.
	 */
	public static String getStringMetadata(String key)
	{
		Object value = getMetadata().get(key);
		return value != null ? value.toString() : null;
	}

	/**
	 * A number from the app's meta-data, 0 when absent.
	 */
	public static int getIntMetadata(String key)
	{
		return getMetadata().getInt(key);
	}

	/**
	 * The market the app is built for, the meta-data fgl.app_market ("amazon" for Amazon's store).
	 */
	public static String getAppMarket()
	{
		return getStringMetadata("fgl.app_market");
	}

	static Bundle getMetadata()
	{
		try
		{
			Bundle metaData = m_foregroundActivity.getPackageManager().getApplicationInfo(m_foregroundActivity.getPackageName(), PackageManager.GET_META_DATA).metaData;
			if (metaData != null)
				return metaData;
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		return Bundle.EMPTY;
	}

	// ---------------------------------------------------------------------------------------------
	// The game's calls

	/**
	 * Asks each interstitial SDK in turn until one shows an ad.
	 */
	public static boolean showInterstitialAd()
	{
		for (InterstitialAdSdk sdk : getSdks(InterstitialAdSdk.class))
		{
			if (sdk.showInterstitialAd())
				return true;
		}
		return false;
	}

	/**
	 * Shows the ad of the first rewarded SDK that has one. When none has, the first SDK reports it
	 * to the callback and fetches again.
	 */
	public static void showRewardedAd(RewardCallback callback, Placement placement)
	{
		List<RewardedAdSdk> sdks = getSdks(RewardedAdSdk.class);
		for (RewardedAdSdk sdk : sdks)
		{
			if (sdk.isAvailable(placement))
			{
				sdk.showRewardedAd(callback, placement);
				return;
			}
		}

		if (sdks.isEmpty())
			callback.onRewardUnavailable();
		else
			sdks.get(0).showRewardedAd(callback, placement);
	}

	public static boolean showOverlay(Position position)
	{
		for (OverlayAdSdk sdk : getSdks(OverlayAdSdk.class))
		{
			if (sdk.showOverlay(position))
				return true;
		}
		return false;
	}

	public static void refreshOverlay()
	{
		for (OverlayAdSdk sdk : getSdks(OverlayAdSdk.class))
			sdk.refreshOverlay();
	}

	public static void hideOverlay()
	{
		for (OverlayAdSdk sdk : getSdks(OverlayAdSdk.class))
			sdk.hideOverlay();
	}

	/**
	 * The offerwall SDKs report showing through their events, so each is asked in turn.
	 */
	public static void showOfferwall()
	{
		for (OfferwallSdk sdk : getSdks(OfferwallSdk.class))
			sdk.showOfferwall();
	}
}
