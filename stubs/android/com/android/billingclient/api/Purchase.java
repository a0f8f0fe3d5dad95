// Stand-in for Google Play Billing Library 8.x (com.android.billingclient:billing), whose Google Play is not on
// this machine (under Robolectric the library only answers BILLING_UNAVAILABLE). See BillingClient.java.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

/** One purchase the account owns, as the app receives it. */
public class Purchase {
    public @interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String packageName;
    private final String productId;
    private final String purchaseToken;
    private final int purchaseState;
    private final boolean acknowledged;

    Purchase(String packageName, String productId, String purchaseToken, int purchaseState, boolean acknowledged) {
        this.packageName = packageName;
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
        this.acknowledged = acknowledged;
    }

    Purchase acknowledged() {
        return new Purchase(packageName, productId, purchaseToken, purchaseState, true);
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    /** The older name of getProducts. */
    public java.util.ArrayList<String> getSkus() {
        return new java.util.ArrayList<>(getProducts());
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    /** The purchase record as JSON. */
    public String getOriginalJson() {
        try {
            return new JSONObject().put("packageName", packageName).put("productId", productId)
                    .put("purchaseToken", purchaseToken).put("purchaseState", purchaseState)
                    .put("acknowledged", acknowledged).put("autoRenewing", true).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Play signs the JSON with the developer's key, which is not here: no signature. */
    public String getSignature() {
        return "";
    }
}
