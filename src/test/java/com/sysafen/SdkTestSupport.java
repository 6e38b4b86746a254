package com.sysafen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.sysafen.api.crosspromo.CrossPromoClient;
import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.connector.FglEnhance;
import com.sysafen.enhance.connector.FglEnhanceInAppPurchases;
import com.sysafen.example.ExampleGameActivity;
import com.sysafen.example.ExampleRun;
import com.sysafen.stubs.StandInFeedServer;
import com.sysafen.thirdparty.common.CommonAdbuddiz;
import com.sysafen.thirdparty.common.CommonFGLCrossPromo;

import fgl.com.purplebrain.adbuddiz.sdk.AdBuddiz;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * A rule for the tests: a clean runtime (Robolectric keeps static fields from test to test), the
 * app's meta-data, the game started as the example starts it, and the events it broadcasts.
 */
public class SdkTestSupport extends ExternalResource
{
	public static StandInFeedServer s_feedServer;

	/**
	 * Clears the static state and gives the example's settings, with the feed stand-in running.
	 */
	@Override
	protected void before() throws Exception
	{
		clear(Enhance.class, "m_foregroundActivity", "m_sdks");
		clear(CommonAdbuddiz.class, "m_instance");
		clear(CommonFGLCrossPromo.class, "m_instance");
		clear(CrossPromoClient.class, "m_instance");
		clear(FglEnhance.class, "m_activity", "m_isJNIEnabled");
		clear(FglEnhanceInAppPurchases.class, "iapIsSupported", "m_purchaseCallbacks", "m_consumeCallbacks");
		set(FglEnhanceInAppPurchases.class, "m_allProductsCacheMap", new HashMap<Object, Object>());
		clear(AdBuddiz.class, "s_delegate", "s_isAdCached");
		clear(AdBuddiz.RewardedVideo.class, "s_delegate");
		// Google Analytics 8.4.0 keeps the first test's application in this singleton
		clear(Class.forName("com.google.android.gms.analytics.internal.zzf"), "zzQn");

		if (s_feedServer == null)
			s_feedServer = StandInFeedServer.start();
		ExampleRun.applySettings(s_feedServer.getFeedUrl());
	}

	/**
	 * Lets the background work a test started finish, and its results run, before the next test
	 * resets the state they use.
	 */
	@Override
	protected void after()
	{
		ThreadPoolExecutor executor = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		try
		{
			ExampleRun.waitFor(() -> executor.getActiveCount() == 0 && executor.getQueue().isEmpty());
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
		ExampleRun.idle();
	}

	/**
	 * Starts the example's game activity, which starts the connector and the runtime.
	 */
	public static Activity startGame()
	{
		return Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
	}

	/**
	 * The "type" of every com.sysafen.ADSORB_EVENT broadcast so far.
	 */
	public static List<String> events()
	{
		List<String> types = new ArrayList<String>();
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
		{
			if ("com.sysafen.ADSORB_EVENT".equals(intent.getAction()))
				types.add(intent.getStringExtra("type"));
		}
		return types;
	}

	static void clear(Class<?> owner, String... names) throws Exception
	{
		for (String name : names)
		{
			Field field = owner.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, field.getType() == boolean.class ? (Object) false : null);
		}
	}

	static void set(Class<?> owner, String name, Object value) throws Exception
	{
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
