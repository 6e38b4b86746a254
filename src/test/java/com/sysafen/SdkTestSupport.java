package com.sysafen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;

import com.sysafen.api.crosspromo.CrossPromoClient;
import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.connector.FglEnhance;
import com.sysafen.enhance.connector.FglEnhanceInAppPurchases;
import com.sysafen.example.ExampleGameActivity;
import com.sysafen.stubs.StandInFeedServer;
import com.sysafen.thirdparty.common.CommonAdbuddiz;
import com.sysafen.thirdparty.common.CommonFGLCrossPromo;

import fgl.com.purplebrain.adbuddiz.sdk.AdBuddiz;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the tests share: a clean runtime (Robolectric keeps static fields from test to test), the
 * app's meta-data, the game started as the example starts it, and the events it broadcasts.
 */
public class SdkTestSupport
{
	public static StandInFeedServer s_feedServer;

	/**
	 * Clears the static state and sets the meta-data that switches every SDK on, with the feed
	 * stand-in running.
	 */
	public static void setUp() throws Exception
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

		if (s_feedServer == null)
			s_feedServer = StandInFeedServer.start();
		setMetadata("fgl.crosspromo.feed", s_feedServer.getFeedUrl());
		setMetadata("fgl.interstitials_enable", true);
		setMetadata("fgl.overlays_enable", true);
		setMetadata("fgl.adbuddiz.publisher_key", "standin-key");
		setMetadata("fgl.adbuddiz.interstitials_enable", true);
		setMetadata("fgl.adbuddiz.rewarded_enable", true);
		setMetadata("fgl.googleanalytics.propertyid", "UA-0000000-1");
	}

	public static void setMetadata(String key, Object value)
	{
		Application app = RuntimeEnvironment.getApplication();
		ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
		if (info.metaData == null)
			info.metaData = new Bundle();
		Bundle metaData = info.metaData;
		if (value == null)
			metaData.remove(key);
		else if (value instanceof Boolean)
			metaData.putBoolean(key, (Boolean) value);
		else if (value instanceof Integer)
			metaData.putInt(key, (Integer) value);
		else
			metaData.putString(key, (String) value);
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

	/**
	 * Runs the main looper until the condition holds, while background work goes on.
	 */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 500 && !condition.getAsBoolean(); ++i)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", condition.getAsBoolean());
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
