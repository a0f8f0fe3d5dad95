/*
 * Shows a Google map of felt-shaking reports that arrive as FeelingMapJsonData, plus pins for the
 * user's saved locations, a legend whose icons open a posting screen, a banner ad for non-premium
 * users, and buttons for going back, refreshing, and opening rules pages. onCreateView inflates
 * the layout once and wires every listener. onResume registers on the Otto bus and asks
 * FeelingMapController for data, and the reply comes back through onEvent. onMapReady stores the
 * map, draws the saved-location pins and sets the camera. Each successful reply redraws the report
 * markers and restarts a one-second Timer that rotates the open info window through the markers
 * that carry a comment.
 */
package jp.co.telvonia.yurekuru.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.telvonia.yurekuru.android.R;
import jp.co.telvonia.yurekuru.android.model.FeelingMapController;
import jp.co.telvonia.yurekuru.android.model.FeelingMapJsonData;
import jp.co.telvonia.yurekuru.android.model.SettingManager;
import jp.co.telvonia.yurekuru.android.util.BusManager;
import jp.co.telvonia.yurekuru.android.util.Constants;

/**
 * Implementing OnMapReadyCallback lets initMap pass this fragment to getMapAsync, so the map
 * arrives later in onMapReady rather than being returned directly.
 */
public class FeelingMapFragment extends Fragment implements OnMapReadyCallback {
    private GoogleMap mGoogleMap;
    private SupportMapFragment mSupportMapFragment;
    private View mView;
    private AdView mAdView;
    private ProgressDialog mProgressDialog;
    private ActionBar mActionBar;
    /**
     * The starting camera target, taken from Constants; onMapReady passes these values, not the
     * epicenter fields, to moveCameraToEpicenter.
     */
    private double LAT = Constants.INITIAL_LAT;
    private double LNG = Constants.INITIAL_LON;
    /**
     * These are parallel lists filled by getSavingValue, where index i holds saved slot i: slots 0
     * to 3 are registered addresses and slot 4 is the current location.
     */
    ArrayList<Double> latList = new ArrayList<>();
    ArrayList<Double> lngList = new ArrayList<>();
    /**
     * The value 1000 is outside any valid latitude or longitude, so it can only remain if onCreate
     * does not overwrite it from the arguments.
     */
    private double epicenterLat = 1000;
    private double epicenterLng = 1000;
    /**
     * This is the number of saved-location slots that getSavingValue and setSettingLocation walk
     * through, and it has to match their switch cases 0 to 4.
     */
    private int SETTING_POINT_INDEX =5;
    /**
     * This stays true until onEvent handles the first map reply, and while it is true an error
     * reply shows a dialog even if no refresh is in progress.
     */
    private boolean isFirst = true;

    private RelativeLayout rltSuccessPosting;
    private RelativeLayout rltLegend;
    private List<ImageView> legendIcons;
    private MarkerOptions mMarkerOptions;
    private String tweetMessage;
    /**
     * homeMarkers holds the saved-location pins, markers holds the report pins, and
     * markersHasComment holds the subset of report pins that have a non-empty comment.
     */
    private ArrayList<Marker> homeMarkers = new ArrayList<>();
    private ArrayList<Marker> markers = new ArrayList<>();
    private ArrayList<Marker> markersHasComment = new ArrayList<>();
    /**
     * This is the interval in milliseconds between info-window rotations.
     */
    private static int PERIOD = 1000;
    private Timer mTimer = null;
    /**
     * This counter only ever increases, and showInfoWindows takes it modulo the number of comment
     * markers to choose which marker to show.
     */
    private int selectedAnnotation = 0;
    private boolean isSettingFeelingIcons = false;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Reads the epicenter coordinates from the arguments Bundle, so the fragment must be created
     * with arguments because getArguments would otherwise return null here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        Bundle bundle = getArguments();
        epicenterLat = bundle.getDouble(SeisMapFragment.SEIS_MAP_EPICENTER_LAT);
        epicenterLng = bundle.getDouble(SeisMapFragment.SEIS_MAP_EPICENTER_LNG);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
    }

    /**
     * A throwaway WebView supplies the default user agent, and the screen is locked to portrait
     * only when that string contains the Mobile token; otherwise rotation is left to the system.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        WebView web_view = new WebView(getActivity());
        String defaultUserAgent = web_view.getSettings().getUserAgentString();
        if(defaultUserAgent.indexOf("Mobile") != -1){
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        // The layout is inflated and wired only when no child map fragment is found yet, and in
        // the other case the mView inflated earlier is returned unchanged.
        mSupportMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        if (mSupportMapFragment == null) {
            mView = inflater.inflate(R.layout.feeling_map_fragment, viewGroup, false);
            mView.setBackgroundColor(getResources().getColor(R.color.white));
            setLayouts();
            initMap();
            setActionBarTitle();
            setShakingReportRule();
        }
        return mView;
    }

    /**
     * Called on every resume: the ad is dropped for premium users and rebuilt for others, and the
     * screen view is sent to Firebase Analytics.
     */
    @Override
    public void onResume() {
        super.onResume();
        SettingManager sm = new SettingManager(getActivity());
        if (sm.isPremium()) {
            mAdView = null;
        } else {
            loadAd();
        }
        mFirebaseAnalytics.setCurrentScreen(getActivity(),"体感震度マップ画面", null);
        // Registration has to come before request() so that the bus event carrying the reply is
        // delivered to onEvent.
        BusManager.getBus().register(this);
        request();
        // The legend is reapplied on each resume so that it follows any change to the
        // universal_color setting; initMap does nothing once mGoogleMap is set.
        setLegendImages();
        initMap();
    }

    /**
     * The reply is not returned here; the controller's result reaches this fragment only as an
     * event on the bus.
     */
    private void request() {
        FeelingMapController controller = new FeelingMapController(getActivity());
        controller.requestFeelingMapJson();
    }


    /**
     * The title view is looked up in the activity because the custom action bar layout belongs to
     * the activity, so that layout must contain action_bar_title.
     */
    private void setActionBarTitle() {
        AppCompatActivity activity = ((AppCompatActivity)this.getActivity());
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setCustomView(R.layout.actionbar_layout);
            actionBar.setDisplayShowCustomEnabled(true);
            TextView Title = (TextView)getActivity().findViewById(R.id.action_bar_title);
            Title.setText(R.string.feeling_map_title);
        }
    }

    /**
     * The whole rule string becomes a single clickable span that opens the rule URL;
     * LinkMovementMethod is needed for the span to receive clicks, and a transparent highlight
     * hides the tint shown on press.
     */
    private void setShakingReportRule() {
        SpannableString ss = new SpannableString(getString(R.string.feeling_map_shaking_report_rule));
        ClickableSpan clickableSpan = new ClickableSpan() {
            public void onClick(View textView) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.feeling_map_shaking_report_rule_url)));
                startActivity(intent);
            }
        };
        ss.setSpan(clickableSpan, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView rulePage = (TextView) mView.findViewById(R.id.ShakingReportRule);
        rulePage.setText(ss);
        rulePage.setMovementMethod(LinkMovementMethod.getInstance());
        rulePage.setHighlightColor(Color.TRANSPARENT);
    }

    /*
    マップのセットアップ.
     */
    private void initMap() {
        // The map is requested only while no map has been delivered, and the result reaches
        // onMapReady through this fragment's callback.
        if (mGoogleMap == null) {
            ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
        }
    }


    /**
     * Stores the map, turns off the map toolbar and caps zoom at 13, then places the
     * saved-location pins and centers the camera.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        UiSettings uiSetting = mGoogleMap.getUiSettings();
        uiSetting.setMapToolbarEnabled(false);
        mGoogleMap.setMaxZoomPreference(13);
        // A negative width means the legend uses MATCH_PARENT or WRAP_CONTENT rather than a fixed
        // size, and in that case 80dp of bottom padding keeps the map's own controls above the
        // legend.
        if (rltLegend.getLayoutParams().width < 0) {
            mGoogleMap.setPadding(0, 0, 0, pxFromDp(80));
        }
        // The shared MarkerOptions has to exist before setSettingLocation, because setMarkers
        // reuses it for every saved-location pin.
        mMarkerOptions = new MarkerOptions();
        setSettingLocation();
        moveCameraToEpicenter(LAT, LNG);
    }

    // dimension of dpキャストピクセルの寸法
    private int pxFromDp(double dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel; for example, 80dp at density
        // 1.5 gives 120.5, which becomes 120.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5);
    }

    /**
     * Rebuilds the banner ad on each resume: any AdView from an earlier resume is destroyed and
     * detached, then a smart banner is added to adViewLayout and loaded.
     */
    private void loadAd() {
        try {
            // The ad of the previous resume is removed and destroyed first.
            if (mAdView != null) {
                mAdView.destroy();
                ((ViewGroup) mAdView.getParent()).removeView(mAdView);
            }
            mAdView = new AdView(getActivity());
            mAdView.setAdSize(AdSize.SMART_BANNER);
            // The ad unit ID is chosen by whether a particular package is installed on the device.
            if (Utility.isAppInstalled(getActivity(), "com.anytagpad.anytagpadapp")) {
                mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            } else {
                mAdView.setAdUnitId("ca-app-pub-0000000000000000/1111111111");
            }
            RelativeLayout alv = (RelativeLayout) mView.findViewById(R.id.adViewLayout);
            alv.addView(mAdView);

            // Devices on this list are served test ads by the Mobile Ads SDK; any failure while
            // building or loading the ad is only logged, which leaves the screen without an ad.
            List<String> testDeviceIds = new ArrayList<>();
            testDeviceIds.add("50AA9E74DF6F78B64E4A846B6FF7162A");
            testDeviceIds.add("D79F9BFD045234C7BE5734DBE81E1233");
            RequestConfiguration configuration =
                    new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
            MobileAds.setRequestConfiguration(configuration);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);

        }catch (Exception e) {
            Log.e("Error:", e.toString());
        }
    }

    /*
    レイアウト.
    */
    private void setLayouts() {
        // 凡例.
        rltLegend =  (RelativeLayout) mView.findViewById(R.id.rltLegend);
        // The legend icons are stored in order, and a tap on icon i passes i, from 1 to 5, to the
        // posting screen.
        legendIcons = new ArrayList<>();
        legendIcons.add((ImageView) mView.findViewById(R.id.imgLegend01));
        legendIcons.add((ImageView) mView.findViewById(R.id.imgLegend02));
        legendIcons.add((ImageView) mView.findViewById(R.id.imgLegend03));
        legendIcons.add((ImageView) mView.findViewById(R.id.imgLegend04));
        legendIcons.add((ImageView) mView.findViewById(R.id.imgLegend05));
        for(int i = 1; i <= 5; i++) {
            // The loop variable is copied into a final local so the anonymous listener can capture
            // it.
            final int id = i;
            legendIcons.get(i - 1).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    displayPostingView(id);
                }
            });
        }

        // 吹き出し.
        ImageView imgPosting = (ImageView) mView.findViewById(R.id.imgPosting);
        imgPosting.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The speech-bubble image opens the posting screen with id 0, meaning that no
                // legend level is preselected by this view.
                displayPostingView(0);
            }
        });

        // 投稿完了時の通知
        rltSuccessPosting = (RelativeLayout) mView.findViewById(R.id.rltSuccessPosting);
        Button OKbutton = (Button) mView.findViewById(R.id.btnSuccessPostingOK);
        OKbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                rltSuccessPosting.setVisibility(View.GONE);
            }
        });

        // ツイートボタン
        Button Tweetbutton = (Button) mView.findViewById(R.id.btnSuccessPostingTweet);
        Tweetbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                rltSuccessPosting.setVisibility(View.GONE);
                // Only the tweet text is URL-encoded; the two hashtag strings are appended
                // unencoded as a comma-separated list.
                final String url = "http://twitter.com/share" +
                        "?text=" + Uri.encode(tweetMessage) +
                        "&hashtags=" + getString(R.string.feeling_map_hashtag1) + "," + getString(R.string.feeling_map_hashtag2);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
        });

        // 「震度マップへ戻る」ボタン.
        RelativeLayout back = (RelativeLayout) mView.findViewById(R.id.rltToIntensityMap);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            // Going back to the intensity map simply pops this fragment off the activity's back
            // stack.
            getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // 更新ボタン.
        RelativeLayout refresh  = (RelativeLayout) mView.findViewById(R.id.rltRefresh);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The spinner is shown before request(), and the fact that it is showing tells
                // onEvent that this reply was asked for by the user, so an error should produce a
                // dialog.
                mProgressDialog = new ProgressDialog(getActivity());
                mProgressDialog.setMessage(getText(R.string.dialog_progress_loading));
                mProgressDialog.setIndeterminate(false);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.show();
                request();
            }
        });

        TextView readMore = (TextView) mView.findViewById(R.id.txtReadMore);
        readMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri uri = Uri.parse("https://s3-ap-northeast-1.amazonaws.com/prod.telvonia.co.jp/voice/yuretaikan.html");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
    }

    /*
    体感震度の投稿画面へ遷移
     */
    private void displayPostingView(int id) {
        // Request code 1 is the code onActivityResult checks for in order to show the success
        // panel.
        Intent intent = new Intent(getActivity(), PostingFeelingIntensityActivity.class);
        intent.putExtra("id", id);
        startActivityForResult(intent, 1);
    }

    /**
     * Because the subscriber takes Object, it receives every event posted on the bus and keeps
     * only FeelingMapJsonData; the work runs on the UI thread because it touches views and
     * markers.
     */
    @Subscribe
    public void onEvent(final Object event) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (event instanceof FeelingMapJsonData) {
                    FeelingMapJsonData data = (FeelingMapJsonData) event;
                    if (data.getIsError()) {
                        // An error shows a dialog only for the first reply or during a user
                        // refresh. For example, after a first successful reply, a later resume
                        // whose request fails will set isFirst to false and show no spinner, so
                        // the error stays silent.
                        if (isFirst || (mProgressDialog != null && mProgressDialog.isShowing())) {
                            dismissLoadDialog();
                            showErrorDialogToGetJson();
                        }
                    } else {
                        Log.d("yuk", "success otto");
                        dismissLoadDialog();
                        if(!isSettingFeelingIcons) {
                            isSettingFeelingIcons = true;
                            setFeelingIntensityIcon(data);
                            isSettingFeelingIcons = false;
                        }
                    }
                    // Cleared after any map response, success or error, so the error dialog
                    // appears only for the first response or a refresh the user asked for.
                    isFirst = false;
                }
            }
        });
    }

    /**
     * Safe to call whether or not a refresh dialog was ever created.
     */
    private void dismissLoadDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /*
    setting情報を取得.
     */
    private void getSavingValue() {
        // For each of the five slots, this reads the saved address and coordinates, and it
        // geocodes the address only when an address is set but a coordinate is NaN.
        try {
            SharedPreferences settings = getActivity().getSharedPreferences("setting", Activity.MODE_PRIVATE);
            // The old entries are cleared so that index i matches slot i again on every call.
            if (latList.size() != 0 && lngList.size() != 0) {
                latList.clear();
                lngList.clear();
            }
            try {
                float lat = 0.0f;
                float lng = 0.0f;
                String sendAddress = "";
                SettingManager sm = new SettingManager(getActivity());
                for (int i = 0; i < SETTING_POINT_INDEX; i++) {
                    switch (i) {
                        case 0:
                            sendAddress = sm.getSendAddress();
                            lat = sm.getLat();
                            lng = sm.getLng();
                            break;
                        case 1:
                            sendAddress = sm.getSendAddress1();
                            lat = sm.getLat1();
                            lng = sm.getLng1();
                            break;
                        case 2:
                            sendAddress = sm.getSendAddress2();
                            lat = sm.getLat2();
                            lng = sm.getLng2();
                            break;
                        case 3:
                            sendAddress = sm.getSendAddress3();
                            lat = sm.getLat3();
                            lng = sm.getLng3();
                            break;
                        case 4:
                            sendAddress = sm.getSendAddressCurrentLocation();
                            lat = sm.getLatCurrentLocation();
                            lng = sm.getLngCurrentLocation();
                            break;
                        default:
                            break;
                    }

                    // isNaNの判定
                    if (!sendAddress.equals(SettingManager.SEND_ADDRESS_NOT_SET_JA) && !sendAddress.equals(SettingManager.SEND_ADDRESS_NOT_SET_EN) && (sm.isNaN(lat) || sm.isNaN(lng))) {
                        // Geocoder.getFromLocationName runs synchronously on the calling thread
                        // and only its first match is used; an empty result makes get(0) throw,
                        // which jumps to the inner catch.
                        Geocoder geocoder = new Geocoder(getActivity());
                        List<Address> addressList;
                        addressList = geocoder.getFromLocationName(sendAddress, 1);
                        latList.add(addressList.get(0).getLatitude());
                        lngList.add(addressList.get(0).getLongitude());
                    } else {
                        latList.add(Double.valueOf(lat));
                        lngList.add(Double.valueOf(lng));
                    }
                }
            } catch (Exception e) {
                // Any exception inside the loop stops the reading of the remaining slots and
                // appends a single -32768 pair, so the lists can end up shorter than
                // SETTING_POINT_INDEX.
                latList.add(-32768.0);
                lngList.add(-32768.0);
            }
        } catch (Exception e) {
            Log.e("Error:", e.toString());
        }
    }

    // function to set the markers of user's setting locations
    private void setSettingLocation() {
        // The existing pins are removed first so that repeated calls do not stack duplicate
        // markers.
        try {
            for (Marker marker: homeMarkers) {
                marker.remove();
            }
            homeMarkers.clear();
            getSavingValue();
            SettingManager sm = new SettingManager(getActivity());
            for (int i = 0; i < SETTING_POINT_INDEX; i++) {
                // Slots with a NaN coordinate get no pin.
                if (sm.isNaN(latList.get(i)) || sm.isNaN(lngList.get(i))) {continue;}
                LatLng latnew = new LatLng(latList.get(i), lngList.get(i));
                mMarkerOptions.position(latnew);
                BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.homepin2_04default);
                // For non-premium users only slot 0 is shown; for premium users slots 1 to 3 are
                // shown, and slot 4 is shown only when isValidCurrentLocation returns 0.
                switch (i) {
                    case 0:
                        icon = BitmapDescriptorFactory.fromResource(R.drawable.homepin2_04default);
                        if(!sm.isPremium()) {setMarkers(icon);}
                        break;
                    case 1:
                        icon = BitmapDescriptorFactory.fromResource(R.drawable.homepin2_01);
                        if(sm.isPremium()) {setMarkers(icon);}
                        break;
                    case 2:
                        icon = BitmapDescriptorFactory.fromResource(R.drawable.homepin2_02);
                        if(sm.isPremium()) {setMarkers(icon);}
                        break;
                    case 3:
                        icon = BitmapDescriptorFactory.fromResource(R.drawable.homepin2_03);
                        if(sm.isPremium()) {setMarkers(icon);}
                        break;
                    case 4:
                        icon = BitmapDescriptorFactory.fromResource(R.drawable.icon_map_preplace);
                        if(sm.isPremium() && sm.isValidCurrentLocation() == 0) {setMarkers(icon);}
                        break;
                }
            }
        } catch (Exception e) {
            Log.e("Error:", e.toString());
        }
    }


    /**
     * Adds a pin using the shared MarkerOptions, whose position the caller has already set,
     * centers the icon on that point, and records the marker so it can be removed later.
     */
    private void setMarkers(BitmapDescriptor icon) {
        mMarkerOptions.icon(icon);
        mMarkerOptions.anchor(0.5f, 0.5f);
        Marker marker = mGoogleMap.addMarker(mMarkerOptions);
        homeMarkers.add(marker);
    }

    // funciton to move the camera to the given position
    private void moveCameraToEpicenter(double lat, double lng) {
        // Centers the map on the given point at zoom 4, facing north with no tilt; moveCamera
        // jumps there without animation.
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(lat, lng))      // Sets the center of the map to location
                .zoom(4)                   // Sets the zoom
                .bearing(0)                // Sets the orientation of the camera to north
                .tilt(0)                   // Sets the tilt of the camera to 0 degrees
                .build();                  // Creates a CameraPosition from the builder
        mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * Replaces all report markers with the points from the reply. addMarker needs the map from
     * onMapReady, and any exception thrown here is only logged.
     */
    private void setFeelingIntensityIcon(FeelingMapJsonData data) {
        try {
            for (Marker marker: markers) {
                marker.remove();
            }
            markers.clear();
            // Only the list is cleared here, because its markers are also in markers and were
            // already removed by the loop above.
            markersHasComment.clear();
            data.getPoints().size();
            SharedPreferences settings = getActivity().getSharedPreferences("setting", Activity.MODE_PRIVATE);
            // The setting read here is the same one used by setLegendImages, so the markers and
            // the legend use the same palette: 0 selects mapIcon and any other value selects
            // mapIconJMA.
            int unicolor = settings.getInt("universal_color", 0);
            for (FeelingMapJsonData.SensePoint point: data.getPoints()) {
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(new LatLng(point.getLat(), point.getLon()));
                int picIndex;
                if (unicolor == 0) {
                    picIndex = point.getSense().mapIcon();
                } else {
                    picIndex = point.getSense().mapIconJMA();
                }
                // A drawable ID of 0 means there is no icon for that sense level, so the point is
                // skipped entirely.
                if (picIndex == 0) {continue;}
                BitmapDescriptor icon =  BitmapDescriptorFactory.fromResource(picIndex);
                String comment = point.getComment();
                markerOptions.icon(icon);
                markerOptions.title(point.getTitleStr());
                markerOptions.snippet(comment);
                markerOptions.anchor(0.5f, 0.5f);
                Marker marker = mGoogleMap.addMarker(markerOptions);
                markers.add(marker);
                // Only markers with a non-empty comment take part in the info-window rotation.
                if (!comment.equals("")) {
                    markersHasComment.add(marker);
                }
            }
            // Any running timer is cancelled first so that each reply drives only one rotation.
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
            mTimer = new Timer();
            // The Handler is created while running on the UI thread, so the runnables it posts run
            // on that thread, which is required for calls on Marker.
            mHandler = new Handler();
            // The timer thread fires at once and then every PERIOD milliseconds, and it skips
            // posting while the fragment is detached from its activity.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        mHandler.post(new Runnable() {
                            public void run() {
                                showInfoWindows();
                            }
                        });
                    }
                }
            }, 0, PERIOD);

        } catch (Exception e) {
            Log.e("Error:", e.toString());
        }
    }

    /**
     * Set in setFeelingIntensityIcon and set to null in onDestroyView.
     */
    Handler mHandler;

    /**
     * Round robin over the comment markers. For example, with 3 markers, counter values 0, 1, 2
     * and 3 open the info windows of markers 0, 1, 2 and then 0 again.
     */
    private void showInfoWindows() {
        if (markersHasComment.size() > 0) {
            // The counter is not reset when the report markers are replaced, so with 2 markers and
            // a counter of 7 the next marker shown is index 1.
            markersHasComment.get(selectedAnnotation % markersHasComment.size()).showInfoWindow();
            selectedAnnotation++;
        }
    }

    /**
     * Shows a modal error dialog whose OK button only dismisses it; any exception while building
     * or showing it is logged.
     */
    private void showErrorDialogToGetJson() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.dialog_error_title);
            builder.setMessage(R.string.dialog_error_get_quakeinfo);
            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
            Log.e("Error:", e.toString());
        }
    }


    /**
     * The success panel appears only when the posting screen started with request code 1 returns
     * RESULT_OK along with a non-null Intent, and the returned tweet text is kept for the tweet
     * button.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
                // ツイートボタンなど
                rltSuccessPosting.setVisibility(View.VISIBLE);
                tweetMessage = data.getStringExtra("tweet");
            }
        }
    }

    @Override
    public void onPause() {
        try {
            super.onPause();
            // This unregistration pairs with the registration in onResume; if Otto throws because
            // this fragment is not registered, the exception is caught and logged.
            BusManager.getBus().unregister(this);

        } catch (Exception e) {
            Log.e("Error:", e.toString());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stopping the timer here ends the info-window rotation once the view is gone.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mHandler != null) {
            mHandler = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Releases the ad created by the last loadAd call, unless premium status set mAdView
            // to null.
            if (mAdView != null) {
                mAdView.destroy();
            }
        } catch (Exception e) {
            Log.e("Error:", e.toString());
        }
    }

    /*
    画像の選択
     */
    private void setLegendImages() {
        // The legend views are looked up through the activity, so the fragment view must already
        // be attached, which it is by onResume; a universal_color of 0 selects the default images
        // and any other value selects the _jma set.
        SharedPreferences settings = getActivity().getSharedPreferences("setting", Activity.MODE_PRIVATE);
        ImageView taikan1 = (ImageView) getActivity().findViewById(R.id.imgLegend01);
        ImageView taikan2 = (ImageView) getActivity().findViewById(R.id.imgLegend02);
        ImageView taikan3 = (ImageView) getActivity().findViewById(R.id.imgLegend03);
        ImageView taikan4 = (ImageView) getActivity().findViewById(R.id.imgLegend04);
        ImageView taikan5 = (ImageView) getActivity().findViewById(R.id.imgLegend05);
        int setting = settings.getInt("universal_color", 0);
        if (setting == 0) {
            taikan1.setImageResource(R.drawable.taikan_sample01);
            taikan2.setImageResource(R.drawable.taikan_sample02);
            taikan3.setImageResource(R.drawable.taikan_sample03);
            taikan4.setImageResource(R.drawable.taikan_sample04);
            taikan5.setImageResource(R.drawable.taikan_sample05);
        } else {
            taikan1.setImageResource(R.drawable.taikan_sample01_jma);
            taikan2.setImageResource(R.drawable.taikan_sample02_jma);
            taikan3.setImageResource(R.drawable.taikan_sample03_jma);
            taikan4.setImageResource(R.drawable.taikan_sample04_jma);
            taikan5.setImageResource(R.drawable.taikan_sample05_jma);
        }
    }
}
