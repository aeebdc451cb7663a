/*
 * Stand-in for the SDK's account service (sign-in is a service that is not rebuilt). It answers the
 * user agreement as accepted and signs this device in as a guest: the user id is the device's
 * ANDROID_ID, the login type is the platform type, and each sign-in gets a fresh token.
 */
package com.norlavex.account;

import android.content.Context;
import android.provider.Settings;

import com.norlavex.support.interfaces.SDKActionHandler;

import java.util.UUID;

public class AccountService {
    private static int loginType = 0;

    /** Cross-region sign-in; a guest account signs in the same way either way. */
    public static void setEnableCRSignIn(boolean enable) {
    }

    public static void login(Context context, int type, SDKActionHandler handler) {
        handler.onHandleAgreement(false);
        loginType = type;
        String userId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        handler.onHandleLogin(0, "guest", userId, String.valueOf(type), UUID.randomUUID().toString());
    }

    /** Signs the current account out and in again, with the last login type. */
    public static void switchAccount(Context context, SDKActionHandler handler) {
        login(context, loginType, handler);
    }
}
