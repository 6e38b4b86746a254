/*
 * Robolectric tests of FglEnhanceInAppPurchases in three set-ups. When only the connector runs,
 * purchases and consumptions are answered by AlertDialogs. When the runtime runs with
 * StandInBilling registered, they go out as com.sysafen.INVOKE broadcasts and come back failed as
 * com.sysafen.ADSORB_EVENT broadcasts; when it runs without billing, they fail at once. Product
 * queries read the catalogue StandInBilling announces, and the JNI variants report through the log
 * of fglenhancejni. Callback results are recorded in order in m_results.
 */
package com.sysafen.enhance.connector;

import static com.sysafen.example.ExampleRun.clickDialogButton;
import static com.sysafen.example.ExampleRun.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;

import com.sysafen.SdkTestSupport;
import com.sysafen.stubs.StandInBilling;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FglEnhanceInAppPurchasesTest
{
	List<String> m_results = new ArrayList<String>();

	FglEnhanceInAppPurchases.PurchaseCallback m_purchaseCallback = new FglEnhanceInAppPurchases.PurchaseCallback()
	{
		public void onPurchaseSuccess()
		{
			m_results.add("purchased");
		}

		public void onPurchaseFailed()
		{
			m_results.add("purchase failed");
		}
	};

	FglEnhanceInAppPurchases.ConsumeCallback m_consumeCallback = new FglEnhanceInAppPurchases.ConsumeCallback()
	{
		public void onConsumeSuccess()
		{
			m_results.add("consumed");
		}

		public void onConsumeFailed()
		{
			m_results.add("consume failed");
		}
	};

	@Rule
	public SdkTestSupport m_support = new SdkTestSupport();

	/**
	 * A game that starts the connector but not the runtime: the app is not enhanced.
	 */
	static void startGameNotEnhanced()
	{
		// A plain Activity, not the example's game activity, so only the connector is started.
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		FglEnhance.initialize(game);
		assertFalse(FglEnhance.isEnhanced());
	}

	/**
	 * The example's game, which starts the runtime too, with the billing stand-in up.
	 */
	static void startEnhancedGameWithBilling()
	{
		StandInBilling.register(SdkTestSupport.startGame());
		// Runs the main looper so the availability and catalogue broadcasts are delivered before a
		// test buys or queries.
		idle();
	}

	@Test
	public void notEnhancedDummyDialogsReachTheCallbacks()
	{
		startGameNotEnhanced();

		FglEnhanceInAppPurchases.attemptPurchase("ad_removal", m_purchaseCallback);
		// Positive answers succeed and negative ones fail, giving the four results in the order
		// asserted below.
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		FglEnhanceInAppPurchases.attemptPurchase("ad_removal", m_purchaseCallback);
		clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
		FglEnhanceInAppPurchases.consume("coins_100", m_consumeCallback);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		FglEnhanceInAppPurchases.consume("coins_100", m_consumeCallback);
		clickDialogButton(AlertDialog.BUTTON_NEGATIVE);

		assertEquals("[purchased, purchase failed, consumed, consume failed]", m_results.toString());
	}

	@Test
	public void enhancedCommandsAreAnsweredUnpaidByBilling()
	{
		startEnhancedGameWithBilling();
		assertTrue(FglEnhance.isEnhanced());

		FglEnhanceInAppPurchases.attemptPurchase("ad_removal", m_purchaseCallback);
		// Idling delivers each command's broadcast and the failed answer; no dialog is shown in
		// this mode.
		idle();
		FglEnhanceInAppPurchases.consume("coins_100", m_consumeCallback);
		idle();

		assertEquals("[purchase failed, consume failed]", m_results.toString());
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void enhancedWithoutBillingFailsAtOnce()
	{
		SdkTestSupport.startGame();
		// No billing receiver announced availability, so the calls fail synchronously without
		// idling.
		assertFalse(FglEnhanceInAppPurchases.isSupported());

		FglEnhanceInAppPurchases.attemptPurchase("ad_removal", m_purchaseCallback);
		FglEnhanceInAppPurchases.consume("coins_100", m_consumeCallback);

		assertEquals("[purchase failed, consume failed]", m_results.toString());
	}

	@Test
	public void productQueriesAnswerFromTheProductsCache()
	{
		startEnhancedGameWithBilling();

		assertTrue(FglEnhanceInAppPurchases.isSupported());
		// Values come from StandInBilling's catalogue: ad_removal costs $1.99 with itemCount 0,
		// and coins_100 has itemCount 2; an unknown sku returns the given default price and a
		// count of 0.
		assertEquals("$1.99", FglEnhanceInAppPurchases.getDisplayPrice("ad_removal", "$5"));
		assertFalse(FglEnhanceInAppPurchases.isItemOwned("ad_removal"));
		assertEquals(2, FglEnhanceInAppPurchases.getOwnedItemCount("coins_100"));
		assertTrue(FglEnhanceInAppPurchases.isItemOwned("coins_100"));
		assertEquals("$5", FglEnhanceInAppPurchases.getDisplayPrice("unknown", "$5"));
		assertEquals(0, FglEnhanceInAppPurchases.getOwnedItemCount("unknown"));
	}

	@Test
	public void jniVariantsReachTheNativeGame()
	{
		// Set directly, because SdkTestSupport clears it before each test.
		FglEnhance.m_isJNIEnabled = true;
		startGameNotEnhanced();
		FglEnhanceInAppPurchases.attemptPurchaseJNI("ad_removal");
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		FglEnhanceInAppPurchases.consumeJNI("coins_100");
		clickDialogButton(AlertDialog.BUTTON_NEGATIVE);

		// The enhanced game replaces the plain one for the third call, whose purchase billing
		// answers as failed.
		startEnhancedGameWithBilling();
		FglEnhanceInAppPurchases.attemptPurchaseJNI("ad_removal");
		idle();

		List<String> events = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("fglenhancejni"))
			events.add(item.msg);
		// Three events are logged in order: the dialog purchase succeeded, the dialog consume
		// failed, then the billing purchase failed.
		assertEquals("[onEnhanceEvent: " + FglEnhance.JNIEventType.ENHANCE_EVENT_PURCHASE_SUCCEEDED.value
				+ ", onEnhanceEvent: " + FglEnhance.JNIEventType.ENHANCE_EVENT_CONSUME_FAILED.value
				+ ", onEnhanceEvent: " + FglEnhance.JNIEventType.ENHANCE_EVENT_PURCHASE_FAILED.value + "]", events.toString());
	}
}
