/*
 * Drives the example game through one scripted session under Robolectric and prints the SDK log
 * together with the game's callback output, grouped by step. The run test starts a local feed
 * server, writes the meta-data settings, builds the game activity, then triggers each ad kind and
 * a purchase in turn. The static helpers advance the main looper, click dialog buttons and launch
 * the activities the SDK asked for. Settings must be written before the activity is built, because
 * the runtime reads them through the package manager when it starts.
 */
package com.sysafen.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sysafen.api.crosspromo.CrossPromoActivity;
import com.sysafen.api.crosspromo.CrossPromoClient;
import com.sysafen.api.crosspromo.CrossPromoWallActivity;
import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.connector.FglEnhanceInAppPurchases;
import com.sysafen.enhance.sdks.implementation.overlay.Position;
import com.sysafen.enhance.sdks.implementation.rewarded.Placement;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardCallback;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardType;
import com.sysafen.stubs.StandInBilling;
import com.sysafen.stubs.StandInFeedServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the example game under Robolectric, the Android host here, with the stand-ins from stubs/
 * up, and plays the user's part: each job's log and events are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleRun
{
	/**
	 * The game's settings, which a real game gives as <meta-data> in its manifest.
	 */
	public static void applySettings(String feedUrl)
	{
		setMetadata("fgl.crosspromo.feed", feedUrl);
		// Stored as an Integer so setMetadata uses putInt, which is what getIntMetadata reads
		// back.
		setMetadata("fgl.crosspromo.coins", 50);
		// Booleans work because CommonSdk.getBooleanMetadata compares the value's text with
		// "true", and Boolean.toString gives exactly that.
		setMetadata("fgl.interstitials_enable", true);
		setMetadata("fgl.overlays_enable", true);
		setMetadata("fgl.adbuddiz.publisher_key", "standin-key");
		setMetadata("fgl.adbuddiz.interstitials_enable", true);
		setMetadata("fgl.adbuddiz.rewarded_enable", true);
		setMetadata("fgl.googleanalytics.propertyid", "UA-0000000-1");
	}

	/**
	 * Sets (or, for null, removes) one meta-data setting of the app.
	 */
	public static void setMetadata(String key, Object value)
	{
		// Changes to this application info are what later getApplicationInfo calls through the
		// package manager return.
		ApplicationInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo;
		// The bundle is null when no meta-data exists yet.
		if (info.metaData == null)
			info.metaData = new Bundle();
		// Any value other than a Boolean or an Integer is cast to String, so a Long, for example,
		// throws ClassCastException.
		if (value == null)
			info.metaData.remove(key);
		else if (value instanceof Boolean)
			info.metaData.putBoolean(key, (Boolean) value);
		else if (value instanceof Integer)
			info.metaData.putInt(key, (Integer) value);
		else
			info.metaData.putString(key, (String) value);
	}

	@Test
	public void run() throws Exception
	{
		// Sends android.util.Log output to stdout, so SDK lines appear between the step titles.
		ShadowLog.stream = System.out;
		StandInFeedServer feedServer = StandInFeedServer.start();
		// Done before the activity is built, since CrossPromoClient.onCreate reads the feed URL at
		// once.
		applySettings(feedServer.getFeedUrl());

		step("the game starts the connector and the runtime; billing announces itself");
		Activity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
		StandInBilling.register(game);
		// The feed and the images download on background threads, so this waits until the first
		// cross-promo ad is prepared.
		waitFor(() -> CrossPromoClient.getInstance().isAdReady());
		// AdBuddiz's first ads download
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		step("AdBuddiz interstitial: shown, then closed");
		// InterstitialAdbuddiz comes before InterstitialFGLCrossPromo in the runtime's SDK list,
		// so it is asked first.
		Enhance.showInterstitialAd();
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);

		step("cross-promo interstitial (AdBuddiz is downloading its next ad): shown full screen, then closed with its X");
		Enhance.showInterstitialAd();
		// showAdWithActivity only calls startActivity, and Robolectric queues the intent, so the
		// test builds the activity itself.
		Activity ad = startNextActivity(CrossPromoActivity.class);
		tap(ad, 5, 5);

		step("AdBuddiz rewarded video: watched to the end");
		// If no rewarded SDK reports an ad, Enhance still passes this callback to the first one.
		Enhance.showRewardedAd(new RewardCallback()
		{
			public void onRewardGranted(int rewardValue, RewardType rewardType)
			{
				System.out.println("game: reward granted: " + rewardType);
			}

			public void onRewardDeclined()
			{
				System.out.println("game: reward declined");
			}

			public void onRewardUnavailable()
			{
				System.out.println("game: no reward available");
			}
		}, Placement.ANY);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);

		step("more games wall: listed, then closed");
		// Closing the full-screen ad ran onViewClosed, which cleared m_ad in loadNextAd, so this
		// waits for the next ad.
		waitFor(() -> CrossPromoClient.getInstance().isAdReady());
		Enhance.showOfferwall();
		Activity wall = startNextActivity(CrossPromoWallActivity.class);
		ListView list = wall.findViewById(wall.getResources().getIdentifier("fgl_moreGamesWallList", "id", wall.getPackageName()));
		for (int i = 0; i < list.getAdapter().getCount(); ++i)
		{
			// Rows come straight from the adapter with no convertView, so every entry is printed
			// whatever the ListView has laid out.
			View row = list.getAdapter().getView(i, null, list);
			System.out.println("wall row " + i + ": " + text(row, "fgl_moreGamesWallAppName") + " [" + text(row, "fgl_moreGamesWallAppButton") + "]");
		}
		wall.findViewById(wall.getResources().getIdentifier("fgl_moreGamesWallClose", "id", wall.getPackageName())).performClick();
		// Runs the work the close button posted to the main looper.
		idle();

		step("cross-promo overlay: shown at the bottom, moved to the next ad, hidden");
		System.out.println("game: overlay shown: " + Enhance.showOverlay(Position.BOTTOM));
		Enhance.refreshOverlay();
		// Waits until the cross-promo client has an ad ready again before the overlay is hidden.
		waitFor(() -> CrossPromoClient.getInstance().isAdReady());
		Enhance.hideOverlay();
		// Lets the hide's fade and its end action run on the main looper.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		step("in-app purchase: answered unpaid by the billing stand-in");
		FglEnhanceInAppPurchases.attemptPurchase("ad_removal", new FglEnhanceInAppPurchases.PurchaseCallback()
		{
			public void onPurchaseSuccess()
			{
				System.out.println("game: purchase succeeded");
			}

			public void onPurchaseFailed()
			{
				System.out.println("game: purchase failed");
			}
		});
		// Runs the posted main-thread work, which delivers the purchase result to the callback.
		idle();

		feedServer.stop();
	}

	static void step(String title)
	{
		System.out.println();
		System.out.println("== " + title);
	}

	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper, its clock moving on, until the condition holds, while background work
	 * goes on.
	 */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// Up to 500 rounds of 10 ms, about five seconds. The sleep gives background tasks real
		// time, and idleFor runs their posted onPostExecute.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); ++i)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		// Checks once more, so a condition still false after the last round fails the test.
		assertTrue("timed out", condition.getAsBoolean());
	}

	public static void clickDialogButton(int button)
	{
		// Idling first lets a dialog from posted work appear; idling after the click runs its
		// results.
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	/**
	 * The host starts the activity the SDK asked for.
	 */
	public static <T extends Activity> T startNextActivity(Class<T> kind)
	{
		// Takes the oldest activity intent started since the last call.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return Robolectric.buildActivity(kind, intent).setup().get();
	}

	static CharSequence text(View row, String id)
	{
		return ((TextView) row.findViewById(row.getResources().getIdentifier(id, "id", row.getContext().getPackageName()))).getText();
	}

	static void tap(Activity activity, float x, float y)
	{
		// Down and up share one timestamp, so the tap has no hold time.
		long now = SystemClock.uptimeMillis();
		activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}
}
