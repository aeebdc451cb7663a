package com.norlavex.support.utils;

import android.content.Context;

/**
 * Small values the SDK keeps between runs, in its own SharedPreferences file.
 */
public class FileUtil {
    private static final String SP_NAME = "egls_sdk";

    public static void setSPString(Context context, String key, String value) {
        context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String getSPString(Context context, String key, String defaultValue) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getString(key, defaultValue);
    }
}
