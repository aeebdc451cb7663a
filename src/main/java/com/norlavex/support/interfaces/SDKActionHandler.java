/*
 * In EglsPlatform's calls, state 0 means success: init sends 1 when settings can't load, pay sends
 * 1 for a cancel and 2 for an error, and share sends 1 when nothing was shared.
 */
package com.norlavex.support.interfaces;

import java.util.Map;

/**
 * The results the SDK reports to the game.
 */
public interface SDKActionHandler {
    void onHandleInit(int state, String msg);

    void onHandleLogin(int status, String msg, String userId, String platformType, String token);

    void onHandleTokenFailure();

    void onHandleAgreement(boolean quit);

    void onHandleShare(int state, int channelId, String msg);

    void onHandleExit(boolean isCancel);

    void onHandlePay(int state, String message);

    void onHandleChannelBind(int status, String platformType, String message);

    void onHandleAppsFlyerData(int state, int code, Map<String, String> data);
}
