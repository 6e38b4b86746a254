/*
 * Robolectric tests of the cross-promo SDK as a game reaches it through the Enhance runtime. Each
 * test starts the example game through SdkTestSupport and waits until CrossPromoClient holds a
 * ready ad from the feed. It then shows that ad as a full-screen interstitial
 * (CrossPromoActivity), as the offerwall (CrossPromoWallActivity) or as an overlay strip. The
 * checks read the store or launch intents that taps start, the event types broadcast so far, and
 * the package of the ready ad, which moves through the feed from com.sysafen.demo.skyrace to
 * com.sysafen.demo.gemdrop.
 */
package com.sysafen.api.crosspromo;

import static com.sysafen.example.ExampleRun.idle;
import static com.sysafen.example.ExampleRun.setMetadata;
import static com.sysafen.example.ExampleRun.startNextActivity;
import static com.sysafen.example.ExampleRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.sysafen.SdkTestSupport;
import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.sdks.implementation.overlay.Position;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CrossPromoTest
{
	@Rule
	public SdkTestSupport m_support = new SdkTestSupport();

	@Before
	public void setUp()
	{
		// AdBuddiz interstitials are switched off so that Enhance.showInterstitialAd is answered
		// by the cross-promo ad, the CrossPromoActivity that showAd expects to start.
		setMetadata("fgl.adbuddiz.interstitials_enable", false);
		// Farm Town is installed before each test, so the wall lists it with an Open button and a
		// tap on it launches the game instead of the store.
		install("com.sysafen.demo.farmtown");
	}

	static void install(String packageName)
	{
		// Makes the package look installed to the shadow package manager.
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);

		// Gives it a launcher activity named packageName + ".MainActivity", which a launch intent
		// for that package resolves to.
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = packageName;
		launcher.activityInfo.name = packageName + ".MainActivity";
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(launch, launcher);
	}

	static Activity startGameWithAd() throws Exception
	{
		Activity game = SdkTestSupport.startGame();
		// The ad is fetched in the background, so the test polls until one is ready before showing
		// anything.
		waitFor(() -> CrossPromoClient.getInstance().isAdReady());
		return game;
	}

	static Intent nextStartedActivity()
	{
		// Robolectric hands out each started intent once, so successive calls return successive
		// starts and an earlier start is not seen twice.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static String readyAd() throws Exception
	{
		// The package name of the ad CrossPromoClient currently holds as ready.
		return CrossPromoClient.getInstance().m_ad.getString("packagename");
	}

	/**
	 * Shows the ready ad full screen through the runtime.
	 */
	static CrossPromoActivity showAd()
	{
		assertTrue(Enhance.showInterstitialAd());
		return startNextActivity(CrossPromoActivity.class);
	}

	static CrossPromoWallActivity showWall()
	{
		Enhance.showOfferwall();
		return startNextActivity(CrossPromoWallActivity.class);
	}

	static CrossPromoWallList wallList(Activity wall)
	{
		// The wall's views are found by resource name, looked up at run time in the activity's
		// package.
		return wall.findViewById(wall.getResources().getIdentifier("fgl_moreGamesWallList", "id", wall.getPackageName()));
	}

	static int count(List<String> events, String type)
	{
		// Events accumulate over the whole test, so this counts every broadcast of that type so
		// far.
		return Collections.frequency(events, type);
	}

	@Test
	public void fullScreenAdShowsAndInstallTapOpensTheStore() throws Exception
	{
		startGameWithAd();
		assertEquals("com.sysafen.demo.skyrace", readyAd());

		CrossPromoActivity ad = showAd();
		assertEquals("Install and earn 50 coins in this app!", ad.m_view.m_ctaText);
		// A tap on the ad opens the store page of the advertised package and closes the ad.
		ad.m_view.performClick();
		assertEquals("market://details?id=com.sysafen.demo.skyrace", nextStartedActivity().getDataString());
		assertTrue(ad.isFinishing());
		assertTrue(SdkTestSupport.events().containsAll(List.of("onInterstitialShowing", "onInterstitialClicked", "onInterstitialCompleted")));

		// the next ad, closed with the back key
		waitFor(() -> CrossPromoClient.getInstance().isAdReady());
		assertEquals("com.sysafen.demo.gemdrop", readyAd());
		ad = showAd();
		// The back key ends the second ad without a click, so completions reach two while clicks
		// stay at one.
		ad.m_view.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(ad.isFinishing());
		assertEquals(2, count(SdkTestSupport.events(), "onInterstitialCompleted"));
		assertEquals(1, count(SdkTestSupport.events(), "onInterstitialClicked"));
	}

	@Test
	public void wallListsGamesAndATapOpensTheStoreOrLaunchesTheGame() throws Exception
	{
		startGameWithAd();
		CrossPromoWallActivity wall = showWall();
		assertTrue(SdkTestSupport.events().contains("onOfferwallShowing"));

		CrossPromoWallList list = wallList(wall);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); ++i)
		{
			// Each row is built by the adapter as the list would draw it, and its name and button
			// labels are joined, e.g. "Farm Town Open".
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(wall.getResources().getIdentifier("fgl_moreGamesWallAppName", "id", wall.getPackageName()))).getText()
					+ " " + ((TextView) row.findViewById(wall.getResources().getIdentifier("fgl_moreGamesWallAppButton", "id", wall.getPackageName()))).getText());
		}
		assertEquals("[Gem Drop Install, Sky Race Install, Puzzle Box Install, Mini Golf Install, Farm Town Open]", rows.toString());

		// Gem Drop's wall link is empty, so its install link is used
		list.performItemClick(null, 0, 0);
		assertEquals("market://details?id=com.sysafen.demo.gemdrop", nextStartedActivity().getDataString());
		assertTrue(wall.isFinishing());
		// onOfferwallCompleted arrives only after the main looper runs, hence the idle before
		// checking it.
		idle();
		assertTrue(SdkTestSupport.events().contains("onOfferwallCompleted"));

		wall = showWall();
		list = wallList(wall);
		// Row 4 is Farm Town, installed in setUp, so the tap starts its launcher activity rather
		// than a store link.
		list.performItemClick(null, 4, 4);
		assertEquals("com.sysafen.demo.farmtown", nextStartedActivity().getComponent().getPackageName());
		idle();
		assertEquals(2, count(SdkTestSupport.events(), "onOfferwallCompleted"));
	}

	@Test
	public void wallStaysClosableWhenNoStoreOpensTheLink() throws Exception
	{
		startGameWithAd();
		CrossPromoWallActivity wall = showWall();
		// From here Robolectric throws when a started intent has no activity to handle it, as with
		// the market link, so that tap leaves the wall open.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

		wallList(wall).performItemClick(null, 0, 0);
		assertFalse(wall.isFinishing());

		// The close button still finishes the wall.
		wall.findViewById(wall.getResources().getIdentifier("fgl_moreGamesWallClose", "id", wall.getPackageName())).performClick();
		assertTrue(wall.isFinishing());
	}

	@Test
	public void amazonMarketUsesAmazonLinks() throws Exception
	{
		setMetadata("fgl.app_market", "amazon");
		startGameWithAd();

		showAd().m_view.performClick();
		assertEquals("amzn://apps/android?p=com.sysafen.demo.skyrace", nextStartedActivity().getDataString());

		wallList(showWall()).performItemClick(null, 0, 0);
		assertEquals("amzn://apps/android?p=com.sysafen.demo.gemdrop", nextStartedActivity().getDataString());
	}

	@Test
	public void overlayShowsAtTheBottomMovesToTheNextAdAndHides() throws Exception
	{
		Activity game = startGameWithAd();

		Rect frame = new Rect();
		// Positions are compared in screen coordinates against the window's visible display frame.
		game.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		int[] location = new int[2];

		// the strip lies inside the visible frame, below the example's action bar
		assertTrue(Enhance.showOverlay(Position.TOP));
		// The overlay is laid out on the main looper, so that looper is run before the position is
		// read.
		idle();
		CrossPromoClient.getInstance().m_overlayView.getLocationOnScreen(location);
		assertEquals(frame.top, location[1]);

		assertTrue(Enhance.showOverlay(Position.BOTTOM));
		idle();
		View overlay = CrossPromoClient.getInstance().m_overlayView;
		overlay.getLocationOnScreen(location);
		assertEquals(frame.bottom, location[1] + overlay.getHeight());
		// Showing the overlay does not move to the next ad; the ready ad is still the first.
		assertEquals("com.sysafen.demo.skyrace", readyAd());

		// refreshOverlay fetches the next ad from the feed, which turns the ready ad from skyrace
		// to gemdrop.
		Enhance.refreshOverlay();
		waitFor(() -> CrossPromoClient.getInstance().isAdReady());
		assertEquals("com.sysafen.demo.gemdrop", readyAd());

		// A tap on the overlay opens the full-screen ad.
		overlay.performClick();
		assertEquals(CrossPromoActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

		Enhance.hideOverlay();
		// Advancing the main looper's clock by a second runs the work hideOverlay posted,
		// including delayed work, after which the strip must be detached.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(overlay.getParent());
	}

	@Test
	public void appInstalledAfterAClickIsReportedOnce() throws Exception
	{
		startGameWithAd();
		showAd().m_view.performClick();
		// Sky Race is installed after its ad was clicked; each of the two activities built next
		// goes through start and resume, yet the install is logged only once.
		install("com.sysafen.demo.skyrace");

		Robolectric.buildActivity(Activity.class).setup();
		Robolectric.buildActivity(Activity.class).setup();

		int reports = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("fgl.sdk.fgl_crosspromo"))
		{
			if (item.msg.equals("interstitial: onAppInstall: com.sysafen.demo.skyrace"))
				++reports;
		}
		assertEquals(1, reports);
	}

	@Test
	public void adMissingAKeyFailsToShow() throws Exception
	{
		startGameWithAd();
		// Called directly, so the intent it starts can be taken and changed before the activity is
		// built.
		CrossPromoClient.getInstance().showAdWithActivity();
		Intent intent = nextStartedActivity();
		// putExtra replaces the ad's JSON with one holding only the package name; the activity
		// built from it finishes at once and reports onInterstitialFailedToShow.
		intent.putExtra("json", "{\"packagename\":\"com.sysafen.demo.skyrace\"}");

		CrossPromoActivity ad = Robolectric.buildActivity(CrossPromoActivity.class, intent).setup().get();
		assertTrue(ad.isFinishing());
		assertTrue(SdkTestSupport.events().contains("onInterstitialFailedToShow"));
	}
}
