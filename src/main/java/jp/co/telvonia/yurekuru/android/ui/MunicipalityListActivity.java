/*
 * Lets the user pick a place either by drilling down through up to four levels of administrative
 * areas stored in the SQLite tables Municipality_0 to Municipality_3, or by taking a location fix
 * and reverse-geocoding it, then returns the result to the caller through setResult. mCurrentNest
 * holds the current level: setAdapter queries that level's table using the IDs chosen so far, and
 * onItemClick records the tapped row and either moves down a level or builds the address and
 * finishes. For the location path, the menu button leads through permission and confirmation
 * dialogs to startGetLocationThread, which registers listeners and starts a worker thread running
 * getCurrentPosition. That thread posts to mHandler, and mHandler either shows an error or returns
 * the address. The back key climbs one level instead of closing until the top level is reached.
 */
package jp.co.telvonia.yurekuru.android.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import jp.co.telvonia.yurekuru.android.R;
import jp.co.telvonia.yurekuru.android.model.GeoCoder;
import jp.co.telvonia.yurekuru.android.model.MunicipalityValueData;
import jp.co.telvonia.yurekuru.android.util.DatabaseHelper;

/**
 * 
 * 都道府県・市区町村選択画面
 * 選択された都道府県・市区町村情報、または現在地の住所を返す
 */
public class MunicipalityListActivity extends AppCompatActivity implements Runnable, LocationListener, AdapterView.OnItemClickListener {
	private static final String TAG = "yurekuru";
	/*
	 * ネストを追うフィールド
	 * 0:都道府県
	 * 1:郡・郡市
	 * 2:町・村
	 * 3:市区
	 */
	private int mCurrentNest = 0;
	/**
	 * mKey1 to mKey3 hold the 1-based list position last tapped at levels 1 to 3. onItemClick
	 * subtracts one from each to index mMunicipalityList1 to mMunicipalityList3 when it assembles
	 * the address. mKey0 records the level-0 position the same way.
	 */
	private int mKey1;
	private int mKey2;
	private int mKey3;
	private int mKey0;
	/**
	 * Database IDs of the chosen area at levels 0 to 2. setAdapter binds them as query parameters,
	 * and the back key uses mMunicipalityId0 to detect the two prefectures whose level 1 was
	 * skipped.
	 */
	private int mMunicipalityId0;
	private int mMunicipalityId1;
	private int mMunicipalityId2;
	/**
	 * Rows behind the lists shown at levels 1 to 3, kept in the displayed order so that a tapped
	 * position selects the matching row. Level 0 is not kept, because its ID is derived from the
	 * position alone.
	 */
	private ArrayList<MunicipalityData> mMunicipalityList1;
	private ArrayList<MunicipalityData> mMunicipalityList2;
	private ArrayList<MunicipalityData> mMunicipalityList3;
	/**
	 * Written by the worker thread from getCurrentPosition's result and read by mHandler after the
	 * message arrives. It decides between the error dialog and returning a result.
	 */
	private boolean isGetLocationError = false;

	/**
	 * Address found by getCurrentPosition, in Japanese and in English, and returned by mHandler.
	 * onItemClick declares locals with the same names, so its addresses never pass through these
	 * fields.
	 */
	private String municipality = "";
	private String municipalityEnglish = "";

	private MunicipalityListAdapter mAdapter;
	private ListView mListView;
	

	
	private LocationManager mLocationManager = null;
	private LocationListener mGpsLocationListener, mNetworkLocationListener;
	/**
	 * Volatile because location callbacks set these flags while the worker thread in
	 * getCurrentPosition polls them.
	 */
	private volatile boolean isGetGpsData = false;
	private volatile boolean isGetNetworkData = false;
	private Location mGpsLocation = null, mNetworkLocation = null;
	/**
	 * Created in startGetLocationThread and dismissed unconditionally by mHandler, so a message
	 * must only be posted after a location attempt has started.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Set by the progress dialog's cancel button through cancelGpsUpdate. The polling loop then
	 * returns early, and mHandler closes the dialog without returning a result.
	 */
	private volatile boolean isGpsCanceled = false;
    /**
     * Request code passed to every requestPermissions call and matched in
     * onRequestPermissionsResult.
     */
    private final int MY_PERMISSIONS_REQUEST_LOCATION = 1000;
	protected FirebaseAnalytics mFirebaseAnalytics;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.municipalitylist);
        // mainview を edge-to-edgeのパディング適応
        View mainView = findViewById(android.R.id.content);
        if(mainView != null) {
            mainView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    // Pads the content view's top and bottom by the system bar insets and keeps
                    // its own left and right padding. The insets are returned unconsumed so child
                    // views still receive them.
                    v.setPadding(
                            v.getPaddingLeft(),
                            insets.getSystemWindowInsetTop(),
                            v.getPaddingRight(),
                            insets.getSystemWindowInsetBottom()
                    );
                    return insets;
                }
            });
            // Asks for an inset pass now so the listener also runs for the first layout.
            mainView.requestApplyInsets();
        }

        mListView = findViewById(android.R.id.list);
        mListView.setOnItemClickListener(this);
        // Builds the first list. setAdapter moves level 0 to level 1 when the locale is not
        // Japanese.
        setAdapter(); 
		// This WebView exists only to read the default user agent. A user agent containing
		// "Mobile" is treated as a phone and the screen is locked to portrait; otherwise the
		// orientation is left free.
		WebView wv = new WebView(this);
		
		// ユーザエージェント取得
		final WebSettings settings = wv.getSettings();
		String userAgent = settings.getUserAgentString();
		// デバイスに応じた呼び分け
		if(userAgent.indexOf("Mobile") != -1){
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}else{
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
	    }
	/**
	 * The Handler is created while the activity is constructed, so handleMessage runs on that
	 * thread's looper, which is where dialogs and finish() belong. If the attempt was cancelled,
	 * getCurrentPosition returned false, so the only effect is dismissing the progress dialog.
	 */
	private Handler mHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
		mProgressDialog.dismiss();
		if(isGetLocationError) {
		    getLocationError();
		} else if (!isGpsCanceled) {
		    Intent intent = new Intent();
		    intent.putExtra("SEND_ADDRESS", municipality);
		    Locale locale = Locale.getDefault();
            // A locale counts as Japanese if it is Locale.JAPAN or has the language "ja". For
            // example, "ja" with no country counts as Japanese, while en_US gets the English
            // address.
            if (locale.equals(Locale.JAPAN) || locale.getLanguage().equals(Locale.JAPAN.getLanguage())) {
                intent.putExtra("ADDRESS", municipality);
            } else {
                intent.putExtra("ADDRESS", municipalityEnglish);
            }
		    setResult(RESULT_OK, intent);
		    finish();
		}
	    }
	};
	@Override
	public void run() {
	// Runs on the worker thread started in startGetLocationThread. getCurrentPosition can block
	// for up to about 30 seconds. The message's what value is not inspected.
	isGetLocationError = getCurrentPosition();
	mHandler.sendEmptyMessage(0);
	}

    /**
     * 現在のネストに応じた一覧を表示する
     */
	private void setAdapter() {
        // Two parallel lists are filled from the same rows: this one keeps IDs and both names for
        // onItemClick, and the one below keeps only the displayed title. Their orders must match
        // position for position.
        ArrayList<MunicipalityData> municipalityListWork = new ArrayList<MunicipalityData>();// データリスト

        ArrayList<MunicipalityValueData> municipalityListToAdapter = new ArrayList<MunicipalityValueData>();// データリスト
        SQLiteDatabase db = null;
        Cursor cursor = null;

        Locale locale = Locale.getDefault();

        try {
            DatabaseHelper dbHlp = new DatabaseHelper(this);
            // The database is opened on every call and closed in finally, so nothing stays open
            // between levels.
            db = dbHlp.getWritableDatabase();

            String sql = "";
            String[] param = null;
            // Outside Japanese locales, level 0 is bumped to level 1. Prefectures are never
            // listed, and level 1 then shows every row of Municipality_1 with no prefecture
            // filter.
            if (!locale.equals(Locale.JAPAN) && !locale.getLanguage().equals(Locale.JAPAN.getLanguage())) {
                if(mCurrentNest == 0){
                    // 英語の場合は都道府県選択を飛ばす
                    mCurrentNest++;
                }
            }
            switch (mCurrentNest) {
                case 0:// 都道府県選択
                    // アクションバータイトルの表示
                    setTitle(R.string.municipality_title);
                    // 都道府県リスト表示
                    sql = "select * from Municipality_0 order by MunicipalityID_0";
                    break;
                case 1:// 郡・郡市選択
                    // アクションバータイトルの表示
                    setTitle(R.string.municipality_title_pref);
                    if (locale.equals(Locale.JAPAN) || locale.getLanguage().equals(Locale.JAPAN.getLanguage())) {
                        // 都道府県IDを条件に指定
                        sql = "select * from Municipality_1 where MunicipalityID_0 = ? order by MunicipalityID_0, MunicipalityID_1";
                        param = new String[] { String.valueOf(mMunicipalityId0) };
                    } else {
                        sql = "select * from Municipality_1 order by MunicipalityID_0, MunicipalityID_1";
                    }
                    break;
                case 2:// 郡・市区選択
                    // アクションバータイトルの表示
                    setTitle(R.string.municipality_title_city);
                    // 都道府県IDと郡・郡市IDを条件に追加
                    sql = "select * from Municipality_2 where MunicipalityID_0 = ? and MunicipalityID_1 = ?"
                        + " order by MunicipalityID_0, MunicipalityID_1, MunicipalityID_2";
                    param = new String[] { String.valueOf(mMunicipalityId0), String.valueOf(mMunicipalityId1) };
                    break;
                case 3:// 郡・市区選択
                    // アクションバータイトルの表示
                    setTitle(R.string.municipality_title_city);
                    // 都道府県IDと郡・郡市と市区IDを条件に追加
                    sql = "select * from Municipality_3 where MunicipalityID_0 = ? and MunicipalityID_1 = ? and MunicipalityID_2 = ? "
                        + "order by MunicipalityID_0, MunicipalityID_1, MunicipalityID_2, MunicipalityID_3";
                    param = new String[] { String.valueOf(mMunicipalityId0), String.valueOf(mMunicipalityId1),
                            String.valueOf(mMunicipalityId2) };
                    break;
            }
            cursor = db.rawQuery(sql, param);
            // A query with no rows leaves both lists empty. onItemClick relies on this empty
            // adapter to recognise a level-2 town that has nothing below it.
            if(cursor.moveToFirst()) {
                do {
                    // 日本語名
                    String this_municipality_name = cursor.getString(cursor.getColumnIndex("MunicipalityName"));
                    String this_municipality_name_en = cursor.getString(cursor.getColumnIndex("MunicipalityName_en"));
                    MunicipalityData municipalityData = new MunicipalityData();
                    MunicipalityValueData municipalityValueData = new MunicipalityValueData();

                    // Level-3 rows get no keys, because tapping one ends the selection and only
                    // its names are used.
                    switch (mCurrentNest) {
                        case 0:// 都道府県
                            // 関連データをListView側にセット
                            municipalityData.setKey0(cursor.getInt(cursor.getColumnIndex("MunicipalityID_0")));
                            break;
                        case 1:// 郡・郡市
                            // 関連データをListView側にセット
                            municipalityData.setKey0(cursor.getInt(cursor.getColumnIndex("MunicipalityID_0")));
                            municipalityData.setKey1(cursor.getInt(cursor.getColumnIndex("MunicipalityID_1")));
                            break;
                        case 2:// 郡
                            // 関連データをListView側にセット
                            municipalityData.setKey0(cursor.getInt(cursor.getColumnIndex("MunicipalityID_0")));
                            municipalityData.setKey1(cursor.getInt(cursor.getColumnIndex("MunicipalityID_1")));
                            municipalityData.setKey2(cursor.getInt(cursor.getColumnIndex("MunicipalityID_2")));
                            break;
                    }

                    // 日本語住所
                    municipalityData.setJapaneseName(this_municipality_name);
                    municipalityData.setEnglishName(this_municipality_name_en);
                    municipalityListWork.add(municipalityData);
                    // 選択された言語に従う
                    if (locale.equals(Locale.JAPAN) || locale.getLanguage().equals(Locale.JAPAN.getLanguage())) {
                        municipalityValueData.setTitle(this_municipality_name);
                    } else {
                        municipalityValueData.setTitle(this_municipality_name_en);
                    }
                    // リスト化
                    municipalityListToAdapter.add(municipalityValueData);
                } while (cursor.moveToNext());

                // 英語の場合ソート
                if (!locale.equals(Locale.JAPAN) && !locale.getLanguage().equals(Locale.JAPAN.getLanguage())) {
                    // Both lists are sorted by the English name, since each title here is the
                    // English name. Collections.sort is stable and both lists start in the same
                    // query order, so they stay aligned. For example, rows read as Chuo then Aoba
                    // become Aoba then Chuo in both lists.
                    if (municipalityListToAdapter != null && !municipalityListToAdapter.isEmpty() && municipalityListWork != null && !municipalityListWork.isEmpty()) {
                        Collections.sort(municipalityListToAdapter, new Comparator<MunicipalityValueData>() {
                            @Override
                            public int compare(MunicipalityValueData v1, MunicipalityValueData v2) {
                                return v1.getTitle().compareTo(v2.getTitle());
                            }
                        });
                        Collections.sort(municipalityListWork, new Comparator<MunicipalityData>() {
                            @Override
                            public int compare(MunicipalityData v1, MunicipalityData v2) {
                                return v1.getEnglishName().compareTo(v2.getEnglishName());
                            }
                        });
                    }
                }
            }
            // 選択したNestによりリスト格納先を変更
            switch (mCurrentNest) {
                // onItemClick derives the prefecture ID from the tapped position, so no level-0
                // rows are needed later.
                case 0:// 都道府県リストは保持しない
                    break;
                case 1:// 郡・郡市リスト
                    mMunicipalityList1 = municipalityListWork;
                    break;
                case 2:// 町・村リスト
                    mMunicipalityList2 = municipalityListWork;
                    break;
                case 3:// 市区リスト
                    mMunicipalityList3 = municipalityListWork;
                    break;
            }
        } catch (Exception e) {
            // On any failure the error is only logged. The adapter below is still replaced,
            // showing whatever rows were read before the exception.
            Log.d(TAG, "error at MunicipalityListActivity.getMunicipalityListAdapter():" + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        // A fresh adapter is installed on every call, so the list always reflects mCurrentNest as
        // it is now.
        mAdapter = new MunicipalityListAdapter(this, municipalityListToAdapter);
        mListView.setAdapter(mAdapter);
	}

	/* (非 Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// These locals shadow the fields of the same names, which are only filled by the location
		// path.
		String municipality = "";
		String municipalityEnglish = "";
		switch(mCurrentNest) {
		case 0:// 都道府県選択
		    // The prefecture ID is taken as position + 1. This matches the list only while
		    // Municipality_0 IDs run consecutively from 1 in the order queried. For example,
		    // position 12 gives ID 13.
		    mMunicipalityId0 = mKey0 =  position + 1;
			// Positions 0 and 10, which are IDs 1 and 11, go straight from level 0 to level 2 with
			// the level-1 ID fixed at 1. Because level 1 is never shown, mMunicipalityList1 is
			// filled here with 11 entries. The first entry holds the prefecture's name from
			// resources, so mKey1 = 1 makes it the first part of the address. For example, tapping
			// position 10 queries Municipality_2 with IDs (11, 1).
			if(position == 0 || position == 10) {
				/*
				 * 北海道/沖縄を選択された場合は郡・郡市IDにダミーをセットして市区までの選択を促す
				 */
                mMunicipalityId1 = mKey1 = 1;
                this.mCurrentNest += 2;
                ArrayList<MunicipalityData> municipalityListWork = new ArrayList<MunicipalityData>();
				for (int cnt = 0; cnt < 11; cnt++) {
                    MunicipalityData municipalityData = new MunicipalityData();
	                if (cnt == 0) {
	                    if (position == 0) {
                            municipalityData.setJapaneseName(getText(R.string.address_hokkaido).toString());
                            municipalityData.setEnglishName(getText(R.string.address_hokkaido_en).toString());
                            municipalityListWork.add(municipalityData);
	                    } else {
                            municipalityData.setJapaneseName(getText(R.string.address_okinawa).toString());
                            municipalityData.setEnglishName(getText(R.string.address_okinawa_en).toString());
                            municipalityListWork.add(municipalityData);
	                    }
	                } else {
	                    // ダミー
                        municipalityData.setJapaneseName("dummy");
                        municipalityData.setEnglishName("dummy");
                        municipalityListWork.add(municipalityData);
	                }
				}
				// 北海道・沖縄はここにダミーをセット。
				this.mMunicipalityList1 = municipalityListWork;
			} else {
				// Any other prefecture moves down one level to its county/city list.
				this.mCurrentNest++;
			}
			// 北海道・沖縄はスキップして設定
			setAdapter();
			break;
		case 1:// 郡・郡市選択
		    // IDs are read from the stored row, not computed from the position. In English the
		    // level-1 list covers every prefecture and is sorted, so position + 1 would not match
		    // the row's IDs. mKey1 still records the position for building the address later.
		    mMunicipalityId0 = mMunicipalityList1.get(position).getKey0();
			mMunicipalityId1 = mMunicipalityList1.get(position).getKey1();
			mKey1 = position + 1;
			this.mCurrentNest++;
			setAdapter();
			break;
		case 2:// 町・村選択
			// The tapped town's three IDs become the filter for the level-3 query.
			mKey2 = position + 1;
		    mMunicipalityId0 = mMunicipalityList2.get(position).getKey0();
			mMunicipalityId1 = mMunicipalityList2.get(position).getKey1();
			mMunicipalityId2 = mMunicipalityList2.get(position).getKey2();
            this.mCurrentNest++;
			setAdapter();
			// 市区が無い場合はここで終了
			if(mAdapter.getCount() == 0) {
			    // 町村リストの選択時は「市区－町村」までを住所とする
				municipality = this.mMunicipalityList1.get(mKey1 -1).getJapaneseName()
						+   this.mMunicipalityList2.get(mKey2 -1).getJapaneseName();// 市区名＋町名
				municipalityEnglish = this.mMunicipalityList2.get(mKey2 -1).getEnglishName()
						+ getString(R.string.address_delimiter) + this.mMunicipalityList1.get(mKey1 -1).getEnglishName();// 市区名＋町名
				Intent intent = new Intent();
				intent.putExtra("SEND_ADDRESS", municipality);
				Locale locale = Locale.getDefault();
	            if (locale.equals(Locale.JAPAN) || locale.getLanguage().equals(Locale.JAPAN.getLanguage())) {
	                intent.putExtra("ADDRESS", municipality);
	            } else {
	                intent.putExtra("ADDRESS", municipalityEnglish);
	            }
				setResult(RESULT_OK, intent);
				finish();
			} else {
				setAdapter();
			}
			break;
	    case 3:// 市区選択
			// Choosing at level 3 always finishes. The Japanese names are joined from level 1 down
			// to level 3, and the English names from level 3 up to level 1 with delimiters. For
			// example, level names A, B and C give "ABC" and C, delimiter, B, delimiter, A.
			mKey3 = position + 1;
			municipality = this.mMunicipalityList1.get(mKey1 -1).getJapaneseName()
						+   this.mMunicipalityList2.get(mKey2 -1).getJapaneseName()
						+   this.mMunicipalityList3.get(mKey3 -1).getJapaneseName();// 市区名＋町名							
			municipalityEnglish = this.mMunicipalityList3.get(mKey3 -1).getEnglishName()
						+ getString(R.string.address_delimiter) + this.mMunicipalityList2.get(mKey2 -1).getEnglishName()
						+ getString(R.string.address_delimiter) + this.mMunicipalityList1.get(mKey1 -1).getEnglishName();// 市区名＋町名					
			Intent intent = new Intent();
			intent.putExtra("SEND_ADDRESS", municipality);
			Locale locale = Locale.getDefault();
            if (locale.equals(Locale.JAPAN) || locale.getLanguage().equals(Locale.JAPAN.getLanguage())) {
                intent.putExtra("ADDRESS", municipality);
            } else {
                intent.putExtra("ADDRESS", municipalityEnglish);
            }
			setResult(RESULT_OK, intent);
			finish();
			break;
		}
	}
	/* (非 Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item's ID is Menu.NONE, which is the value onOptionsItemSelected tests.
		// SHOW_AS_ACTION_ALWAYS keeps the icon in the bar.
		MenuItem item = menu.add(Menu.NONE, Menu.NONE, Menu.NONE,R.string.button_get_location);
		// 位置のアイコンをセット
		item.setIcon(R.drawable.header_gps);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		super.onCreateOptionsMenu(menu);
		return true;
	}
	/**
	 * On API 23 and above, if neither fine nor coarse location is granted, both are requested. In
	 * that case nothing starts here; the answer arrives in onRequestPermissionsResult, which shows
	 * the confirmation dialog again.
	 */
	private void startGetLocationThreadWithRequestPermitIfNeed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if ((ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED)
                    && (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION, },
                        MY_PERMISSIONS_REQUEST_LOCATION);
            } else {
                startGetLocationThread();
            }
        } else {
            startGetLocationThread();
        }
	}
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
        case MY_PERMISSIONS_REQUEST_LOCATION: {
        	// 要求が中断された場合は結果が空になる
        	if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
        		alertBeforeRequestLocation();
            }
        }
        }
    }
	
	private void startGetLocationThread() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if ((ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED)
                    && (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION, },
                        MY_PERMISSIONS_REQUEST_LOCATION);
            }
        }

	// All flags and stored fixes are reset so that a previous attempt's result or cancellation
	// cannot leak into this one.
	isGetLocationError = false;
	isGpsCanceled = false;
	mLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
	isGetGpsData = false;
	isGetNetworkData = false;
	// 現在地情報
	mGpsLocation = null;
	mNetworkLocation = null;

	// GPS
	if(mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
	    mGpsLocationListener = new LocationListener(){
		@Override
		public void onLocationChanged(Location location) {
		    // 現在地更新
		    mGpsLocation = location;
		    isGetGpsData = true;
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status,
			Bundle extras) {
		}		
	    };
	    mLocationManager.requestLocationUpdates (LocationManager.GPS_PROVIDER, 2000, 0,mGpsLocationListener);
	}

	// NWLOC
	if(mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
	    mNetworkLocationListener = new LocationListener(){
		@Override
		public void onLocationChanged(Location location) { 
		    // 現在地更新
		    mNetworkLocation = location;
		    isGetNetworkData = true;
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status,
			Bundle extras) {
		}		
	    };
        mLocationManager.requestLocationUpdates (LocationManager.NETWORK_PROVIDER, 2000, 0, mNetworkLocationListener);
	}
	// The dialog cannot be dismissed by back or an outside touch, so its cancel button is the only
	// way to stop the wait. getCurrentPosition sees isGpsCanceled within about one second.
	mProgressDialog = new ProgressDialog(this);
	// 主メッセージ
	mProgressDialog.setMessage(getText(R.string.dialog_progress_get_location)); 
	// プログレスバーの形式
	mProgressDialog.setIndeterminate(false);
	// プログレスダイアログのスタイル
	mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	// キャンセルボタンを追加 
	mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getText(R.string.button_cancel),
		new DialogInterface.OnClickListener() {
	    
		@Override
	    public void onClick(DialogInterface dialog, int which) {
	    	// 位置データ要求をキャンセル
	    	cancelGpsUpdate();
	    	dialog.dismiss();
	    	}
	    });
	// キャンセル不可にする
	mProgressDialog.setCancelable(false);
	mProgressDialog.show();
	// The worker starts only after the dialog is shown, because mHandler dismisses that dialog
	// when the worker reports back.
	Thread t = new Thread(this);
	t.start();
	}
    private void cancelGpsUpdate() {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if ((ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED)
                    && (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED)) {
            	// パーミッションを要求
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION, },
                        MY_PERMISSIONS_REQUEST_LOCATION);
            }
        } 
    	// 位置データ要求をキャンセル
        if (mGpsLocationListener != null) {
            // Each listener is removed only if it was ever created. The fields keep listeners from
            // earlier attempts, so removal can also target a listener that is no longer
            // registered.
            mLocationManager.removeUpdates(mGpsLocationListener);
        }
        if (mNetworkLocationListener != null) {
            mLocationManager.removeUpdates(mNetworkLocationListener);
        }
        isGpsCanceled = true;
    }
	/* (非 Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    try { 	
	        // Every menu item is reported as handled by returning true. Only the location item
	        // does anything, after logging a select_content event to Firebase Analytics.
	        int itemId = item.getItemId();
	        if(itemId == Menu.NONE) {// 現在地取得データ
	        	// アナリティクスへのTrack送出
				Bundle param = new Bundle();
				param.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "ui_action");
				param.putString(FirebaseAnalytics.Param.ITEM_ID, "button_press");
				param.putString(FirebaseAnalytics.Param.ITEM_NAME, "gettingLocation");
				mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, param);
	        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	                if ((ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
	                        != PackageManager.PERMISSION_GRANTED)
	                        && (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
	                        != PackageManager.PERMISSION_GRANTED)) {
	        				// Shown when no location permission is granted. The button listeners
	        				// are attached after show() through getButton, so tapping the privacy
	        				// policy opens the page without closing this dialog. OK requests both
	        				// permissions and closes the dialog itself.
	        				final AlertDialog dialog = new AlertDialog.Builder(this)
	        						.setTitle(R.string.setting_permission_location_title)
	        						.setMessage(R.string.setting_permission_location_msg)
	        						.setPositiveButton(R.string.button_ok, null)
	        						.setNeutralButton(R.string.info_privacy_policy, null)
	        						.setCancelable(false)
	        						.create();
	        				dialog.show();
	        				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
	        				    public void onClick(View v) {
	        				    	// OKの場合は権限チェックの分岐処理へ
	        				    	ActivityCompat.requestPermissions(MunicipalityListActivity.this,
	        				                new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION, },
	        				                MY_PERMISSIONS_REQUEST_LOCATION);
	        	                    dialog.dismiss();	        						
	        				    }
	        				});
	        				dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
	        				    public void onClick(View v) {
	        	                    Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
	        	                    intent.putExtra("url", getString(R.string.url_privacy));
	        	                    intent.putExtra("title", getString(R.string.info_privacy_policy));
	        	                    startActivity(intent);	        						
	        				    }
	        				});
	                } else {
	        			// With a permission already held, or below API 23, the user goes straight
	        			// to the confirmation dialog.
	        			alertBeforeRequestLocation();
	                }
	            } else {
	    			alertBeforeRequestLocation();
	            }
	        }
	    } catch(Exception e) {
	        e.printStackTrace();
	    }
	    return true;
	}

	private void alertBeforeRequestLocation() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.dialog_confirm_get_location);
		builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	// Confirming starts the fix. If permission has been revoked in the meantime, the
		    	// request path runs instead.
		    	startGetLocationThreadWithRequestPermitIfNeed();
		    	dialog.dismiss();
		    }
		});
		builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		    }
		});
		builder.create();
		builder.show();
	}





	/**
	 * 現在位置を取得する(住所あり)
	 * @return エラーの場合true
	 */
	private boolean getCurrentPosition() {
	 // Returns true on error and false on success or cancellation. For example, if a fix arrives
	 // 4.2 seconds in, the loop sees it on its sixth check and exits with cnt = 5.
	 Boolean isError = false;
	    try {
		    int cnt = 0;// タイムアウト用カウンタ
		    // With both providers disabled, the counter starts at its limit, so the loop is
		    // skipped and the attempt fails without waiting.
		    if((!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
				&&(!mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))){
				        cnt = 30;
			    }
	    // Polls once per second for up to 30 iterations, stopping as soon as either provider has
	    // delivered a fix.
	    while((!this.isGetGpsData)&&(!this.isGetNetworkData)&&(cnt != 30)) {
		if(isGpsCanceled) {  
		    return false;
		}
		try {
		    Thread.sleep(1000);

		} catch (Exception e) {
		    e.printStackTrace();
		}
		cnt++;
	    }
	    // 位置データ要求を停止
        if (mGpsLocationListener != null) {
            mLocationManager.removeUpdates(mGpsLocationListener);
        }
        if (mNetworkLocationListener != null) {
            mLocationManager.removeUpdates(mNetworkLocationListener);
        }

	    if((this.isGetGpsData)||(this.isGetNetworkData)) {
		double latitude = 0, longitude = 0;
		String lat = "", lng = "";
		// A GPS fix is preferred over a network fix when both arrived.
		if(this.mGpsLocation != null) {
			lat = String.valueOf(mGpsLocation.getLatitude());
			lng = String.valueOf(mGpsLocation.getLongitude());
			latitude = mGpsLocation.getLatitude();
			longitude = mGpsLocation.getLongitude();
		}else if(this.mNetworkLocation != null) {
			lat = String.valueOf(mNetworkLocation.getLatitude());
			lng = String.valueOf(mNetworkLocation.getLongitude());
			latitude = mNetworkLocation.getLatitude();
			longitude = mNetworkLocation.getLongitude();
		}else {
		    return true;
		}
			GeoCoder geoCoder = new GeoCoder(getApplicationContext());
			String addr = geoCoder.startReverseGeocoding(latitude, longitude);
			String municipality = "";
			String municipalityEn = "";
			// An empty reverse-geocoding result counts as failure. Otherwise Utility.sCheckAddress
			// returns the Japanese name at index 0 and the English name at index 1.
			if (!addr.equals("")) {
				Log.d("geocoding",addr);
				String municipalityTable[] = Utility.sCheckAddress(addr, this);
				municipality = municipalityTable[0];
				if(municipality != ""){
				    municipalityEn = municipalityTable[1];
				}else{
				    // 住所チェックエラーは取れた緯度経度からジオコーディング結果が取得できなかったの意。
				    isError = true;
				}
				
				} else {
					// 住所チェックエラー
					isError = true;
				}
			// 現在地取得処理完了 いろいろセット
				if(!municipality.equals("")){
					this.municipality = municipality;
					this.municipalityEnglish = municipalityEn;
				}
	    } else {
		isError = true;
	    }
	    }catch(Exception e) {
		Log.e(TAG, "error at MunicipalityListActivity.getCurrentPosition():" + e);
		// Any exception, including one from geocoding, is reported as a location error.
		isError = true;
	    }
		return isError;
	}
	/**
	 * 現在位置取得エラー時の処理
	 */
	private void getLocationError() {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(R.string.dialog_error_title);

		// If both providers are off, the message asks the user to enable location; otherwise it
		// reports a generic failure to get a position.
		if((!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
		&&(!mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))){
		builder.setMessage(R.string.dialog_error_GPS_invalid);
	    }else {
		builder.setMessage(R.string.dialog_error_get_location);
	    }

	    builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
		    dialog.dismiss();
		}
	    });	    
	    builder.create();
	    builder.show();
	}
	/* (非 Javadoc)
	 * @see android.location.LocationListener#onProviderDisabled(java.lang.String)
	 */
	@Override
	public void onProviderDisabled(String provider) {

	}

	/* (非 Javadoc)
	 * @see android.location.LocationListener#onProviderEnabled(java.lang.String)
	 */
	@Override
	public void onProviderEnabled(String provider) {

	}

	/* (非 Javadoc)
	 * @see android.location.LocationListener#onStatusChanged(java.lang.String, int, android.os.Bundle)
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	/* (非 Javadoc)
	 * @see android.location.LocationListener#onLocationChanged(android.location.Location)
	 */
	@Override
	public void onLocationChanged(Location location) {
	    // 現在地更新
	    mGpsLocation = location;
	    // Any update delivered to the activity itself is recorded exactly like the GPS listener's,
	    // so getCurrentPosition treats it as a GPS fix.
	    isGetGpsData = true;
	}


	/* (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// バック押下動作
			if (mLocationManager != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			        if ((ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
			                != PackageManager.PERMISSION_GRANTED)
			                && (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
			                != PackageManager.PERMISSION_GRANTED)) {
		            	// パーミッションを要求
		                ActivityCompat.requestPermissions(this,
		                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION, },
		                        MY_PERMISSIONS_REQUEST_LOCATION);
		            }
				}
				// 位置データ要求を破棄
				if (mGpsLocationListener != null) {
					// Pressing back removes any location listeners before navigating, so updates
					// stop when leaving a level or the screen.
					mLocationManager.removeUpdates(mGpsLocationListener);
				}
				if (mNetworkLocationListener != null) {
					mLocationManager.removeUpdates(mNetworkLocationListener);
				}
			}
			// 画面の戻り指定を制御
			Locale locale = Locale.getDefault();
            if (locale.equals(Locale.JAPAN) || locale.getLanguage().equals(Locale.JAPAN.getLanguage())) {
                if(mCurrentNest != 0 ) {
                    // 北海道or沖縄の場合は郡市をスキップしているので2つ戻す
                    if((mMunicipalityId0 == 1 && mCurrentNest == 2 )
                            || mMunicipalityId0 == 11 && mCurrentNest == 2
                            ) {
                        this.mCurrentNest--;
                        this.mCurrentNest--;
                    } else {
                        this.mCurrentNest--;
                    }
                    // The previous level is rebuilt with the IDs stored from the earlier taps, so
                    // it shows the same parent's children as before. Returning true keeps the
                    // activity open.
                    setAdapter();
                    // 親クラスのイベント処理はそのまま渡さないのでここで戻す
                    return true;
                }
            } else {
                // Level 1 is the top level outside Japanese locales, so back there falls through
                // and closes the screen. For example, back from level 3 steps through 2 and then 1
                // before closing.
                if(mCurrentNest != 1 ) {
                    this.mCurrentNest--;
                    setAdapter();
                    // 親クラスのイベント処理はそのまま渡さないのでここで戻す
                    return true;
                }
            }
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * アクションバーにタイトルを設定する
	 */
	public void putActionBar() {
	    // Sets up the action bar with an up indicator showing the location icon and the selection
	    // screen's title.
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    getSupportActionBar().setHomeButtonEnabled(true);
	    getSupportActionBar().setHomeAsUpIndicator(android.R.drawable.ic_menu_mylocation);
	    getSupportActionBar().setTitle(getString(R.string.municipality_title));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The screen name is reported to analytics on every resume, not only on first creation.
		mFirebaseAnalytics.setCurrentScreen(this, "予測地点設定画面", null);
	}
}
