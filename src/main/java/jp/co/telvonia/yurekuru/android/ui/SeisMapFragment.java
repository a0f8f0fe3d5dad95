/*
 * Shows the latest earthquake on a Google Map: an epicenter pin and one intensity icon per
 * observation point, the user's saved home points, and header texts for the epicenter, maximum
 * intensity, occurrence time and cancellation state. request() asks SeisMapController for the
 * quake JSON and the tsunami-only JSON. The results come back as events on SeisMapBusManager's
 * bus, which onEvent receives only while the fragment is registered, between onResume and onPause.
 * Requests only go out once onMapReady has stored the map, so onMapReady issues one itself. Quake
 * markers are rebuilt only when createdTime or the cancel flag changes, while the tsunami level
 * toggles an icon that opens TsunamiMapFragment.
 */
package jp.co.telvonia.yurekuru.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.otto.Subscribe;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.telvonia.yurekuru.android.R;
import jp.co.telvonia.yurekuru.android.model.SeisMapController;
import jp.co.telvonia.yurekuru.android.model.SeisMapJsonData;
import jp.co.telvonia.yurekuru.android.model.SeisMapTsunamiOnlyJsonData;
import jp.co.telvonia.yurekuru.android.model.SettingManager;
import jp.co.telvonia.yurekuru.android.model.SonaeContentManager;
import jp.co.telvonia.yurekuru.android.util.Constants;

/**
 * Map screen for the current earthquake; it also acts as the GoogleMap callback target for its
 * child SupportMapFragment.
 */
public class SeisMapFragment extends NoticeFragment implements
		OnMapReadyCallback {

	/**
	 * Bundle keys read by the map fragments opened from this screen; the tsunami data key is only
	 * filled for TsunamiMapFragment.
	 */
	public static final String SEIS_MAP_EPICENTER_LAT = "SEIS_MAP_EPICENTER_LAT";
	public static final String SEIS_MAP_EPICENTER_LNG = "SEIS_MAP_EPICENTER_LNG";
	public static final String SEIS_MAP_TSUNAMI_DATA = "SEIS_MAP_TSUNAMI_DATA";
	private GoogleMap mGoogleMap;
	private View mView;
	/**
	 * A single MarkerOptions is reused for every marker: callers set its position, then setMarkers
	 * sets icon and anchor, so each marker takes the position set just before it.
	 */
	private MarkerOptions mMarkerOptions;
	private ProgressDialog mProgressDialog;
	/**
	 * Creation time of the quake data currently drawn; resetting it to Date(0) makes the next
	 * received data count as newer and forces a redraw.
	 */
	private Date createdTime;
	private String mMaxScale;
	private String mSendAddress;
	private ActionBar mActionBar;
	/**
	 * Number of saved points; indices 0 to 4 match the branches in getSavingValue and the switch
	 * in setSettingLocation.
	 */
	private int SETTING_POINT_INDEX = 5;
	/**
	 * Filled in parallel by getSavingValue, so index i in both lists is saved point i.
	 */
	ArrayList<Double> latList = new ArrayList<Double>();
	ArrayList<Double> lngList = new ArrayList<Double>();
	/**
	 * Holds 1000 until setSeisScaleIcon stores a real epicenter; that value goes into the Bundle
	 * if a map is opened before any data arrives.
	 */
	private double epicenterLat = 1000;
	private double epicenterLng = 1000;
	private FirebaseAnalytics mFirebaseAnalytics;
	private SupportMapFragment mSupportMapFragment;
	/**
	 * True from each onResume until the first quake event is handled; the camera moves to the
	 * epicenter only in that window.
	 */
	private boolean isFirst = true;
	private AdView mAdView;
	/**
	 * The first camera move animates and clears this; later moves jump, until HomeButtonReceive
	 * sets it again.
	 */
	private boolean shouldZoomAnimation = true;
	private HomeButtonReceive homeButtonReceive;
	private LinearLayout mLayout;
	/**
	 * Home pins and quake markers are kept apart so each group can be removed and redrawn without
	 * touching the other.
	 */
	private ArrayList<Marker> homeMarkers = new ArrayList<>();
	private ArrayList<Marker> markers = new ArrayList<>();
	private boolean isCanceled = false;
	/**
	 * Last read "universal_color" preference; 0 selects the standard icon set, any other value
	 * selects the _jma set.
	 */
	private int tmpUniversalColor = 0;
	private ImageView tsunamiIcon;
	LatLng initialLatLng = new LatLng(Constants.INITIAL_LAT, Constants.INITIAL_LON);
	/**
	 * Latest tsunami event, stored even when it reports an error; null until the first one
	 * arrives.
	 */
	private SeisMapTsunamiOnlyJsonData tsunamiData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The epoch makes any received data newer than what is shown, so the first event always
		// draws.
		this.createdTime = new Date(0);
		homeButtonReceive = new HomeButtonReceive();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		// Android 13 added the export flag to registerReceiver; both branches register for
		// ACTION_CLOSE_SYSTEM_DIALOGS, and onDestroy unregisters.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getActivity().registerReceiver(homeButtonReceive, filter, Context.RECEIVER_EXPORTED);
		} else {
			getActivity().registerReceiver(homeButtonReceive, filter);
		}
		// Obtain the FirebaseAnalytics instance.
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// A throwaway WebView is created only to read the default user agent; "Mobile" in it locks
		// the screen to portrait, otherwise orientation is left free.
		WebView webView = new WebView(this.getActivity());
		String ua = webView.getSettings().getUserAgentString();
		if(ua.indexOf("Mobile") != -1){
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		
		// The inflated view is kept across view recreation, so the layout is inflated once but the
		// listeners below are attached again on every call.
		if (mView == null) {
			mView = inflater.inflate(R.layout.seis_map_fragment, container,false);
			mView.setBackgroundColor(getResources().getColor(R.color.white));
		}
		// Only asks for the map while none is stored yet.
		initMap();

		tsunamiIcon = mView.findViewById(R.id.tsunamiIcon);
		tsunamiIcon.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				TsunamiMapFragment fragment = new TsunamiMapFragment();
				FragmentManager manager = getFragmentManager();
				FragmentTransaction transaction = manager.beginTransaction();

				// The fragment now in the container is hidden rather than replaced, so this screen
				// keeps its state under the tsunami map.
				Fragment from_content = manager.findFragmentById(R.id.container);
				Fragment to_content = manager.findFragmentByTag(getString(R.string.menu_tsunamimap));

				Bundle bundle = new Bundle();
				bundle.putDouble(SEIS_MAP_EPICENTER_LAT, epicenterLat);
				bundle.putDouble(SEIS_MAP_EPICENTER_LNG, epicenterLng);
				bundle.putSerializable(SEIS_MAP_TSUNAMI_DATA, tsunamiData);

				fragment.setArguments(bundle);

				// When a fragment with the tsunami map tag already exists, it is shown again and
				// the newly built one, with its fresh arguments, is dropped.
				if(to_content != null){
					transaction.hide(from_content);
					transaction.show(to_content);
				} else {
					transaction.hide(from_content);
					transaction.add(R.id.container, fragment, getString(R.string.menu_tsunamimap));
				}

				// The back stack entry lets Back undo the hide/show or add.
				transaction.addToBackStack(null).commit();
			}
		});

		RelativeLayout rltToFeelingMap = (RelativeLayout) mView.findViewById(R.id.rltToFeelingMap);
		rltToFeelingMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 震度分布マップフラグメントへ遷移

				FeelingMapFragment fragment = new FeelingMapFragment();
				FragmentTransaction transaction = getFragmentManager()
						.beginTransaction();
				Bundle bundle = new Bundle();
				bundle.putDouble(SEIS_MAP_EPICENTER_LAT, epicenterLat);
				bundle.putDouble(SEIS_MAP_EPICENTER_LNG, epicenterLng);
				fragment.setArguments(bundle);
				// A new FeelingMapFragment is added on top on every tap, without hiding this
				// fragment.
				transaction.add(R.id.container, fragment, getString(R.string.menu_feelingmap));
				transaction.addToBackStack(null).commit();

			}
		});

		RelativeLayout rltRefresh = (RelativeLayout) mView
				.findViewById(R.id.rltRefresh);
		rltRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// 更新処理
				// プログレスダイアログ表示
				mProgressDialog = new ProgressDialog(getActivity());
				mProgressDialog.setMessage(getText(R.string.dialog_progress_loading));
				mProgressDialog.setIndeterminate(false);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDialog.show();

				request();

			}
		});

		final ImageButton sonae_ad = (ImageButton) mView.findViewById(R.id.sonae_ad_button);
		sonae_ad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The touched flag is persisted, so onResume also hides the banner area on later
				// visits.
				if (!sonaeContentManager.getIsTouched(getActivity())) {
					sonae_ad.setVisibility(View.INVISIBLE);
					sonaeContentManager.setIsTouched(true, getActivity());
                }
			}
		});


		return mView;
	}

	@Override
	public void onResume() {
		try {
			super.onResume();
			SettingManager manager = new SettingManager(getActivity());
			// 無料版の場合は広告を表示
			if (!manager.isPremium()) {
				// Builds a fresh banner on every resume; premium users only drop the reference.
				loadAd();
			} else {
				mAdView = null;
			}

			setActionBarTitle();

			// Reset on each resume so the first event after returning recenters the camera.
			isFirst = true;
			mFirebaseAnalytics.setCurrentScreen(getActivity(), "地震情報マップ画面", null);
			mActionBar = ((BaseActivity) getActivity()).getSupportActionBar();
			// Registered here and unregistered in onPause, so bus events reach this fragment only
			// while it is resumed.
			SeisMapBusManager.getBus().register(this);
			SharedPreferences preferences = getActivity().getSharedPreferences("setting", Context.MODE_PRIVATE);
			int universal_color = preferences.getInt("universal_color", 0);
			// A changed color setting resets createdTime so the next event redraws the markers
			// with the other icon set. For example, stored 0 and preference 1 gives
			// tmpUniversalColor 1 and createdTime at the epoch.
			if(tmpUniversalColor != universal_color){
				tmpUniversalColor = universal_color;
				createdTime = new Date(0);
			}

			// Does nothing while the map is not ready; onMapReady then sends the request.
			request();

			if (mAdView != null)
				mAdView.resume();

			if (sonaeContentManager.getIsTouched(getActivity())) {
				mView.findViewById(R.id.sonae_ad).setVisibility(View.INVISIBLE);
            }
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				showAlertForAndroid10Once();
			}
		} catch (Exception e) {
			Log.e("Error:", e.toString());
		}
	}

	private void showAlertForAndroid10Once() {
		// SharedPreferencesを取得
		SharedPreferences preferences = getActivity().getSharedPreferences("setting", Context.MODE_PRIVATE);

		// 以前にアラートを表示したかをチェック
		boolean hasShownAlert = preferences.getBoolean("showedAndroid10", false);

		// The flag is written right after show(), not on OK, so the alert appears at most once
		// however it is closed.
		if (!hasShownAlert) {
			// まだアラートが表示されていない場合
			new AlertDialog.Builder(getActivity())
					.setTitle(getString(R.string.notification_android10_title)) // Android 10特有のタイトル
					.setMessage(getString(R.string.notification_android10_message)) // 通知設定に関するメッセージ
					.setPositiveButton("OK", null) // OKボタンがクリックされたら何もしない
					.show();

			// アラート表示が終わったら、SharedPreferencesに表示済みのフラグを立てる
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("showedAndroid10", true);
			// commit() writes synchronously, so the flag is stored before this method returns.
			editor.commit();
		}
	}

	private void request() {

		// Both requests are answered separately, as SeisMapJsonData and SeisMapTsunamiOnlyJsonData
		// events.
		if (mGoogleMap != null) {
			SeisMapController controller = new SeisMapController(getActivity());
			controller.requestSeisMapJson();
			controller.requestTsunamiOnlyJson();
		}

	}

	private void setActionBarTitle() {
		ActionBar actionBar = ((AppCompatActivity) getActivity())
				.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setCustomView(R.layout.actionbar_layout);
			// Shows a fixed title; setOccurenceTime later replaces it with the quake time in the
			// same view.
			actionBar.setDisplayShowCustomEnabled(true);

			TextView textview = (TextView) getActivity().findViewById(
					R.id.action_bar_title);
			textview.setText(R.string.seis_map_title);
		}
	}

	@Override
	public void onPause() {
		try {
			super.onPause();
			// Stops event delivery while paused, matching the register call in onResume.
			SeisMapBusManager.getBus().unregister(this);
			if (mAdView != null)
				mAdView.pause();
		} catch (Exception e) {
			Log.e("Error:", e.toString());
		}
	}

	private void initMap() {

		if (mGoogleMap == null) {
			mSupportMapFragment = (SupportMapFragment) getChildFragmentManager()
					.findFragmentById(R.id.map);
			// The map arrives later through onMapReady, which also stores it in mGoogleMap.
			mSupportMapFragment.getMapAsync(this);
		}
		
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		mGoogleMap = googleMap;

		// マップの初期化
		mGoogleMap.getUiSettings().setMapToolbarEnabled(false);

		// Zoom is capped at 13, and the first view is the initial position at zoom 4.
		mGoogleMap.setMaxZoomPreference(13.0f);
		mMarkerOptions = new MarkerOptions();
		mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(initialLatLng, 4));
		// Home pins are drawn before the first quake request, which needs the map stored just
		// above.
		setSettingLocation();
		request();
	}

	private void moveCameraToEpicenter(SeisMapJsonData seisMapJsonData) {

		try {
			LatLng latLng = new LatLng(
					seisMapJsonData.getEpicenterLatitude(),
					seisMapJsonData.getEpicenterLongitude());

			// The first move animates over 1000 ms and clears the flag; later moves jump. Both
			// center on the epicenter at zoom 8, north-up and untilted.
			if (shouldZoomAnimation) {
				shouldZoomAnimation = false;
				CameraPosition cameraPosition = new com.google.android.gms.maps.model.CameraPosition.Builder()
						.target(latLng).zoom(8f).bearing(0f).tilt(0f).build();
				mGoogleMap
						.animateCamera(CameraUpdateFactory
								.newCameraPosition(cameraPosition), 1000, null);
			} else {
				CameraPosition cameraPosition = new com.google.android.gms.maps.model.CameraPosition.Builder()
						.target(latLng).zoom(8f).bearing(0f).tilt(0f).build();
				mGoogleMap
						.moveCamera(CameraUpdateFactory
								.newCameraPosition(cameraPosition));
			}
		} catch (Exception e) {
			Log.e("Error:", e.toString());
		}
	}

	private void setSettingLocation() {

		if (mGoogleMap != null) {
			try {
				// Old home pins are removed first so repeated calls do not stack duplicates.
				for (Marker marker : homeMarkers) {
					marker.remove();
				}
				homeMarkers.clear();

				getSavingValue();

				SettingManager manager = new SettingManager(getActivity());

				// The point index and premium state decide the pins drawn: point 0 only for
				// non-premium users, points 1 to 3 only for premium users, and point 4 for premium
				// users whose isValidCurrentLocation() returns 0. A point is drawn only when both
				// coordinates give false from SettingManager.isNaN.
				for (int i = 0; i < SETTING_POINT_INDEX; i++) {
					if (!manager.isNaN(latList.get(i)) && !manager.isNaN(lngList.get(i))) {
						// Position is set before the icon is chosen; setMarkers uses it.
						mMarkerOptions.position(new LatLng(latList.get(i), lngList.get(i)));
						BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.homepin2_04default);
						switch (i) {
							case 0:
								icon = BitmapDescriptorFactory.fromResource(R.drawable.homepin2_04default);
								if (!manager.isPremium())
									setMarkers(icon, true);
								break;
							case 1:
								icon = BitmapDescriptorFactory.fromResource(R.drawable.homepin2_01);
								if (manager.isPremium())
									setMarkers(icon, true);
								break;
							case 2:
								icon = BitmapDescriptorFactory.fromResource(R.drawable.homepin2_02);
								if (manager.isPremium())
									setMarkers(icon, true);
								break;
							case 3:
								icon = BitmapDescriptorFactory.fromResource(R.drawable.homepin2_03);
								if (manager.isPremium())
									setMarkers(icon, true);
								break;
							case 4:
								icon = BitmapDescriptorFactory.fromResource(R.drawable.icon_map_preplace);
								if (manager.isPremium() && manager.isValidCurrentLocation() == 0)
									setMarkers(icon, true);
								break;
						}
					}
				}
			} catch (Exception e) {
				Log.e("Error:", e.toString());
			}
		}
	}

	private void setMarkers(BitmapDescriptor bitmap, boolean isRealHomePosition) {
		mMarkerOptions.icon(bitmap);
		mMarkerOptions.anchor(0.5f, 0.5f); //マーカーの中心を合わせる
		// The flag picks the list, which decides whether setSettingLocation or setSeisScaleIcon
		// removes the marker later.
		if(isRealHomePosition)
			homeMarkers.add(mGoogleMap.addMarker(mMarkerOptions));
		else
			markers.add(mGoogleMap.addMarker(mMarkerOptions));
	}

	private void setSeisScaleIcon(SeisMapJsonData seisMapJsonData) {

		try {

			// Previous quake markers are removed so each new data set replaces the old one.
			for (Marker marker : markers) {
				marker.remove();
			}
			markers.clear();

			// Stored for the Bundles that the tsunami and feeling map taps pass on.
			epicenterLat = seisMapJsonData.getEpicenterLatitude();
			epicenterLng = seisMapJsonData.getEpicenterLongitude();

			mMarkerOptions.position(new LatLng(epicenterLat, epicenterLng)); // 震源地

			BitmapDescriptor icon2;
			// The epicenter pin follows the same color setting as the intensity icons.
			if (this.tmpUniversalColor == 0)
				icon2 = BitmapDescriptorFactory.fromResource(R.drawable.homepin1);
			else
				icon2 = BitmapDescriptorFactory.fromResource(R.drawable.homepin2);
			setMarkers(icon2, false);

			// Must be set before setMaxscale, which reads this field; onEvent calls them in that
			// order.
			mMaxScale = seisMapJsonData.getMaxScale();

			new SonaeContentManager().saveMaxScale(mMaxScale, getActivity());

			// マップ上にアイコン設置
			List<SeisMapJsonData.QuakePoint> quakePoints = seisMapJsonData.getQuakePoints();

			for (int i = 0; i < quakePoints.size(); i++) {
				// 地点
				mMarkerOptions.position(new LatLng(quakePoints.get(i).getLat(),
						quakePoints.get(i).getLon()));

				// Each point's scale string is turned into a drawable by getIconResource using the
				// current color set.
				BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(getIconResource(quakePoints.get(i).getScale()));
				setMarkers(icon, false);
			}

		} catch (Exception e) {
			Log.e("Error:", e.toString());
		}
	}

	private float convertFloat(String value) {
		return Float.parseFloat(value);
	}

	/**
	 * Maps intensity strings "1" to "7", with "5-", "5+", "6-" and "6+", to a drawable from the
	 * standard or _jma set; any other string returns 0.
	 */
	private int getIconResource(String scale) {
		int drawable = 0;

		if(this.tmpUniversalColor == 0) {
			switch (scale) {
				case "1":
					drawable = R.drawable.levels01;
					break;
				case "2":
					drawable = R.drawable.levels02;
					break;
				case "3":
					drawable = R.drawable.levels03;
					break;
				case "4":
					drawable = R.drawable.levels04;
					break;
				case "5-":
					drawable = R.drawable.levels05m;
					break;
				case "5+":
					drawable = R.drawable.levels05p;
					break;
				case "6-":
					drawable = R.drawable.levels06m;
					break;
				case "6+":
					drawable = R.drawable.levels06p;
					break;
				case "7":
					drawable = R.drawable.levels07;
					break;
			}
		} else { // ユニバーサルカラーの場合
			switch (scale) {
				case "1":
					drawable = R.drawable.levels01_jma;
					break;
				case "2":
					drawable = R.drawable.levels02_jma;
					break;
				case "3":
					drawable = R.drawable.levels03_jma;
					break;
				case "4":
					drawable = R.drawable.levels04_jma;
					break;
				case "5-":
					drawable = R.drawable.levels05m_jma;
					break;
				case "5+":
					drawable = R.drawable.levels05p_jma;
					break;
				case "6-":
					drawable = R.drawable.levels06m_jma;
					break;
				case "6+":
					drawable = R.drawable.levels06p_jma;
					break;
				case "7":
					drawable = R.drawable.levels07_jma;
					break;
			}
		}

		return drawable;
	}

	private void setOccurenceTime(Date occurenceTime) {

		try {
			// Uses the action bar stored in onResume and replaces the fixed title with the
			// formatted occurrence time.
			mActionBar.setCustomView(R.layout.actionbar_layout);
			mActionBar.setDisplayShowCustomEnabled(true);

			TextView textview = (TextView) getActivity().findViewById(
					R.id.action_bar_title);
			textview.setText(this.convertTime(occurenceTime));
		} catch (Exception e) {
			Log.e("Error:", e.toString());
		}
	}

	private void setEpicenter(String placename) {

		try {
			TextView textview = (TextView) getActivity().findViewById(
					R.id.textEpicenter);
			// Label text, a space, then whatever Utility.getEpicenter returns for the epicenter
			// code.
			textview.setText(this.getString(R.string.epiCenterMap) + " "
					+ jp.co.telvonia.yurekuru.android.util.Utility.getEpicenter(placename, getActivity()));
		} catch (Exception e) {
			Log.e("Error:", e.toString());
		}
	}

	private void setMaxscale() {
		try {
			TextView textview = (TextView) getActivity().findViewById(R.id.textMaxscale);
			// Reads mMaxScale, so it shows the value stored by the last setSeisScaleIcon call.
			textview.setText(this.getString(R.string.maxShakingMap) + " "
					+ jp.co.telvonia.yurekuru.android.util.Utility.getMaxScale(mMaxScale, getActivity()));
		} catch (Exception e) {
			Log.e("Error:", e.toString());
		}
	}

	private void setIsCanceled(boolean isCanceled) {
		try {
			TextView textview = (TextView) getActivity().findViewById(R.id.textIsCanceled);
			if (isCanceled) {
				textview.setVisibility(View.VISIBLE);
			} else {
				// GONE rather than INVISIBLE, so the label gives up its space when there is no
				// cancellation.
				textview.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			Log.e("Error:", e.toString());
		}
	}

	private String convertTime(Date date) {
		String occurenceTime = "";
		try {
			// M/d leaves month and day unpadded while HH:mm pads a 24-hour time, so 9:05 in the
			// morning prints as 09:05.
			SimpleDateFormat sdf = new SimpleDateFormat("M/d HH:mm");
			occurenceTime = sdf.format(date);
			// A Japanese default locale appends 発生; any other language prefixes "Occurred at ".
			if (Locale.getDefault().getLanguage().equals(Locale.JAPANESE.getLanguage())) {
				occurenceTime += "発生";
			} else occurenceTime = "Occurred at " + occurenceTime;
		} catch (Exception e) {
			e.printStackTrace();
			// On any formatting failure the title becomes empty text.
			occurenceTime = "";
		}

		return occurenceTime;
	}

	/**
	 * Otto delivers every posted object here, so the type is checked below; the work runs on the
	 * UI thread because it touches views and the map.
	 */
	@Subscribe
	public void onEvent(final Object obj){
		Log.d("SeisMapFragment", "onEvent called with: " + obj);
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (obj instanceof SeisMapJsonData) {
					final SeisMapJsonData seisMapJsonData = (SeisMapJsonData) obj;
					// An error result closes the loading dialog and shows the error dialog;
					// markers and texts stay as they were.
					if (seisMapJsonData.getIsError()) {
						dismissLoadDialog();
						showErrorDialogToGetJson();
					} else {
						Log.d("yuk", "success otto");
						dismissLoadDialog();
						// Redraws when the data is strictly newer or its cancel flag differs. For
						// example, the same createdTime with isCanceled going from false to true
						// still redraws and shows the cancellation label.
						if (seisMapJsonData.getCreatedTime().compareTo(createdTime) > 0 || seisMapJsonData.isCanceled() != isCanceled) {
							createdTime = seisMapJsonData.getCreatedTime();
							isCanceled = seisMapJsonData.isCanceled();
							setSeisScaleIcon(seisMapJsonData);
							setEpicenter(seisMapJsonData.getEpicenterCode());
							setMaxscale();
							setIsCanceled(isCanceled);
							if (isFirst) {
								moveCameraToEpicenter(seisMapJsonData);
							}
						}

						// The time is set on every successful event, even unchanged data, because
						// onResume reset the title to the fixed text.
						Date occurenceTime = seisMapJsonData.getOccurrenceDate();
						setOccurenceTime(occurenceTime);
					}
					// Cleared even after an error, so the camera does not move again until the
					// next onResume.
					isFirst = false;
				} else if (obj instanceof SeisMapTsunamiOnlyJsonData) {
					// Kept even when it reports an error, so the tsunami map Bundle always gets
					// the latest event.
					tsunamiData = (SeisMapTsunamiOnlyJsonData) obj;
					if(tsunamiData.getIsError()) {
					} else {
						Activity activity = getActivity();
						if (activity != null) {
							ImageView tsunamiIcon = activity.findViewById(R.id.tsunamiIcon);

							if (tsunamiIcon != null) {
								// Levels 1 to 3 pick the image; a positive level outside that
								// range keeps the previous image but still shows the icon, and 0
								// or less hides it.
								if (tsunamiData.getMaxWarningLevel() > 0) {
									// maxWarningLevel に基づいて画像を表示
									switch(tsunamiData.getMaxWarningLevel()) {
										case 1:
											tsunamiIcon.setImageResource(R.drawable.tsunami_advisory); // 津波注意報
											break;
										case 2:
											tsunamiIcon.setImageResource(R.drawable.tsunami_warning); // 津波警報
											break;
										case 3:
											tsunamiIcon.setImageResource(R.drawable.major_tsunami_warning); // 大津波警報
											break;
									}
									tsunamiIcon.setVisibility(View.VISIBLE);
								} else {
									// 津波が発生していない場合、アイコンを非表示にする
									tsunamiIcon.setVisibility(View.GONE);
								}
							}
						}
					}
				}
			}
		});
	}

	private void dismissLoadDialog() {
		// Handles the case where no dialog was ever created, as with requests sent from onResume
		// or onMapReady.
		if (mProgressDialog != null) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}
	}

	private void showErrorDialogToGetJson(){

		try {

			final AlertDialog.Builder errorDialog = new AlertDialog.Builder(
					getActivity());
			errorDialog.setTitle(R.string.dialog_error_title);
			errorDialog.setMessage(R.string.dialog_error_get_quakeinfo);
			errorDialog.setPositiveButton(R.string.button_ok,
					new DialogInterface.OnClickListener() {
						// OK only closes the dialog; no new request is sent.
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			errorDialog.create();
			errorDialog.show(); // エラーダイアログ表示

		} catch (Exception e) {
			Log.e("Error:", e.toString());
		}
	}

	private void getSavingValue() {
		try {
			SharedPreferences preferences = getActivity().getSharedPreferences("setting", Context.MODE_PRIVATE);

			// Old values are cleared so index i again means saved point i and repeated calls do
			// not append.
			if (latList.size() != 0 && lngList.size() != 0) {
				latList.clear();
				lngList.clear();
			}

			try {

				SettingManager manager = new SettingManager(getActivity());
				double Lat;
				double Lng;
				String sendAddress = "";
				// Each index reads its address and coordinates from its own SettingManager
				// getters; index 4 is the current location entry.
				for (int i = 0; i < SETTING_POINT_INDEX; i++) {
					Lat = 0;
					Lng = 0;

					if (i == 0) {
						sendAddress = manager.getSendAddress();
						Lat = manager.getLat();
						Lng = manager.getLng();
					} else if (i == 1) {
						sendAddress = manager.getSendAddress1();
						Lat = manager.getLat1();
						Lng = manager.getLng1();
					} else if (i == 2) {
						sendAddress = manager.getSendAddress2();
						Lat = manager.getLat2();
						Lng = manager.getLng2();
					} else if (i == 3) {
						sendAddress = manager.getSendAddress3();
						Lat = manager.getLat3();
						Lng = manager.getLng3();
					} else if (i == 4) {
						sendAddress = manager.getSendAddressCurrentLocation();
						Lat = manager.getLatCurrentLocation();
						Lng = manager.getLngCurrentLocation();
					}

					// Coordinates are kept as they are when the address is unset (either language) or
					// both values pass isNaN. Only otherwise is the address geocoded, and the
					// first match is used.
					if (sendAddress.equals(SettingManager.SEND_ADDRESS_NOT_SET_JA) || sendAddress.equals(SettingManager.SEND_ADDRESS_NOT_SET_EN) || (!manager.isNaN(Lat) && !manager.isNaN(Lng))) {
						latList.add(Lat);
						lngList.add(Lng);
					} else {
						// 座標が未保存の場合は住所から取得
						final Geocoder ge = new Geocoder(getActivity());
						List<Address> l;
						// Only the first geocoder match is requested and used.
						l = ge.getFromLocationName(sendAddress, 1);
						latList.add(l.get(0).getLatitude());
						lngList.add(l.get(0).getLongitude());
					}
				}
			} catch (Exception e) {
				// Any exception stops the loop and appends one -32768.0 pair after whatever points
				// were already added.
				latList.add(-32768.0);
				lngList.add(-32768.0);
			}
		} catch (Exception e) {
			Log.e("Error:", e.toString());
		}
	}

	/**
	 * アドロード
	 */
	private void loadAd() {

		try {
			// The ad of the previous resume is removed and destroyed first.
			if (mAdView != null) {
				mAdView.destroy();
				((ViewGroup) mAdView.getParent()).removeView(mAdView);
			}
			// Create an ad.
			mAdView = new AdView(getActivity());
			// SMART_BANNER lets the width follow the screen.
			mAdView.setAdSize(AdSize.SMART_BANNER);

			// The ad unit ID depends on whether a certain app package is installed on the device.
			if (Utility.isAppInstalled(getActivity(), "com.anytagpad.anytagpadapp")) {
				mAdView.setAdUnitId("YOUR_TABLET_BANNER_AD_UNIT_ID");
			} else {
				mAdView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
			}

			((RelativeLayout) mView.findViewById(R.id.adViewLayout)).addView(mAdView);
			List<String> testDeviceIds = new ArrayList<String>();
			testDeviceIds.add("YOUR_TEST_DEVICE_ID_1");
			testDeviceIds.add("YOUR_TEST_DEVICE_ID_2");
			RequestConfiguration configuration =
					new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
			// The test device list is set globally for MobileAds before the ad request is built.
			MobileAds.setRequestConfiguration(configuration);

			// Start loading the ad.
			mAdView.loadAd(new AdRequest.Builder().build());
		} catch (Exception e) {
			Log.e("Error:", e.toString());
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Matches the registration in onCreate; the ad view is destroyed here as well as in
			// loadAd.
			getActivity().unregisterReceiver(homeButtonReceive);
			if (mAdView != null)
				mAdView.destroy();
		} catch (Exception e) {
			Log.e("Error:", e.toString());
		}
	}

	/**
	 * Re-arms the animated camera move: after ACTION_CLOSE_SYSTEM_DIALOGS, the next
	 * moveCameraToEpicenter animates instead of jumping.
	 */
	public class HomeButtonReceive extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			shouldZoomAnimation = true;
		}
	}
}
