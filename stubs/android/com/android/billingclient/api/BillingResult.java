// Stand-in for Google Play Billing Library 8.x (com.android.billingclient:billing), whose Google Play is not on
// this machine (under Robolectric the library only answers BILLING_UNAVAILABLE). See BillingClient.java.
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
