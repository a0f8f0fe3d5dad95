/*
 * Sells and restores one subscription product through Google Play Billing. The screen also shows
 * six swipeable WebView pages that describe the service. onCreate wires the views and swipe
 * paging, then initialize() connects the BillingClient; once connected, the price query fills the
 * purchase button and sets canPurchase. purchase() queries the product again and launches the
 * billing flow, whose result returns through onPurchasesUpdated; that method stores the purchase
 * data in the "setting" preferences and either acknowledges the purchase or turns premium on at
 * once. restore() checks owned subscriptions against the local premium flag kept by SettingManager
 * and reports the outcome in a dialog.
 */
package jp.co.telvonia.yurekuru.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.telvonia.yurekuru.android.R;
import jp.co.telvonia.yurekuru.android.model.SettingManager;
import jp.co.telvonia.yurekuru.android.util.AnimationHelper;

/**
 * The class is its own PurchasesUpdatedListener and AcknowledgePurchaseResponseListener:
 * initialize() registers it with setListener(this), and onPurchasesUpdated passes it to
 * acknowledgePurchase, so both billing results come back to methods of this activity.
 */
public class InAppBillingActivity extends AppCompatActivity implements PurchasesUpdatedListener, AcknowledgePurchaseResponseListener {

    /**
     * The four animations are static and shared by every instance; OnFlingListener uses the
     * left-in/right-out pair for the previous page and the right-in/left-out pair for the next
     * page.
     */
    private static final Animation inFromLeft       = AnimationHelper.inFromLeftAnimation();
    private static final Animation outToRight      = AnimationHelper.outToRightAnimation();
    private static final Animation inFromRight     = AnimationHelper.inFromRightAnimation();
    private static final Animation outToLeft       = AnimationHelper.outToLeftAnimation();
    protected FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Stays false until the price query callback finds the product; while false, the purchase
     * button only shows a dialog that closes the screen.
     */
    boolean canPurchase = false;
    ViewFlipper mViewFlipper;
    Button      mRestoreButton;
    Button      mPurchaseButton;
    WebView     mWebView1;
    WebView     mWebView2;
    WebView     mWebView3;
    WebView     mWebView4;
    WebView     mWebView5;
    WebView     mWebView6;
    GestureDetector  mGestureDetector;
    TextView mTextView;
    /**
     * Must equal the number of pages in the flipper (six WebViews); it sets how many page dots are
     * drawn and the last index a forward swipe may reach.
     */
    int VIEW_COUNT = 6;
    /**
     * Assigned only in initialize(), the last step of onCreate; purchase() and restore()
     * dereference it, so they depend on that having run.
     */
    private BillingClient billingClient;
    /**
     * The single subscription product ID; it is sent in both detail queries and compared against
     * returned details and purchase product lists.
     */
    String productId = "jp.co.telvonia.yurekuru.premiumservice";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.in_app_billing_activity);

        //<EDGE TO EDGE 対応>
        View content = findViewById(android.R.id.content);
        if (content != null) {
            // On each inset dispatch this replaces the content's top and bottom padding with the
            // system bar heights and keeps the left and right padding; the insets are returned
            // unconsumed so child views still receive them.
            content.setOnApplyWindowInsetsListener((v, insets) -> {
                // システムバーの高さ分 上下にpadding追加
                v.setPadding(
                        v.getPaddingLeft(),
                        insets.getSystemWindowInsetTop(),
                        v.getPaddingRight(),
                        insets.getSystemWindowInsetBottom()
                );
                return insets;
            });
            // Forces an inset pass now, so the padding is in place on the first layout instead of
            // waiting for the next system dispatch.
            content.requestApplyInsets();
        }
        //</EDGE TO EDGE 対応>

        findView();

        // The gate uses canPurchase rather than the billing connection state, so a tap before the
        // price callback arrives lands in the dialog branch.
        mPurchaseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 購入処理
                if(canPurchase){
                    purchase();
                } else {
                    // 購入金額取得できていない場合
                    new AlertDialog.Builder(InAppBillingActivity.this)
                            .setTitle(null)
                            .setMessage(R.string.notice_dialog_not_get_price)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Closing the screen is the only way out of this dialog,
                                    // because a purchase cannot go ahead without product details.
                                    finish();
                                }
                            })
                            .show();
                }
            }
        });

        mRestoreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // リストア処理
                restore();
            }
        });

        // Portraitで固定
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // スワイプ検出用のGestureDetector
        mGestureDetector = new GestureDetector(this, new OnFlingListener());

        // The touch listeners are attached before any page loads, so swipes over the WebViews
        // reach the gesture detector from the start.
        setOnTouchListenerWebView();

        // Only the page currently shown by the flipper is loaded here; each of the other pages is
        // loaded when a swipe reveals it.
        loadWebView();

        setPagePoint();

        // アクションバー
        putActionBar();

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // start
        initialize();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Logs the screen name to Analytics on every start, including when the user returns to
        // this screen.
        mFirebaseAnalytics.setCurrentScreen(this, "プレミアムプラン購入画面", null);
    }

    /**
     * Must run before any other setup in onCreate, because the listeners, page dots and page
     * loading all dereference these fields.
     */
    private void findView() {
        mViewFlipper = (ViewFlipper) findViewById(R.id.flipper);
        mRestoreButton = (Button) findViewById(R.id.btnRestore);
        mPurchaseButton = (Button) findViewById(R.id.btnPurchase);
        mWebView1 = findViewById(R.id.purchaseWebView1);
        mWebView2 = findViewById(R.id.purchaseWebView2);
        mWebView3 = findViewById(R.id.purchaseWebView3);
        mWebView4 = findViewById(R.id.purchaseWebView4);
        mWebView5 = findViewById(R.id.purchaseWebView5);
        mWebView6 = findViewById(R.id.purchaseWebView6);
        mTextView = findViewById(R.id.page_point);
    }


    /**
     * Maps the displayed child index 0–5 to the WebView at that position and its page; any other
     * index loads nothing. It runs after every page change, so a revisited page is loaded again.
     */
    private void loadWebView(){
        int position = mViewFlipper.getDisplayedChild();
        switch (position){
            case 0:
                mWebView1.loadUrl("http://assets.example/app/resource/Phone/addon.html");
                break;
            case 1:
                mWebView2.loadUrl("http://assets.example/app/resource/Phone/addon2.html");
                break;
            case 2:
                mWebView3.loadUrl("http://assets.example/app/resource/Phone/addon3.html");
                break;
            case 3:
                mWebView4.loadUrl("http://assets.example/app/resource/Phone/addon4.html");
                break;
            case 4:
                mWebView5.loadUrl("http://assets.example/app/resource/Phone/addon5.html");
                break;
            case 5:
                mWebView6.loadUrl("http://assets.example/app/resource/Phone/addon6.html");
                break;
        }
    }

    // WebViewのtouchイベントをGestureDetectorに渡す
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning true consumes the event so the WebView does not act on it. The detector
            // returns true only when OnFlingListener reports a handled fling, because the other
            // SimpleOnGestureListener callbacks return false, so taps and scrolls still reach the
            // page.
            return mGestureDetector.onTouchEvent(event);
        }
    };

    /**
     * All six pages share one listener, so a swipe works the same on whichever page is shown.
     */
    private void setOnTouchListenerWebView(){
        mWebView1.setOnTouchListener(touchListener);
        mWebView2.setOnTouchListener(touchListener);
        mWebView3.setOnTouchListener(touchListener);
        mWebView4.setOnTouchListener(touchListener);
        mWebView5.setOnTouchListener(touchListener);
        mWebView6.setOnTouchListener(touchListener);
    }

    /**
     * Draws one marker per page, filled at the displayed index; with position 2 and six pages the
     * text is " ○  ○  ●  ○  ○  ○ ".
     */
    private void setPagePoint(){
        StringBuilder sb = new StringBuilder();
        int position = mViewFlipper.getDisplayedChild();

        for(int i = 0; i < VIEW_COUNT; i++){
            if(i == position){
                sb.append(" ● ");
            } else {
                sb.append(" ○ ");
            }
        }
        String text = new String(sb);
        mTextView.setText(text);
    }

    /**
     * Shows the close icon as the up indicator; selecting it is handled in onOptionsItemSelected.
     */
    private void putActionBar(){
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.header_close);
        actionBar.setCustomView(R.layout.actionbar_layout);
        actionBar.setDisplayShowCustomEnabled(true);
        // The title view can be found only after setCustomView and setDisplayShowCustomEnabled
        // have put the custom layout into the window, so the order of these calls matters.
        TextView textActionBar = (TextView) findViewById(R.id.action_bar_title);
        textActionBar.setText(R.string.premium_purchase_title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Up/close returns RESULT_OK with an empty intent before finishing, the same result the
        // back key sets.
        if (itemId == android.R.id.home) {
            setResult(RESULT_OK, new Intent());
            finish();
        }
        // Every menu item is reported as handled, including items other than home, which are
        // otherwise ignored.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Asks Play for the subscription's details to show its price. Its only side effects are the
     * button text and the canPurchase flag.
     */
    private void requestItemsAvailableForPurchase(){
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(
                                ImmutableList.of(
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId(productId)
                                                .setProductType(BillingClient.ProductType.SUBS)
                                                .build()))
                        .build();
        billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {

                        // An empty result returns without setting canPurchase, so the button keeps
                        // showing the "price not available" dialog.
                        if (queryProductDetailsResult.getProductDetailsList().isEmpty()) {
                            return;
                        }
                        ProductDetails productDetails = queryProductDetailsResult.getProductDetailsList().get(0);
                        // Only the first returned product is checked, and it must match productId
                        // before anything changes.
                        if(productDetails.getProductId().equals(productId)){

                            // サブスクリプションの情報を取得（freetrial のOfferを試用期間として使う）
                            List<ProductDetails.SubscriptionOfferDetails> subs = productDetails.getSubscriptionOfferDetails();
                            ProductDetails.SubscriptionOfferDetails offer = null;
                            // Offer choice: a lone offer is taken as is; otherwise the first offer
                            // whose ID is "freetrial" is chosen. For example, offers [base,
                            // freetrial] pick freetrial, [base] picks base, and [base, promo] pick
                            // none.
                            if(subs.size() == 1) {
                                offer = subs.get(0);
                            } else {
                                for(ProductDetails.SubscriptionOfferDetails det : subs){
                                    if("freetrial".equals(det.getOfferId())){
                                        offer = det;
                                        break;
                                    }
                                }
                            }
                            // When no offer is chosen the price is an empty string. Otherwise it
                            // is the formatted price of the chosen offer's first pricing phase.
                            String price = offer != null
                                    ? offer.getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice()
                                    : "";

                            // フラグ更新
                            canPurchase = true;
                            // 金額表示
                            mPurchaseButton.setText("             " + price);

                        }
                    }
                });
    }

    /**
     * 購入
     */
    private void purchase() {

        // The details are queried again here instead of being kept from the price query, so the
        // purchase always uses the details Play returns now.
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(
                                ImmutableList.of(
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId(productId)
                                                .setProductType(BillingClient.ProductType.SUBS)
                                                .build()))
                        .build();

        // Captured because inside the anonymous listener "this" refers to the listener, while
        // launchBillingFlow needs the Activity.
        Activity activity = this;
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {

                if (queryProductDetailsResult.getProductDetailsList().isEmpty()) {
                    return;
                }
                ProductDetails productDetails = queryProductDetailsResult.getProductDetailsList().get(0);

                List<ProductDetails.SubscriptionOfferDetails> offerDetails = productDetails.getSubscriptionOfferDetails();
                // A product with no subscription offers cannot be bought, so the callback ends
                // without any message.
                if (offerDetails == null || offerDetails.isEmpty()) {
                    return;
                }

                // サブスクリプションの情報を取得（freetrial のOfferを試用期間として使う）
                List<ProductDetails.SubscriptionOfferDetails> subs = productDetails.getSubscriptionOfferDetails();
                ProductDetails.SubscriptionOfferDetails offer = null;
                // Uses the same offer-choice rule as the price query, so the offer bought is the
                // one whose price was shown.
                if(subs.size() == 1) {
                    offer = subs.get(0);
                } else {
                    for(ProductDetails.SubscriptionOfferDetails det : subs){
                        if("freetrial".equals(det.getOfferId())){
                            offer = det;
                            break;
                        }
                    }
                }
                String token = offer != null ? offer.getOfferToken() : null;
                // If no offer was chosen, the tap ends silently without a billing flow.
                if(offer != null){
                    // パラメータの準備
                    BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .setOfferToken(token)
                            .build();

                    // A one-product flow; its outcome, including a cancel, arrives later in
                    // onPurchasesUpdated and not here.
                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(Collections.singletonList(productDetailsParams))
                            .build();

                    // 購入ダイアログ表示
                    billingClient.launchBillingFlow(activity, billingFlowParams);
                }

            }
        });
    }

    /**
     * リストア
     */
    private void restore() {
        // Asks Play for the subscriptions this account owns and decides which of three dialogs to
        // show.
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                        SettingManager settingManager = new SettingManager(InAppBillingActivity.this);
                        // The local premium flag is read before scanning, so the decision below
                        // compares Play's answer with the state already on this device.
                        boolean isPurchased = settingManager.isPremium();

                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            boolean isReStore = false;
                            for(Purchase purchase : list){
                                // Pending or other non-purchased entries are skipped, so only
                                // completed purchases can restore premium.
                                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                                    continue;
                                }
                                String purchaseData = purchase.getOriginalJson();
                                List<String> products = purchase.getProducts();

                                for(String prod : products){
                                    Log.i("yurekuru", "product:" + prod);
                                    // Each matching purchase overwrites the INAPP_PURCHASE_DATA
                                    // entry, so if several match, the last one in the list is
                                    // kept.
                                    if(prod.equals(productId)){

                                        isReStore = true;

                                        // INAPP_PURCHASE_DATA（購入情報）をsharedPrefarenceに保存
                                        SharedPreferences pref =
                                                getSharedPreferences("setting", Activity.MODE_PRIVATE);
                                        SharedPreferences.Editor editor = pref.edit();
                                        editor.putString("INAPP_PURCHASE_DATA", purchaseData);
                                        editor.apply();

                                    }

                                }
                            }

                            // With an OK response: a match on a device without premium turns
                            // premium on and shows success. If premium is already on, "already
                            // restored" is shown whether or not a match was found. Otherwise the
                            // failure dialog is shown.
                            if(isReStore && isPurchased == false) {
                                settingManager.startPremium();
                                // 処理が成功したことを端末に通知
                                showSuccessAlert();
                            }else if(isPurchased == true){
                                // 既にリストア済である旨を通知
                                showAlreadyRestoredAlert();
                            }else{
                                // 購入アイテムが無いことを端末に通知
                                showFailedAlert();
                            }

                        } else {
                            // 購入者ではないことを端末に通知
                            if(isPurchased == true){
                                // 既にリストア済である旨を通知
                                showAlreadyRestoredAlert();
                            } else {
                                // A non-OK response shows failure unless the device already has
                                // premium, in which case "already restored" is shown instead.
                                showFailedAlert();
                            }
                        }


                    }
                }
        );
    }

    /**
     * runOnUiThread runs the dialog at once when called on the main thread and posts it otherwise,
     * so these helpers can be called from billing callbacks.
     */
    public void showSuccessAlert(){
        runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(InAppBillingActivity.this)
                        .setTitle(null)
                        .setMessage(R.string.notice_dialog_restore_success)
                        .setPositiveButton("OK", null)
                        .show();
            }
        });
    }

    public void showAlreadyRestoredAlert(){
        runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(InAppBillingActivity.this)
                        .setTitle(null)
                        .setMessage(R.string.notice_dialog_restore_already_restored)
                        .setPositiveButton("OK", null)
                        .show();
            }
        });
    }

    public void showFailedAlert(){
        runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(InAppBillingActivity.this)
                        .setTitle(null)
                        .setMessage(R.string.notice_dialog_restore_failed)
                        .setPositiveButton("OK", null)
                        .show();
            }
        });
    }

    /**
     * KeyDown
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK :
                // Sets the same result as the close button; the key still goes on to super, so the
                // default back handling proceeds.
                setResult(RESULT_OK, new Intent());
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * GestureDetector
     */
    class OnFlingListener extends GestureDetector.SimpleOnGestureListener{
        /**
         * A swipe needs a down event, more horizontal than vertical speed, and a horizontal speed
         * above 300 px/s. For example, velocityX −500 and velocityY 100 with the finger ending
         * left of its start shows the next page.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            float absVelX = Math.abs(velocityX);
            float absVelY = Math.abs(velocityY);

            // 横方向の速度の絶対値が縦のより大きい時にだけスワイプを認識
            // e1 is null when the down event is unavailable; such a fling is no swipe.
            if (e1 != null && absVelX > absVelY) {
                if (absVelX > 300) {
                    // A finger that ends to the right of where it started means a rightward swipe,
                    // which shows the previous page.
                    if (e1.getX() < e2.getX()) {
                        // On the first page a rightward swipe does nothing, though the fling is
                        // still reported as handled below.
                        if (mViewFlipper.getDisplayedChild() > 0) { // 前のページへ
                            mViewFlipper.setInAnimation(inFromLeft);
                            mViewFlipper.setOutAnimation(outToRight);
                            mViewFlipper.showPrevious();
                            setPagePoint();
                            // The dots are updated and the newly shown page is loaded after
                            // showPrevious has changed the displayed child.
                            loadWebView();
                        }
                    } else {
                        // The upper bound is VIEW_COUNT − 1, so on the last page a leftward swipe
                        // changes nothing.
                        if (mViewFlipper.getDisplayedChild() < (VIEW_COUNT - 1)) {// 次のページへ
                            mViewFlipper.setInAnimation(inFromRight);
                            mViewFlipper.setOutAnimation(outToLeft);
                            mViewFlipper.showNext();
                            setPagePoint();
                            loadWebView();
                        }
                    }
                    // Returning true consumes the fling for every horizontal fling above the
                    // threshold, even when no page changes at an edge.
                    return true;
                }
            }
            // Slow or mostly vertical flings, and flings with no down event, return false so the
            // WebView can use them.
            return false;
        }
    }

    /**
     * Builds the client with this activity as the purchase listener. It enables pending purchases
     * for one-time products and then connects asynchronously; the price query waits until the
     * connection succeeds.
     */
    public void initialize(){
        billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases(
                        PendingPurchasesParams.newBuilder()
                                .enableOneTimeProducts()
                                .build())
                .build();

        // Google Play への接続要求
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // Any response code other than OK shows a dialog whose button closes the screen,
                // so the user cannot stay on a screen with no price.
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    requestItemsAvailableForPurchase();
                } else {
                    // 購入金額取得できていない旨を通知
                    new AlertDialog.Builder(InAppBillingActivity.this)
                            .setTitle(null)
                            .setMessage(R.string.notice_dialog_price_acquisition_failure)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .show();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });

    }

    /**
     * Ignores non-OK results and a null list, such as a cancelled flow. For each returned
     * purchase, the JSON, signature and token are saved, each overwriting the previous entry,
     * before the purchase state is checked.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
        if(billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK&&list != null) {
            for(Purchase purchase : list) {
                String purchaseData = purchase.getOriginalJson();
                String dataSignature = purchase.getSignature();
                String purchaseToken = purchase.getPurchaseToken();

                Log.d("yurekuru", "dataSignature=" + dataSignature);

                SharedPreferences pref = getSharedPreferences("setting", Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                // INAPP_PURCHASE_DATA（購入情報）をsharedPrefarenceに保存
                editor.putString("INAPP_PURCHASE_DATA", purchaseData);
                editor.putString("INAPP_DATA_SIGNATURE", dataSignature);
                editor.putString("INAPP_PURCHASE_TOKEN", purchaseToken);
                editor.apply();

                List<String> products = purchase.getProducts();
                for(String product : products){
                    // Only a completed purchase of productId goes further; a pending purchase is
                    // saved to preferences but does not turn premium on.
                    if(product.equals(productId)
                            && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){

                        // An unacknowledged purchase turns premium on only after
                        // onAcknowledgePurchaseResponse reports OK. An already acknowledged one
                        // turns it on right away.
                        if (!purchase.isAcknowledged()) {
                            AcknowledgePurchaseParams acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();
                            billingClient.acknowledgePurchase(acknowledgePurchaseParams, InAppBillingActivity.this);
                        } else {
                            startPremium();
                        }


                    }
                }
            }

        }
    }

    /**
     * Sets the premium flag and then shows the completion dialog on the UI thread; both
     * acknowledgement paths reach here.
     */
    private void startPremium(){

        // プレミアムフラグをON
        SettingManager settingManager = new SettingManager(InAppBillingActivity.this);
        settingManager.startPremium();

        // 購入完了の旨を通知
        runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(InAppBillingActivity.this)
                        .setTitle(null)
                        .setMessage(R.string.notice_dialog_purchase_completion)
                        .setPositiveButton("OK", null)
                        .show();
            }
        });
    }

    @Override
    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
        // On success, premium is turned on and the saved token is removed, since it is no longer
        // needed for acknowledgement.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            startPremium();

            // 承認が完了したら保存済みの購入トークンを削除
            SharedPreferences pref = getSharedPreferences("setting", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.remove("INAPP_PURCHASE_TOKEN");
            Log.d("yurekuru", "承認に成功しトークンは削除されました");
            editor.apply();

        } else {
            // INAPP_PURCHASE_TOKEN（購入トークン）をSharedPrefarenceに保存済みなので
            // 何度か承認を試みる方法も採用可能。
            runOnUiThread(new Runnable() {
                public void run() {
                    new AlertDialog.Builder(InAppBillingActivity.this)
                            .setTitle(null)
                            .setMessage(R.string.notice_dialog_purchase_acknowledge_failed)
                            .setPositiveButton("OK", null)
                            .show();
                }
            });
        }
    }

}
