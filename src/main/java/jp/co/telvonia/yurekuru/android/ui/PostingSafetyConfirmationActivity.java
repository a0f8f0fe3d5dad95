/*
 * Lets the user pick one of two safety states, enter a name, a phone number and a comment, and
 * post them with the device location. The post button checks the names, asks for location
 * permission if needed, and then startGetLocationThread registers GPS and network listeners, shows
 * a spinner and starts a worker thread. The worker runs run(), which polls the volatile flags the
 * listeners set for up to about 30 seconds, and then messages mHandler. On the main thread,
 * mHandler dismisses the spinner and either posts with the fix or shows an error dialog that can
 * post without a location. A successful post returns RESULT_OK with a "tweet" extra; the close
 * button returns RESULT_CANCELED.
 */
package jp.co.telvonia.yurekuru.android.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import java.util.ArrayList;
import java.util.List;

import jp.co.telvonia.yurekuru.android.R;
import jp.co.telvonia.yurekuru.android.model.SafetyConfirmation;
import jp.co.telvonia.yurekuru.android.model.SafetyConfirmationToSendJson;

public class PostingSafetyConfirmationActivity extends BaseActivity implements Runnable, LocationListener {
	/**
	 * 0 means nothing is chosen, which keeps the post button disabled; 1 and 2 match the first and
	 * second icon in icons.
	 */
	private int selectedSafetyConfirmation = 0;					// 選択した安否
	/**
	 * 1000.0 lies outside any real latitude or longitude, so the value is recognisable as unset.
	 * It is replaced only when getCurrentPosition reads a fix.
	 */
	private double currentLocationLatitude = 1000.0;			// 現在位置の緯度
	private double currentLocationLongitude = 1000.0;			// 現在位置の経度


	private Button btnPost;										// 投稿ボタン
	private List<ImageView> icons;								// 安否アイコンのまとまり
	private TextView txtLimit;									// 残り文字数の数字
	private ScrollView scrollView;
	
	private EditText editTextLastName;
	private EditText editTextFirstName;
	private EditText editTextPhoneNumber;
	private EditText editTextComment;

	/**
	 * Request code that onRequestPermissionsResult matches to resume the posting flow.
	 */
	private final int MY_PERMISSIONS_REQUEST_LOCATION = 1000;	// ロケーションのパーミッション用
	
	// 位置情報取得に使用する変数
	private ProgressDialog mProgressDialog;
	private boolean isGetLocationError = false;
	private LocationManager mLocationManager = null;
	private LocationListener mGpsLocationListener = null;
	private LocationListener mNetworkLocationListener = null;
	/**
	 * Volatile because the listener callbacks write these flags while the worker thread reads them
	 * in its polling loop.
	 */
	private volatile boolean isGetGpsData = false;
	private volatile boolean isGetNetworkData = false;
	private Location mGpsLocation = null;
	private Location mNetworkLocation = null;
	/**
	 * Set by the spinner's cancel button on the main thread; read each second by the worker loop
	 * and again by mHandler.
	 */
	private volatile boolean isGpsCanceled = false;


	/**
	 * Both the send and the closing of the screen happen only when the builder returns non-null;
	 * otherwise nothing is sent and the form stays open.
	 */
	private void sendSafetyConfirmation(double latitude, double longitude, String lastName, String firstName, String phoneNumber, int newSafetyConfirmation, String comment) {
		SafetyConfirmationToSendJson safetyConfirmationToSendJson = SafetyConfirmationToSendJson.getSafetyConfirmationToSendJson(
			getApplicationContext(),
			latitude,
			longitude,
			lastName,
			firstName,
			phoneNumber,
			newSafetyConfirmation,
			comment);
		if(safetyConfirmationToSendJson != null) {
			safetyConfirmationToSendJson.sendJson();
			successPosting();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.posting_safety_confirmation_activity);
		
		putActionBar();

		// レイアウトの設定
		setLayout();

		Intent intent = getIntent();
		// The launching intent can preselect a state with the "id" extra; without it the value is
		// 0 and posting stays disabled.
		selectedSafetyConfirmation = intent.getIntExtra("id", 0);
		// Must run after setLayout, because it uses btnPost and icons, which setLayout assigns.
		setIcons();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// アナリティクスへの送信
		String screenName = "安否確認投稿画面";
		mFirebaseAnalytics.setCurrentScreen(this, screenName, null);
	}
	
	// アクションバーの設定
	private void putActionBar() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setCustomView(R.layout.actionbar_white_layout);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setHomeAsUpIndicator(R.drawable.header_close_white);
			TextView textView = (TextView)findViewById(R.id.action_bar_title);
			textView.setText(R.string.posting_safety_confirmation_title);
		}
	}

	// レイアウトの設定
	private void setLayout(){

		// 安全、損壊の選択アイコンのセット
		icons = new ArrayList<ImageView>();
		icons.add((ImageView)findViewById(R.id.imgSafety));
		icons.add((ImageView)findViewById(R.id.imgDamaged));

		// 投稿ボタンのリスナー
		btnPost = (Button)findViewById(R.id.btnPost);
		// Names are checked before any permission or location work, so an empty name never starts
		// a fix. Only exact empty strings are rejected, so a name of spaces passes.
		btnPost.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// 氏名の入力チェック

				if( editTextLastName.getEditableText().toString().equals("") ||
					editTextFirstName.getEditableText().toString().equals("")) {
					getInputError();
				}
				else {
					// 送信準備
					startGetLocationThreadWithRequestPermitIfNeed();
				}
			}
		});

		// 安全、損壊アイコンのOnClickリスナー
		for(int i=1; i<=2; i++) {
			// The loop variable changes each pass, so the anonymous class cannot capture it
			// directly. setId stores it instead and returns the listener. For example, i=1 gives
			// the safety icon id 1, and i=2 gives the damaged icon id 2.
			icons.get(i-1).setOnClickListener(new View.OnClickListener(){
				private int id = 0;
				@Override
				public void onClick(View v) {
					selectedSafetyConfirmation = id;
					setIcons();
				}
				public View.OnClickListener setId(int i) {
					id = i;
					return this;
				}
			}.setId(i));
		}
		// 残り文字数の変更の受け取り
		txtLimit = (TextView)findViewById(R.id.txtLimit);

		editTextLastName = (EditText)findViewById(R.id.editTextLastName);
		editTextFirstName = (EditText)findViewById(R.id.editTextFirstName);
		editTextPhoneNumber = (EditText)findViewById(R.id.editTextPhoneNumber);
		editTextComment = (EditText)findViewById(R.id.editTextComment);
		
		editTextComment.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// 残り文字数の表示
				int remainingCharacters = 100 - s.length();
				txtLimit.setText(getResources().getString(R.string.feeling_map_characters_left, remainingCharacters));
			}
		});

		editTextComment.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus){
			}
		});
		
		scrollView = (ScrollView)findViewById(R.id.scrollView);
	}

	// 選択している安否に合わせてアイコンをセット
	private void setIcons() {
		// Posting is possible only once a state is chosen, so later code can rely on
		// selectedSafetyConfirmation being 1 or 2.
		btnPost.setEnabled(selectedSafetyConfirmation != 0);
		// The chosen icon gets its "on" image at full opacity, and the other gets its "off" image
		// at 0.3; with no choice, both are off and dimmed.
		if(selectedSafetyConfirmation == 1) {
			icons.get(0).setImageResource(SafetyConfirmation.getOnOrOffIcon(1, true));
			icons.get(0).setAlpha(1.0f);
			icons.get(1).setImageResource(SafetyConfirmation.getOnOrOffIcon(2, false));
			icons.get(1).setAlpha(0.3f);
		}
		else if(selectedSafetyConfirmation == 2) {
			icons.get(1).setImageResource(SafetyConfirmation.getOnOrOffIcon(2, true));
			icons.get(1).setAlpha(1.0f);
			icons.get(0).setImageResource(SafetyConfirmation.getOnOrOffIcon(1, false));
			icons.get(0).setAlpha(0.3f);
		}
		else {
			icons.get(0).setImageResource(SafetyConfirmation.getOnOrOffIcon(1, false));
			icons.get(0).setAlpha(0.3f);
			icons.get(1).setImageResource(SafetyConfirmation.getOnOrOffIcon(2, false));
			icons.get(1).setAlpha(0.3f);
		}
	}

	// 投稿成功の場合
	private void successPosting() {
		Intent data = new Intent();
		// The result text is the localized label of the chosen state, a space, and then the
		// comment.
		data.putExtra("tweet", getString(SafetyConfirmation.getEnumFromId(selectedSafetyConfirmation).toStringId()) + " " + editTextComment.getEditableText().toString());
		
		setResult(RESULT_OK, data);
		finish();
	}

	// キャンセルの場合
	private void cancelPosting() {
		Intent data = new Intent();
		// Read by whoever started this activity for a result; the code only finishes with
		// RESULT_CANCELED.
		data.putExtra("key.canceledData", "キャンセル");
		setResult(RESULT_CANCELED, data);
		finish();
	}

	// actionbarのONTapイベント
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		if(item.getItemId() == android.R.id.home) {
			// actionBarをもとに戻す
			cancelPosting();
		}
		// Returns true for every item, so each menu selection counts as handled here.
		return true;
	}

	// 位置情報取得のためのスレッドスタートメソッド
	private void startGetLocationThreadWithRequestPermitIfNeed() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			// Permission is requested only when both fine and coarse access are denied; either
			// grant is enough to proceed.
			if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
					checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				// The answer comes back later through onRequestPermissionsResult, which then
				// starts the fix or shows the error dialog.
				requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
			}
			else {
				// ロケーションのパーミッションがOK
				startGetLocationThread();
			}
		}
		else {
			// VersionがMarshmallow未満のためロケーションのパーミッションはOK
			startGetLocationThread();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_LOCATION: {
				// An empty result array goes to the error dialog, which still offers to post
				// without a location.
				if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
					// 結果を使う
					startGetLocationThread();
				}
				else {
					// 位置情報が取れなかった場合のアラートを表示させる
					getLocationError();
				}
				return;
			}
		}
	}

	// 位置情報を取得するスレッド
	@SuppressLint("NewApi")
	private void startGetLocationThread() {
		
		
		// 位置情報を取得する権限のチェック
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			// パーミッションが許可されているかどうかを確認
			if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
					checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
			}
		}

		// 位置情報取得エラーフラグの初期化
		isGetLocationError = false;
		// Clears the outcome of an earlier attempt, so a past cancel does not end this run's
		// polling at once.
		isGpsCanceled = false;

		//LocationManagerの取得
		mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

		// フラグの初期化
		isGetGpsData = false;
		isGetNetworkData = false;
		// Drops fixes from a previous attempt, so the loop waits for fresh data.
		mGpsLocation = null;
		mNetworkLocation = null;

		// GPSを使用できるか確認
		if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			//位置情報の取得開始
			mGpsLocationListener = new LocationListener() {
				public void onLocationChanged(Location location) {
					mGpsLocation = location;
					isGetGpsData = true;
				}
				public void onProviderDisabled(String provider) { }
				public void onProviderEnabled(String provider) { }
				public void onStatusChanged(String provider, int status, Bundle extras) { }

			};
			// Asks for updates at most every 2000 ms with no minimum distance. Callbacks arrive on
			// the main thread's looper, where this method runs.
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, mGpsLocationListener);
		}

		// ネットワークを使用できるか確認
		if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			//位置情報の取得開始
			mNetworkLocationListener = new LocationListener() {
				public void onLocationChanged(Location location) {
					mNetworkLocation = location;
					isGetNetworkData = true;
				}
				public void onProviderDisabled(String provider) { }
				public void onProviderEnabled(String provider) { }
				public void onStatusChanged(String provider, int status, Bundle extras) { }

			};
			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 0, mNetworkLocationListener);
		}

		// ProgressDialog  の表示
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getText(R.string.dialog_progress_get_location));
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Cancelling sets isGpsCanceled, which ends the worker loop and stops mHandler from
		// sending.
		mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getText(R.string.button_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// GPSの更新停止
				cancelGpsUpdate();
				dialog.dismiss();
			}
		});
		// プログレスダイアログ表示中に戻るボタンでキャンセルしない
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();

		// 取得スレッドの開始
		Thread thread = new Thread(this);
		// The worker does the one-second sleeps, so the UI thread stays responsive while the
		// listeners deliver fixes.
		thread.start();
	}

	@Override
	public void onLocationChanged(Location location) {
		mGpsLocation = location;
		isGetGpsData = true;
	}

	@Override
	public void onProviderDisabled(String provider) { }

	@Override
	public void onProviderEnabled(String provider) { }

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) { }

	// 位置情報を取得できるまでスレッドで待機
	@Override
	public void run() {
		//特定のPermissionsが必要な処理
		isGetLocationError = getCurrentPosition();
		// Handing off through mHandler moves the dialog and sending work back to the main thread
		// after the worker finishes.
		mHandler.sendEmptyMessage(0);
	}

	/**
	 * 現在位置を取得する
	 * @return 現在位置を取得できればfalse 現在位置が取得できなければtrue
	 */
	private boolean getCurrentPosition() {
		// The result is inverted: true means failure, and it stays true unless a fix is copied
		// into the coordinate fields.
		boolean isError = true;

		try {

			int timeOver = 0;
			// When neither provider is enabled, timeOver starts at 30, so the loop is skipped and
			// the result is an error at once.
			if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				// GPS及びネットワークを使用できる場合は30秒でタイムアウト
			}
			else {
				// GPS及びネットワークを使用できない場合は直ぐに取得を終了する
				timeOver = 30;
			}

			// Ends when either listener reports a fix or after 30 one-second passes, about 30
			// seconds with no fix.
			while (!isGetGpsData && !isGetNetworkData && timeOver != 30) {

				// A cancel returns false, meaning not an error, so mHandler shows no alert; it
				// also sends nothing, because it checks isGpsCanceled.
				if (isGpsCanceled) {
					// GPSの測定をキャンセルした場合
					return false;
				}

				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
				timeOver++;
			}

			// 位置情報の監視を解除
			if (mGpsLocationListener != null) {
				// Updates are removed before the saved locations are read, which stops further
				// callbacks from replacing them.
				mLocationManager.removeUpdates(mGpsLocationListener);
			}
			if (mNetworkLocationListener != null) {
				mLocationManager.removeUpdates(mNetworkLocationListener);
			}

			// 位置情報を取得できた
			if (isGetGpsData || isGetNetworkData) {

				// When both providers reported, the GPS fix wins over the network fix.
				if (mGpsLocation != null) {
					// GPSデータ優先
					currentLocationLatitude = mGpsLocation.getLatitude();
					currentLocationLongitude = mGpsLocation.getLongitude();
				}
				else if (mNetworkLocation != null) {
					currentLocationLatitude = mNetworkLocation.getLatitude();
					currentLocationLongitude = mNetworkLocation.getLongitude();
				}
				else {
					// 緯度経度を取得できなかった
					return isError;
				}

				isError = false;
			}
		}
		catch (Exception e) {
			// Any exception here leaves isError true, so mHandler shows the location error dialog.
			Log.e("yurekuru", "error at MunicipalityListActivity.getCurrentPosition():" + e);
		}

		return isError;
	}


	// Handler定義
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread for every worker result, so the spinner closes before the
			// alert or the send.
			mProgressDialog.dismiss();
			// 位置情報を取得できない場合
			if (isGetLocationError) {
				// エラーの場合は、「投稿位置はわかりません」という、アラートを出す

				getLocationError();
				return;
			}

			// Also covers the cancel path, where getCurrentPosition returned false without reading
			// coordinates.
			if (!isGpsCanceled) {
				// 位置情報を取得できた場合
				// 位置情報入りでセットイン
				Log.d("yurekuru", String.valueOf(currentLocationLatitude) + "," + String.valueOf(currentLocationLongitude));

				sendSafetyConfirmation(
						currentLocationLatitude,
						currentLocationLongitude,
						editTextLastName.getEditableText().toString(),
						editTextFirstName.getEditableText().toString(),
						editTextPhoneNumber.getEditableText().toString(),
						selectedSafetyConfirmation,
						editTextComment.getEditableText().toString());

			}

		}
	};

	/**
	 * Shown when either name field is empty; OK only closes the alert and leaves the form as it
	 * was.
	 */
	private void getInputError() {
		// エラーを表示
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// アラートダイアログのタイトルを設定します
		builder.setTitle(R.string.dialog_error_title);
		// アラートダイアログのメッセージを設定します
		builder.setMessage(R.string.safety_confirmation_input_error_message);
		// アラートダイアログのOKボタンをタップした時の処理
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// ダイアログを閉じます
				dialog.dismiss();
			}
		});
		// アラートダイアログを作成します
		builder.create();
		// アラートダイアログを表示します
		builder.show();

	}
	
	/**
	 * Offered after a failed or refused fix. Cancel returns to the form, and OK posts anyway
	 * without a location.
	 */
	private void getLocationError() {
		// エラーを表示
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// アラートダイアログのタイトルを設定します
		builder.setTitle(R.string.dialog_error_title);
		// アラートダイアログのメッセージを設定します
		builder.setMessage(R.string.dialog_error_get_location2);
		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// アラートダイアログのOKボタンをタップした時の処理
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			// OK posts with -32768.0 for both coordinates in place of a fix, and includes the same
			// form fields and state as a located post.
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 位置情報なしで送信
				sendSafetyConfirmation(-32768.0, -32768.0, editTextLastName.getEditableText().toString(), editTextFirstName.getEditableText().toString(), editTextPhoneNumber.getEditableText().toString(), selectedSafetyConfirmation,
						editTextComment.getEditableText().toString());
				dialog.dismiss();
			}
		});
		// アラートダイアログを作成します
		builder.create();
		
		// アラートダイアログを表示します
		builder.show();

	}

	/**
	 * Called from the spinner's cancel button while the worker may still be polling.
	 */
	private void cancelGpsUpdate() {
		// 位置情報を取得する権限のチェック
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			// パーミッションが許可されているかどうかを確認
			if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
					checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
			}
		}

		// 位置情報の監視を解除
		if (mGpsLocationListener != null) {
			mLocationManager.removeUpdates(mGpsLocationListener);
		}
		if (mNetworkLocationListener != null) {
			mLocationManager.removeUpdates(mNetworkLocationListener);
		}
		// Set after the listeners are removed, so the worker's next one-second check returns early
		// and mHandler then skips sending.
		isGpsCanceled = true;
	}

}
