/*
 * Part of the stand-in for the Google Play Billing Library (2.x API), which no registry here serves:
 * billing is not rebuilt. See BillingClient.
 */
package com.android.billingclient.api;

/** A product as the store lists it; the stand-in store has no price list, so its price is empty. */
public class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return "";
    }
}
