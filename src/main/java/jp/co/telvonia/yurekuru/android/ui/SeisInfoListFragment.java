/*
 * Shows the quake list screen. onResume registers this fragment on the SeisInfoBusManager bus and
 * calls requestJson, which opens a progress dialog and has RequestController fetch seis_info_url
 * through SeisInfoParser. onEvent receives the parsed list and moves to the UI thread. There it
 * closes the dialog and shows an error for an empty list; otherwise it stores the list, translates
 * epicenter names when the device is not Japanese, and has createQuakeInfoList build the adapter
 * rows. A tap opens the detail screen for a listed quake or billing for the read-more row. onPause
 * unregisters from the bus.
 */
package jp.co.telvonia.yurekuru.android.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.otto.Subscribe;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.telvonia.yurekuru.android.R;
import jp.co.telvonia.yurekuru.android.model.RequestController;
import jp.co.telvonia.yurekuru.android.model.SeisInfo;
import jp.co.telvonia.yurekuru.android.model.SeisInfoDetail;
import jp.co.telvonia.yurekuru.android.model.SeisInfoParser;
import jp.co.telvonia.yurekuru.android.model.SettingManager;
import jp.co.telvonia.yurekuru.android.util.DatabaseHelper;

/**
 * @Class 地震情報一覧画面Fragment<br>
 * 地震情報画面を表示する
 */
public class SeisInfoListFragment extends Fragment implements
		AdapterView.OnItemClickListener {
	/**
	 * Argument keys for SeisInfoDetailFragment: the full detail list and the tapped position.
	 */
	public static final String SEIS_INFO_ARRAY = "SEIS_INFO_ARRAY";
	public static final String SEIS_INFO_NUM = "SEIS_INFO_NUM";

	/**
	 * Last list received through onEvent, translated in place when needed; onItemClick passes it
	 * to the detail screen and takes its cap from its size, and it is null until the first
	 * successful response.
	 */
	private ArrayList<SeisInfoDetail> mSeisInfoDetailArrayList;

	/**
	 * Static, so it holds the view from the most recent onCreateView; findView, the swipe setup
	 * and loadAd all look up children through it.
	 */
	private static View mView; // 各種リソースとのひも付け用
	private ListView mListView;
	private AdView mAdView; // 広告

	/**
	 * Only one progress dialog is kept: showDialog dismisses any previous one, and onEvent
	 * dismisses it on each response.
	 */
	private ProgressDialog mProgressDialog;
	private boolean mFirst = true;

	// swipe refresh
	private SwipeRefreshLayout mSwipeRefreshLayout;
	// 言語
	private Locale mLocale;
	/**
	 * True for a Japanese default locale; when false, onEvent translates epicenter names through
	 * the database.
	 */
	private boolean isJpLng;

	// firebase analytics
	private FirebaseAnalytics mFirebaseAnalytics;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Log.d("yuk", "oncreateView info list"); //debug
		// Lock screen orientation of devices except for tablet
		WebView webView = new WebView(getActivity());
		// A user agent containing "Mobile" is treated as a phone and locked to portrait; any other
		// device, such as a tablet, may rotate.
		int mobileIndex = webView.getSettings().getUserAgentString().indexOf("Mobile");
        if (mobileIndex != -1) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

		// 画面の生成
		mView = inflater.inflate(R.layout.seis_info_list, container, false);
		mView.setBackgroundColor(getResources().getColor(R.color.white));
		findView();
		
		// 現在の言語を判定
		mLocale = Locale.getDefault();
		isJpLng = false;
		// Locale.JAPAN or any locale whose language is Japanese counts, so a Japanese locale with
		// another country or none also skips translation.
		if(mLocale.equals(Locale.JAPAN) || mLocale.getLanguage().equals(Locale.JAPAN.getLanguage())) {
			isJpLng = true;
		}
		
		// swipe refresh
		mSwipeRefreshLayout = (SwipeRefreshLayout) mView
				.findViewById(R.id.swipelayout);
		mSwipeRefreshLayout.setColorSchemeResources(R.color.red, R.color.gray,
				R.color.blue, R.color.red);
		mSwipeRefreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// google analytics
						Bundle bundle = new Bundle();
						bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "ui_action"); //カテゴリ
                		bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "button_press"); //アクション
                		bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "reflesh"); //ラベル
                		// The analytics field is assigned further down, after this listener is
                		// set, but the listener only runs on a later user swipe, when the field is
                		// already set.
                		mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT , bundle );
						// Reloads through the same bus path as onResume; onEvent or the error
						// dialog stops the spinner.
						requestJson();
					}
				});
		
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
		
		return mView;
	}

	/**
	 * 画面とリソースをひも付け
	 */
	private void findView() {
		mListView = (ListView) mView.findViewById(R.id.seisInfoList);
		mListView.setOnItemClickListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	// ダイアログを表示
	private void showDialog() {
		// Any exception while building or showing the dialog is only logged, and requestJson still
		// sends the request.
		try {
			// 前のダイアログが残っていれば閉じる
			if (null != mProgressDialog) {
				// Closing the earlier dialog first keeps repeated refreshes from stacking
				// spinners.
				mProgressDialog.dismiss();
			}
			mProgressDialog = new ProgressDialog(getActivity());
			mProgressDialog.setMessage(getText(R.string.dialog_progress_get_quake_info));
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Outside taps do not close it; it stays until onEvent or onDestroy dismisses it.
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.show();
		} catch (Exception e) {
			Log.e("Error:", e.toString());
		}
	}

	@Override
	public void onResume() {
		try {
			super.onResume();

			// 課金済みか否かで広告をロードするかを判定
			SettingManager settingManager = new SettingManager(getActivity());
			// Premium users get no ad; clearing the field makes the resume here and the pause in
			// onPause skip the ad calls.
			if (settingManager.isPremium() == true) {
				mAdView = null;
			} else {
				loadAd();
			}

			// タイトルを設定
			setActionBarTitle();
			// 画面名を設定
			mFirebaseAnalytics.setCurrentScreen(getActivity(), "地震情報一覧画面", null);

			// バス登録
			SeisInfoBusManager.getBus().register(this);
			mFirst = false;
			// 通信処理
			requestJson();
			
			// 広告のライフサイクル管理
			if (null != mAdView) {
				// Resumes the ad that loadAd created just above.
				mAdView.resume();
			}
		} catch (Exception e) {
			Log.e("Error:", e.toString());
		}
	}

	// 通信処理
	private void requestJson() {
		// ダイアログを表示
		showDialog();
		// 通信のリクエストを投げる(Busで地震情報を取得）
		RequestController rc = new RequestController(
				SeisInfoBusManager.getBus());
		// RequestController is given the shared bus, which is how onEvent receives the parsed
		// list.
		rc.requestJson(getString(R.string.seis_info_url),
				new SeisInfoParser());
	}
	
	/**
	 * 地震情報一覧を表示
	 * 
	 * @param seisInfoList 地震情報リスト
	 */
	public void createQuakeInfoList(final ArrayList<SeisInfoDetail> seisInfoList) {
		ArrayList<SeisInfo> SeisInfoList = new ArrayList<>();
		SettingManager settingManager = new SettingManager(getActivity());
		// This is the same cap as in the adapter and onItemClick: free users see up to 10 quakes
		// and premium users up to 50. With 30 quakes, a free list gets 10 rows plus the read-more
		// marker, 11 entries in all.
		int disply = Math.min(10, seisInfoList.size());
		if(settingManager.isPremium() == true) {
			disply = Math.min(50, seisInfoList.size());
		}
		
		for (int i = 0; i < disply; i++) {
			//リストにバインドするデータの作成
			SeisInfo seisInfo = new SeisInfo();
//			日付
			List<String> listtime = devideTime(seisInfoList.get(i).getOccurenceDatetime());
			seisInfo.setOccurenceDay(listtime.get(0));
			seisInfo.setOccurenceTime(listtime.get(1));
//			震央地名
			seisInfo.setEpiCenter(seisInfoList.get(i).getEpicenterName());
//			最大震度
			seisInfo.setMaxInt(seisInfoList.get(i).getMaxSeismicIntensity());
			seisInfo.setIsCanceled(seisInfoList.get(i).isCanceled());
//			津波警報有無
			if (seisInfoList.get(i).getTsunamiInfo() == null) {
				seisInfo.setWarningLevel(0);
			} else if(seisInfoList.get(i).tsunami.getMajorWarningList() != null) {
				seisInfo.setWarningLevel(3);
			} else if (seisInfoList.get(i).tsunami.getWarningList() != null) {
				seisInfo.setWarningLevel(2);
			} else if (seisInfoList.get(i).tsunami.getAdvisoryList() != null) {
				seisInfo.setWarningLevel(1);
			}

			
					
			SeisInfoList.add(seisInfo);
		}
//		無料ユーザは最後に「続きの情報を見る」を表示
		if (! settingManager.isPremium()) {
			//リストにバインドするデータの作成
			SeisInfo seisInfo = new SeisInfo();
			// Only the epicenter is filled; the adapter renders any position at or past its cap
			// with the read-more layout and never reads this entry's fields.
			seisInfo.setEpiCenter("read more");
					
			SeisInfoList.add(seisInfo);
		}

		// A new adapter is built on every response and replaces the previous one.
		SeisInfoListAdapter adapter = new SeisInfoListAdapter(getActivity(),
				SeisInfoList);
		mListView.setAdapter(adapter);
	}
	
	/**
	 * 日付を分ける
	 * 
	 * @param occurenceTime
	 *            発生日時の文字列
	 */
	private List devideTime(String occurenceTime) {
		List<String> Time = new ArrayList<>();
		// 時刻の判定（yyyy/MM/dd HH:mm:ssもしくはyyyy/MM/dd HH:mmの場合あり）
		Date date = new Date();
		// The pattern with seconds is tried first, then the one without; if both fail, date keeps
		// the current time from new Date(), so an unreadable value shows the present day and time.
		try {
			@SuppressLint("SimpleDateFormat")
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			date = dateFormat.parse(occurenceTime);
		} catch (ParseException e) {
			try {
				@SuppressLint("SimpleDateFormat")
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
				date = dateFormat.parse(occurenceTime);
			} catch (ParseException e2) {
			}
		}

		// Fields are read in the default time zone; for example month 3, day 5, 7 hours and 4
		// minutes give "3/5" and "07:04", with the day part unpadded and the time zero-padded.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// 日付部分を切る
		Time.add(cal.get(Calendar.MONTH) + 1 + "/" + cal.get(Calendar.DAY_OF_MONTH));
//		時刻部分を切る
		String minute  = String.format("%02d",cal.get(Calendar.MINUTE));
		Time.add(String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)) + ":" + minute);
		return Time;
	}

	/**
	 * ActionBarのタイトルを設定
	 */
	private void setActionBarTitle() {
		// The host must be an AppCompatActivity; the title TextView comes from the custom action
		// bar layout set just before, so it is looked up on the activity.
		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (null != actionBar) {
			actionBar.setCustomView(R.layout.actionbar_layout);
			actionBar.setDisplayShowCustomEnabled(true);
			TextView textView = (TextView) getActivity().findViewById(R.id.action_bar_title);
			textView.setText(R.string.seis_info_title);
		}
	}

	// 地震情報一覧から詳細を表示
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// google analytics
        Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "ui_action"); //カテゴリ
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "button_press"); //アクション
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "QuakeInfoList"); //ラベル
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT , bundle );
//		「続きの情報を見る」を押下した場合に有料版の課金画面に遷移
		SettingManager settingManager = new SettingManager(getActivity());
		// The cap is recomputed from the stored detail list exactly as in createQuakeInfoList, so
		// positions below it map one-to-one to quakes in mSeisInfoDetailArrayList; a free user
		// with 30 quakes who taps position 10 goes to billing.
		int disply = Math.min(10, mSeisInfoDetailArrayList.size());
		if(settingManager.isPremium() == true) {
			disply = Math.min(50, mSeisInfoDetailArrayList.size());
		}
		if (position < disply) {
			SeisInfoDetailFragment seisInfoDetailFragment = new SeisInfoDetailFragment();
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			final Bundle bundle_detail = new Bundle();
			bundle_detail.putParcelableArrayList(SEIS_INFO_ARRAY,
					mSeisInfoDetailArrayList);
			// The detail screen gets the whole list plus the index, not just the tapped quake.
			bundle_detail.putInt(SEIS_INFO_NUM, position);
			seisInfoDetailFragment.setArguments(bundle_detail);
			// Replacing the container and adding to the back stack lets the back button return to
			// this list.
			ft.replace(R.id.container, seisInfoDetailFragment, getString(R.string.menu_detail))
					.addToBackStack(null).commit();
		} else {
			startActivity(new Intent(getActivity(), InAppBillingActivity.class));
		}
	}
	
	/**
	 * DataBaseから現在の言語の震央地名を取得して置き換える
	 * 
	 * @param data 地震情報リスト
	 */
	private void translateQuakeInfo(final ArrayList<SeisInfoDetail> data) {
		// Each epicenter name is looked up in the epicenter table and overwritten in place with
		// the column for the current language, so both the stored list and the detail screen see
		// the translated names.
		DatabaseHelper hlpr = new DatabaseHelper(getActivity());
		SQLiteDatabase db = hlpr.getWritableDatabase();
		Cursor cursor = null;
		try {
			for(SeisInfoDetail seisInfoDetail : data) {
				String epiCenterName = seisInfoDetail.getEpicenterName();
				// The column is EpiCenterName plus the suffix from decideLanguage, for example
				// EpiCenterName_ko for Korean; only that fixed suffix set is concatenated into the
				// SQL, while the name itself is a bind argument.
				String epiCenterColumnName = "EpiCenterName" + this.decideLanguage();

				// 震央地名はバインド引数で渡す
				if (cursor != null) {
					// Closes the previous iteration's cursor before the next one is opened.
					cursor.close();
				}
				// String.valueOf turns a null name into the text "null".
				cursor = db.rawQuery("select EpiCenterName, " + epiCenterColumnName + " from epicenter"
						+ " where EpiCenterName = ?;", new String[] { String.valueOf(epiCenterName) });
				// A name with no matching row is kept as received and only logged.
				if(cursor.moveToFirst()) {
					seisInfoDetail.setEpicenterName(cursor.getString(cursor.getColumnIndex(epiCenterColumnName)));
				} else {
					Log.e( "yurekuru" , "this epiCenterName was not found in db : " + epiCenterName);
				}
			}
		} catch (Exception e) {
			// An exception stops the loop; names already replaced stay replaced and the rest keep
			// their original text.
			Log.e( "yurekuru" , "error at translateQuakeInfo() :" + e);
		} finally {
			// The last cursor and the database are closed whether or not the loop finished.
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * 言語を判定して言語ごとの文字列を追加<br>
	 * 該当しない言語は英語とする
	 * @return 言語
	 */
	private String decideLanguage() {
		// Defaults to "_en", so any language not listed, such as French, falls back to the English
		// column.
		String language = "_en";
		// 言語切り替え
		if(mLocale.getLanguage().equals(Locale.ENGLISH.getLanguage())) {
			language = "_en";
		} else if(mLocale.getLanguage().equals(Locale.KOREAN.getLanguage())) {
			language = "_ko";
		} else if(mLocale.getLanguage().equals(Locale.CHINESE.getLanguage())) {
			language = "_zh";
		} else if(mLocale.getLanguage().equals(new Locale("es", "ES").getLanguage())) {
			language = "_es";
		} else if(mLocale.getLanguage().equals(new Locale("pt", "PT").getLanguage())) {
			language = "_pt";
		}
		
		return language;
	}

	/**
	 * Busから受け取った地震情報をUIスレッドで処理
	 */
	@Subscribe
	public void onEvent(final ArrayList<?> list) {
		try {
			// Bus events may arrive off the main thread, so all view work is posted with
			// runOnUiThread.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// ダイアログの開放
					mProgressDialog.dismiss();
					Log.d("yuk", "dismiss diaog"); //debug
					// An empty list is treated as a failed fetch and shows the error dialog.
					if(list.size() == 0){
						showErrorDialogToGetJson();
						return;
					}
					// ArrayList<SeisInfoDetail>のみ受け付けるようにする
					if (list.get(0) instanceof SeisInfoDetail) {
						Log.d("yuk", "success otto"); //debug
						// swipe refresh
						mSwipeRefreshLayout.setRefreshing(false);
						// 地震情報一覧
						SeisInfoListFragment.this
								.mSeisInfoDetailArrayList = (ArrayList<SeisInfoDetail>) list;
						
//						日本語以外の場合はDBから取得した震央地名に変換する
						if(! SeisInfoListFragment.this.isJpLng){
							// Translation runs before the rows are built, so the list shows the
							// converted names.
							translateQuakeInfo(SeisInfoListFragment.this
									.mSeisInfoDetailArrayList);
						}
						// 画面の表示
						createQuakeInfoList(SeisInfoListFragment.this
								.mSeisInfoDetailArrayList);
					}
				}
			});
		} catch (Exception e) {
			// Any exception here, for instance from getActivity returning null after detaching, is
			// only logged.
			Log.e("yurekuru", e.getMessage());
		}
	}

	// Jsonを取得できなかった場合のダイアログを表示
	private void showErrorDialogToGetJson() {
		try {
			// swipe refresh
			mSwipeRefreshLayout.setRefreshing(false);
			// アラートダイアログ
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.dialog_error_title);
			builder.setMessage(R.string.dialog_error_get_quakeinfo);
			builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				// ボタンが押されたときの処理
				public void onClick(DialogInterface dialog_, int which) {
					// OK only closes the dialog; no retry is made.
					dialog_.dismiss();
				}
			});

			AlertDialog dialog = builder.create();
			dialog.show();
		} catch (Exception e) {
			Log.e("Error:", e.toString());
		}
	}

	@Override
	public void onPause() {
		try {
			super.onPause();
			// BusManagerからバスを取得しバスを解除
			SeisInfoBusManager.getBus().unregister(this);
			
			// 広告のライフサイクル管理
			if (null != mAdView) {
				// Pauses the ad only when onResume loaded one.
				mAdView.pause();
			}
			
		} catch (Exception e) {
			Log.e("Error:", e.toString());
		}
	}
	
	/**
	 * 広告読み込み
	 */
	private void loadAd() {
		try {
			// 前回の広告を破棄
			if (null != mAdView) {
				// Each onResume builds a new AdView, so the previous one is destroyed and detached
				// from its parent first.
				mAdView.destroy();
				((ViewGroup) mAdView.getParent()).removeView(mAdView);
			}
			// 広告
			mAdView = new AdView(getActivity());
			// 広告サイズの設定
			mAdView.setAdSize(AdSize.SMART_BANNER);
			// 広告IDの設定
			if (Utility.isAppInstalled(getActivity(), "com.anytagpad.anytagpadapp")) {
				// The ad unit id depends on whether Utility.isAppInstalled reports the named
				// package.
				mAdView.setAdUnitId("YOUR_AD_UNIT_ID_ANYTAG");
			} else {
				mAdView.setAdUnitId("YOUR_AD_UNIT_ID");
			}
			
			// The banner goes into adViewLayout inside the static mView.
			RelativeLayout adLayout = (RelativeLayout) mView.findViewById(R.id.adViewLayout);
			adLayout.addView(mAdView);
			// TestDevice端末を追加
			List<String> testDeviceIds = new ArrayList<String>();
			String test_devices[]= {
				"50FA615755473A8540AC08F0BC33E151", // HT-03A
				"D736C9A507F2DEB8B8C0A1B53247A496" // GalaxyNote3
			};
			
			// The listed device ids are registered as test devices through MobileAds before the ad
			// request.
			for(String line : test_devices){
			  testDeviceIds.add(line);
			}
			RequestConfiguration requestConfiguration
				    = new RequestConfiguration.Builder()
				        .setTestDeviceIds(testDeviceIds)
				        .build();
			MobileAds.setRequestConfiguration(requestConfiguration);
			// 広告リクエスト
			mAdView.loadAd(new AdRequest.Builder().build());
		} catch (Exception e) {
			Log.e("Error:", e.toString());
		}
	}

	@Override
	public void onDestroy() {
		try {
			super.onDestroy();
			// 広告のライフサイクル管理
			if (null != mAdView) {
				// Releases the ad; premium users have none.
				mAdView.destroy();
			}
			if (null != mProgressDialog) {
				// Dismissing and clearing the dialog keeps it from outliving the fragment.
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		} catch (Exception e) {
			Log.e("Error:", e.toString());
		}
	}

}
