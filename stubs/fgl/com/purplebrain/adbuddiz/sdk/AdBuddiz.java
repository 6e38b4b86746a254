/*
 * Stand-in for the AdBuddiz ad network's SDK, which no registry serves: only the calls the
 * adapters make. Caching and fetching report an ad to the delegate a second later, on the main
 * thread, as a download would. A shown ad is a dialog: the interstitial one the user closes, the rewarded video one the
 * user watches to the end or closes early.
 */
package fgl.com.purplebrain.adbuddiz.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

public class AdBuddiz
{
	static AdBuddizDelegate s_delegate;
	static boolean s_isAdCached;

	public static String getVersion()
	{
		return "0.0.0-standin";
	}

	public static void setLogLevel(AdBuddizLogLevel level)
	{
	}

	public static void setPublisherKey(String key)
	{
	}

	public static void setDelegate(AdBuddizDelegate delegate)
	{
		s_delegate = delegate;
	}

	public static void cacheAds(Activity activity)
	{
		later(new Runnable()
		{
			@Override
			public void run()
			{
				s_isAdCached = true;
				if (s_delegate != null)
					s_delegate.didCacheAd();
			}
		});
	}

	public static boolean isReadyToShowAd(Activity activity)
	{
		return s_isAdCached;
	}

	/**
	 * Shows the cached ad; once closed, the next one is cached.
	 */
	public static void showAd(final Activity activity)
	{
		s_isAdCached = false;
		s_delegate.didShowAd();
		showDialog(activity, "AdBuddiz interstitial", "Close", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				s_delegate.didHideAd();
				cacheAds(activity);
			}
		}, null, null);
	}

	static void later(Runnable download)
	{
		new Handler(Looper.getMainLooper()).postDelayed(download, 1000);
	}

	static void showDialog(Activity activity, String title, String positive, DialogInterface.OnClickListener onPositive, String negative, DialogInterface.OnClickListener onNegative)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage("Stand-in ad");
		builder.setCancelable(false);
		builder.setPositiveButton(positive, onPositive);
		if (negative != null)
			builder.setNegativeButton(negative, onNegative);
		builder.show();
	}

	public static class RewardedVideo
	{
		static AdBuddizRewardedVideoDelegate s_delegate;

		public static void setDelegate(AdBuddizRewardedVideoDelegate delegate)
		{
			s_delegate = delegate;
		}

		public static void fetch(Activity activity)
		{
			later(new Runnable()
			{
				@Override
				public void run()
				{
					s_delegate.didFetch();
				}
			});
		}

		public static void show(Activity activity)
		{
			showDialog(activity, "AdBuddiz rewarded video", "Watched to the end", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					s_delegate.didComplete();
				}
			}, "Close early", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					s_delegate.didNotComplete();
				}
			});
		}
	}
}
