package com.norlavex.support.base;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The SDK's settings, read from the manifest's meta-data by load.
 */
public class Settings {
    public static boolean googlePay = false;
    public static String googlePublicKey = "";
    /** Negative means there is no platform server to notify of purchases. */
    public static int eglsPlatformServer = -1;
    /** host[:port] of the platform server that takes the purchase notify. */
    public static String passportHost = "";
    public static String packageName = "";
    public static String eglsPayCurrency = "";
    public static String facebookPageUrl = "";
    public static String linePromotionUrl = "";

    public static void load(Context context) throws PackageManager.NameNotFoundException {
        packageName = context.getPackageName();
        ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        Bundle metaData = info.metaData != null ? info.metaData : new Bundle();
        googlePay = metaData.getBoolean("EGLS_GOOGLE_PAY");
        googlePublicKey = metaData.getString("EGLS_GOOGLE_PUBLIC_KEY", "");
        eglsPlatformServer = metaData.getInt("EGLS_PLATFORM_SERVER", -1);
        passportHost = metaData.getString("EGLS_PASSPORT_HOST", "");
        eglsPayCurrency = metaData.getString("EGLS_PAY_CURRENCY", "");
        facebookPageUrl = metaData.getString("EGLS_FACEBOOK_PAGE", "");
        linePromotionUrl = metaData.getString("EGLS_LINE_PROMOTION", "");
    }
}
