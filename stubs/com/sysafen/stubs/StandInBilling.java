/*
 * Stand-in for the billing side of an enhanced app, an outside service. Registered, it announces
 * that billing is available and its product catalogue, then answers the connector's
 * com.sysafen.INVOKE commands with com.sysafen.ADSORB_EVENT broadcasts. It answers unpaid: every
 * purchase and consumption fails.
 */
package com.sysafen.stubs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class StandInBilling extends BroadcastReceiver
{
    // The catalogue by sku: its price as the store shows it and how many the user owns
    static final String CATALOGUE = "{\"ad_removal\":{\"localisedPrice\":\"$1.99\",\"itemCount\":0},"
            + "\"coins_100\":{\"localisedPrice\":\"$0.99\",\"itemCount\":2}}";

    public static void register(Context context) {
        Context appContext = context.getApplicationContext();
        appContext.registerReceiver(new StandInBilling(), new IntentFilter("com.sysafen.INVOKE"), Context.RECEIVER_NOT_EXPORTED);
        appContext.sendBroadcast(new Intent("com.sysafen.ADSORB_EVENT").putExtra("type", "onIAPAvailable"));
        appContext.sendBroadcast(new Intent("com.sysafen.ADSORB_EVENT").putExtra("type", "onIAPAllProductsCache")
                .putExtra("allProductsCache", CATALOGUE)
                .putExtra("sdkId", "standin_billing"));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String command = intent.getStringExtra("command");
        String answer = null;
        if ("IAPAttemptPurchase".equals(command)) {
            answer = "onIAPPurchaseFailed";
        } else if ("IAPConsume".equals(command)) {
            answer = "onIAPConsumeFailed";
        }
        if (answer != null) {
            Log.d("StandInBilling", command + " " + intent.getStringExtra("sku") + ": " + answer);
            context.sendBroadcast(new Intent("com.sysafen.ADSORB_EVENT").putExtra("type", answer));
        }
    }
}
