/*
 * Part of the stand-in for the Google Play Billing Library (2.x API), which no registry here serves:
 * billing is not rebuilt. See BillingClient.
 */
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
