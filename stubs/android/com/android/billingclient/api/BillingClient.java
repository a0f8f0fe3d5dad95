// Stand-in for Google Play Billing Library 8.x (com.android.billingclient:billing) BillingClient and the Google
// Play it talks to, which this machine lacks (under Robolectric the library's connection only answers
// BILLING_UNAVAILABLE, so it can neither price nor sell). Only the members the app calls. This Play keeps, for
// the installed app (its Application), the subscription set up for sale and the purchases the account owns:
// none at first, so the user is unpaid. No app path buys: only a test's own call, purchaseForTest, does.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public class BillingClient {
    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int BILLING_UNAVAILABLE = 3;
        int DEVELOPER_ERROR = 5;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /** Play's side for one installed app: what is on sale, what the account owns, the purchase flow on screen. */
    private static final class Play {
        final Map<String, ProductDetails> onSale = new LinkedHashMap<>();
        final Map<String, Purchase> owned = new LinkedHashMap<>();
        BillingClient flowClient;
        String flowProductId;

        Play() {
            // The subscription set up in the Play Console for this app: one monthly base plan.
            String id = "jp.co.telvonia.yurekuru.premiumservice";
            onSale.put(id, new ProductDetails(id, ProductType.SUBS, "monthly-offer", "¥400"));
        }
    }

    private static final Map<Context, Play> PLAYS = new WeakHashMap<>();

    private final Context app;
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(Context app, PurchasesUpdatedListener listener) {
        this.app = app;
        this.listener = listener;
    }

    private static synchronized Play play(Context context) {
        Context app = context.getApplicationContext();
        Play play = PLAYS.get(app);
        if (play == null) {
            PLAYS.put(app, play = new Play());
        }
        return play;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context.getApplicationContext(), listener);
        }
    }

    /** Answers come on the main thread, after the call returns, as Play's do. */
    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    public void startConnection(BillingClientStateListener stateListener) {
        post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    public boolean isReady() {
        return ready;
    }

    /** A call before the connection is set up fails, as Play's does. */
    private int code() {
        return ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        int code = code();
        post(() -> {
            List<Purchase> purchases = new ArrayList<>();
            Play play = play(app);
            for (Purchase purchase : play.owned.values()) {
                if (code == BillingResponseCode.OK && play.onSale.get(purchase.getProducts().get(0)).getProductType().equals(params.productType)) {
                    purchases.add(purchase);
                }
            }
            responseListener.onQueryPurchasesResponse(new BillingResult(code), purchases);
        });
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        int code = code();
        post(() -> {
            List<ProductDetails> details = new ArrayList<>();
            for (QueryProductDetailsParams.Product product : params.products) {
                ProductDetails sold = play(app).onSale.get(product.productId);
                if (code == BillingResponseCode.OK && sold != null && sold.getProductType().equals(product.productType)) {
                    details.add(sold);
                }
            }
            responseListener.onProductDetailsResponse(new BillingResult(code), new QueryProductDetailsResult(details));
        });
    }

    /** Opens Play's purchase sheet; it stays open until the user pays (a test's purchaseForTest). */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        BillingFlowParams.ProductDetailsParams wanted = params.products.get(0);
        ProductDetails sold = play(app).onSale.get(wanted.productDetails.getProductId());
        if (sold == null || !sold.getSubscriptionOfferDetails().get(0).getOfferToken().equals(wanted.offerToken)) {
            return new BillingResult(BillingResponseCode.DEVELOPER_ERROR);
        }
        play(app).flowClient = this;
        play(app).flowProductId = sold.getProductId();
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        int code = code();
        post(() -> {
            Map<String, Purchase> owned = play(app).owned;
            for (Purchase purchase : new ArrayList<>(owned.values())) {
                if (code == BillingResponseCode.OK && purchase.getPurchaseToken().equals(params.purchaseToken)
                        && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    owned.put(purchase.getProducts().get(0), purchase.acknowledged());
                    responseListener.onAcknowledgePurchaseResponse(new BillingResult(code));
                    return;
                }
            }
            responseListener.onAcknowledgePurchaseResponse(new BillingResult(
                    code == BillingResponseCode.OK ? BillingResponseCode.ITEM_NOT_OWNED : code));
        });
    }

    /**
     * Test-only, in place of the user paying on Google Play; no app path calls it. The account then owns productId
     * in purchaseState: PURCHASED, or PENDING until a later call with PURCHASED completes that same purchase. If the
     * app's purchase sheet for it is open, the sheet closes and its client's PurchasesUpdatedListener hears of the
     * purchase; otherwise the app learns of it only by queryPurchasesAsync.
     */
    public static Purchase purchaseForTest(Context context, String productId, int purchaseState) {
        Play play = play(context);
        if (!play.onSale.containsKey(productId)) {
            throw new IllegalArgumentException("not on sale: " + productId);
        }
        Purchase earlier = play.owned.get(productId);
        Purchase purchase = new Purchase(context.getPackageName(), productId,
                earlier != null ? earlier.getPurchaseToken() : UUID.randomUUID().toString(), purchaseState, false);
        play.owned.put(productId, purchase);
        BillingClient client = play.flowClient;
        if (productId.equals(play.flowProductId)) {
            play.flowClient = null;
            play.flowProductId = null;
            post(() -> client.listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK),
                    Collections.singletonList(purchase)));
        }
        return purchase;
    }
}
