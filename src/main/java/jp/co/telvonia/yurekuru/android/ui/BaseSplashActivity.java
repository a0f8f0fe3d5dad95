/*
 * Runs the same premium check as BaseActivity for activities that extend the plain Activity class.
 * onCreate connects a BillingClient. When setup finishes and on each onResume, checkPremium
 * queries subscription purchases and looks for the SKU among the purchased items. It then starts
 * or expires premium through SettingManager, comparing against the flag captured in onResume, and
 * shows the expiry dialog on loss. There is no purchase acknowledgement and no layout handling
 * here.
 */
package jp.co.telvonia.yurekuru.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.List;

import jp.co.telvonia.yurekuru.android.R;
import jp.co.telvonia.yurekuru.android.model.SettingManager;

/**
 * ベースアクティビティ
 */
public class BaseSplashActivity extends Activity implements
		PurchasesUpdatedListener {
	/**
	 * Compared against every SKU of each purchased subscription; only an exact match sets
	 * isPremium.
	 */
	String SKU = "jp.co.telvonia.yurekuru.premiumservice";
	SettingManager baseManager;
	/**
	 * Snapshot of the stored premium flag taken at each resume. State changes happen only when the
	 * fresh query disagrees with it.
	 */
	boolean tmpIsPremium;
	private BillingClient billingClient;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initialize();
	}

	/**
	 * {@link Activity#onResume()}
	 */
	@Override
	public void onResume() {
		super.onResume();

		baseManager = new SettingManager(this);
		tmpIsPremium = baseManager.isPremium();
		// Runs on every resume in addition to the run triggered by billing setup, so a
		// subscription that lapsed while the app was paused is caught when the user returns.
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
		billingClient = BillingClient.newBuilder(this).setListener(this)
				.enablePendingPurchases(PendingPurchasesParams.newBuilder()
				.enableOneTimeProducts().build()).build();
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult result) {
				// Called regardless of the setup result. A non-OK, non-BILLING_UNAVAILABLE
				// response leaves the stored state as it is.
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
		billingClient.queryPurchasesAsync(QueryPurchasesParams
				.newBuilder().setProductType("subs").build(), new PurchasesResponseListener() {
			@Override
			public void onQueryPurchasesResponse(BillingResult result,
					List<Purchase> purchases) {
				// BILLING_UNAVAILABLE is treated like a lapsed subscription: a premium user is
				// expired and alerted, and a non-premium user is left alone.
				int responseCode = result.getResponseCode();
				// 購入アイテムリストを正常に取得した場合
				if (responseCode == BillingClient.BillingResponseCode.OK) {
					boolean isPremium = false;
					for (Purchase p : purchases) {
						// 購入が確定していないものは対象外とする
						if (p.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
							continue;
						}
						String purchaseData = p.getOriginalJson();
						// Purchase SKUs are read with getSkus. Each entry is logged and then
						// compared with SKU.
						List<String> skus = p.getSkus();
						Log.i("yurekuru", "purchaseData received");

						// 自分のサービスの商品のみを対象とする
						for (String sku : skus) {
							Log.i("yurekuru", "sku:" + sku);
							if (sku.equals(SKU)) {

								// 課金情報を保存しておく
								SharedPreferences.Editor editor = getSharedPreferences(
										"setting", MODE_PRIVATE).edit();
								// When several purchases match, each one overwrites this key, so
								// the last match's original JSON is stored.
								editor.putString("INAPP_PURCHASE_DATA",
										purchaseData);
								editor.apply();

								isPremium = true;
							}
						}
					}

					// For example, fresh true with snapshot false starts premium, fresh false with
					// snapshot true expires it and shows the dialog, and matching values change
					// nothing.
					if (isPremium && !tmpIsPremium) {
						// 未加入から加入者へ
						if (baseManager != null) {
							baseManager.startPremium();
						}
					} else {
						if (!isPremium && tmpIsPremium) {
							// 加入者から未加入へ
							baseManager.expirePremium();

							// アラートメッセージ表示
							showAlert();
						}
					}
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
		// Posted to the UI thread because the dialog is created from inside the billing response
		// callback.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						BaseSplashActivity.this);
				alertDialog
						.setTitle(null)
						.setMessage(R.string.notice_dialog_dialog_expired_premium)
						.setPositiveButton("OK", null).show();
			}
		});
	}

}
