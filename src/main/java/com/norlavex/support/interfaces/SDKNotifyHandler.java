package com.norlavex.support.interfaces;

/**
 * What GooglePlayHelper reports of a purchase as it goes.
 */
public interface SDKNotifyHandler {
    void onHandleStart();

    void onHandleResume();

    void onHandleFinish(String developerPayload, String amount, String sku, String extra);

    void onHandleCancel();

    void onHandleError();

    void onHandleAgain();
}
