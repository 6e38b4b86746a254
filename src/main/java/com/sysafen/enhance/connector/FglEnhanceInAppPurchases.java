/*
 * Bridges app code to an in-app purchase service by broadcasting INVOKE intents that carry a
 * command and a SKU. Event types passed to onReceiveEnhanceEvent are turned back into calls on the
 * caller's callback and, when JNI is enabled, into native events. attemptPurchase and consume each
 * store one pending callback under m_syncObject, and the success and failure handlers take and
 * clear it, so each callback is told at most once. When the app is not enhanced, a local dialog
 * produces the same event types through FglEnhance's receiver. Prices and owned counts come from
 * per-SDK JSON caches delivered as onIAPAllProductsCache events.
 */
package com.sysafen.enhance.connector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/* Third party in-app purchases integration. In-app purchases can be completed by
 * triggering "IAPAttemptPurchase" intent with bundle {"sku":"ad_removal"}. The response of that purchase
 * will come in callback passed with intent or onReceiveEnhanceEvent function in which comes in form
 * of {"type":"onIAPPurchaseSuccess"} or {"type":"onIAPPurchaseFailed"}.
 * */

public class FglEnhanceInAppPurchases {

    static final String TAG = "FglEnhanceInAppPurchases";
    /**
     * Starts false and becomes true only on an onIAPAvailable event, and nothing here resets it.
     * On an enhanced app, every purchase or consume made before that event fails at once.
     */
    private static boolean iapIsSupported;
    /**
     * Guards the two pending callbacks and writes to the product cache map.
     */
    static Object m_syncObject = new Object();
    /**
     * Only one pending purchase callback is held. A second attemptPurchase before a result
     * replaces the first, which then hears nothing.
     */
    private static PurchaseCallback m_purchaseCallbacks;
    private static ConsumeCallback m_consumeCallbacks;
    /**
     * Keyed by sdkId; each value maps a SKU to that product's JSON, which is read for
     * localisedPrice and itemCount.
     */
    private static Map<String, JSONObject> m_allProductsCacheMap = new HashMap<String, JSONObject>();

    // Check if selected payment provider supports in app purchases
    // -- Returns Boolean, determining if provider supports purchasing and thus can display button
    // -- Always true when the app is not enhanced
    public static boolean isSupported() {
        if (FglEnhance.isEnhanced()) {
            return iapIsSupported;
        } else {
            return true;
        }
    }

    // -- Example of usage: attemptPurchase("ad_removal", callback);
    // -- Attempt to purchase specific product using IAP service and callbacks.
    // -- The result arrives through onReceiveEnhanceEvent as onIAPPurchaseSuccess or onIAPPurchaseFailed.
    // -- When the app is not enhanced, a dummy purchase dialog is shown instead.
    public static void attemptPurchase(String productSKU, PurchaseCallback callback) {
        synchronized(m_syncObject) {
            // The callback is stored before anything is sent, so even the immediate failure branch
            // below finds it and clears it.
            m_purchaseCallbacks = callback;
        }

        final Activity activity = FglEnhance.getActivity();

        if (FglEnhance.isEnhanced()) {
            // On an enhanced app this is just iapIsSupported. Until onIAPAvailable arrives,
            // nothing is broadcast and the caller's onPurchaseFailed runs synchronously.
            if (isSupported()) {
                activity.sendBroadcast(new Intent("com.sysafen.INVOKE")
                        .putExtra("command", "IAPAttemptPurchase")
                        .putExtra("sku", productSKU));
            } else {
                onPurchaseFailed();
            }
            return;
        }

        // Without enhancement, results go straight into FglEnhance's receiver as the same event
        // types the enhanced path handles. An onRewardedAdShowing event is fired first.
        final BroadcastReceiver receiver = FglEnhance.getReceiver();
        Log.d(TAG, "app not enhanced, simulate in-app purchase");
        receiver.onReceive(activity, new Intent("com.sysafen.ADSORB_EVENT").putExtra("type","onRewardedAdShowing"));

        // Dialogs are built on the UI thread, so this is posted there and the method returns
        // before the user chooses.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder alertbox = new AlertDialog.Builder(activity);
                alertbox.setTitle("Enhance - In-app purchase");
                alertbox.setMessage("Well done! This is a dummy in-app purchase. A real one will appear when the app is enhanced.");
                alertbox.setPositiveButton("Accept purchase", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        receiver.onReceive(activity, new Intent("com.sysafen.ADSORB_EVENT").putExtra("type","onIAPPurchaseSuccess"));
                    }
                });
                alertbox.setNegativeButton("Decline", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        receiver.onReceive(activity, new Intent("com.sysafen.ADSORB_EVENT").putExtra("type","onIAPPurchaseFailed"));
                    }
                });

                AlertDialog alertDialog = alertbox.create();
                // Tapping outside does not dismiss the dialog, which leaves the two buttons to
                // finish the flow.
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
            }
        });
    }

    public static void attemptPurchaseJNI(String productSKU) {
        // With a null callback, the result is reported only through the native event, and only
        // when JNI is enabled.
        attemptPurchase(productSKU, null);
    }

    /**
     * Mirrors attemptPurchase for consumption: the same single pending callback rule and the
     * IAPConsume command. It calls onConsumeFailed when unsupported, and otherwise shows a dummy
     * dialog yielding onIAPConsumeSuccess or onIAPConsumeFailed.
     */
    public static void consume(String productSKU, ConsumeCallback callback) {
        synchronized(m_syncObject) {
            m_consumeCallbacks = callback;
        }

        final Activity activity = FglEnhance.getActivity();

        if (FglEnhance.isEnhanced()) {
            if (isSupported()) {
                activity.sendBroadcast(new Intent("com.sysafen.INVOKE")
                        .putExtra("command", "IAPConsume")
                        .putExtra("sku", productSKU));
            } else {
                onConsumeFailed();
            }
            return;
        }

        final BroadcastReceiver receiver = FglEnhance.getReceiver();
        Log.d(TAG, "app not enhanced, simulate in-app consumption");
        receiver.onReceive(activity, new Intent("com.sysafen.ADSORB_EVENT").putExtra("type","onRewardedAdShowing"));

        activity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder alertbox = new AlertDialog.Builder(activity);
                alertbox.setTitle("Enhance - In-app consumption");
                alertbox.setMessage("Well done! This is a dummy in-app consumption. A real one will appear when the app is enhanced.");
                alertbox.setPositiveButton("Consume purchase", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        receiver.onReceive(activity, new Intent("com.sysafen.ADSORB_EVENT").putExtra("type","onIAPConsumeSuccess"));
                    }
                });
                alertbox.setNegativeButton("Fail", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        receiver.onReceive(activity, new Intent("com.sysafen.ADSORB_EVENT").putExtra("type","onIAPConsumeFailed"));
                    }
                });

                AlertDialog alertDialog = alertbox.create();
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
            }
        });
    }

    public static void consumeJNI(String sku) {
        consume(sku, null);
    }

    /**
     * Returns defaultPrice when the SKU is in no cache, its entry lacks localisedPrice, or reading
     * it throws. For example, before any onIAPAllProductsCache event,
     * getDisplayPrice("ad_removal", "$0.99") gives "$0.99".
     */
    public static String getDisplayPrice(String PRODUCT_SKU, String defaultPrice) {
        String displayPrice = defaultPrice;
        try {
            JSONObject productJson = getProductJsonFromCache(PRODUCT_SKU);
            if (productJson.has("localisedPrice")) {
                displayPrice = productJson.getString("localisedPrice");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return displayPrice;
    }

    public static boolean isItemOwned(String PRODUCT_SKU) {
        // An itemCount of 2 gives true. A product that is not cached, or one without itemCount,
        // counts as 0 and gives false.
        return getOwnedItemCount(PRODUCT_SKU) > 0;
    }

    public static int getOwnedItemCount(String PRODUCT_SKU) {
        try {
            JSONObject productJson = getProductJsonFromCache(PRODUCT_SKU);
            if(productJson != null){
                if (productJson.has("itemCount")) {
                    return productJson.getInt("itemCount");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    // Looks up the product in the cache of every SDK that has reported its products
    private static JSONObject getProductJsonFromCache(String PRODUCT_SKU){
        // The first SDK whose cache holds the SKU wins. HashMap order is unspecified, so when two
        // SDKs list the same SKU either entry may come back; null means none has it.
        Set<String> sdkIDs = m_allProductsCacheMap.keySet();
        try {
            Iterator<String> iterator = sdkIDs.iterator();
            while (iterator.hasNext()) {
                String sdkId = iterator.next();
                if (m_allProductsCacheMap.get(sdkId).has(PRODUCT_SKU)) {
                    return m_allProductsCacheMap.get(sdkId).getJSONObject(PRODUCT_SKU);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * type must be non-null because equals is called on it; unknown types are ignored.
     */
    protected static void onReceiveEnhanceEvent(final Context context, Intent intent, String type) {
        if (type.equals("onIAPAvailable")) {
            iapIsSupported = true;
        } else if (type.equals("onIAPPurchaseSuccess")) {

            // The callback is taken and cleared under the lock but invoked outside it. Callback
            // code therefore runs without holding m_syncObject, and a repeated success event finds
            // no callback left to call.
            PurchaseCallback purchaseCallbackCopy;
            synchronized(m_syncObject) {
                purchaseCallbackCopy = m_purchaseCallbacks;
                m_purchaseCallbacks = null;
            }

            if (purchaseCallbackCopy != null) {
                purchaseCallbackCopy.onPurchaseSuccess();
            }
            // Native code is notified whether or not a Java callback was set.
            if (FglEnhance.m_isJNIEnabled) fglenhancejni.onEnhanceEvent(FglEnhance.JNIEventType.ENHANCE_EVENT_PURCHASE_SUCCEEDED.value, null, 0, 0, 0);

        } else if (type.equals("onIAPPurchaseFailed")) {
            onPurchaseFailed();
        } else if (type.equals("onIAPConsumeSuccess")) {

            ConsumeCallback consumeCallbackCopy;
            synchronized(m_syncObject) {
                consumeCallbackCopy = m_consumeCallbacks;
                m_consumeCallbacks = null;
            }

            if (consumeCallbackCopy != null) {
                consumeCallbackCopy.onConsumeSuccess();
            }
            if (FglEnhance.m_isJNIEnabled) fglenhancejni.onEnhanceEvent(FglEnhance.JNIEventType.ENHANCE_EVENT_CONSUME_SUCCEEDED.value, null, 0, 0, 0);

        } else if (type.equals("onIAPConsumeFailed")) {
            onConsumeFailed();
        } else if (type.equals("onIAPAllProductsCache")) {
            synchronized(m_syncObject) {
                // Each report replaces that sdkId's earlier cache. If the string fails to parse,
                // the exception is logged and the earlier entry stays.
                String receivedAllProductsCache = intent.getStringExtra("allProductsCache");
                String sdkId = intent.getStringExtra("sdkId");
                try {
                    m_allProductsCacheMap.put(sdkId, new JSONObject(receivedAllProductsCache));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Shared by the failure event and the unsupported branch of attemptPurchase, using the same
     * take-and-clear pattern as the success path.
     */
    private static void onPurchaseFailed() {
        PurchaseCallback purchaseCallbackCopy;
        synchronized(m_syncObject) {
            purchaseCallbackCopy = m_purchaseCallbacks;
            m_purchaseCallbacks = null;
        }

        if (purchaseCallbackCopy != null) {
            purchaseCallbackCopy.onPurchaseFailed();
        }
        if (FglEnhance.m_isJNIEnabled) fglenhancejni.onEnhanceEvent(FglEnhance.JNIEventType.ENHANCE_EVENT_PURCHASE_FAILED.value, null, 0, 0, 0);
    }

    /**
     * Counterpart of onPurchaseFailed for consumption, reached from the failure event and from the
     * unsupported branch of consume.
     */
    private static void onConsumeFailed() {
        ConsumeCallback consumeCallbackCopy;
        synchronized(m_syncObject) {
            consumeCallbackCopy = m_consumeCallbacks;
            m_consumeCallbacks = null;
        }

        if (consumeCallbackCopy != null) {
            consumeCallbackCopy.onConsumeFailed();
        }
        if (FglEnhance.m_isJNIEnabled) fglenhancejni.onEnhanceEvent(FglEnhance.JNIEventType.ENHANCE_EVENT_CONSUME_FAILED.value, null, 0, 0, 0);
    }

    /**
     * At most one of these methods is called per stored callback, after which the callback is
     * dropped.
     */
    public interface PurchaseCallback {
        void onPurchaseSuccess();
        void onPurchaseFailed();
    }

    public interface ConsumeCallback {
        void onConsumeSuccess();
        void onConsumeFailed();
    }
}
