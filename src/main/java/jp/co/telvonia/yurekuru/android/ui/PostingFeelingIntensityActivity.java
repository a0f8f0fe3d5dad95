/*
 * Lets the user pick one of five felt-intensity levels, write a short comment and an optional
 * floor, then posts that report with the device's location and returns a summary string to the
 * calling screen. The post button first checks location permission, then registers GPS and network
 * listeners, shows a spinner, and starts a worker thread that polls for a fix. When polling ends,
 * the worker sends a message to mHandler, which decides between showing an error, doing nothing
 * after a cancel, or sending the report and finishing. Location listeners write the volatile flags
 * and location fields on one side, and getCurrentPosition reads them from the worker thread.
 */
package jp.co.telvonia.yurekuru.android.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import java.util.ArrayList;
import java.util.List;

import jp.co.telvonia.yurekuru.android.R;
import jp.co.telvonia.yurekuru.android.model.FeelingIntensity;
import jp.co.telvonia.yurekuru.android.model.FeelingIntensityToSendJson;

/**
 * 体感震度の投稿
 */
public class PostingFeelingIntensityActivity extends BaseActivity
        implements Runnable, LocationListener {

	/**
	 * 選択された体感震度
	 */
    private int selectedFeelingNum = 0;

	/**
	 * 体感震度のアイコンを保持するリスト
	 */
    private List<ImageView> feelingIcons;

    /**
     * 投稿ボタン
     */
    private Button btnPost;

    /**
     * 感想を入れるエディットボックス
     */
    private EditText editText;

    /**
     * 残り文字数を表示するテキスト
     */
    private TextView txtLimit;

    /**
     * 階数を入れるエディットボックス
     */
    private EditText editTextFloor;

    /**
     * 現在地の緯度
     */
    private double currentLocationLatitude = 1000;
    /**
     * 現在地の経度
     */
    private double currentLocationLongitude = 1000;
    
    /**
     * 投稿ボタンが押された時のプログレスダイアログ
     */
    private ProgressDialog mProgressDialog;
    
	/**
	 * GPSを取得できなかったことを示すフラグ
	 */
    private boolean isGetLocationError = false;    

    /**
     * GPSを取得するためのオブジェクト
     */
    private LocationManager mLocationManager = null;

    /**
     * GPSが取得されたかを判定する
     */
    private volatile boolean isGetGpsData = false;

    /**
     * ネットワーク位置が取得されたかを判定する
     */
    private volatile boolean isGetNetworkData = false;
    
	/**
	 * GPSから取得された位置情報
	 */
    private Location mGpsLocation = null;
    
	/**
	 * ネットワークから取得された位置情報
	 */
    private Location mNetworkLocation = null;
    
    /**
	 * GPSでの現在地の取得がキャンセルされたか
	 */
    private volatile boolean isGpsCanceled = false;

    /**
     * Registered only when the GPS provider is enabled, so it may stay null; getCurrentPosition
     * and cancelGpsUpdate check for null before unregistering it.
     */
    private LocationListener mGpsLocationListener;

    /**
     * Network-provider counterpart of mGpsLocationListener; it is also null unless that provider
     * was enabled when fetching started.
     */
    private LocationListener mNetworkLocationListener;
    
	/**
	 * 位置情報を取得するパーミッションのリクエストコード
	 */
    private final int PERMISSION_REQUEST_LOCATION = 1000;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setLayout must run before setFeelingIcons, because setFeelingIcons uses btnPost and
        // feelingIcons, which setLayout creates.
        super.onCreate(savedInstanceState);

        // レイアウトのセット
        setContentView(R.layout.posting_feeling_intensity_activity);

        // ActionBarの設定
        this.putActionBar();

        // レイアウトの設定
        this.setLayout();

        // 選択された体感震度の取得
        Intent intent = this.getIntent();
        // The caller's preselected level arrives as the "id" extra; a missing extra gives 0,
        // meaning no level is selected and posting stays disabled.
        this.selectedFeelingNum = intent.getIntExtra("id", 0);

        // 体感震度のアイコンを設定する
        this.setFeelingIcons();
    }

    public void onResume(){
      super.onResume();
      InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
      // Asks for the soft keyboard for the comment box each time the screen comes back to the
      // foreground.
      inputMethodManager.showSoftInput(this.editText, 0 );
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	// Records this screen under a fixed name in Firebase Analytics each time the activity
    	// becomes visible.
    	mFirebaseAnalytics.setCurrentScreen(this,  "体感震度投稿画面", null);
    }

    /**
     * ActionBarの設定
     */
    private void putActionBar() {
    	
        // Turns the home button into a close icon; presses on it reach onOptionsItemSelected as
        // android.R.id.home, which cancels posting.
        ActionBar ab = this.getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);  //アイコンにフォーカスが行くようにする
        ab.setHomeButtonEnabled(true);           //クリック可能にする
        ab.setHomeAsUpIndicator(R.drawable.header_close); //左端に表示するアイコンを変更する
        
        // A custom view replaces the standard title, so the title text is set on its
        // action_bar_title view below.
        ab.setCustomView(R.layout.actionbar_layout);
        ab.setDisplayShowCustomEnabled(true);
        
        TextView txtTitle = (TextView)this.findViewById(R.id.action_bar_title);
        txtTitle.setText(R.string.feeling_map_posting_report);
    }

    /**
     * レイアウトの設定
     */
    private void setLayout() {
    	
    	// The order of the five icons matters: index i-1 holds the icon for level i, and both
    	// click handling and setFeelingIcons rely on this.
    	this.feelingIcons = new ArrayList<ImageView>();
    	this.feelingIcons.add((ImageView)this.findViewById(R.id.imgFeeling01));
    	this.feelingIcons.add((ImageView)this.findViewById(R.id.imgFeeling02));
    	this.feelingIcons.add((ImageView)this.findViewById(R.id.imgFeeling03));
    	this.feelingIcons.add((ImageView)this.findViewById(R.id.imgFeeling04));
    	this.feelingIcons.add((ImageView)this.findViewById(R.id.imgFeeling05));

    	// 投稿ボタン
    	this.btnPost = (Button)this.findViewById(R.id.btnPost);
    	this.btnPost.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {								
				// 現在地取得処理開始
		        startGetLocationThreadWithRequestPermitIfNeed();
			}    		
    	});

    	// Each listener captures its own final copy of i, so tapping the third icon sets level 3
    	// and redraws every icon.
    	for(int i = 1; i <= 5; i++){
    		final int feelingNum = i;
	        this.feelingIcons.get(i-1).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					
					// 選択された体感震度を設定する
					selectedFeelingNum = feelingNum;
		        	// 体感震度アイコンの設定を更新
		        	setFeelingIcons();
				}    			
	        });
    	}
    	    	
    	
    	// 閉じるボタン
        ImageView imgClose = (ImageView)this.findViewById(R.id.imgClose);
        imgClose.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				cancelPosting();
			}
        	
        });
        
        // 閉じるテキスト
        TextView txtClose = (TextView)this.findViewById(R.id.txtClose);
        txtClose.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				cancelPosting();
			}
        	
        });
        
        // 残り文字数
        this.txtLimit = (TextView)this.findViewById(R.id.txtLimit);

        // 感想のエディットボックス
        this.editText = (EditText)this.findViewById(R.id.editTextFeelingIntensity);
        // Only onTextChanged does work; it keeps the remaining-character label current after each
        // edit.
        this.editText.addTextChangedListener(new TextWatcher(){
            @Override
            public void afterTextChanged(Editable s) {
               
            }
         
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }
         
            @Override
            public void onTextChanged(CharSequence s, int start,
                    int before, int count) {
        		// 投稿できる文字数は17文字まで
        		int change = 17 - s.length();
        		// The count can go below zero: 20 typed characters give 17 - 20 = -3, and that
        		// value is shown as is.
        		txtLimit.setText(getResources().getString(R.string.feeling_map_characters_left, change));
            }
         
        });

        // 階のエディットボックス
        this.editTextFloor = (EditText)this.findViewById(R.id.editTextFloor);
    }

    /**
     * 体感震度のアイコンを設定する
     */
    private void setFeelingIcons(){
    	
    	// Icon artwork depends on the "universal_color" setting in the private "setting"
    	// preferences, where 0 picks the normal set and any other value picks the JMA set.
    	SharedPreferences pref = getSharedPreferences("setting", MODE_PRIVATE);

		// ユニバーサルカラー時と、通常色時で分ける
		int colorMode = pref.getInt("universal_color", 0);

		// 投稿ボタンを設定する(体感震度を選択している場合押せる)
		Boolean isPostingEnabled = (this.selectedFeelingNum != 0) ? true : false;
    	// Level 0 means nothing has been chosen yet, so the post button stays disabled until an
    	// icon is tapped or the launching intent supplied a level.
    	this.btnPost.setEnabled(isPostingEnabled);
		
    	// 選択されたものだけを有効化する
    	for(int i = 1; i <= 5; i++){
    		if(colorMode == 0){
    			// Only the icon whose level equals selectedFeelingNum gets its "on" image; for
    			// example, with level 3 selected, icon 3 is on and icons 1, 2, 4 and 5 are off.
    			this.feelingIcons.get(i-1).setImageResource(FeelingIntensity.getOnOrOffIcon(i, this.selectedFeelingNum == i));
    		}else{
    			this.feelingIcons.get(i-1).setImageResource(FeelingIntensity.getOnOrOffIconJMA(i, this.selectedFeelingNum == i));
    		}
    	}
    }

    /**
     * 投稿に成功したことを伝数処理
     */
    private void successPosting(){
        // インテント作成
        Intent intent = new Intent();

        // The result text joins the level's label, a space and the comment, for example "<label>
        // felt strong"; the comment part is still appended when it is empty.
        String tweetStr = this.getString(FeelingIntensity.getEnumFromId(
        		this.selectedFeelingNum).toStringId()) + " " +
        		this.editText.getEditableText().toString();
        // The floor phrase is added, after a space and formatted through feeling_map_floor_tweet,
        // only when the floor box is not empty.
        if(!this.editTextFloor.getEditableText().toString().equals("")){
            tweetStr += " " + this.getString(R.string.feeling_map_floor_tweet,
            		this.editTextFloor.getEditableText().toString());
        } 
        // 送信する体感震度をセット
        intent.putExtra("tweet", tweetStr);

    	setResult(RESULT_OK, intent);
    	PostingFeelingIntensityActivity.this.finish();
    }
    
    /**
     * 投稿がキャンセルされたことを伝数処理
     */
    private void cancelPosting(){
    	
        // インテント作成
        Intent intent = new Intent();

        // Close icon, close text and the home button all end up here, returning RESULT_CANCELED
        // with a fixed marker extra.
        intent.putExtra("key.canceledData", "キャンセル");
        setResult(RESULT_CANCELED, intent);
        PostingFeelingIntensityActivity.this.finish();
    }
    
    /**
     * ツールバーガ押された時の処理
     */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Consumes every menu item by returning true, but only the home button does anything.
        switch (item.getItemId()) {
            case android.R.id.home:
                cancelPosting();
                break;
 
            default:
                break;
        }
 
        return true;
    }
	
	/*******************************************************
	 * 現在地の取得処理
	 *******************************************************/
	/**
	 * 必要であればパーミッションの許可を求てから現在地取得を開始する
	 */
	private void startGetLocationThreadWithRequestPermitIfNeed(){
		// Runtime permission checks apply only from Android M on; older versions go straight to
		// fetching.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					&& checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
				// The request goes out only when neither fine nor coarse location is granted, and
				// fetching resumes from onRequestPermissionsResult instead of here.
				requestPermissions(new String[]{
						Manifest.permission.ACCESS_FINE_LOCATION,
						Manifest.permission.ACCESS_COARSE_LOCATION},
						PERMISSION_REQUEST_LOCATION);
				return;
			}
		}
		startGetLocationThread();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		// Only the location request code is handled; any other code falls through without action.
		switch(requestCode){
		case PERMISSION_REQUEST_LOCATION:
			// Either entry, fine or coarse location, is enough.
			if(grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED){
				startGetLocationThread();
			}else{
				this.failToGetLocationPermissionError();
			}
			break;
		}
	}
	
	/**
	 * Shown when the user denies both location permissions; the post is not sent, and the screen
	 * stays open so the user can try again.
	 */
	private void failToGetLocationPermissionError(){
        // ダイアログ作成
        AlertDialog.Builder builderDialog = new  AlertDialog.Builder(this);
        builderDialog.setTitle(R.string.dialog_error_title);
        builderDialog.setMessage(R.string.feeling_map_location_permission_error);
        builderDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog aldDialog = builderDialog.create();
        aldDialog.show();
		
	}
	
    /**
     * 現在地の取得処理
     * 　　位置情報取得のパーミッションを要求してから行う
     */
    private void startGetLocationThread() {

        // The same permission check runs again here; when a request is issued, setup still
        // continues below.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
    		// Permission 取得
    		if ((checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
    				&& (checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
    			requestPermissions(
    				new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION },
    				PERMISSION_REQUEST_LOCATION);
    		}
        }
		// Clearing the error, cancel and received flags and the old fixes makes a repeated post
		// attempt start clean, so stale data from a previous try cannot end the wait loop early.
		this.isGetLocationError = false;
		
		this.isGpsCanceled = false;

		// 位置情報マネージャの取得
		this.mLocationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		this.isGetGpsData = false;
		this.isGetNetworkData = false;
		this.mGpsLocation = null;
		this.mNetworkLocation = null;

		// Listeners are only created for providers that are enabled now; a disabled provider
		// leaves its listener field unchanged.
		boolean gpsEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

		if (gpsEnabled) {
			mGpsLocationListener = new LocationListener() {
				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
				}

				@Override
				public void onProviderEnabled(String provider) {
				}

				@Override
				public void onProviderDisabled(String provider) {
				}

				@Override
				public void onLocationChanged(Location location) {
					mGpsLocation = location;
					isGetGpsData = true;

				}
			};
			// Requests updates at intervals of at least 2000 ms with no minimum distance, so any
			// new fix, even with no movement, sets isGetGpsData.
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, mGpsLocationListener);
		}

		boolean networkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		if (networkEnabled) {
			mNetworkLocationListener = new LocationListener() {
				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
				}

				@Override
				public void onProviderEnabled(String provider) {
				}

				@Override
				public void onProviderDisabled(String provider) {
				}

				@Override
				public void onLocationChanged(Location location) {
					mNetworkLocation = location;
					isGetNetworkData = true;
				}
			};
			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 0, mNetworkLocationListener);
		}

		// ダイアログの作成
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(this.getText(R.string.dialog_progress_get_location));
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The dialog is not cancelable, so the Cancel button is the only way out: it unregisters
        // the listeners and sets isGpsCanceled, which makes the worker stop waiting.
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.getText(R.string.button_cancel),
        		new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cancelGpsUpdate();
						dialog.dismiss();
					}
        		});
        mProgressDialog.setCancelable(false);

        mProgressDialog.show();

        // 位置取得スレッドの開始
        Thread t = new Thread(this);
        // The wait runs on this worker thread so the UI thread stays free to deliver location
        // callbacks and run the spinner.
        t.start();
    }
    
    // スレッド処理
    @Override
    public void run() {
        // 位置情報の取得
        isGetLocationError = this.getCurrentPosition();

        // 取得結果をハンドラへ通知する
        mHandler.sendEmptyMessage(0);
    }
    
    // ハンドラ
    private Handler mHandler = new Handler() {
        // Runs on the main thread once the worker finishes, so dialogs and setResult are safe to
        // call from here.
        @Override
        public void handleMessage(Message msg) {
            // プログレスダイアログを消す
        	mProgressDialog.dismiss();
        	
    		// 位置情報の取得に失敗した場合
    		if(isGetLocationError){
    			// An error is reported before the cancel check, so a failed fetch shows the error
    			// dialog even if cancel was pressed.
    			getLocationError();
    			return;
    		}
    		// After a user cancel the spinner is already gone and nothing is posted; the screen
    		// stays open.
    		if(isGpsCanceled){
    			return;
    		}
    		
        	///////////////////
    		// 体感震度の投稿処理
    		///////////////////
    		Log.d("yurekuru", String.valueOf(currentLocationLatitude) + ","+ String.valueOf(currentLocationLongitude));
    		
    		// A null return from the factory is treated like a location failure, so the same error
    		// dialog appears and nothing is sent.
    		FeelingIntensityToSendJson feelingIntensityToSendJson = FeelingIntensityToSendJson.getFeelingIntensityToSendJson(getApplicationContext(),
    				currentLocationLatitude,
    				currentLocationLongitude,
    				selectedFeelingNum,
    				editText.getEditableText().toString(),
    				editTextFloor.getEditableText().toString());
    		if(feelingIntensityToSendJson == null){
    			getLocationError();
    			return;
    		}
    		// The report is sent first, and successPosting then closes the screen with the summary
    		// text.
    		feelingIntensityToSendJson.sendJson();
    		
    		// 結果を親画面に伝える
    		successPosting();
        }
    };
    
    /**
     * 現在地の取得
     * @return 取得に失敗:true 成功またはキャンセル:false
     */
    private boolean getCurrentPosition() {

    	// Starts as an error and becomes false only after a fix has been copied into the current
    	// coordinates.
    	boolean isError = true;

        try {
        	//GPSの使用許可設定でONになっているか判定
        	int count = 0;
        	// If neither provider is enabled, the loop is skipped and the flags stay false, so the
        	// method returns true and an error is shown.
        	if(mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
        			mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
        		// 位置情報が取れるまで待機する
        		while((!this.isGetGpsData) && (!this.isGetNetworkData)){
        			// 最大30秒まで検索
        			if (count == 30) {
        				// The limit is 30 checks with a 1-second sleep between them, so the loop
        				// waits about 30 seconds before giving up.
        				break;
        			}
        			// キャンセル時
        			if(isGpsCanceled){
        				// Returning false on cancel means "no error"; the handler then sees
        				// isGpsCanceled and leaves without posting.
        				return false;
        			}
        			try{
        				// Polling once per second is the only sync with the listeners; the
        				// volatile flags make their writes visible to this thread.
        				Thread.sleep(1000);
        			}catch(Exception e){
        				e.printStackTrace();
        			}
        			count++;
        		}
        	}
        		
        	//取得後、座標取得をやめる
        	if(mGpsLocationListener != null){
        		// Listeners are unregistered on both the success and timeout paths, so updates
        		// stop even when no fix arrived.
        		mLocationManager.removeUpdates(mGpsLocationListener);
        	}
        	if(mNetworkLocationListener != null){
        		mLocationManager.removeUpdates(mNetworkLocationListener);
        	}
        		
        	if(this.isGetGpsData || this.isGetNetworkData){
        		// A GPS fix is used over a network fix when both exist; the network fix is used
        		// only if no GPS location was stored.
        		if(this.mGpsLocation != null ){
        			//緯度を取得
        			this.currentLocationLatitude = mGpsLocation.getLatitude();
        			//経度を取得
        			this.currentLocationLongitude = mGpsLocation.getLongitude();
        		}else if(this.mNetworkLocation != null){
        			//緯度を取得
        			this.currentLocationLatitude = mNetworkLocation.getLatitude();
        			//経度を取得
        			this.currentLocationLongitude = mNetworkLocation.getLongitude();
        		}else{
        			// 位置情報が無いためエラーとする
        			return true;
        		}
                	
            	// Reached only when one of the two locations was copied into
            	// currentLocationLatitude and currentLocationLongitude.
            	isError = false;
            }

        } catch (Exception e) {
        	// Any exception leaves isError true, so the handler shows the location error dialog.
        	Log.e("yurekuru", "error at MunicipalityListActivity.getCurrentPosition():"+e);
        }
        return isError;
    }
    
	/**
	 * GPSでの現在地の取得をキャンセルする
	 */
	private void cancelGpsUpdate(){
		// This repeats the permission check from startGetLocationThread before the listeners are
		// removed.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
    		// Permission 取得
    		if ((checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
    				&& (checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
    			requestPermissions(
    				new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION },
    				PERMISSION_REQUEST_LOCATION);
    		}
        }
		if(mGpsLocationListener != null){
			mLocationManager.removeUpdates(mGpsLocationListener);
		}
		if(mNetworkLocationListener != null){
			mLocationManager.removeUpdates(mNetworkLocationListener);
		}
		// Setting this flag last makes the worker's loop return false on its next check, within
		// about one second.
		this.isGpsCanceled = true;
	}
	
	/**
	 * GPSですべての位置情報が取れなかった場合の処理
	 */
	private void getLocationError(){
		
        // ダイアログ設定
        AlertDialog.Builder builderDialog = new  AlertDialog.Builder(this);
        builderDialog.setTitle(R.string.dialog_error_title);

        // Provider state is read again so the message can tell "location could not be found" apart
        // from "location services are off".
        boolean gpsEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        
        if (gpsEnabled || networkEnabled){
            builderDialog.setMessage(R.string.dialog_error_get_location);
        }else{
            builderDialog.setMessage(R.string.dialog_error_GPS_invalid);
        }
        
        builderDialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog aldDialog = builderDialog.create();
        aldDialog.show();
	}

	@Override
	public void onLocationChanged(Location location) {
		// Records any location passed to it as the GPS fix and sets the GPS flag, which ends the
		// wait in getCurrentPosition.
		this.mGpsLocation = location;
		isGetGpsData = true;
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
