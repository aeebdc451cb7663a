/*
 * A lazily created singleton around AppEventsLogger; logger stays null until init, so calling
 * either log method before init throws NullPointerException. Both events carry the item count, sku
 * and developer payload from purchaseParams. A purchase goes through logPurchase with its amount
 * and currency, and a cancel goes out as a custom event with the currency as a string.
 */
package com.norlavex.support.facebook;

import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * Hands the SDK's purchase events to Facebook's App Events logger. init must run first.
 */
public class FacebookLogger {
    private static FacebookLogger instance = null;

    private AppEventsLogger logger;

    public static synchronized FacebookLogger getInstance() {
        if (instance == null) {
            instance = new FacebookLogger();
        }
        return instance;
    }

    public void init(Context context) {
        logger = AppEventsLogger.newLogger(context);
    }

    public void logPurchasedEvent(int quantity, String sku, String developerPayload, String currency, BigDecimal amount) {
        // Currency.getInstance throws IllegalArgumentException for a code that isn't ISO 4217,
        // such as an empty one.
        logger.logPurchase(amount, Currency.getInstance(currency), purchaseParams(quantity, sku, developerPayload));
    }

    public void logPurchaseCancelledEvent(int quantity, String sku, String developerPayload, String currency) {
        Bundle params = purchaseParams(quantity, sku, developerPayload);
        params.putString("fb_currency", currency);
        logger.logEvent("purchase_cancelled", params);
    }

    private Bundle purchaseParams(int quantity, String sku, String developerPayload) {
        Bundle params = new Bundle();
        params.putInt("fb_num_items", quantity);
        params.putString("fb_content_id", sku);
        params.putString("fb_order_id", developerPayload);
        return params;
    }
}
