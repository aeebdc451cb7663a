/*
 * Writes SDK messages to Logcat at debug level, under one fixed tag.
 */
package com.norlavex.support.utils;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "EglsSDK";

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }
}
