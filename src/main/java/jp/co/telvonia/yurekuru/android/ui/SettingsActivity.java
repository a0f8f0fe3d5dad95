/*
 * Shows the app's settings list, lets the user edit values into SettingManager's temporary
 * settings, and saves them when the save menu item is chosen. initListView builds a flat list of
 * section elements that backs the adapter, and onItemClick acts on each element's type: it opens a
 * sub-screen, a radio or volume dialog, or a demonstration. Saving runs on a background thread
 * through run(), and a Handler created on the main thread then shows an error, or schedules jobs
 * and closes the screen. When the premium current-location point is enabled, the save first goes
 * through permission checks, a location reading and reverse geocoding before that thread starts.
 * Results from sub-screens return through onActivityResult, which copies them into the manager and
 * renames the matching point row.
 */
package jp.co.telvonia.yurekuru.android.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import jp.co.telvonia.yurekuru.android.LocationJobService;
import jp.co.telvonia.yurekuru.android.R;
import jp.co.telvonia.yurekuru.android.YurekuruJobService;
import jp.co.telvonia.yurekuru.android.model.GeoCoder;
import jp.co.telvonia.yurekuru.android.model.SettingListElement;
import jp.co.telvonia.yurekuru.android.model.SettingListRow;
import jp.co.telvonia.yurekuru.android.model.SettingListRowToDemonstrate;
import jp.co.telvonia.yurekuru.android.model.SettingListRowToShowRadioButtonDialog;
import jp.co.telvonia.yurekuru.android.model.SettingListRowToShowVolumeDialog;
import jp.co.telvonia.yurekuru.android.model.SettingListRowToStartActivity;
import jp.co.telvonia.yurekuru.android.model.SettingListSection;
import jp.co.telvonia.yurekuru.android.model.SettingManager;

import org.json.JSONException;

/**
 * Implements Runnable so that new Thread(this) runs the save off the main thread, and
 * OnItemClickListener so the list can hand row taps to onItemClick.
 */
public class SettingsActivity extends BaseActivity implements Runnable, AdapterView.OnItemClickListener {
    /**
     * Log tag used by every Log call in this class, including the job cancel trace and the
     * AsyncClient failures.
     */
    private static final String TAG = "yurekuru";

    /**
     * Spinner shown for the whole save, from validation through location lookup to the server
     * result. It is created in startSettingProcess and dismissed by the result handler or by
     * whichever failure ends the location path. It is null until the first save attempt, which is
     * why the permission result branches check it before dismissing.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Request code for the single point screen when the user is not premium. REQUEST_CODE_POINT1
     * to REQUEST_CODE_POINT_CURRENT_LOCATION equal 1 to 4, the selection values the premium branch
     * of onItemClick passes directly as request codes, so these constants must stay equal to those
     * row offsets.
     */
    private final int REQUEST_CODE_POINT = 0;
    private final int REQUEST_CODE_POINT1 = 1;
    private final int REQUEST_CODE_POINT2 = 2;
    private final int REQUEST_CODE_POINT3 = 3;
    /**
     * Value 4, the offset of the current-location row in the premium layout; onActivityResult
     * turns it into row index 3 of the EEW section.
     */
    private final int REQUEST_CODE_POINT_CURRENT_LOCATION = 4;
    /**
     * Code for the purchase screen; on return, onActivityResult rebuilds the whole list if the
     * manager now reports premium.
     */
    private final int REQUEST_CODE_IN_APP_BILLING = 5;

    /**
     * Flat list the adapter displays, filled section by section in initListView. A click position
     * from the ListView is used directly as an index into it, so positions depend on the order in
     * which sections are appended.
     */
    ArrayList<SettingListElement> elements = new ArrayList<SettingListElement>();
    /**
     * Replaced by a new instance on each initListView call, so anything that keeps a reference to
     * an older adapter would stop updating the visible list.
     */
    SettingsAdapter adapter;
    /**
     * Holds the stored and temporary setting values; every row label, dialog result, sub-screen
     * result and save goes through it. Created in onCreate before any other use.
     */
    SettingManager manager;

    /**
     * Raised when a dialog is confirmed, a sub-screen returns a result, or the manner mode is
     * forced off with a different stored value. It makes the Up button ask before leaving. Nothing
     * here clears it; the screen simply finishes after a successful save.
     */
    private boolean isChanged = false;
    /**
     * Written by run() on the save thread and read by handler on the main thread after run() sends
     * its message, so the read always sees the result of the latest save.
     */
    private boolean isSaveSettingError = false;
    /**
     * Set by saveSetting when the manager returns the user-limit code, and reset to false at the
     * start of every run() so a previous failure does not carry over.
     */
    private boolean isUserMaxError = false;

    /**
     * Index in elements where the EEW section begins. onItemClick subtracts it from the click
     * position to get the row's offset, and onActivityResult uses the same offset to find the row
     * to rename.
     */
    private int positionEEWSection = 0;
    /**
     * Assigned in getLocation and kept after that, so it stays null until a location reading has
     * been requested; onDestroy and stopGpsUpdate rely on it only once a listener exists.
     */
    private LocationManager locationManager = null;
    /**
     * Listener registered with GPS_PROVIDER, kept so stopGpsUpdate can remove it. It is not set
     * back to null after removal, so later stopGpsUpdate calls remove it again.
     */
    private LocationListener gpsLocationListener;
    /**
     * Listener registered with NETWORK_PROVIDER, handled the same way as gpsLocationListener.
     */
    private LocationListener networkLocationListener;

    /**
     * One request code for every location permission request in this class.
     * onRequestPermissionsResult handles only this code.
     */
    private final int MY_PERMISSIONS_REQUEST_LOCATION = 1000;

    /**
     * Section background colour; initListView replaces it with the premium or standard colour
     * before any section is built.
     */
    int color = Color.rgb(238, 238, 238);
    /**
     * Section text colour; initListView sets the same grey in both branches.
     */
    int textColor = Color.rgb(127, 127, 127);

    /**
     * The EEW point section, kept so that sub-screen results and the ATP address can rename its
     * rows by index through getRows(). Rebuilt with the rest of the list after a purchase.
     */
    SettingListSection sectionEEW;

    /**
     * Receives a message from either location listener once a reading has started geocoding, and
     * removes both listeners on the main thread. Both providers may deliver a reading before this
     * runs, and each reading starts its own AsyncClient.
     */
    private Handler endHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            stopGpsUpdate();
        }
    };
    /**
     * Receives the message run() sends after a save; it handles it on the main thread because it
     * was created there with the activity. A save error is checked before the user-limit error,
     * and only a save with neither error reschedules the location job and closes the screen.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Dismissed before any branch so every outcome, error or success, removes the spinner.
            mProgressDialog.dismiss();
            if (isSaveSettingError) {
                saveSettingError();
            } else if (isUserMaxError) {
                userMaxError();
            } else {
                // ジョブ登録
                Log.d(TAG, "SettingActivity: LocationJobService.cancelJob: for　SingleLaunch");
                // The location job is cancelled first and only re-scheduled for a premium user
                // whose current-location value is 0, the same value that makes startSettingProcess
                // fetch a position; every other case ends with the job cancelled.
                LocationJobService.cancelJob(getApplicationContext());
                if (manager.isPremium()) {
                    if (manager.isValidCurrentLocation() == 0) {
                        LocationJobService.scheduleJob(getApplicationContext());
                    } else {
                        LocationJobService.cancelJob(getApplicationContext());
                    }
                } else {
                    LocationJobService.cancelJob(getApplicationContext());
                }
                // Finishing only on success keeps the edited values on screen after an error
                // dialog, so the user can press save again.
                finish();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settinglist);
        putActionBar();  // アクションバーの整形

        // The manager must exist before initListView and onStart, which both read it.
        manager = new SettingManager(this);

        // A WebView is created only to read the device user agent; a "Mobile" token locks the
        // screen to portrait, any other agent leaves orientation free.
        WebView webView = new WebView(this);
        String userAgent = webView.getSettings().getUserAgentString();
        if (userAgent.indexOf("Mobile") != -1){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); //実行端末がスマホならポートレート。
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED); //実行端末がタブレットなら向きを固定しない
        }

        final Intent intent = getIntent();
        // A launch URL accepted by Utility.isMatchAtpSettingUrl carries an ATP point in its query.
        // setAtpAddress only opens dialogs at this point; its row update runs later from a button
        // tap, after initListView below has created sectionEEW and adapter.
        if (Utility.isMatchAtpSettingUrl(intent)) {
            setAtpAddress(intent.getData());
            // ATP情報設定後は毎回呼ばれるのを回避するため、Intent dataを消す
            intent.setData(null);
        }
        initListView();
    }

    /**
     * Uses a close icon for Up and a custom title layout; the Up press arrives in
     * onOptionsItemSelected as android.R.id.home.
     */
    public void putActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.header_close);
        getSupportActionBar().setCustomView(R.layout.actionbar_layout);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        TextView actionBarTitle = (TextView)findViewById(R.id.action_bar_title);
        actionBarTitle.setText(R.string.setting_title);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Analytics screen name; premium users get a suffix so the two kinds of visit are counted
        // apart.
        String screen = "設定画面";
        if (manager.isPremium()) {
            screen += "（課金）";
        }
        mFirebaseAnalytics.setCurrentScreen(this, screen, null);
        // On API 23 and above without notification policy access, a manner mode of 0 leads to the
        // explanation screen. The row itself is corrected separately in onResume by
        // checkPermissionForMannerModeSound.
        if (shouldConfirmNotificationPolicyPermission()) {
            if (manager.getMannerMode() == 0) {
                // 通知ポリシーへのアクセスが許可されておらずマナーモード設定が0の場合、説明画面に遷移する
                Intent intentNotice = new Intent(this, MannerModeNoticeActivity.class);
                startActivity(intentNotice);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the screen, for example from the explanation screen or system
        // settings, so a grant made there stops the forced change.
        checkPermissionForMannerModeSound();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A save still waiting for its first fix stops listening when the screen goes.
        if (locationManager != null) stopGpsUpdate();
    }

    /**
     * Looks for the first radio row whose section is the manner section. If it currently shows the
     * "on" label while policy access is not granted, the row is switched off; the loop stops at
     * that section whether or not it changed anything. Does nothing on API levels where no access
     * is needed.
     */
    private void checkPermissionForMannerModeSound() {
        if (!shouldConfirmNotificationPolicyPermission()) {
            return;
        }
        for (SettingListElement element: elements) {
            if (element instanceof SettingListRowToShowRadioButtonDialog) {
                SettingListRowToShowRadioButtonDialog dialog = (SettingListRowToShowRadioButtonDialog) element;
                if (dialog.getSectionName().equals(getString(R.string.setting_manner_title))) {
                    if (dialog.getName().equals(getString(R.string.setting_manner_on))) {
                        // マナーモードが「音声ON」に設定されていた場合、マナーモード音声ONの許可がない場合のために強制的にOFFにする
                        forceDisableMannerModeSound(dialog);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Moves both the row and the temporary manner setting to index 1, the index whose label is the
     * "off" string set here. isChanged is raised only when the stored mode differs from 1, and the
     * |= never lowers an earlier change. The adapter is notified so the new label shows at once.
     */
    private void forceDisableMannerModeSound(SettingListRowToShowRadioButtonDialog dialog) {
        dialog.setName(getString(R.string.setting_manner_off));
        dialog.forceChangeIndex(1);
        isChanged |= manager.getMannerMode() != 1;
        manager.setTmpSettingBySectionName(1, getString(R.string.setting_manner_title));
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 0 is what onOptionsItemSelected treats as the save command; group and order are
        // also 0, and the icon is always shown in the action bar.
        MenuItem save = menu.add(0, 0, 0, R.string.button_save);
        save.setIcon(R.drawable.header_save);
        save.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    /**
     * 表示項目の初期化
     */
    private void initListView() {
        // Premium users get a warm section background, others a light grey; the text colour is the
        // same grey in both.
        if (manager.isPremium()) {
            color = Color.rgb(253, 222, 164);
            textColor = Color.rgb(127, 127, 127);
        } else {
            color = Color.rgb(238, 238, 238);
            textColor = Color.rgb(127, 127, 127);
        }

        // Recorded before the EEW section is appended, so it is the first index that section takes
        // in elements. Both call sites reach this with an empty list, from onCreate or after
        // elements.clear(), so the value is 0 there.
        positionEEWSection = elements.size();
        sectionEEW = new SettingListSection(getString(R.string.setting_eew_title), color, textColor);
        // Premium shows three point rows and then the current-location row, in that order, which
        // is what gives offsets 1 to 4 in onItemClick. Other users see one point row plus two rows
        // that lead to the purchase screen.
        if (manager.isPremium()) {
            sectionEEW.addRowToStartActivity(this, manager.getAddress1(), SettingPointActivity.class, R.drawable.setting_avr2);
            sectionEEW.addRowToStartActivity(this, manager.getAddress2(), SettingPointActivity.class, R.drawable.setting_avr3);
            sectionEEW.addRowToStartActivity(this, manager.getAddress3(), SettingPointActivity.class, R.drawable.setting_avr4);
            // The current-location row shows the manager's status string for that point rather
            // than an address.
            sectionEEW.addRowToStartActivity(this, manager.isValidCurrentLocationStr(), SettingPointActivity.class, R.drawable.icon_setting_preplace);
        } else {
            sectionEEW.addRowToStartActivity(this, manager.getAddress(), SettingPointActivity.class, R.drawable.setting_avr1);
            sectionEEW.addRowToStartActivity(this, getString(R.string.setting_add_point_title), InAppBillingActivity.class, R.drawable.setting_mappin);
            sectionEEW.addRowToStartActivity(this, getString(R.string.setting_add_current_location_title), InAppBillingActivity.class, R.drawable.icon_setting_preplace);

        }
        // The EEW rows become part of elements only here; later sections are appended after them.
        elements.addAll(sectionEEW.getElements());

        SettingListSection sectionVolume = new SettingListSection(getString(R.string.setting_volume_title), color, textColor);
        sectionVolume.addRowToShowVolumeDialog(this, manager.getVolume(), R.drawable.icon_setting_volume, this);
        elements.addAll(sectionVolume.getElements());

        SettingListSection sectionManner = new SettingListSection(getString(R.string.setting_manner_title), color, textColor);
        // Each radio row starts at the manager's current value for its section, and its OK handler
        // in onItemClick writes the chosen index back by section name.
        sectionManner.addRowToShowRadioButtonDialog(this,
                manager.getMannerMode(), getResources().getStringArray(R.array.manner_array), R.drawable.icon_setting_silentpush);
        elements.addAll(sectionManner.getElements());

        SettingListSection sectionVibrator = new SettingListSection(getString(R.string.setting_vibrator_title), color, textColor);
        sectionVibrator.addRowToShowRadioButtonDialog(this,
                manager.getVibrator(), getResources().getStringArray(R.array.vibrator_array), R.drawable.icon_setting_vibration);
        elements.addAll(sectionVibrator.getElements());

        // The notice-type section exists only below API 29; on newer versions every later section
        // sits one block earlier in elements.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            SettingListSection sectionNoticeType = new SettingListSection(getString(R.string.setting_notice_type_title), color, textColor);
            // Tablets read their choices from a different string array, while the stored value is
            // the same getNoticeType index.
            boolean isTablet = getResources().getBoolean(R.bool.is_tablet);
            String[] items;
            if (isTablet) {
                items = getResources().getStringArray(R.array.fullscreen_tablet_array);
            } else {
                items = getResources().getStringArray(R.array.fullscreen_array);
            }
            sectionNoticeType.addRowToShowRadioButtonDialog(this,
                    manager.getNoticeType(), items, R.drawable.icon_setting_pushtype);
            elements.addAll(sectionNoticeType.getElements());
        }

        SettingListSection sectionEarthquakeInformation = new SettingListSection(getString(R.string.setting_earthquake_information_title), color, textColor);
        sectionEarthquakeInformation.addRowToShowRadioButtonDialog(this,
                manager.getEarthquakeInfo(), getResources().getStringArray(R.array.earthquake_information_array),
                R.drawable.icon_setting_eq,
                getString(R.string.setting_earthquake_information_description));
        elements.addAll(sectionEarthquakeInformation.getElements());

        SettingListSection sectionTsunamiInformation = new SettingListSection(getString(R.string.setting_tsunami_information_title), color, textColor);
        sectionTsunamiInformation.addRowToShowRadioButtonDialog(this,
                manager.getTsunamiInfo(), getResources().getStringArray(R.array.tsunami_information_array),
                R.drawable.icon_setting_tsunami,
                getString(R.string.setting_tsunami_information_description));
        elements.addAll(sectionTsunamiInformation.getElements());

        SettingListSection sectionTraining = new SettingListSection(getString(R.string.setting_training_title), color, textColor);
        sectionTraining.addRowToShowRadioButtonDialog(this,
                manager.getTraining(), getResources().getStringArray(R.array.training_array),
                R.drawable.setting_drill,
                getString(R.string.kunren));
        elements.addAll(sectionTraining.getElements());

        SettingListSection sectionInformation = new SettingListSection(getString(R.string.setting_information_title), color, textColor);
        sectionInformation.addRowToShowRadioButtonDialog(this,
                manager.getInformation(), getResources().getStringArray(R.array.information_array),
                R.drawable.setting_announce,
                getString(R.string.osirase));
        elements.addAll(sectionInformation.getElements());

        // ユニバーサルデザインカラー設定
        SettingListSection sectionUniversalColor = new SettingListSection(getString(R.string.setting_universal_color_title), color, textColor);
        sectionUniversalColor.addRowToShowRadioButtonDialog(this,
                manager.getUniversalColor(), getResources().getStringArray(R.array.universal_color_array),
                R.drawable.setting_color,
                getString(R.string.setting_universal_color_about));
        elements.addAll(sectionUniversalColor.getElements());

        // Demonstration row; onItemClick asks for confirmation before running it.
        SettingListSection sectionDemonstration = new SettingListSection(getString(R.string.setting_demonstration_title), color, textColor);
        sectionDemonstration.addRowToDemonstrate(this, getString(R.string.setting_demonstration_title), R.drawable.icon_setting_demo);
        elements.addAll(sectionDemonstration.getElements());

        // 広告表示設定、高速配信設定
        SettingListSection sectionAdvertisement = new SettingListSection(getString(R.string.setting_hide_ads_title), color, textColor);
        SettingListSection sectionHighSpeed = new SettingListSection(getString(R.string.setting_high_speed_delivery_title), color, textColor);
        // Premium users see fixed "on" rows for ads and delivery speed that have no click action;
        // others see rows that open the purchase screen.
        if (manager.isPremium()) {
            sectionAdvertisement.addRowToDoNothing(this, getString(R.string.setting_hide_ads_on), R.drawable.setting_ad);
            sectionHighSpeed.addRowToDoNothing(this, getString(R.string.setting_high_speed_delivery_on), R.drawable.icon_setting_highspeed);
        } else {
            sectionAdvertisement.addRowToStartActivity(this, getString(R.string.setting_hide_ads_off), InAppBillingActivity.class, R.drawable.setting_ad);
            sectionHighSpeed.addRowToStartActivity(this, getString(R.string.setting_high_speed_delivery_off), InAppBillingActivity.class, R.drawable.icon_setting_highspeed);
        }
        elements.addAll(sectionAdvertisement.getElements());
        elements.addAll(sectionHighSpeed.getElements());

        // プレミアムエリア
        SettingListSection sectionPremium = new SettingListSection(getString(R.string.setting_premium), color, textColor);
        // The premium row is added for every user and always opens the purchase screen.
        sectionPremium.addRowToStartActivity(this, getString(R.string.setting_premium), InAppBillingActivity.class, R.drawable.icon_setting_premium, 0, Color.rgb(255, 78, 0));
        elements.addAll(sectionPremium.getElements());

        SettingListSection sectionInformations = new SettingListSection(getString(R.string.setting_app_info_title), color, textColor);
        sectionInformations.addRowToStartActivity(this, getString(R.string.setting_app_info_title), InformationActivity.class, R.drawable.setting_info);
        elements.addAll(sectionInformations.getElements());

        // A new adapter over the same elements list is attached on each call, so after a purchase
        // rebuild the ListView shows the new one.
        adapter = new SettingsAdapter(this, elements);
        final ListView listView = (ListView) findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position comes from the ListView and indexes elements directly, since the adapter was
        // built over that list.
        final SettingListElement element = elements.get(position);
        if (element instanceof SettingListRowToStartActivity) {
            final Class<?> activity = ((SettingListRowToStartActivity) element).getActivity();
            final Intent intent = new Intent(this, activity);

            // 地点設定画面には現在の設定値を渡し、結果を受け取る
            if (activity == SettingPointActivity.class) {
                Bundle data = new Bundle();
                // Offset of the tapped row from the start of the EEW section. In premium mode it
                // is also the request code: 1, 2 and 3 pick the three points and every other value
                // is treated as the current location. Example: with positionEEWSection 0, a tap at
                // position 2 gives selection 2, sends point 2's values and uses request code 2.
                int selection = position - positionEEWSection;
                if (manager.isPremium()) {
                    // プレミアム時のみ第1〜第3地点の複数使用が可能
                    if (selection == 1) {
                        // Every branch fills the same keys so the point screen reads one bundle
                        // layout; only the current-location branch adds "isValidCurrentLocation".
                        data.putBoolean("isCurrentLocation", false);
                        data.putInt("seismicIntensity", manager.getSeismicIntensity1());
                        data.putString("address", manager.getAddress1());
                        data.putString("sendAddress", manager.getSendAddress1());
                        data.putInt("music", manager.getMusic1());
                        data.putInt("musicHigh", manager.getMusicHigh1());
                    } else if (selection == 2) {
                        data.putBoolean("isCurrentLocation", false);
                        data.putInt("seismicIntensity", manager.getSeismicIntensity2());
                        data.putString("address", manager.getAddress2());
                        data.putString("sendAddress", manager.getSendAddress2());
                        data.putInt("music", manager.getMusic2());
                        data.putInt("musicHigh", manager.getMusicHigh2());
                    } else if (selection == 3) {
                        data.putBoolean("isCurrentLocation", false);
                        data.putInt("seismicIntensity", manager.getSeismicIntensity3());
                        data.putString("address", manager.getAddress3());
                        data.putString("sendAddress", manager.getSendAddress3());
                        data.putInt("music", manager.getMusic3());
                        data.putInt("musicHigh", manager.getMusicHigh3());
                    } else {
                        // 現在地
                        data.putBoolean("isCurrentLocation", true);
                        data.putInt("isValidCurrentLocation", manager.isValidCurrentLocation());
                        data.putInt("seismicIntensity", manager.getSeismicIntensityCurrentLocation());
                        data.putString("address", manager.getAddressCurrentLocation());
                        data.putString("sendAddress", manager.getSendAddressCurrentLocation());
                        data.putInt("music", manager.getMusicCurrentLocation());
                        data.putInt("musicHigh", manager.getMusicHighCurrentLocation());
                    }
                    // Volume is one setting for all points and is sent along with whichever point
                    // is edited.
                    data.putInt("volume", manager.getVolume());
                    intent.putExtra("tmpSettings", data);
                    // The code is matched in onActivityResult against REQUEST_CODE_POINT1 to
                    // REQUEST_CODE_POINT_CURRENT_LOCATION.
                    startActivityForResult(intent, selection);
                } else {
                    // 未購入時は第1地点のみ利用可能
                    data.putBoolean("isCurrentLocation", false);
                    // Non-premium edits read and write the single-point getters and setters, not
                    // the numbered ones; the result returns on REQUEST_CODE_POINT.
                    data.putInt("seismicIntensity", manager.getSeismicIntensity());
                    data.putString("address", manager.getAddress());
                    data.putString("sendAddress", manager.getSendAddress());
                    data.putInt("music", manager.getMusic());
                    data.putInt("musicHigh", manager.getMusicHigh());
                    data.putInt("volume", manager.getVolume());
                    intent.putExtra("tmpSettings", data);
                    startActivityForResult(intent, REQUEST_CODE_POINT);
                }

            } else if (activity == InAppBillingActivity.class) {
                // Started for a result so that onActivityResult can rebuild the list after a
                // purchase.
                startActivityForResult(intent, REQUEST_CODE_IN_APP_BILLING);
            } else {
                startActivity(intent);
            }

        } else if (element instanceof SettingListRowToShowRadioButtonDialog) {
            final SettingListRowToShowRadioButtonDialog row = (SettingListRowToShowRadioButtonDialog) element;
            // The row builds the choice list; this class adds only the OK button, placed in the
            // negative slot, and the dialog cannot be cancelled, so OK is the only way out and
            // always commits.
            AlertDialog.Builder builder = row.buildDialog();

            builder.setNegativeButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The row's currently selected index, written to temporary settings keyed by
                    // the row's section name so the manager knows which setting it belongs to.
                    int index = row.getSetIndex();
                    manager.setTmpSettingBySectionName(index, row.getSectionName());
                    // マナーモード選択時の特殊処理
                    if (row.getName().equals(getString(R.string.setting_manner_on))) {
                        if (shouldConfirmNotificationPolicyPermission()) {
                            // OS23以上で通知ポリシーへのアクセスが許可されていない場合は、説明画面に遷移する
                            Intent intentManner = new Intent(SettingsActivity.this, MannerModeNoticeActivity.class);
                            startActivity(intentManner);
                        }
                    }
                    dialog.dismiss();
                    // Any OK counts as a change, even when the same index was chosen again.
                    isChanged = true;
                    adapter.notifyDataSetChanged();
                }
            });
            builder.setCancelable(false).create().show();

        } else if (element instanceof SettingListRowToShowVolumeDialog) {
            final SettingListRowToShowVolumeDialog row = (SettingListRowToShowVolumeDialog) element;
            AlertDialog.Builder builder = row.buildDialog();

            builder.setNegativeButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Same flow as the radio dialog, but the value written is the volume read from
                    // the row.
                    int index = row.getSetVolume();
                    manager.setTmpSettingBySectionName(index, row.getSectionName());
                    dialog.dismiss();
                    isChanged = true;
                    adapter.notifyDataSetChanged();
                }
            });

            builder.setCancelable(false).create().show();
        } else if (element instanceof SettingListRowToDemonstrate) {
            // OK sits in the negative slot and Cancel in the positive slot, the same layout as the
            // other dialogs on this screen.
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_AlertDialog);
            builder.setTitle(R.string.setting_demonstration_title);
            builder.setMessage(R.string.setting_demonstration_confirmation);
            builder.setNegativeButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Closed before the demonstration starts; the row is given the manager so it
                    // works from the current settings.
                    dialog.dismiss();
                    ((SettingListRowToDemonstrate) element).showDemonstrate(manager);
                }
            });

            builder.setPositiveButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.setCancelable(false).create().show();
        }
    }

    /**
     * True only on API 23 and above when notification policy access is not granted; below 23 no
     * such access exists, so it returns false.
     */
    private boolean shouldConfirmNotificationPolicyPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // OS23以上でマナーモードの音声設定を行う場合は、Notification Policy Accessの許可を取得する
            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            return !notificationManager.isNotificationPolicyAccessGranted();
        } else {
            return false;
        }
    }

    /**
     * Activityのオプションメニュー選択時に呼ばれる。
     *
     * @param item 選択されたオプションメニューのMenuItem
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up asks about unsaved changes only when isChanged is set; item 0 starts the save. Every
        // item returns true, so none is passed on to the base class.
        switch (item.getItemId()) {
            case android.R.id.home:
                if (isChanged) {
                    dispDialog();
                } else {
                    finish();
                }
                break;
            case 0:
                // 設定保存
                startSettingProcess();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * ATPから送信された地点をATP用の地点として設定する
     *
     * @param uri ATPから送信された都道府県名、市区町村名を含むUri
     */
    private void setAtpAddress(Uri uri) {
        // Absent query parameters become empty strings, so pref + city is empty only when both are
        // absent or empty.
        String pref = uri.getQueryParameter("pref");
        String city = uri.getQueryParameter("city");
        if (pref == null) pref = "";
        if (city == null) city = "";
        final String atpAddress = pref + city;
        // Empty address: only an error dialog, nothing is stored.
        if (atpAddress.equals("")) { // 地点に都道府県名または市区町村名が設定されていない場合
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_error_title);
            builder.setMessage(R.string.atp_dialog_setting_no_data);
            builder.setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        } else if (!manager.getAddressAtp().equals(atpAddress) && !atpAddress.equals("")) { // すでに設定済みの地点情報が送られてきた場合、処理を行わない
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setMessage(R.string.atp_dialog_confirm);
            // No keeps the stored ATP address and only shows a cancellation note.
            builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(SettingsActivity.this);
                    builder2.setMessage(R.string.atp_dialog_cancel);
                    builder2.setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder2.show();
                }
            });
            builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(SettingsActivity.this);
                    // Index 0 of the checked address is stored as the send address and shown in
                    // Japanese locales; index 1 is shown otherwise. An empty index 0 is treated as
                    // an address that could not be recognised, and an error dialog is shown
                    // instead.
                    String checkedAddress[] = Utility.sCheckAddress(atpAddress, SettingsActivity.this);
                    if (!checkedAddress[0].equals("")) {
                        manager.setSendAddressAtp(checkedAddress[0]);
                        String address;
                        Locale locale = Locale.getDefault();
                        // Japanese is chosen for ja_JP and for any other locale whose language is
                        // Japanese.
                        if (locale.equals(Locale.JAPAN) || locale.getLanguage().equals(Locale.JAPAN.getLanguage())) {
                            // 日本語の場合
                            address = checkedAddress[0];
                        } else {
                            // 日本語以外の場合はアルファベットの住所を利用
                            address = checkedAddress[1];
                        }
                        manager.setAddressAtp(address);

                        // Renaming row 0 directly updates the list without a rebuild.
                        SettingListRow row = (SettingListRow) sectionEEW.getRows().get(0); // ATPのみ利用は最初に格納される
                        row.setName(address);
                        adapter.notifyDataSetChanged();

                        builder2.setMessage(R.string.atp_dialog_setting_complete);
                        builder2.setCancelable(false);
                    } else {
                        builder2.setTitle(R.string.dialog_error_title);
                        builder2.setMessage(R.string.atp_dialog_setting_error);
                    }
                    builder2.setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder2.show();
                }
            }).show();
        }
    }

    private void startSettingProcess() {
        // The analytics event is logged first, so every save press is counted, including ones that
        // fail validation.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "ui_action");
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "button_press");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "saveSetting");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        // The spinner is shown before the branch below, so every path after it must dismiss it:
        // the result handler, a location error or a permission error.
        if (manager.canSaveSetting()) {
            // 地点情報取得
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getText(R.string.dialog_progress_save_setting));
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.show();

            // 現在地が有効な場合は、現在地の座標を取得してから保存する
            if (manager.isPremium()) {
                // Only a premium user with current-location value 0 needs a position; on that path
                // the save thread is started later by AsyncClient.onPostExecute instead of here.
                if (manager.isValidCurrentLocation() == 0) {
                    getLocationWithRequestPermitIfNeed();
                } else {
                    // 現在地が有効でない場合は、現在地の地点情報取得はいらないのでそのまま通信開始
                    new Thread(this).start();
                }
            } else {
                new Thread(this).start();
            }
        } else {
            String errorCause;
            // Example: intensity -1 and an address equal to the none text give the intensity
            // title, the "and" text and the address title, followed by the generic suffix. If
            // neither test matches, the cause is empty and only the suffix is shown.
            if ((manager.getSeismicIntensity() == -1) && manager.getAddress().equals(getText(R.string.setting_value_none))) {
                // 両方設定されていない場合
                errorCause = getText(R.string.setting_seismic_intensity_title).toString()
                        + getText(R.string.dialog_error_save_setting_and)
                        + getText(R.string.setting_address_title).toString();
            } else {
                if (manager.getSeismicIntensity() == -1) {
                    // 震度が設定されていない場合
                    errorCause = getText(R.string.setting_seismic_intensity_title).toString();
                } else if (manager.getAddress().equals(getText(R.string.setting_value_none))) {
                    // 地点が設定されていない場合
                    errorCause = getText(R.string.setting_address_title).toString();
                } else {
                    errorCause = "";
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_error_title);
            builder.setMessage(errorCause + getText(R.string.dialog_error_save_setting_1));
            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Checks location permissions for the running API level and either asks for what is not
     * granted or calls getLocation. On API 30 and above foreground and background location are
     * asked for in two steps, and the result handler calls back here for the second step. On API
     * 29 all three are asked for together; from 23 to 28 only foreground is asked for; below 23 it
     * goes straight to getLocation.
     */
    private void getLocationWithRequestPermitIfNeed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean isFineLocationGranted = (ContextCompat.checkSelfPermission(SettingsActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            boolean isCoarseLocationGranted = (ContextCompat.checkSelfPermission(SettingsActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            // OS10以降
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                boolean isBackGroundLocationGranted = false;
                // パーミッションの状態取得
                if (ContextCompat.checkSelfPermission(SettingsActivity.this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    isBackGroundLocationGranted = true;
                }
                // OS11以降
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // Example on API 30: neither granted, so this dialog asks for fine and coarse;
                    // the user grants fine; onRequestPermissionsResult calls back here, background
                    // is not granted yet, so the next branch asks for it; that background-only
                    // result then leads to getLocation.
                    if (!isFineLocationGranted && !isCoarseLocationGranted) {
                        // fine,coarse 両方とも権限がない場合は、fine,coarse同時にリクエスト出す
                        final AlertDialog dialog = new AlertDialog.Builder(this)
                                .setTitle(R.string.setting_permission_location_title)
                                .setMessage(R.string.setting_permission_location_msg)
                                .setPositiveButton(R.string.button_ok, null)
                                .setNeutralButton(R.string.info_privacy_policy, null)
                                .setCancelable(false)
                                .create();
                        dialog.show();
                        // The listener is attached after show() and replaces the default one, so
                        // the tap can request permissions; the dialog therefore has to be
                        // dismissed explicitly.
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ActivityCompat.requestPermissions(SettingsActivity.this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
                                dialog.dismiss();
                            }
                        });
                        // The privacy policy button opens a web view without dismissing this
                        // dialog, because its default dismissing listener was replaced, so the
                        // user returns to the same choice.
                        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
                                intent.putExtra("url", getString(R.string.url_privacy));
                                intent.putExtra("title", getString(R.string.info_privacy_policy));
                                startActivity(intent);
                            }
                        });
                    } else if (!isBackGroundLocationGranted) {
                        // fine or coarse の許可はあるが、backgroundパーミッションの許可が足りなければ、リクエスト出す
                        final AlertDialog dialog = new AlertDialog.Builder(this)
                                .setTitle(R.string.setting_permission_location_background_title)
                                .setMessage(R.string.setting_permission_location_background_msg)
                                .setPositiveButton(R.string.button_ok, null)
                                .setNeutralButton(R.string.info_privacy_policy, null)
                                .setCancelable(false)
                                .create();
                        dialog.show();
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ActivityCompat.requestPermissions(SettingsActivity.this,
                                        new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
                                dialog.dismiss();
                            }
                        });
                        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
                                intent.putExtra("url", getString(R.string.url_privacy));
                                intent.putExtra("title", getString(R.string.info_privacy_policy));
                                startActivity(intent);
                            }
                        });
                    } else {
                        // fine or coarse && background 許可が出ている場合は、現在地を取得
                        getLocation();
                    }
                    // OS10
                } else {
                    // On API 29 one request is made if either foreground or background location
                    // has not been granted.
                    if (!(isFineLocationGranted || isCoarseLocationGranted) || !isBackGroundLocationGranted) {
                        // 上記いずれかのパーミッションがない場合は、fine, coarse, background のリクエストを同時に投げる
                        final AlertDialog dialog = new AlertDialog.Builder(this)
                                .setTitle(R.string.setting_permission_location_background_title)
                                .setMessage(R.string.setting_permission_location_background_msg)
                                .setPositiveButton(R.string.button_ok, null)
                                .setNeutralButton(R.string.info_privacy_policy, null)
                                .setCancelable(false)
                                .create();
                        dialog.show();
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ActivityCompat.requestPermissions(SettingsActivity.this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
                                dialog.dismiss();
                            }
                        });
                        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
                                intent.putExtra("url", getString(R.string.url_privacy));
                                intent.putExtra("title", getString(R.string.info_privacy_policy));
                                startActivity(intent);
                            }
                        });
                    } else {
                        // fine or coarse && bg が許可されているなら地点情報取得しに行く
                        getLocation();
                    }
                }
                // OS9以下
            } else {
                // API 23 to 28: no explanation dialog, and background location is not a separate
                // permission here.
                if (!isFineLocationGranted && !isCoarseLocationGranted) {
                    // 権限がないのでリクエストを出す
                    ActivityCompat.requestPermissions(SettingsActivity.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
                } else {
                    getLocation();
                }
            }
        } else {
            // OS6.0未満は権限リクエストなしで直でLocation取得にいく
            getLocation();
        }
    }

    /**
     * 位置情報パーミッションリクエスト
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only MY_PERMISSIONS_REQUEST_LOCATION is handled; results for other codes are ignored.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                // With no permissions in the result nothing can be decided, and the method returns
                // without changing the spinner.
                if (permissions.length <= 0) {
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    List<String> permissionList = Arrays.asList(permissions);
                    // indexOf gives each permission's slot in grantResults, or -1 when that
                    // permission was not part of this request, in which case it counts as not
                    // granted.
                    int fineLocationIndex = permissionList.indexOf(Manifest.permission.ACCESS_FINE_LOCATION);
                    int coarseLocationIndex = permissionList.indexOf(Manifest.permission.ACCESS_COARSE_LOCATION);
                    int backgroundLocationIndex = permissionList.indexOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION);

                    boolean isExistFineLocation = fineLocationIndex >= 0;
                    boolean isExistCoarseLocation = coarseLocationIndex >= 0;
                    boolean isExistBackgroundLocation = backgroundLocationIndex >= 0;

                    boolean isGrantedFineLocation = isExistFineLocation && (grantResults[fineLocationIndex] == PackageManager.PERMISSION_GRANTED);
                    boolean isGrantedCoarseLocation = isExistCoarseLocation && (grantResults[coarseLocationIndex] == PackageManager.PERMISSION_GRANTED);
                    boolean isGrantedBackgroundLocation = isExistBackgroundLocation && (grantResults[backgroundLocationIndex] == PackageManager.PERMISSION_GRANTED);

                    // A result with neither fine nor coarse comes from the background-only
                    // request: granted leads to getLocation, denied to an error. With foreground
                    // in the result, both denied is an error, and any grant loops back so the
                    // background step is asked next.
                    if (!isExistFineLocation && !isExistCoarseLocation) {
                        // backgroundのみのリクエストの場合
                        if (isExistBackgroundLocation) {
                            if (isGrantedBackgroundLocation) {
                                getLocation();
                            } else {
                                if (mProgressDialog != null) {
                                    mProgressDialog.dismiss();
                                }
                                // 権限なしエラー処理
                                failToGetLocationPermissionError();
                            }
                        }
                    } else if (!isGrantedFineLocation && !isGrantedCoarseLocation) {
                        // fine, coarse 両方とも拒否されている場合は位置情報がとれない
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }
                        // 権限なしエラー処理
                        failToGetLocationPermissionError();
                    } else {
                        // どちらかの許可が通っているなら、backgroundの許可を含めて再チェックに向かう
                        getLocationWithRequestPermitIfNeed();
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    List<String> permissionList = Arrays.asList(permissions);
                    int index1 = permissionList.indexOf(Manifest.permission.ACCESS_FINE_LOCATION);
                    int index2 = permissionList.indexOf(Manifest.permission.ACCESS_COARSE_LOCATION);
                    int index3 = permissionList.indexOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                    boolean isGrantedFineLocation = (index1 >= 0) && (grantResults[index1] == PackageManager.PERMISSION_GRANTED);
                    boolean isGrantedCoarseLocation = (index2 >= 0) && (grantResults[index2] == PackageManager.PERMISSION_GRANTED);
                    boolean isGrantedBackgroundLocation = (index3 >= 0) && (grantResults[index3] == PackageManager.PERMISSION_GRANTED);
                    // On API 29 a position is taken only with fine or coarse plus background
                    // granted in this one result.
                    if ((!isGrantedFineLocation && !isGrantedCoarseLocation) || !isGrantedBackgroundLocation) {
                        // 必要な権限が取れなければ位置情報は取れない
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }
                        failToGetLocationPermissionError();
                    } else {
                        getLocation();
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    List<String> permissionList = Arrays.asList(permissions);
                    int index1 = permissionList.indexOf(Manifest.permission.ACCESS_FINE_LOCATION);
                    int index2 = permissionList.indexOf(Manifest.permission.ACCESS_COARSE_LOCATION);
                    boolean isGrantedFineLocation = (index1 >= 0) && (grantResults[index1] == PackageManager.PERMISSION_GRANTED);
                    boolean isGrantedCoarseLocation = (index2 >= 0) && (grantResults[index2] == PackageManager.PERMISSION_GRANTED);
                    // API 23 to 28: either foreground grant is enough to fetch a position.
                    if (!isGrantedFineLocation && !isGrantedCoarseLocation) {
                        // どちらの権限も取れなければ位置情報は取れない
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }
                        failToGetLocationPermissionError();
                    } else {
                        getLocation();
                    }
                }
            }
        }
    }

    /**
     * 現在地を取得
     */
    private void getLocation() {
        // fine, coarse いずれかの許可に加えて、OS10以降はbackgroundの許可も必要
        boolean isFineLocationGranted = false;
        // Permissions are checked again because getLocation is reached from several paths; if
        // anything needed is not granted it hands back to getLocationWithRequestPermitIfNeed and
        // returns, so updates are only requested with the needed grants.
        boolean isCoarseLocationGranted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isFineLocationGranted = (ContextCompat.checkSelfPermission(SettingsActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            isCoarseLocationGranted = (ContextCompat.checkSelfPermission(SettingsActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                boolean isBackGroundLocationGranted = (ContextCompat.checkSelfPermission(SettingsActivity.this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED);
                if ((!isFineLocationGranted && !isCoarseLocationGranted) || !isBackGroundLocationGranted) {
                    getLocationWithRequestPermitIfNeed();
                    return;
                }
            } else {
                if (!isFineLocationGranted && !isCoarseLocationGranted) {
                    getLocationWithRequestPermitIfNeed();
                    return;
                }
            }
        }

        // ロケーションパーミッションがある場合の処理
        // Listeners an earlier save left waiting are removed before new ones replace them.
        stopGpsUpdate();
        // With both providers disabled the spinner is dismissed, an error asks the user to turn on
        // location, and no save runs.
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (locationManager != null) {
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);    // GPSが有効になっているかどうかの確認
            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (!isGPSEnabled && !isNetworkEnabled) {  // GPSを設定するように促す
                mProgressDialog.dismiss();
                invalidLocationError();
            } else {
                //GPSから現在値を取得
                if (isGPSEnabled) {
                    // 位置情報を定期的に取得する前準備
                    gpsLocationListener = new LocationListener() {
                        @Override
                        public void onLocationChanged(final Location location) {
                            // The reading is stored in the manager as floats, then geocoded in
                            // AsyncClient, and endHandler is told to remove the listeners.
                            // Latitude and longitude are passed in that order, which
                            // doInBackground reads as params[0] and params[1].
                            manager.setLatCurrentLocation((float) location.getLatitude());
                            manager.setLngCurrentLocation((float) location.getLongitude());
                            new AsyncClient(getApplicationContext()).execute(location.getLatitude(), location.getLongitude());
                            endHandler.sendEmptyMessage(0);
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
                    };
                    //位置情報を要求
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, gpsLocationListener);
                }

                // Registered alongside the GPS listener when both providers are enabled, so
                // whichever reports first starts the geocoding and the save.
                if (isNetworkEnabled) {
                    // 位置情報を定期的に取得する前準備
                    networkLocationListener = new LocationListener() {
                        @Override
                        public void onLocationChanged(final Location location) {
                            manager.setLatCurrentLocation((float) location.getLatitude());
                            manager.setLngCurrentLocation((float) location.getLongitude());
                            new AsyncClient(getApplicationContext()).execute(location.getLatitude(), location.getLongitude());
                            endHandler.sendEmptyMessage(0);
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
                    };
                    //位置情報を要求
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 0, networkLocationListener);
                }
            }
        }
    }

    /**
     * GPSアップデート停止
     */
    private void stopGpsUpdate() {
        // On API 23 and above, if neither foreground permission is granted, a new permission
        // request is sent, and its answer goes through onRequestPermissionsResult like any other.
        // Afterwards each stored listener is removed from locationManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean isFineLocationGranted = (ContextCompat.checkSelfPermission(SettingsActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            boolean isCoarseLocationGranted = (ContextCompat.checkSelfPermission(SettingsActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            if (!(isFineLocationGranted || isCoarseLocationGranted)) {
                // いずれのパーミッションも許可が通っていない場合は、一応パーミッションリクエストを出しておく
                ActivityCompat.requestPermissions(SettingsActivity.this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
            }
        }
        // locationManager has been set whenever a listener is non-null, because getLocation
        // assigns it before it creates either listener.
        if (gpsLocationListener != null) {
            locationManager.removeUpdates(gpsLocationListener);
        }
        if (networkLocationListener != null) {
            locationManager.removeUpdates(networkLocationListener);
        }
    }

    /**
     * Turns the coordinates into an address in doInBackground and, on success, starts the save
     * thread from onPostExecute on the main thread.
     */
    class AsyncClient extends AsyncTask<Double, String, Boolean> {
        /**
         * The application context given by the listeners, used here when checking the address.
         */
        Context context;

        public AsyncClient(Context context) {
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Double... params) {
            // Stays false for an empty address or any exception, which onPostExecute reports as a
            // failure to get the location.
            Boolean isSuccess = false;

            // 座標から現在地の住所を取得
            try {
                String address;
                GeoCoder geoCoder = new GeoCoder(getApplicationContext());
                address = geoCoder.startReverseGeocoding(params[0], params[1]);
                if (!address.equals("")) {
                    String checkedAddress[] = Utility.sCheckAddress(address, context);
                    // The send address is always index 0; the stored display address follows the
                    // locale rule used in setAtpAddress.
                    manager.setSendAddressCurrentLocation(checkedAddress[0]);
                    Locale locale = Locale.getDefault();
                    if (locale.equals(Locale.JAPAN) || locale.getLanguage().equals(Locale.JAPAN.getLanguage())) {
                        // 日本語の場合
                        manager.setAddressCurrentLocation(checkedAddress[0]);
                    } else {
                        // 日本語以外の場合はアルファベットの住所を利用
                        manager.setAddressCurrentLocation(checkedAddress[1]);
                    }
                    isSuccess = true;
                }
            } catch (Exception e) {
                // 現在地取得失敗
                Log.e(TAG, "getLocation:doInBackground");
            }
            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                // On success the save thread's handler will dismiss the spinner; on failure it is
                // dismissed here before the error dialog.
                if (result) {
                    // 現地点の取得成功
                    new Thread(SettingsActivity.this).start();
                } else {
                    // 現地点の取得失敗
                    mProgressDialog.dismiss();
                    failToGetLocationError();
                }
            } catch (Exception e) {
                // Exceptions here are only logged, so a failure at this point leaves any dialog
                // state as it was.
                Log.e(TAG, "getLocation:onPostExecute");
            }
        }
    }

    /**
     * 位置情報が有効でない場合のエラーメッセージ
     */
    private void invalidLocationError() {
        // Shown when both location providers are disabled; the save stops after it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_error_title);
        builder.setMessage(R.string.dialog_error_GPS_invalid);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        builder.create();
        builder.show();
    }
    /**
     * Shown when geocoding gives no usable address.
     */
    private void failToGetLocationError() {
        // 現在地が取得できなかった場合のエラーメッセージ
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_error_title);
        builder.setMessage(R.string.dialog_error_get_location);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        builder.create();
        builder.show();
    }
    /**
     * Shown when the permission answer does not allow a position to be taken.
     */
    private void failToGetLocationPermissionError() {
        // 位置情報の権限が得られなかった場合のエラーメッセージ
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_error_title);
        builder.setMessage(R.string.dialog_error_save_setting_location_permission);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        builder.create();
        builder.show();
    }

    @Override
    public void run() {
        // 保存処理
        isUserMaxError = false;
        try {
            // An exception is printed and counts as a save error. handler is still signalled, so
            // the progress dialog is always dismissed.
            isSaveSettingError = saveSetting();
        } catch (UnsupportedEncodingException | JSONException e) {
            e.printStackTrace();
            isSaveSettingError = true;
        }
        // Sent only after both flags have been written, so handler always reads the final values
        // for this save.
        handler.sendEmptyMessage(0);
    }

    /**
     * Maps the manager's result code: 1 is the user limit, 2 is an error and any other value is
     * success. The return value reports only code 2, while the user-limit case is reported through
     * isUserMaxError. On success an information value of 0 schedules the news job, any other value
     * cancels it.
     */
    private boolean saveSetting() throws UnsupportedEncodingException, JSONException {
        boolean isError = false;
        switch (manager.saveSetting()) {
            case 1:  // ユーザIDの上限数以上の場合
                isUserMaxError = true;
                break;
            case 2:  // エラー
                isError = true;
                break;
            default:
                // 新お知らせscheduleJob設定
                if (manager.getInformation() == 0) {
                    YurekuruJobService.scheduleJob(this);
                } else {
                    YurekuruJobService.cancelJob(this);
                }
                break;
        }
        return isError;
    }

    /**
     * Shown for a failed save; the screen stays open with the edited values.
     */
    private void saveSettingError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_error_title);
        builder.setMessage(R.string.dialog_error_save_setting_2);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        builder.create();
        builder.show();
    }

    /**
     * Shown when the manager reports the user limit; the screen stays open.
     */
    private void userMaxError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_error_title);
        builder.setMessage(R.string.dialog_error_save_setting_3);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        builder.create();
        builder.show();
    }

    /**
     * 未保存ダイアログ
     */
    private void dispDialog() {
        // OK leaves the screen and the temporary edits are not saved; Cancel stays on the screen.
        // It cannot be cancelled, so one of the two buttons must be chosen.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_AlertDialogNT);
        builder.setMessage(R.string.settings_unsaved_message);
        builder.setNegativeButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });

        builder.setPositiveButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setCancelable(false).create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null result, for example after backing out without saving, leaves the settings
        // untouched and does not set isChanged. For the point codes, the returned Intent must
        // carry the "tmpSettings" bundle, or tmpSettings is null.
        if (data != null) {
            int selection;
            Bundle tmpSettings = data.getBundleExtra("tmpSettings");
            // Each point case copies the returned values into the manager and renames row
            // selection - positionEEWSection - 1: 0 for point 1 and for the single non-premium
            // point, 1 and 2 for points 2 and 3, and 3 for the current location.
            switch (requestCode) {
                case REQUEST_CODE_POINT1:
                    selection = positionEEWSection + 1;
                    String address1 = tmpSettings.getString("address");
                    manager.setSeismicIntensity1(tmpSettings.getInt("seismicIntensity"));
                    manager.setAddress1(address1);
                    manager.setSendAddress1(tmpSettings.getString("sendAddress"));
                    manager.setMusic1(tmpSettings.getInt("music"));
                    manager.setMusicHigh1(tmpSettings.getInt("musicHigh"));
                    ((SettingListRow) sectionEEW.getRows().get(selection - positionEEWSection - 1)).setName(address1);
                    break;
                case REQUEST_CODE_POINT2:
                    selection = positionEEWSection + 2;
                    String address2 = tmpSettings.getString("address");
                    manager.setSeismicIntensity2(tmpSettings.getInt("seismicIntensity"));
                    manager.setAddress2(address2);
                    manager.setSendAddress2(tmpSettings.getString("sendAddress"));
                    manager.setMusic2(tmpSettings.getInt("music"));
                    manager.setMusicHigh2(tmpSettings.getInt("musicHigh"));
                    ((SettingListRow) sectionEEW.getRows().get(selection - positionEEWSection - 1)).setName(address2);
                    break;
                case REQUEST_CODE_POINT3:
                    selection = positionEEWSection + 3;
                    String address3 = tmpSettings.getString("address");
                    manager.setSeismicIntensity3(tmpSettings.getInt("seismicIntensity"));
                    manager.setAddress3(address3);
                    manager.setSendAddress3(tmpSettings.getString("sendAddress"));
                    manager.setMusic3(tmpSettings.getInt("music"));
                    manager.setMusicHigh3(tmpSettings.getInt("musicHigh"));
                    ((SettingListRow) sectionEEW.getRows().get(selection - positionEEWSection - 1)).setName(address3);
                    break;
                // This row's label comes from the manager's status string after the update, not
                // from the returned address.
                case REQUEST_CODE_POINT_CURRENT_LOCATION:
                    selection = positionEEWSection + 4;
                    String addressCurrentLocation = tmpSettings.getString("address");
                    manager.setIsValidCurrentLocation(tmpSettings.getInt("isValidCurrentLocation"));
                    manager.setSeismicIntensityCurrentLocation(tmpSettings.getInt("seismicIntensity"));
                    manager.setAddressCurrentLocation(addressCurrentLocation);
                    manager.setSendAddressCurrentLocation(tmpSettings.getString("sendAddress"));
                    manager.setMusicCurrentLocation(tmpSettings.getInt("music"));
                    manager.setMusicHighCurrentLocation(tmpSettings.getInt("musicHigh"));
                    // 位置情報
                    ((SettingListRow) sectionEEW.getRows().get(selection - positionEEWSection - 1)).setName(manager.isValidCurrentLocationStr());
                    break;
                case REQUEST_CODE_POINT:
                    selection = positionEEWSection + 1;
                    String address = tmpSettings.getString("address");
                    manager.setSeismicIntensity(tmpSettings.getInt("seismicIntensity"));
                    manager.setAddress(address);
                    manager.setSendAddress(tmpSettings.getString("sendAddress"));
                    manager.setMusic(tmpSettings.getInt("music"));
                    manager.setMusicHigh(tmpSettings.getInt("musicHigh"));
                    ((SettingListRow) sectionEEW.getRows().get(selection - positionEEWSection - 1)).setName(address);
                    break;
                case REQUEST_CODE_IN_APP_BILLING:
                    // After a purchase the list is rebuilt from nothing; without clear() the old
                    // rows would stay ahead of the new ones. The rebuild replaces sectionEEW,
                    // adapter and positionEEWSection.
                    if (manager.isPremium()) {
                        // 購入後はプレミアム用の表示項目で作り直す
                        elements.clear();
                        initListView();
                        adapter.notifyDataSetChanged();
                    }
                    break;
                default:
                    break;
            }
            // Any non-null result, including one from the purchase screen, marks the screen as
            // changed.
            isChanged = true;
            adapter.notifyDataSetChanged();
        }
    }
}
