/*
 * Forwards tag and message to Log.d only in debug builds; release builds skip the call.
 */
package com.obravia.avplayer.util;

import android.util.Log;

import com.obravia.avplayer.BuildConfig;

/**
 * Debug logging that is on only while BuildConfig.DEBUG is true.
 */
public class LogUtil {
    public static void D(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.d(tag, msg);
        }
    }
}
