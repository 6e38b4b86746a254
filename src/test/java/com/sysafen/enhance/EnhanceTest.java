/*
 * Robolectric tests of the Enhance runtime with the SDKs the example game configures. AdBuddiz
 * interstitials and rewarded videos are answered through AlertDialog buttons with
 * clickDialogButton. The other tests cover the cross-promo feed, session events reaching Google
 * Analytics's local database, missing SDK meta-data, and resume and network-up notices, all
 * checked through the broadcast event types SdkTestSupport collects. Because fetching happens in
 * the background, tests poll with waitFor before acting on an ad.
 */
package com.sysafen.enhance;

import static com.sysafen.example.ExampleRun.clickDialogButton;
import static com.sysafen.example.ExampleRun.idle;
import static com.sysafen.example.ExampleRun.setMetadata;
import static com.sysafen.example.ExampleRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;

import com.sysafen.SdkTestSupport;
import com.sysafen.api.crosspromo.CrossPromoClient;
import com.sysafen.enhance.sdks.implementation.overlay.Position;
import com.sysafen.enhance.sdks.implementation.rewarded.Placement;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardCallback;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardType;
import com.sysafen.enhance.tracking.EnhanceEvent;
import com.sysafen.thirdparty.common.CommonAdbuddiz;
import com.sysafen.thirdparty.common.CommonFGLCrossPromo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EnhanceTest
{
	/**
	 * Each RewardCallback call is recorded in order, so a sequence reads, e.g., "[granted ITEM,
	 * declined]".
	 */
	List<String> m_rewards = new ArrayList<String>();
	RewardCallback m_callback = new RewardCallback()
	{
		@Override
		public void onRewardGranted(int rewardValue, RewardType rewardType)
		{
			m_rewards.add("granted " + rewardType);
		}

		@Override
		public void onRewardDeclined()
		{
			m_rewards.add("declined");
		}

		@Override
		public void onRewardUnavailable()
		{
			m_rewards.add("unavailable");
		}
	};

	@Rule
	public SdkTestSupport m_support = new SdkTestSupport();

	@Test
	public void adbuddizInterstitialIsShownAndCompleted() throws Exception
	{
		setMetadata("fgl.interstitials_enable", false);
		SdkTestSupport.startGame();
		// The interstitial must be fetched before it can show, so the test waits for its ready
		// event.
		waitFor(() -> SdkTestSupport.events().contains("onInterstitialReady"));

		assertTrue(Enhance.showInterstitialAd());
		assertTrue(SdkTestSupport.events().contains("onInterstitialShowing"));

		// The dialog's positive button ends the ad and sends onInterstitialCompleted.
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertTrue(SdkTestSupport.events().contains("onInterstitialCompleted"));
	}

	@Test
	public void rewardedVideoWatchedIsGrantedAndClosedEarlyIsDeclined() throws Exception
	{
		SdkTestSupport.startGame();
		waitFor(() -> SdkTestSupport.events().contains("onRewardedAdReady"));

		Enhance.showRewardedAd(m_callback, Placement.ANY);
		// Watching to the end grants the reward first; RewardedAdSdk.onRewardedAdCompleted then
		// sees the grant and skips onRewardDeclined, so only one entry is recorded.
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("[granted ITEM]", m_rewards.toString());
		assertTrue(SdkTestSupport.events().containsAll(List.of("onRewardedAdShowing", "onRewardedAdGranted", "onRewardedAdCompleted")));

		// the next video is fetched after the first one ends
		waitFor(() -> SdkTestSupport.events().lastIndexOf("onRewardedAdReady") > SdkTestSupport.events().indexOf("onRewardedAdCompleted"));
		Enhance.showRewardedAd(m_callback, Placement.ANY);
		// Closing early sends no grant, so the completion reports the reward as declined.
		clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("[granted ITEM, declined]", m_rewards.toString());
	}

	@Test
	public void rewardedVideoIsUnavailableUntilFetchedAndFetchesAgain() throws Exception
	{
		SdkTestSupport.startGame();

		// Nothing is fetched yet, so the show fails: onRewardedAdFailedToShow clears the kept
		// callback and calls onRewardUnavailable once.
		Enhance.showRewardedAd(m_callback, Placement.ANY);
		assertEquals("[unavailable]", m_rewards.toString());
		assertTrue(SdkTestSupport.events().contains("onRewardedAdFailedToShow"));

		// Running the main looper alone does not produce the ready event; it comes only once the
		// background fetch finishes.
		idle();
		assertFalse(SdkTestSupport.events().contains("onRewardedAdReady"));
		waitFor(() -> SdkTestSupport.events().contains("onRewardedAdReady"));
	}

	@Test
	public void sessionEventReachesGoogleAnalytics() throws Exception
	{
		SdkTestSupport.startGame();
		// logSessionEvent hands {wall: farmtown} to each auto-enabled analytics SDK; Google
		// Analytics stores the hit with the event name as ec, the key as ea and the value as el.
		EnhanceEvent.getInstance().logSessionEvent("e_crosspromo_open", "wall", "com.sysafen.demo.farmtown");

		File database = RuntimeEnvironment.getApplication().getDatabasePath("google_analytics_v4.db");
		waitFor(() -> readHits(database).containsAll(List.of("t=event", "ec=e_crosspromo_open", "ea=wall", "el=com.sysafen.demo.farmtown")));
	}

	@Test
	public void sdksStayUnconfiguredWithoutTheirMetadata() throws Exception
	{
		// Removing these two keys leaves both SDKs unconfigured, so every ad kind fails: the
		// interstitial returns false, the rewarded callback hears unavailable, the offerwall
		// reports unavailable and the overlay returns false.
		setMetadata("fgl.adbuddiz.publisher_key", null);
		setMetadata("fgl.crosspromo.feed", null);
		SdkTestSupport.startGame();

		assertFalse(CommonAdbuddiz.getInstance().isConfigured());
		assertFalse(CommonFGLCrossPromo.getInstance().isConfigured());
		assertFalse(Enhance.showInterstitialAd());
		assertTrue(SdkTestSupport.events().contains("onInterstitialFailedToShow"));
		Enhance.showRewardedAd(m_callback, Placement.ANY);
		assertEquals("[unavailable]", m_rewards.toString());
		Enhance.showOfferwall();
		assertTrue(SdkTestSupport.events().contains("onOfferwallUnavailable"));
		assertFalse(Enhance.showOverlay(Position.BOTTOM));
	}

	@Test
	public void resumeAndNetworkUpAreHandedOn() throws Exception
	{
		// A feed address the server does not serve makes the first fetch fail.
		setMetadata("fgl.crosspromo.feed", SdkTestSupport.s_feedServer.getFeedUrl() + "-missing");
		Activity game = SdkTestSupport.startGame();
		waitFor(() -> SdkTestSupport.events().contains("onOfferwallUnavailable"));
		assertFalse(CrossPromoClient.getInstance().isMoreGamesReady());

		Activity next = Robolectric.buildActivity(Activity.class).setup().get();
		// A newly resumed activity becomes the runtime's foreground activity.
		assertSame(next, Enhance.getForegroundActivity());

		// With the working feed restored, each registered network callback is told a network is
		// up, with a null Network; this starts a fetch that makes the offerwall ready.
		setMetadata("fgl.crosspromo.feed", SdkTestSupport.s_feedServer.getFeedUrl());
		ConnectivityManager connectivityManager = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivityManager).getNetworkCallbacks())
			callback.onAvailable(null);
		waitFor(() -> SdkTestSupport.events().contains("onOfferwallReady"));
	}

	/**
	 * The parameters of the hits Google Analytics has stored, e.g. "t=event".
	 */
	static List<String> readHits(File database)
	{
		List<String> params = new ArrayList<String>();
		// Google Analytics has not made its database file yet, so there are no hits.
		if (!database.exists())
			return params;
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READONLY);
			 Cursor cursor = db.rawQuery("SELECT * FROM hits2", null))
		{
			while (cursor.moveToNext())
			{
				// Every column of every row is split on "&", so a hit stored as "t=event&ec=…"
				// yields one entry per parameter; a null column becomes "null".
				for (int i = 0; i < cursor.getColumnCount(); ++i)
					params.addAll(List.of(String.valueOf(cursor.getString(i)).split("&")));
			}
		}
		catch (SQLiteException e)
		{
			// the table is not made yet
		}
		return params;
	}
}
