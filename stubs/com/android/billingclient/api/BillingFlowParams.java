/*
 * Part of the stand-in for the Google Play Billing Library (2.x API), which no registry here serves:
 * billing is not rebuilt. See BillingClient.
 */
package com.android.billingclient.api;

public class BillingFlowParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        /** The stand-in store pays or cancels a flow whatever its product. */
        public Builder setSkuDetails(SkuDetails skuDetails) {
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
