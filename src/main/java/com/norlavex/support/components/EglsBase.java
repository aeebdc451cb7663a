/*
 * Keeps one SDKNotifyHandler in a static field, which EglsPlatform's initActivity sets and
 * purchase reporting reads; it is null until set. isGooglePay reads Settings.googlePay, which is
 * false until Settings.load runs.
 */
package com.norlavex.support.components;

import com.norlavex.support.base.Settings;
import com.norlavex.support.interfaces.SDKNotifyHandler;

public class EglsBase {
    private static SDKNotifyHandler sdkNotifyHandler = null;

    /** The manifest's Google Pay switch. */
    public static boolean isGooglePay() {
        return Settings.googlePay;
    }

    public static void setSDKNotifyHandler(SDKNotifyHandler handler) {
        sdkNotifyHandler = handler;
    }

    public static boolean isHaveSDKNotifyHandler() {
        return sdkNotifyHandler != null;
    }

    public static SDKNotifyHandler getSDKNotifyHandler() {
        return sdkNotifyHandler;
    }
}
