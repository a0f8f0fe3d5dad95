// Stand-in for Google Play Billing Library 8.x (com.android.billingclient:billing), whose Google Play is not on
// this machine (under Robolectric the library only answers BILLING_UNAVAILABLE). See BillingClient.java.
package com.android.billingclient.api;

/** Pending purchases are always allowed here; the settings are not kept. */
public final class PendingPurchasesParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder enableOneTimeProducts() {
            return this;
        }

        public PendingPurchasesParams build() {
            return new PendingPurchasesParams();
        }
    }
}
