package com.sysafen.enhance.connector;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.sysafen.enhance.Enhance;

/**
 * The connector's core: started by the game, it listens for the runtime's events and hands them
 * to the in-app purchase calls.
 */
public class FglEnhance
{
    // Set by the native game once its JNI bridge is loaded
    public static boolean m_isJNIEnabled;

    static Activity m_activity;
    static BroadcastReceiver m_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FglEnhanceInAppPurchases.onReceiveEnhanceEvent(context, intent, intent.getStringExtra("type"));
        }
    };

    // Events handed to the native game, with the values its bridge expects
    public enum JNIEventType {
        ENHANCE_EVENT_PURCHASE_SUCCEEDED(0),
        ENHANCE_EVENT_PURCHASE_FAILED(1),
        ENHANCE_EVENT_CONSUME_SUCCEEDED(2),
        ENHANCE_EVENT_CONSUME_FAILED(3);

        public final int value;

        JNIEventType(int value) {
            this.value = value;
        }
    }

    // Starts the connector with the game's activity and registers for the runtime's events once,
    // however often the game's activity is created
    public static void initialize(Activity activity) {
        boolean isRegistered = m_activity != null;
        m_activity = activity;
        if (isRegistered) {
            return;
        }
        IntentFilter filter = new IntentFilter("com.sysafen.ADSORB_EVENT");
        Context context = activity.getApplicationContext();
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(m_receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(m_receiver, filter);
        }
    }

    public static Activity getActivity() {
        return m_activity;
    }

    public static BroadcastReceiver getReceiver() {
        return m_receiver;
    }

    // True once the runtime runs in the app (Enhance.onCreate has run)
    public static boolean isEnhanced() {
        return Enhance.getForegroundActivity() != null;
    }
}
