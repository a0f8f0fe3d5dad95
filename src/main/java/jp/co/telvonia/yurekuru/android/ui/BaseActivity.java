/*
 * Tracks a premium subscription through Google Play Billing and keeps the stored premium state in
 * step with it. onCreate connects a BillingClient. checkPremium runs when setup finishes and again
 * on every onResume. It queries subscription purchases, compares the result with the flag captured
 * in onResume, and calls SettingManager to start or expire premium. When the query succeeds it
 * also calls acknowledgeIfPending, which acknowledges a purchase token kept in the "setting"
 * preferences, with a retry limit and a backoff that are also stored there. setContentView is
 * overridden to paint the content root black and pad it for the system bars.
 */
package jp.co.telvonia.yurekuru.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

import jp.co.telvonia.yurekuru.android.R;
import jp.co.telvonia.yurekuru.android.model.SettingManager;

/**
 * ベースアクティビティ
 */
public class BaseActivity extends AppCompatActivity implements
		PurchasesUpdatedListener {
	/**
	 * Only a purchased subscription whose product list contains exactly this id counts as premium
	 * in checkPremium.
	 */
	String productId = "jp.co.telvonia.yurekuru.premiumservice";
	SettingManager baseManager;
	/**
	 * Premium flag captured in onResume before each check, so checkPremium can act only on a
	 * change between this snapshot and the fresh query result.
	 */
	boolean tmpIsPremium;
	/**
	 * Built and connected once in initialize from onCreate. checkPremium and acknowledgeIfPending
	 * both rely on it being non-null.
	 */
	private BillingClient billingClient;
	/** Firebase Analytics */
	protected FirebaseAnalytics mFirebaseAnalytics;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		// Must run before onResume, because onResume calls checkPremium, which dereferences
		// billingClient.
		initialize();
	}

	/**
	 * {@link android.app.Activity#onResume()}
	 */
	@Override
	public void onResume() {
		super.onResume();

		// A fresh SettingManager is created on every resume and read immediately, so the snapshot
		// reflects any change made while the activity was paused.
		baseManager = new SettingManager(this);
		tmpIsPremium = baseManager.isPremium();
		checkPremium();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPurchasesUpdated(BillingResult result,
			List<Purchase> purchases) {
		// 課金完了時にコール（現状は使用しない）
	}

	/**
	 * プレミアムステータス初期化
	 */
	public void initialize() {
		// Purchase updates are routed to onPurchasesUpdated, which ignores them. Pending purchases
		// are enabled for one-time products.
		billingClient = BillingClient.newBuilder(this).setListener(this)
				.enablePendingPurchases(PendingPurchasesParams.newBuilder()
				.enableOneTimeProducts().build()).build();
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult result) {
				// Runs whatever the setup result code is. A failed query simply falls outside the
				// OK and BILLING_UNAVAILABLE branches, so the stored state is left unchanged.
				checkPremium();
			}

			@Override
			public void onBillingServiceDisconnected() {
				// GooglePlayと接続が解除された場合（処理なし）
			}
		});
	}

	/**
	 * プレミアム会員チェック処理
	 */
	private void checkPremium() {
		// Only subscriptions ("subs") are queried, so one-time products never make the user
		// premium here.
		billingClient.queryPurchasesAsync(QueryPurchasesParams
				.newBuilder().setProductType("subs").build(), new PurchasesResponseListener() {
			@Override
			public void onQueryPurchasesResponse(BillingResult result,
					List<Purchase> purchases) {
				// Only OK and BILLING_UNAVAILABLE change state. Any other code leaves premium
				// status and the acknowledgement retry state untouched.
				int responseCode = result.getResponseCode();
				// 購入アイテムリストを正常に取得した場合
				if (responseCode == BillingClient.BillingResponseCode.OK) {
					boolean isPremium = false;
					// A purchase is skipped unless it is in the PURCHASED state, so a pending
					// purchase of the right product leaves isPremium false.
					for (Purchase p : purchases) {
						// 購入が確定していないものは対象外とする
						if (p.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
							continue;
						}
						String purchaseData = p.getOriginalJson();
						final List<String> products = p.getProducts();
						Log.i("yurekuru", "purchaseData received");

						// 自分のサービスの商品のみを対象とする
						for (String pro : products) {
							Log.i("yurekuru", "product:" + pro);
							if (pro.equals(productId)) {

								// 課金情報を保存しておく
								SharedPreferences.Editor editor = getSharedPreferences(
										"setting", MODE_PRIVATE).edit();
								// Each match overwrites the same key, so when several purchases
								// match, the JSON of the last one in the list is kept.
								editor.putString("INAPP_PURCHASE_DATA",
										purchaseData);
								editor.apply();

								isPremium = true;
							}
						}
					}

					// Four cases: fresh true with snapshot false calls startPremium, fresh false
					// with snapshot true expires and alerts, and equal values do nothing. For
					// example, a lapsed subscription (false vs true) triggers expirePremium plus
					// the expiry dialog.
					if (isPremium && !tmpIsPremium) {
						// 未加入から加入者へ
						baseManager.startPremium();
					} else {
						if (!isPremium && tmpIsPremium) {
							// 加入者から未加入へ
							baseManager.expirePremium();

							// アラートメッセージ表示
							showAlert();
						}
					}
					// Called after every OK query, whether or not the premium state changed.
					acknowledgeIfPending();
				} else if (responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
					// 課金機能が利用できない場合
					if (tmpIsPremium) {
						// 加入者から未加入へ
						baseManager.expirePremium();

						// アラートメッセージ表示
						showAlert();
					}
				}
			}
		});
	}

	/**
	 * アラートメッセージ表示
	 */
	public void showAlert() {
		// The dialog is built inside runOnUiThread so showAlert can be called from the billing
		// callback.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						BaseActivity.this);
				alertDialog
						.setTitle(null)
						.setMessage(R.string.notice_dialog_dialog_expired_premium)
						.setPositiveButton("OK", null).show();
			}
		});
	}

	/**
	 * コンテントビュー設定
	 */
	@Override
	public void setContentView(final int layoutResID) {
		super.setContentView(layoutResID);

		final View rootView = findViewById(android.R.id.content);
		// The content root gets an opaque black background.
		rootView.setBackgroundColor(Color.argb(255, 0, 0, 0));

		if (rootView != null) {
			// システムバー分の余白を上下に設定する
			rootView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {

				@Override
				public WindowInsets onApplyWindowInsets(final View v,
						final WindowInsets insets) {
					// Only top and bottom padding come from the system window insets. Left and
					// right padding are kept, and the insets are returned unconsumed so child
					// views still receive them.
					v.setPadding(v.getPaddingLeft(), insets.getSystemWindowInsetTop(),
							v.getPaddingRight(), insets.getSystemWindowInsetBottom());
					return insets;
				}
			});
			// Forces an insets pass so the listener runs for the current bars, not only on a later
			// change.
			rootView.requestApplyInsets();
		}
	}
	
	/**
	 * Acknowledges the token stored under INAPP_PURCHASE_TOKEN, but only if a token exists, no
	 * call is in flight, the client is ready, fewer than 3 attempts have failed and at least 30 s
	 * have passed since the last one. Example: a failure at time T stores count 1. A call at T+10
	 * s returns early, and a call at T+40 s retries. After the third failure the count is 3 and no
	 * more attempts are made until the keys are cleared.
	 */
	public void acknowledgeIfPending() {
	    // 未承認の決済トークンを取得 (setting preferenceにINAPP_PURCHASE_TOKENに格納されている想定)
	    SharedPreferences prefs = getSharedPreferences("setting", MODE_PRIVATE);
	    String pendingToken = prefs.getString("INAPP_PURCHASE_TOKEN", null);
	    if (pendingToken == null) {
	        Log.d("yurekuru", "\u627f\u8a8d\u304c\u4fdd\u7559\u4e2d\u306e\u8cfc\u5165\u306f\u3042\u308a\u307e\u305b\u3093"); // pendingTokenがないとき
	        return;
	    }

	    // 再試行状態をロード
	    int retryCount = prefs.getInt("ack_retry_count", 0);
	    // Defaults to 0, so the very first attempt always passes the 30-second backoff check.
	    long lastAttempt = prefs.getLong("ack_last_attempt", 0);
	    // 既に実行中になっていないかチェック（二重実行防止）
	    if (acknowledgementInProgress) {
	        Log.d("yurekuru", "acknowledgePurchase is already in progress");
	        return;
	    }
	    // BillingClient state check
	    if (!billingClient.isReady()) {
	        Log.d("yurekuru", "BillingClient is not ready");
	        return;
	    }
	    // リトライ回数が3回以上のときは諦める
	    if (retryCount >= 3) {
	        Log.w("yurekuru", "acknowledgePurchase retry count exceeded 3, giving up");
	        return;
	    }
	    // 前回試行から30秒以内なら待機する
	    if (System.currentTimeMillis() - lastAttempt < 30000) {
	        Log.d("yurekuru", "acknowledgePurchase retry: waiting for backoff...");
	        return;
	    }

	    // ----- ここまで通過できたらAcknowledge可 -----

	    // アクノリッジ（承認）実行
	    acknowledgementInProgress = true;
	    // The in-progress flag is set just before this asynchronous call and cleared only in its
	    // callback, which prevents a second acknowledge for the same token.
	    AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
	            .setPurchaseToken(pendingToken)
	            .build();
	    billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
	        @Override
	        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
	            // 実行中フラグを解除
	            acknowledgementInProgress = false;
	            // On success the token and both retry keys are removed, so later calls return
	            // early at the null-token check. Premium is started if not already set, and the
	            // completion dialog's OK opens SettingsActivity with FLAG_ACTIVITY_CLEAR_TOP.
	            SharedPreferences prefs = getSharedPreferences("setting", MODE_PRIVATE);
	            SharedPreferences.Editor editor = prefs.edit();

	            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
	                // 成功 → トークン削除・再試行情報クリア
	                editor.remove("INAPP_PURCHASE_TOKEN");
	                editor.remove("ack_retry_count");
	                editor.remove("ack_last_attempt");
	                editor.apply();
	                Log.d("yurekuru", "\u627f\u8a8d\u306b\u6210\u529f\u3057\u30c8\u30fc\u30af\u30f3\u3001\u518d\u8a66\u884c\u60c5\u5831\u3092\u524a\u9664\u3057\u307e\u3057\u305f");

	                // プレミアム状態を更新
	                if (!baseManager.isPremium()) baseManager.startPremium();

	                // 購入完了ダイアログを表示
	                runOnUiThread(new Runnable() {
	                    @Override
	                    public void run() {
	                        new AlertDialog.Builder(BaseActivity.this)
	                            .setTitle(null)
	                            .setMessage(R.string.notice_dialog_purchase_completion)
	                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                                @Override
	                                public void onClick(DialogInterface dialog, int which) {
	                                    Intent intent = new Intent(BaseActivity.this, SettingsActivity.class);
	                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                                    startActivity(intent);
	                                }
	                            })
	                            .show();
	                    }
	                });
	            } else {
	                // 失敗 → 再試行カウントと時刻を保存
	                int newRetry = prefs.getInt("ack_retry_count", 0);
	                // On failure the count read from preferences is incremented and the attempt
	                // time is stamped. Together these drive the 3-try limit and the 30-second wait
	                // on the next call.
	                editor.putString("INAPP_PURCHASE_TOKEN", pendingToken);              // 元トークンも再保存（念のため）
	                editor.putInt("ack_retry_count", newRetry + 1);
	                editor.putLong("ack_last_attempt", System.currentTimeMillis());
	                editor.apply();
	                Log.d("yurekuru", "\u627f\u8a8d\u306b\u5931\u6557\u3057\u518d\u8a66\u884c\u60c5\u5831\u3092\u66f4\u65b0\u3057\u307e\u3057\u305f");
	            }
	        }
	    });
	}
	/**
	 * Held only in memory, per activity instance, unlike the retry count and timestamp, which are
	 * persisted in preferences.
	 */
	private boolean acknowledgementInProgress = false;
}
