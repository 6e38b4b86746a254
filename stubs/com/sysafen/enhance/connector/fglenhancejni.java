/*
 * Stand-in for the native game's JNI bridge, which no machine here has: it logs each event it
 * receives (tag "fglenhancejni") instead of handing it to native code.
 */
package com.sysafen.enhance.connector;

import android.util.Log;

public class fglenhancejni
{
    public static void onEnhanceEvent(int eventType, String str, int a, int b, int c) {
        Log.d("fglenhancejni", "onEnhanceEvent: " + eventType);
    }
}
