/*
 * Shows one tsunami report on a map. When the view is made, setTsunamiRegions looks up each region
 * name from the passed data in the local WarningRegion table. It fills the three info fields with
 * the names for each warning level and keeps the coastline IDs in coastIDLists. Once the map is
 * ready, onMapReady centres on the epicenter, or on Japan, and drawCoastLines draws every
 * coastline from DrawLinePoint in its level's colour. This relies on onCreateView running before
 * onResume asks for the map, so the lists are filled by the time they are drawn. Each pass opens
 * its own database and closes it when done.
 */
package jp.co.telvonia.yurekuru.android.ui;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.telvonia.yurekuru.android.R;
import jp.co.telvonia.yurekuru.android.model.SeisMapController;
import jp.co.telvonia.yurekuru.android.model.SeisMapTsunamiOnlyJsonData;
import jp.co.telvonia.yurekuru.android.util.Constants;
import jp.co.telvonia.yurekuru.android.util.DatabaseHelper;
import jp.co.telvonia.yurekuru.android.util.Utility;

/**
 * 津波マップ. Opened from the tsunami badge of SeisMapFragment with the epicenter and the latest
 * tsunami-only data as arguments. It draws the coastlines of the regions per warning level, as
 * SeisInfoDetailFragment does, and lists the region names. Home and back pop it (MenuActivity,
 * tag menu_tsunamimap).
 */
public class TsunamiMapFragment extends Fragment implements OnMapReadyCallback {
	/** SeisMapFragment passes this while no seismic reply has given an epicenter. */
	private static final double NO_EPICENTER = 1000;
	/**
	 * Both coordinates start at the sentinel, so a fragment built without arguments falls back to
	 * the whole-Japan view in onMapReady.
	 */
	private double epicenterLat = NO_EPICENTER;
	private double epicenterLng = NO_EPICENTER;
	/** null before the first tsunami reply; error data has no region lists. */
	private SeisMapTsunamiOnlyJsonData tsunamiData;
	/** Coastline (WarningRegion) IDs; index 0: 注意報, 1: 警報, 2: 大津波警報. */
	private ArrayList<ArrayList<Integer>> coastIDLists = new ArrayList<>();
	/**
	 * Set only in onMapReady and reset in onCreateView; while it is null, initMap asks the child
	 * map fragment for a map again.
	 */
	private GoogleMap mGoogleMap;
	/**
	 * The inflated root view; setTsunamiRegions finds the three info TextViews in it, so it must
	 * be set before that call.
	 */
	private View mView;

	public TsunamiMapFragment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no arguments the epicenter stays at the sentinel and tsunamiData stays null, so the
		// map shows Japan and every level reads "none".
		Bundle bundle = getArguments();
		if (bundle != null) {
			epicenterLat = bundle.getDouble(SeisMapFragment.SEIS_MAP_EPICENTER_LAT, NO_EPICENTER);
			epicenterLng = bundle.getDouble(SeisMapFragment.SEIS_MAP_EPICENTER_LNG, NO_EPICENTER);
			tsunamiData = (SeisMapTsunamiOnlyJsonData) bundle.getSerializable(SeisMapFragment.SEIS_MAP_TSUNAMI_DATA);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.tsunami_map_fragment, container, false);
		// A rebuilt view holds a new child SupportMapFragment, so the old map is dropped and
		// onResume requests the new one.
		mGoogleMap = null;
		// This runs before the map exists, so coastIDLists is complete when onMapReady calls
		// drawCoastLines.
		setTsunamiRegions();
		return mView;
	}

	@Override
	public void onResume() {
		super.onResume();
		setActionBarTitle();
		// Once a map is held, initMap does nothing, so a later resume does not draw the coastlines
		// a second time.
		initMap();
	}

	private void initMap() {
		if (mGoogleMap == null) {
			SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.tsunamiMap);
			// getMapAsync calls back onMapReady later on the main thread; it assumes the layout
			// holds the tsunamiMap child fragment.
			mapFragment.getMapAsync(this);
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		mGoogleMap = googleMap;
		mGoogleMap.getUiSettings().setMapToolbarEnabled(false);
		mGoogleMap.setMaxZoomPreference(13);

		// Valid latitudes lie within ±90, so the sentinel 1000 can't clash with a real position;
		// one coordinate at the sentinel is enough to show Japan.
		if (epicenterLat != NO_EPICENTER && epicenterLng != NO_EPICENTER) {
			LatLng epicenterLatLng = new LatLng(epicenterLat, epicenterLng);
			mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(epicenterLatLng, 6));
			MarkerOptions mkrOptEpi = new MarkerOptions();
			mkrOptEpi.position(epicenterLatLng);
			mkrOptEpi.icon(BitmapDescriptorFactory.fromResource(R.drawable.homepin1));
			// An anchor of 0.5, 0.5 puts the centre of the pin image on the epicenter rather than
			// its bottom edge.
			mkrOptEpi.anchor(0.5f, 0.5f);
			mGoogleMap.addMarker(mkrOptEpi);
		} else {
			// 震源がない場合は日本全体を表示
			mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Constants.INITIAL_LAT, Constants.INITIAL_LON), 4));
		}
		drawCoastLines();
	}

	/**
	 * 予報区名->沿岸IDを取得し、予報区名を警報の種類ごとに表示する. Names are shown in the device
	 * language when the DB has them.
	 */
	private void setTsunamiRegions() {
		// Clearing here keeps a rebuilt view from adding a second set of three lists after the old
		// ones.
		coastIDLists.clear();
		int[] infoIds = {R.id.tsunami_advisory_info, R.id.tsunami_warning_info, R.id.major_tsunami_warning_info};
		String suffix = decideLanguage();
		DatabaseHelper dbHelper = null;
		SQLiteDatabase db = null;
		try {
			// 1:注意報 2:警報 3:大津波警報
			for (int level = 1; level <= 3; level++) {
				ArrayList<Integer> coastIDList = new ArrayList<>();
				ArrayList<String> regionNames = new ArrayList<>();
				// The list is added before any lookup, so every level has an entry at index
				// level-1 even when data is null, is an error or names no regions.
				coastIDLists.add(coastIDList);
				if (tsunamiData != null && !tsunamiData.getIsError()) {
					for (String regionName : tsunamiData.getTsunamiWarningRegions(level)) {
						// The database is opened on the first region name only, so a report with
						// no regions never opens it, and finally has nothing to close.
						if (db == null) {
							dbHelper = new DatabaseHelper(getActivity());
							db = dbHelper.getWritableDatabase();
						}
						String name = regionName;
						// Matches on the Japanese name the server sends. The suffix picks the
						// column to show: for "_en" it reads WarningRegionName_en, and for
						// Japanese it reads WarningRegionName itself.
						Cursor cursor = db.rawQuery("select WarningRegionID, WarningRegionName" + suffix
								+ " from WarningRegion where WarningRegionName = ?", new String[]{regionName});
						// Only the first matching row counts. An unknown name adds no coastline,
						// but it is still listed under the server's name.
						if (cursor.moveToFirst()) {
							coastIDList.add(cursor.getInt(cursor.getColumnIndex("WarningRegionID")));
							String translated = cursor.getString(cursor.getColumnIndex("WarningRegionName" + suffix));
							// A null or empty translation keeps the server's Japanese name.
							if (translated != null && !translated.isEmpty()) name = translated;
						} else {
							Log.e("yuk", "regionName ない" + regionName);
						}
						cursor.close();
						regionNames.add(name);
					}
				}
				TextView info = (TextView) mView.findViewById(infoIds[level - 1]);
				if (regionNames.size() > 0) {
					// The names are joined with the tsunami_separator string; a level with no
					// names shows the none string.
					info.setText(Utility.catArrayString(regionNames, getString(R.string.tsunami_separator)));
				} else {
					info.setText(R.string.none);
				}
			}
		} catch (Exception e) {
			// An exception stops the remaining levels: their fields keep the layout text, and
			// coastIDLists keeps only the lists built so far.
			Log.e("Error:", e.toString());
		} finally {
			// db and dbHelper are set together, so a non-null db means dbHelper can be closed too.
			if (db != null) {
				db.close();
				dbHelper.close();
			}
		}
	}

	/**
	 * The WarningRegion column suffix for the device language; "" (the Japanese name itself) for
	 * Japanese.
	 */
	private String decideLanguage() {
		String language = Locale.getDefault().getLanguage();
		// Compares bare language codes: "ja" gives "", "ko" gives "_ko", "pt" gives "_pt", and any
		// other code, such as "fr", falls back to "_en".
		if (language.equals(Locale.JAPANESE.getLanguage())) {
			return "";
		} else if (language.equals(Locale.KOREAN.getLanguage()) || language.equals(Locale.CHINESE.getLanguage())
				|| language.equals("es") || language.equals("pt")) {
			return "_" + language;
		}
		return "_en";
	}

	/**
	 * 沿岸ID->描画用のlatlng座標を取得し、警報の種類ごとの色で線を引く. A row with PointID 1 starts
	 * a new line.
	 */
	private void drawCoastLines() {
		DatabaseHelper dbHelper = null;
		SQLiteDatabase db = null;
		try {
			// The level is the list index plus one, so each list is drawn in the colour for its
			// warning level.
			for (int level = 1; level <= coastIDLists.size(); level++) {
				for (Integer coastlineID : coastIDLists.get(level - 1)) {
					if (db == null) {
						dbHelper = new DatabaseHelper(getActivity());
						db = dbHelper.getWritableDatabase();
					}
					// Sorting by LineID and then PointID lists each line's points in order; one
					// region can hold several separate lines.
					Cursor cursor = db.rawQuery("select PointID, latitude, longitude from DrawLinePoint where regionID = ?"
							+ " order by LineID, PointID", new String[]{String.valueOf(coastlineID)});
					List<LatLng> line = new ArrayList<>();
					while (cursor.moveToNext()) {
						// For PointIDs 1,2,3,1,2, the first three points are drawn as one line
						// when the second 1 arrives, and the last two after the loop. The isEmpty
						// check stops the first row from drawing an empty line.
						if (cursor.getInt(cursor.getColumnIndex("PointID")) == 1 && !line.isEmpty()) {
							drawCoastLine(line, level);
							line = new ArrayList<>();
						}
						line.add(new LatLng(cursor.getFloat(cursor.getColumnIndex("latitude")),
								cursor.getFloat(cursor.getColumnIndex("longitude"))));
					}
					// Draws the last open line; a region with no rows draws nothing.
					if (!line.isEmpty()) drawCoastLine(line, level);
					cursor.close();
				}
			}
		} catch (Exception e) {
			Log.e("Error:", e.toString());
		} finally {
			if (db != null) {
				db.close();
				dbHelper.close();
			}
		}
	}

	private void drawCoastLine(List<LatLng> points, int level) {
		// Each line is 18 px wide. The polyline is added empty, then given its points and the
		// colour of its level.
		Polyline line = mGoogleMap.addPolyline(new PolylineOptions().width(18.0f));
		line.setPoints(points);
		switch (level) {
			case 1:
				line.setColor(getResources().getColor(R.color.tsunamiAdvisory));
				break;
			case 2:
				line.setColor(getResources().getColor(R.color.tsunamiWarning));
				break;
			case 3:
				line.setColor(getResources().getColor(R.color.majorTsunamiWarning));
				break;
		}
	}

	private void setActionBarTitle() {
		// A custom view holding action_bar_title replaces the standard title, and the home icon
		// becomes the back arrow.
		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (actionBar != null) {
			actionBar.setHomeAsUpIndicator(R.drawable.header_back);
			actionBar.setCustomView(R.layout.actionbar_layout);
			actionBar.setDisplayShowCustomEnabled(true);
			TextView title = (TextView) getActivity().findViewById(R.id.action_bar_title);
			title.setText(R.string.header_tsunami);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Swaps the back arrow set in setActionBarTitle back to header_heart.
		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (actionBar != null) {
			actionBar.setHomeAsUpIndicator(R.drawable.header_heart);
		}
		// Popped back to the map: SeisMapFragment was only hidden, so it is not resumed and does
		// not set its title again. Do what its onResume does: the title, then a request whose
		// reply (it is still registered on the bus) puts the occurrence time back.
		Fragment seisMap = getFragmentManager() == null ? null
				: getFragmentManager().findFragmentByTag(getString(R.string.menu_seismap));
		// isRemoving is true only when this fragment is really being taken off, as when back pops
		// it, and SeisMapFragment must be added and not hidden. Without this check the map's title
		// would be reset while another screen is in front.
		if (isRemoving() && seisMap != null && seisMap.isAdded() && !seisMap.isHidden() && actionBar != null) {
			actionBar.setCustomView(R.layout.actionbar_layout);
			actionBar.setDisplayShowCustomEnabled(true);
			TextView title = (TextView) getActivity().findViewById(R.id.action_bar_title);
			title.setText(R.string.seis_map_title);
			new SeisMapController(getActivity()).requestSeisMapJson();
		}
	}
}
