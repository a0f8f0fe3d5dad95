/*
 * Shows the detail screen for one earthquake picked from a list passed in the fragment arguments,
 * with text fields above a Google map. onCreate reads the list and the index, onCreateView
 * inflates the layout, and onResume asks the child map fragment for its map. When the map arrives,
 * onMapReady fills the text, places the epicenter pin and requests intensity data through
 * SeisMapController. That result comes back on the Otto bus, which this fragment listens to only
 * between onStart and onStop, and replaces the intensity markers. Tsunami regions are looked up in
 * the local SQLite database, turning region names into region IDs and then into coastline
 * polylines colored by alert level.
 */
package jp.co.telvonia.yurekuru.android.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.otto.Subscribe;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.telvonia.yurekuru.android.R;
import jp.co.telvonia.yurekuru.android.model.SeisInfoDetail;
import jp.co.telvonia.yurekuru.android.model.SeisMapController;
import jp.co.telvonia.yurekuru.android.model.SeisMapJsonData;
import jp.co.telvonia.yurekuru.android.util.DatabaseHelper;
import jp.co.telvonia.yurekuru.android.util.Utility;

public class SeisInfoDetailFragment extends Fragment implements OnMapReadyCallback{
	private FirebaseAnalytics mFirebaseAnalytics;
	/**
	 * Views are looked up by findViews from mView each time setSeisInfoDetail runs, so these are
	 * null until the map is ready.
	 */
	private TextView mOccurenceTime, mEpiCenter, mMaxInt, mMagnitude, mEpiDepth, mMajorTsunamiWarningTitle;
	private TextView mMajorTsunamiWarningInfo, mTsunamiWarningTitle, mTsunamiWarningInfo, mIsCanceled;
	private TextView mTsunamiAdvisoryTitle, mTsunamiAdvisoryInfo, mNoTsunamiText;
	private ImageView mLegend;
	/**
	 * Full list from the list screen; mSeisInfoNum is the index of the entry this screen shows,
	 * and every method reads that one entry.
	 */
	private ArrayList<SeisInfoDetail> mDetailList;
	/**
	 * Region names per alert level, filled by getTsunamiList. getCoastlineIDList may overwrite
	 * entries with names in the device language.
	 */
	private ArrayList<String> mMajorWarnList, mWarnList, mAdvList;
	private int mSeisInfoNum;
	/**
	 * hasWarning is only ever set to true, by getTsunamiList. isJpLng is written only as a side
	 * effect of decideLanguage.
	 */
	private boolean hasWarning = false, isJpLng;
	private SupportMapFragment mSupportMapFragment;
	private GoogleMap mGoogleMap;
	private View mView;
	/**
	 * Intensity markers currently on the map, kept so the next bus result can remove them before
	 * adding its own.
	 */
	private ArrayList<Marker> markers = new ArrayList<Marker>();

	public SeisInfoDetailFragment() {
        super();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance keeps the fields above, including mView and mGoogleMap, across
		// configuration changes.
		setRetainInstance(true);
		FragmentActivity fragmentActivity = getActivity();
		if (fragmentActivity != null) {
			ActionBar actionBar = ((BaseActivity) fragmentActivity).getSupportActionBar();
			actionBar.setTitle(getString(R.string.seis_info_detail_title));
		}

        Bundle bundle = getArguments();
		// The arguments must hold both keys. A missing bundle or an index outside the list fails
		// later, when the map becomes ready.
		mDetailList = bundle.getParcelableArrayList(SeisInfoListFragment.SEIS_INFO_ARRAY);
		mSeisInfoNum = bundle.getInt(SeisInfoListFragment.SEIS_INFO_NUM);
        setHasOptionsMenu(true);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
    }
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// A throwaway WebView supplies the default user agent. A string containing "Mobile" is
    	// taken as a phone and locks portrait, and anything else lets the screen rotate.
    	String oldAgent = new WebView(getActivity()).getSettings().getUserAgentString();
        if (oldAgent.indexOf("Mobile") != -1) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }else{
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        mSupportMapFragment = (SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.seisInfoDetailMap);
    	// Inflates only when the child map fragment isn't found yet. Otherwise the mView kept from
    	// an earlier call is returned as is.
    	if (mSupportMapFragment == null) {
    		mView = inflater.inflate(R.layout.seis_info_detail_fragment, container, false);
    		mView.setBackgroundColor(getResources().getColor(R.color.white));
    	}

    	return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        setActionBarTitle();
        mFirebaseAnalytics.setCurrentScreen(getActivity(), "地震情報詳細画面", null);
        // Runs on every resume, but initMap asks for the map only while mGoogleMap is still null,
        // so onMapReady normally runs once per instance.
        initMap();
    }
    
    @Override
    public void onStart() {
        super.onStart();
        SeisMapBusManager.getBus().register(this);
    }

    private void initMap() {
        if (mGoogleMap == null) {
            SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.seisInfoDetailMap);
            // getMapAsync calls back onMapReady on this fragment once the map is usable.
            mapFragment.getMapAsync(this);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;

        UiSettings uiSettings = mGoogleMap.getUiSettings();
        uiSettings.setMapToolbarEnabled(false);
        // Caps zoom at 13, while setEpicenterMarker starts the camera at 6.
        mGoogleMap.setMaxZoomPreference(13);

        // The order matters only loosely: the text and pin need the map and views ready, and
        // request only starts the async fetch whose answer arrives later through onEvent.
        setSeisInfoDetail(mDetailList, mSeisInfoNum);
        setEpicenterMarker(mDetailList, mSeisInfoNum);
        request(mDetailList, mSeisInfoNum);
    }
    
    private void setSeisInfoDetail(ArrayList<SeisInfoDetail> detailList, int seisInfoNum) {
    	findViews();

    	mEpiCenter.setText(detailList.get(seisInfoNum).getEpicenterName());
    	String occurenceTextExact = detailList.get(seisInfoNum).getOccurenceDatetime();
    	occurenceTextExact = getDatetimeFormatted(occurenceTextExact);
    	mOccurenceTime.setText(occurenceTextExact);
    	// Maps the intensity suffixes to localized words, for example "5+" becomes "5" followed by
    	// the seismic_higher string, and "不明" becomes the unknown string.
    	mMaxInt.setText(detailList.get(seisInfoNum).getMaxSeismicIntensity()
    			.replace("+", getString(R.string.seismic_higher))
    			.replace("-", getString(R.string.seismic_lower))
    			.replace("不明", getString(R.string.unknown)));
    	mMagnitude.setText(detailList.get(seisInfoNum).getMagnitude());
    	mEpiDepth.setText(detailList.get(seisInfoNum).getDepth());
    	getTsunamiList();
    	if(hasWarning) {
    		mNoTsunamiText.setVisibility(View.GONE);
    		// Runs before the three warning texts are set. While looking up IDs, it replaces
    		// entries of mAdvList, mWarnList and mMajorWarnList with device-language names when
    		// the locale isn't Japanese.
    		getCoastlineIDList();
    		setWarningInfoText(mMajorTsunamiWarningInfo, detailList.get(seisInfoNum).tsunami.getMajorWarningList());
            setWarningInfoText(mTsunamiWarningInfo, detailList.get(seisInfoNum).tsunami.getWarningList());
            setWarningInfoText(mTsunamiAdvisoryInfo, detailList.get(seisInfoNum).tsunami.getAdvisoryList());
            // isJpLng was last set inside decideLanguage, which getCoastlineIDList calls only for
            // non-empty region lists. With no regions it keeps its earlier value, false on a fresh
            // instance.
            if(!isJpLng) mLegend.setImageResource(R.drawable.hanrei2);
    	}else{
			mMajorTsunamiWarningTitle.setVisibility(View.GONE);
			mMajorTsunamiWarningInfo.setVisibility(View.GONE);
			mTsunamiWarningTitle.setVisibility(View.GONE);
			mTsunamiWarningInfo.setVisibility(View.GONE);
			mTsunamiAdvisoryTitle.setVisibility(View.GONE);
			mTsunamiAdvisoryInfo.setVisibility(View.GONE);
			mLegend.setVisibility(View.GONE);
		}
    	if(detailList.get(seisInfoNum).isCanceled()) {
    		mIsCanceled.setVisibility(View.VISIBLE);
    	}else{
    		mIsCanceled.setVisibility(View.GONE);
    	}
    }

    private void request(ArrayList<SeisInfoDetail> detailList, int seisInfoNum) {
		SeisMapController seisMapController = new SeisMapController(getActivity());
		// Fire-and-forget: the response isn't returned here but is expected back as a
		// SeisMapJsonData event on the bus.
		seisMapController.requestSeisMapJson(detailList.get(seisInfoNum).getQuakeID());
	}

	/**
	 * Drops the seconds: text in the "yyyy/MM/dd HH:mm:ss" pattern comes back as "yyyy/MM/dd
	 * HH:mm". If parsing fails, the input is returned unchanged.
	 */
	private String getDatetimeFormatted(String occurenceTextExact) {
    	SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    	Date date = new Date();
    	try {
    	    date = formatter.parse(occurenceTextExact);
    	    SimpleDateFormat newFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm");
    	    occurenceTextExact = newFormatter.format(date);
    	} catch (ParseException e) {
    	}
    	return occurenceTextExact;
    }
    
    /**
     * A null list and an empty list both show the "none" string. Otherwise the names are joined by
     * Utility.catArrayString with the tsunami_separator string between them.
     */
    private void setWarningInfoText(TextView warningInfo, ArrayList<String> warningList) {
    	if(warningList == null) {
    		warningInfo.setText(R.string.none);
    	}else {
    		if (warningList.size() > 0) {
    			String targetRegion = Utility.catArrayString(warningList, getString(R.string.tsunami_separator));
    			warningInfo.setText(targetRegion);
    		}else {
    			warningInfo.setText(R.string.none);
    		}
    	}
    }
    
    private void findViews(){
    	mEpiCenter = (TextView) mView.findViewById(R.id.epiCenterInfo);
    	mOccurenceTime = (TextView) mView.findViewById(R.id.occurenceInfo);
    	mMaxInt = (TextView) mView.findViewById(R.id.maxShakingInfo);
    	mMagnitude = (TextView) mView.findViewById(R.id.magnitudeInfo);
    	mEpiDepth = (TextView) mView.findViewById(R.id.epiDepthInfo);
    	mNoTsunamiText = (TextView) mView.findViewById(R.id.no_tsunami_message);
    	mMajorTsunamiWarningTitle = (TextView) mView.findViewById(R.id.major_tsunami_warning_title);
    	mMajorTsunamiWarningInfo = (TextView) mView.findViewById(R.id.major_tsunami_warning_info);
    	mTsunamiWarningTitle = (TextView) mView.findViewById(R.id.tsunami_warning_title);
    	mTsunamiWarningInfo = (TextView) mView.findViewById(R.id.tsunami_warning_info);
    	mTsunamiAdvisoryTitle = (TextView) mView.findViewById(R.id.tsunami_advisory_title);
    	mTsunamiAdvisoryInfo = (TextView) mView.findViewById(R.id.tsunami_advisory_info);
    	mLegend = (ImageView) mView.findViewById(R.id.legend);
    	mIsCanceled = (TextView) mView.findViewById(R.id.textIsCanceled);
    }
    
    /**
     * Reads the three region lists from the shown entry. A non-null list counts as a warning even
     * when it is empty, and a null tsunami object leaves hasWarning and the lists untouched.
     */
    private void getTsunamiList() {
    	if(mDetailList.get(mSeisInfoNum).tsunami != null) {
    		mMajorWarnList = new ArrayList<>();
    		mWarnList = new ArrayList<>();
    		mAdvList = new ArrayList<>();
    		mMajorWarnList = mDetailList.get(mSeisInfoNum).tsunami.getMajorWarningList();
    		mWarnList = mDetailList.get(mSeisInfoNum).tsunami.getWarningList();
    		mAdvList = mDetailList.get(mSeisInfoNum).tsunami.getAdvisoryList();
    		if(mMajorWarnList != null || mWarnList != null || mAdvList!= null) {
    			//どれか入っていたら
    			hasWarning = true;
    		}
    	}
    }

    /**
     * 地震情報詳細から、予報区名->沿岸ID->描画用のlatlng座標を取得
     */
    private void getCoastlineIDList() {
    	// The three ID lists stay null for any level whose region list is null or empty, and
    	// getCoastLineLatLng skips null lists.
    	ArrayList<String> targetRegionList = null;
    	ArrayList<Integer> advisoryCoastIDList = null;
		ArrayList<Integer> warningCoastIDList = null;
		ArrayList<Integer> majorWarningCoastIDList = null;
    	DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = null;
		// 1:注意報 2:警報 3:大津波警報
    	for (int i = 1; i < 4; i++) {
    		switch (i) {
			case 1:
				targetRegionList = mAdvList;
				break;

			case 2:
				targetRegionList = mWarnList;
				break;

			case 3:
				targetRegionList = mMajorWarnList;
				break;

			default:
				break;
			}

    		ArrayList<Integer> targetCoastIDList = new ArrayList<>();
    		if (targetRegionList != null && targetRegionList.size() > 0) {
    			for (int j = 0; j < targetRegionList.size(); j++) {
    				String regionName = targetRegionList.get(j);
    	    		// decideLanguage picks the localized name column, for example
    	    		// WarningRegionName_ko on a Korean device, and also refreshes isJpLng before
    	    		// the check below.
    	    		String query = "select WarningRegionID, WarningRegionName" + decideLanguage() +
    	    				" from WarningRegion where warningRegionName = ?;";
    	        	// Only one cursor is open at a time: the previous query's cursor is closed
    	        	// before the next rawQuery.
    	        	if(cursor != null) cursor.close();
    	        	cursor = db.rawQuery(query, new String[]{String.valueOf(regionName)});

    	        	// Only the first matching row is used. A name with no row is logged and left
    	        	// out, so for the names ["A","B"] where only A exists, the level gets one ID.
    	        	if (cursor.moveToFirst()) {
    	        		int coastlineID = cursor.getInt(cursor.getColumnIndex("WarningRegionID"));
    					targetCoastIDList.add(coastlineID);

                        // 予報区名を端末の言語のものに切り替える
                        if (!isJpLng) {
                             String regionNameEn = cursor.getString(cursor.getColumnIndex("WarningRegionName" + decideLanguage()));
                             targetRegionList.set(j, regionNameEn);
                        }
    	        	}else{
    	        		Log.e("yuk", "regionName ない" + regionName);
    	        		continue;
    	        	}
    			}

    			switch (i) {
    	    		case 1:
    	    			advisoryCoastIDList = targetCoastIDList;
    	    			break;

    	    		case 2:
    	    			warningCoastIDList = targetCoastIDList;
    	    			break;

    	    		case 3:
    	    			majorWarningCoastIDList = targetCoastIDList;
    	    			break;

    	    		default:
    	    			break;
    			}

    		}
		}
    	if(cursor != null) cursor.close();
    	if(db != null) {
    		db.close();
			dbHelper.close();
		}
    	// Drawing needs mGoogleMap, which is why this whole chain runs from onMapReady.
    	getCoastLineLatLng(advisoryCoastIDList, warningCoastIDList, majorWarningCoastIDList);
    }

	/**
	 * Returns the column suffix for the device language and sets isJpLng as a side effect. English
	 * and any language not listed give "_en". Japanese also gives "_en", but the caller skips the
	 * localized name when isJpLng is true.
	 */
	private String decideLanguage() {
        Locale locale = Locale.getDefault();

        isJpLng = false;
        if (locale.equals(Locale.JAPAN) || locale.getLanguage().equals(Locale.JAPAN.getLanguage())) {
            isJpLng = true;
        }

        String suffixLanguage = "_en";
        if (locale.equals(Locale.ENGLISH)
                || locale.getLanguage().equals(Locale.ENGLISH.getLanguage())) {

        } else if (locale.getLanguage().equals(Locale.KOREAN.getLanguage())) {
            suffixLanguage = "_ko";

        } else if (locale.getLanguage().equals(Locale.CHINESE.getLanguage())) {
            suffixLanguage = "_zh";

        } else if (locale.getLanguage().equals(new Locale("es", "ES").getLanguage())) {
            suffixLanguage = "_es";

        } else if (locale.getLanguage().equals(new Locale("pt", "PT").getLanguage())) {
            suffixLanguage = "_pt";

        }
        return suffixLanguage;
    }

	/**
	 * For each level in order (advisory, warning, major), reads the drawing points of every region
	 * ID and draws them as separate polylines. One LatLng list is reused and cleared after each
	 * line.
	 */
	private void getCoastLineLatLng(ArrayList<Integer> advisoryCoastIDList, ArrayList<Integer> warningCoastIDList, ArrayList<Integer> majorWarningCoastIDList) {
		List<LatLng> targetLatLngList = new ArrayList<LatLng>();
		ArrayList<Integer> targetCoastIDList = null;
		DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = null;
		for (int i = 1; i < 4; i++) {

			switch (i) {
	    		case 1:
	    			targetCoastIDList = advisoryCoastIDList;
	    			break;

	    		case 2:
	    			targetCoastIDList = warningCoastIDList;
	    			break;

	    		case 3:
	    			targetCoastIDList = majorWarningCoastIDList;
	    			break;

	    		default:
	    			break;
			}

			if (targetCoastIDList == null) continue;

			for (Integer coastlineID : targetCoastIDList) {
	    		// coastlineID is an Integer from the database, so it is concatenated into the
	    		// query text instead of bound. Rows are ordered by LineID and then PointID, and
	    		// the line splitting below relies on that order.
	    		String query = "select PointID, latitude, longitude from DrawLinePoint where regionID = " + "'" + coastlineID + "'" +
	    				" order by LineID, PointID;";
				if(cursor != null) cursor.close();
				cursor = db.rawQuery(query, null);

				int targetPointID;
				if (cursor.moveToFirst()) {
					do {
	    				//１点ずつ読み取っていく
	    				double targetLat = cursor.getFloat(cursor.getColumnIndex("latitude"));
	    				double targetLng = cursor.getFloat(cursor.getColumnIndex("longitude"));
						LatLng latlng = new LatLng(targetLat, targetLng);
						targetLatLngList.add(latlng);

						//次の行のPointIDが1なら別の線になるので、ここまでを描画する
						if (cursor.moveToNext()) {
							//次の行があるとき
							targetPointID = cursor.getInt(cursor.getColumnIndex("PointID"));
							if (targetPointID == 1) {
								drawCoastLine(targetLatLngList, i);
								targetLatLngList.clear();
							}
							// Steps back so that the loop's moveToNext lands on the peeked row
							// instead of skipping it.
							cursor.moveToPrevious();
						}else {
							//次の行がないとき、つまりこの座標が最後の点のとき
							drawCoastLine(targetLatLngList, i);
							targetLatLngList.clear();
						}
					} while (cursor.moveToNext());
				} else {
					Log.e("yuk", "regionName ない" + coastlineID);
					continue;
				}
			}
		}
		if(cursor != null) cursor.close();
    	if(db != null) {
    		db.close();
			dbHelper.close();
		}
	}

	/**
	 * Adds one 18-pixel-wide polyline. The color comes from the level number: 1 advisory, 2
	 * warning, 3 major warning. Any other value keeps the default color.
	 */
	private void drawCoastLine(List<LatLng> targetLatLngList, int i) {
		if (targetLatLngList != null) {
			Polyline line = mGoogleMap.addPolyline(new PolylineOptions().width(18.0f));
			line.setPoints(targetLatLngList);
			switch (i) {
				case 1:
					line.setColor(getResources().getColor(R.color.tsunamiAdvisory));
					break;

				case 2:
					line.setColor(getResources().getColor(R.color.tsunamiWarning));
					break;

				case 3:
					line.setColor(getResources().getColor(R.color.majorTsunamiWarning));
					break;

				default:
					break;
			}
		}
	}
	
    private void setEpicenterMarker(ArrayList<SeisInfoDetail> detailList, int seisInfoNum) {
    	MarkerOptions mkrOptEpi = new MarkerOptions();
		// The coordinates arrive as strings, and Double.valueOf throws NumberFormatException if
		// one isn't numeric, which would stop onMapReady before request runs.
		double epicenterLatitude = Double.valueOf(detailList.get(seisInfoNum).getLatitude());
    	double epicenterLongitude = Double.valueOf(detailList.get(seisInfoNum).getLongitude());
    	LatLng epicenterLatLng = new LatLng(epicenterLatitude, epicenterLongitude);

    	CameraPosition cameraPos = new CameraPosition.Builder()
    	.target(epicenterLatLng)
        .zoom(6).bearing(0).tilt(0)
        .build();
    	mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPos));

		mkrOptEpi.position(new LatLng(epicenterLatitude, epicenterLongitude));
		mkrOptEpi.icon(BitmapDescriptorFactory.fromResource(R.drawable.homepin1));
		// Anchoring at the icon's center puts the pin's middle on the epicenter rather than its
		// bottom edge.
		mkrOptEpi.anchor(0.5f, 0.5f);
		mGoogleMap.addMarker(mkrOptEpi);
    }
    
    /**
     * Replaces the action bar title with a custom layout on every resume. fromRevertToInfo
     * restores the other home indicator when the fragment is destroyed.
     */
    private void setActionBarTitle() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.header_back);
            actionBar.setCustomView(R.layout.actionbar_layout);
            actionBar.setDisplayShowCustomEnabled(true);
            TextView actionBarTitle = (TextView)getActivity().findViewById(R.id.action_bar_title);
            actionBarTitle.setText(R.string.seis_info_detail_title);
        }
    }
    
    @Override
    public void onStop() {
        super.onStop();
        SeisMapBusManager.getBus().unregister(this);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        fromRevertToInfo();
    }
    
    private void fromRevertToInfo() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
        	actionBar.setHomeAsUpIndicator(R.drawable.header_heart);
        }
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	super.onCreateOptionsMenu(menu, inflater);
        // Removes the item with ID 1, if present, from the menu that the host has built.
        menu.removeItem(1);
    }
    
    @Subscribe
    public void onEvent(final Object event) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (event instanceof SeisMapJsonData) {
                	SeisMapJsonData totalObj = (SeisMapJsonData) event;
                	if (!totalObj.getIsError()) {
                		Log.d("yuk", "success otto");
                		setSeisScaleIcon(totalObj);
                	}
                }
            }
        });
    }

    private void setSeisScaleIcon(SeisMapJsonData totalObj) {
		try {
			// Clears the markers from any earlier result first, so repeated responses replace the
			// markers rather than stacking them.
			for (Marker marker : markers) {
				marker.remove();
			}
			markers.clear();
			for (SeisMapJsonData.QuakePoint point : totalObj.getQuakePoints()) {
				MarkerOptions markerOptions = new MarkerOptions();
				LatLng lating = new LatLng(point.getLat(), point.getLon());
			    markerOptions.position(lating);
			    markerOptions.icon(BitmapDescriptorFactory.fromResource(getIconResource(point.getScale())));
			    markerOptions.anchor(0.5f, 0.5f);
			    markers.add(mGoogleMap.addMarker(markerOptions));
			}
		} catch (Exception e) {
			Log.e("Error:", e.toString());
		}
    }

    /**
     * The int setting "universal_color" in the "setting" preferences picks the icon set: 0 (also
     * the default) gives the plain levels icons, and any other value gives the _jma ones. A scale
     * string not listed returns 0.
     */
    private int getIconResource(String scale) {
		int resourceId = 0;
		SharedPreferences pref = getActivity().getSharedPreferences("setting", Context.MODE_PRIVATE);
        int isJma = pref.getInt("universal_color", 0);
        if (isJma == 0) {
	        switch (scale) {
	        	case "1": resourceId = R.drawable.levels01; break;
	        	case "2": resourceId = R.drawable.levels02; break;
	        	case "3": resourceId = R.drawable.levels03; break;
	        	case "4": resourceId = R.drawable.levels04; break;
	        	case "5-": resourceId = R.drawable.levels05m; break;
	        	case "5+": resourceId = R.drawable.levels05p; break;
	        	case "6-": resourceId = R.drawable.levels06m; break;
	        	case "6+": resourceId = R.drawable.levels06p; break;
	        	case "7": resourceId = R.drawable.levels07; break;
	        	default: break;
	        }

        } else {
	        switch (scale) {
	        	case "1": resourceId = R.drawable.levels01_jma; break;
	        	case "2": resourceId = R.drawable.levels02_jma; break;
	        	case "3": resourceId = R.drawable.levels03_jma; break;
	        	case "4": resourceId = R.drawable.levels04_jma; break;
	        	case "5-": resourceId = R.drawable.levels05m_jma; break;
	        	case "5+": resourceId = R.drawable.levels05p_jma; break;
	        	case "6-": resourceId = R.drawable.levels06m_jma; break;
	        	case "6+": resourceId = R.drawable.levels06p_jma; break;
	        	case "7": resourceId = R.drawable.levels07_jma; break;
	        	default: break;
	        }
        }
		return resourceId;
	}

}
