/*
 * Runs the app's main screen: a four-tab bottom menu that swaps fragments in R.id.container, a
 * push-message handler that routes each message to the seismic map fragment or a plain dialog, and
 * a badge on the fourth tab. onCreate opens the database and translation table, schedules or
 * cancels the job service, builds the tabs with the map shown first, then passes the launch intent
 * through onNewIntent. A push extra wakes the screen, starts a 15-second timer that clears the
 * wake flags again, and chooses a handling path from the message's bracketed prefix. Between
 * onResume and onPause the activity is on the bus, and onEvent compares incoming occurrence dates
 * with the cached one to set the badge. mMenuIndex is the shared record of the selected tab that
 * the listeners, switchMapTab and onEvent read and write.
 */
package jp.co.telvonia.yurekuru.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.otto.Subscribe;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.telvonia.yurekuru.android.R;
import jp.co.telvonia.yurekuru.android.YurekuruJobService;
import jp.co.telvonia.yurekuru.android.model.DialogFactory;
import jp.co.telvonia.yurekuru.android.model.EarthquakeInfoNoticeDialog;
import jp.co.telvonia.yurekuru.android.model.NoticeDialog;
import jp.co.telvonia.yurekuru.android.model.SeisMapController;
import jp.co.telvonia.yurekuru.android.model.SeisMapJsonData;
import jp.co.telvonia.yurekuru.android.model.SettingManager;
import jp.co.telvonia.yurekuru.android.model.SonaeContentManager;
import jp.co.telvonia.yurekuru.android.model.Translation;
import jp.co.telvonia.yurekuru.android.util.DatabaseHelper;
import jp.co.telvonia.yurekuru.android.util.NotificationDialogManager;
import jp.co.telvonia.yurekuru.android.util.Utility;

import org.json.JSONObject;

/**
 * ゆれくるのメニューアクティビティ.
 */
public class MenuActivity extends BaseActivity {
    /**
     * Selected tab: 0 until setTabMenu runs, then 1 map, 2 list, 3 note, 4 sonae; the listeners
     * compare against it so tapping the active tab does nothing, except tab 4.
     */
    private int mMenuIndex = 0;
    /**
     * Pending relock timer from setMyTimer; replaced on each push and cancelled in onDestroy.
     */
    private Timer mTimer;
    /**
     * Delay in milliseconds (15 seconds) before setMyTimer clears the wake-up window flags.
     */
    private static final long sScreenLockTime = 15000L;
    /**
     * The push dialog currently shown, kept so showPushDialog can dismiss it before showing the
     * next one.
     */
    private AlertDialog dialog;
    /**
     * Outer reference for use inside the anonymous listeners and runnables, where this would mean
     * the inner object.
     */
    private Activity activity = this;
    /**
     * Shared by the tab listeners to read the cached occurrence time and decide the sonae badge;
     * onEvent uses its own instance.
     */
    SonaeContentManager sonaeContentManager = new SonaeContentManager();
    private DatabaseHelper mHelper;
    private SQLiteDatabase mDb;
    /**
     * Looked up from mDb in onCreate and used to translate epicenter names in push messages.
     */
    private Translation mTranslation = null;
    protected FirebaseAnalytics mFirebaseAnalytics;

    /**
     * ゆれくる通知があるかどうかを知るためのSF保存用キー.
     */
    final String KEY_YUREKURU_NEXT_INFO_FLAG = "YUREKURU_NEXT_INFO_FLAG";

    /**
     * Database and translation are set up before anything else because the push path reached
     * through onNewIntent uses mTranslation. setTabMenu runs before onNewIntent so the tab image
     * views exist when switchMapTab updates them, and the map fragment is already requested.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHelper = new DatabaseHelper(this);
        mDb = mHelper.openDb();
        mTranslation = Translation.getInstance(mDb);
        Log.d("yurekuru", "MenuActivity:onCreate");

        /* 通知関連の処理 */
        StatusBarNotification.createNotificationChannel(this);
        // Reads the "information" preference and starts or stops the background job before the UI
        // is built.
        setYurekuruService();
        setContentView(R.layout.menu_activity);
        putActionBar();
        setTabMenu();
        // Handles the launch intent with the same code as later intents, so a push or settings URL
        // that started the activity is not lost.
        onNewIntent(getIntent());

        /***** FireBase *****/
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    /**
     * True once a registration id has been stored; the default "init" is the sentinel for none, so
     * a missing key reads as not acquired.
     */
    private boolean isAcquiredRegistrationId() {
        SharedPreferences pref = getSharedPreferences("setting", Activity.MODE_PRIVATE);
        String regId = pref.getString("registration_id", "init");
        return !regId.equals("init");
    }

    /**
     * Value 0, which is also the default when the key is absent, schedules the job; 1 cancels it;
     * any other value leaves the job as it is.
     */
    private void setYurekuruService() {
        SharedPreferences mPref = getSharedPreferences("setting", Activity.MODE_PRIVATE);
        int yurekuruServiceState = mPref.getInt("information", 0);
        if (yurekuruServiceState == 0) {
            YurekuruJobService.scheduleJob(this);
        } else if (yurekuruServiceState == 1) {
            YurekuruJobService.cancelJob(this);
        }
    }

    /**
     * Registers for bus events only while visible; onPause unregisters, so events posted while
     * paused never reach onEvent.
     */
    @Override
    public void onResume() {
        super.onResume();
        SeisMapBusManager.getBus().register(this);
    }

    /**
     * Cancelling the timer stops a pending relock from running after destroy; the flags are then
     * cleared directly instead.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mTimer != null) {
            mTimer.cancel();
        }
        setUnLockDisplay(false);
    }

    /**
     * The home slot shows a heart icon; presses on it arrive as android.R.id.home in
     * onOptionsItemSelected.
     */
    public void putActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.header_heart);
    }

    /**
     * Tab view that inflates the tab_widget layout, puts the given title and image into it, and
     * adds the result as its only child.
     */
    public class CustomTabContentView extends FrameLayout {
        LayoutInflater inflater;

        public CustomTabContentView(Context context) {
            super(context);
            // Inflater comes from the application context, not from the context passed in.
            inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public CustomTabContentView(Context context, String title, int imageId) {
            this(context);
            View view = inflater.inflate(R.layout.tab_widget, null);
            TextView tv = (TextView) view.findViewById(R.id.tabWidgetText);
            ImageView iv = (ImageView) view.findViewById(R.id.tabWidgetImage);
            tv.setText(title);
            iv.setImageResource(imageId);
            this.addView(view);
        }
    }

    /**
     * Wires the four bottom buttons, then selects the map tab and adds the map fragment as the
     * initial content.
     */
    private void setTabMenu() {
        // リソースからボタンを取り出し
        final LinearLayout menu1 = (LinearLayout) findViewById(R.id.btn1);
        final LinearLayout menu2 = (LinearLayout) findViewById(R.id.btn2);
        final LinearLayout menu3 = (LinearLayout) findViewById(R.id.btn3);
        final LinearLayout menu4 = (LinearLayout) findViewById(R.id.btn4);

        // リソースからリンクボタンの画像をそれぞれ取り出し
        final ImageView menuImage1 = (ImageView) findViewById(R.id.btnImage1);
        final ImageView menuImage2 = (ImageView) findViewById(R.id.btnImage2);
        final ImageView menuImage3 = (ImageView) findViewById(R.id.btnImage3);
        final ImageView menuImage4 = (ImageView) findViewById(R.id.btnImage4);

        menu1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Guard makes repeated taps on the active map tab a no-op; the index is set first
                // so it reflects the new tab.
                if (mMenuIndex != 1) {
                    mMenuIndex = 1;
                    menuImage1.setImageResource(R.drawable.menu_wave_active);
                    menuImage2.setImageResource(R.drawable.menu_home_default);
                    menuImage3.setImageResource(R.drawable.menu_notecom_default);

                        // The sonae icon is recomputed only when a cached occurrence time parses
                        // to a date; on null the icon keeps its previous image.
                        Date latestDate = sonaeContentManager.stringToDate(sonaeContentManager.getOccurenceTimestr(activity));
                        if(latestDate != null){
                        if(sonaeContentManager.shouldPutBadge(latestDate, activity)) {
                            menuImage4.setImageResource(R.drawable.menu_sonae_badge);
                        } else {
                            menuImage4.setImageResource(R.drawable.menu_sonae_default);
                        }
                    }

                    // 震度マップのタブが選択された時のイベント
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "ui_action");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "select_cell");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "intensityMapCell");
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    // Popping first drops any detail screen pushed on the back stack before the
                    // container is replaced.
                    fm.popBackStack();
                    // Tag is the menu_seismap string, which getCurrentFragment and
                    // showPushNotification later match against.
                    ft.replace(R.id.container, new SeisMapFragment(), getString(R.string.menu_seismap)).commit();
                }
            }
        });

        menu2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mMenuIndex != 2) {
                    mMenuIndex = 2;
                    // 通知バーを消去
                    NotificationDialogManager.deleteAllDialog(getApplicationContext());

                    // リンクの画像をセット
                    menuImage1.setImageResource(R.drawable.menu_wave_default);
                    menuImage2.setImageResource(R.drawable.menu_home_active);
                    menuImage3.setImageResource(R.drawable.menu_notecom_default);

                    Date latestDate = sonaeContentManager.stringToDate(sonaeContentManager.getOccurenceTimestr(activity));
                    if(latestDate != null){
                        if(sonaeContentManager.shouldPutBadge(latestDate, activity)) {
                            menuImage4.setImageResource(R.drawable.menu_sonae_badge);
                        } else {
                            menuImage4.setImageResource(R.drawable.menu_sonae_default);
                        }
                    }

                    // 地震情報タブが選択された時のイベント
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "ui_action");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "select_cell");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "earthquakeListCell");
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    fm.popBackStack();

                    // Tagged with menu_seisinfo.
                    ft.replace(R.id.container, new SeisInfoListFragment(), getString(R.string.menu_seisinfo)).commit();
                }
            }
        });

        menu3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mMenuIndex != 3) {
                    mMenuIndex = 3;
                    // 通知バーを消去
                    NotificationDialogManager.deleteAllDialog(getApplicationContext());

                    menuImage1.setImageResource(R.drawable.menu_wave_default);
                    menuImage2.setImageResource(R.drawable.menu_home_default);
                    menuImage3.setImageResource(R.drawable.menu_notecom_active);

                    Date latestDate = sonaeContentManager.stringToDate(sonaeContentManager.getOccurenceTimestr(activity));
                    if(latestDate != null){
                        if(sonaeContentManager.shouldPutBadge(latestDate, activity)) {
                            menuImage4.setImageResource(R.drawable.menu_sonae_badge);
                        } else {
                            menuImage4.setImageResource(R.drawable.menu_sonae_default);
                        }
                    }

                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "ui_action");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "select_cell");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "DisasterPreventionCell");
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    fm.popBackStack();
                    // Tagged with menu_note, the tag onKeyDown checks to route back presses into
                    // the note WebView.
                    ft.replace(R.id.container, new NoteFragment(), getString(R.string.menu_note)).commit();
                }
            }
        });

        menu4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mMenuIndex != 4) {
                    mMenuIndex = 4;

                    // 通知バーを消去
                    NotificationDialogManager.deleteAllDialog(getApplicationContext());

                    menuImage1.setImageResource(R.drawable.menu_wave_default);
                    menuImage2.setImageResource(R.drawable.menu_home_default);
                    menuImage3.setImageResource(R.drawable.menu_notecom_default);
                    // On the sonae tab its own icon is set active, which also removes any badge
                    // image.
                    menuImage4.setImageResource(R.drawable.menu_sonae_active);

                    // 備えタブが選択された時のイベント
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "ui_action");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "select_cell");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "DisasterPreventionCell");
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    fm.popBackStack();
                    // Tagged with menu_sonae, the tag onKeyDown checks for WebView back
                    // navigation.
                    ft.replace(R.id.container, new SonaeFragment(), getString(R.string.menu_sonae)).commit();
                } else {
                    // 表示中の備えタブを再度押した時はトップページに戻す
                    SonaeFragment sonaeFragment = (SonaeFragment) getSupportFragmentManager().findFragmentById(R.id.container);
                    String url = getResources().getString(R.string.sonae_index_url);
                    sonaeFragment.mWebView.loadUrl(url);
                }
            }
        });
        // Initial selection is set after the listeners exist; unlike a tap, no back stack pop or
        // analytics event is done here.
        mMenuIndex = 1;
        menuImage1.setImageResource(R.drawable.menu_wave_active);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.container, new SeisMapFragment(), getString(R.string.menu_seismap)).commit();
    }

    /**
     * Item id 1 is the settings item created in onCreateOptionsMenu; the home id comes from the
     * action bar's up button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d("yuk", "item id: " + item.getItemId());
        switch (item.getItemId()) {
            // 設定
            case 1:
                // 通知バーを消去
                NotificationDialogManager.deleteAllDialog(getApplicationContext());

                // firebase_analytics
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "ui_action");
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "button_press");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "setting");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                startActivity(new Intent(this, SettingsActivity.class));
                return true;

            // 戻るボタン
            case android.R.id.home:
                NotificationDialogManager.deleteAllDialog(getApplicationContext());

                FragmentManager fm = getSupportFragmentManager();
                // On the detail, tsunami map, comic read and feeling map screens the home button
                // acts as back; on any other screen it opens safety confirmation.
                if (getCurrentFragment().equals(getString(R.string.menu_detail))
                    || getCurrentFragment().equals(getString(R.string.menu_tsunamimap))
                    || getCurrentFragment().equals(getString(R.string.comic_read_tag))
                    || getCurrentFragment().equals(getString(R.string.menu_feelingmap))) {
                    fm.popBackStack();
                } else {
                    bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "ui_action");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "button_press");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "safety_confirmation");
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                    startActivity(new Intent(this, SafetyConfirmationRootActivity.class));
                }

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Adds one settings item with group 0, id 1 and order 1; the id must stay 1 to match the case
     * in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuItem menuSettings = menu.add(0, 1, 1, R.string.menu_setting_actionbar);
        menuSettings.setIcon(R.drawable.header_pref);
        menuSettings.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    /**
     * Back on note or sonae first walks their WebView history; on the detail, comic, tsunami and
     * feeling map screens the empty branch leaves back to super, which pops the fragment; on the
     * top-level tabs finish() closes the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 被災生活ノートのWebView表示中にバックボタンが押された時の処理
            if (getCurrentFragment().equals(getString(R.string.menu_note))) {
                NoteFragment f = (NoteFragment) getSupportFragmentManager().findFragmentById(R.id.container);
                // When the WebView has no history the press falls through to super instead of
                // being consumed.
                if (f.mWebView.canGoBack()) {
                    f.mWebView.goBack();
                    return true;
                }

                // 備えタブのWebView表示中にバックボタンが押された時の処理
            } else if (getCurrentFragment().equals(getString(R.string.menu_sonae))) {
                SonaeFragment f = (SonaeFragment) getSupportFragmentManager().findFragmentById(R.id.container);
                if (f.mWebView.canGoBack()) {
                    f.mWebView.goBack();
                    return true;
                }
                // 地震詳細・コミック読み取り・津波マップ・体感震度マップの表示中はアクティビティを終了しない
            } else if (getCurrentFragment().equals(getString(R.string.menu_detail))
                    || getCurrentFragment().equals(getString(R.string.comic_read_tag))
                    || getCurrentFragment().equals(getString(R.string.menu_tsunamimap))
                    || getCurrentFragment().equals(getString(R.string.menu_feelingmap))) {

            } else {
                // finish() is called and super still runs afterwards.
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    // 現在のフラグメントのタグ名を返す
    private String getCurrentFragment() {
        // Tag of the fragment now in the container; it matches the string-resource tags set by the
        // tab transactions and the push path.
        return getSupportFragmentManager().findFragmentById(R.id.container).getTag();
    }

    // プッシュ通知を受け付け
    @Override
    protected void onNewIntent(Intent intent) {
        // Called from onCreate with the launch intent and by the system for later intents.
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();
        // Only an intent carrying the push message is treated as a push.
        if (extras != null && extras.getString(getString(R.string.key_push_msg)) != null) {
            // 15秒後に画面ロックする
            setMyTimer();
            // スリープ状態を解除
            setUnLockDisplay(true);
            showPushNotification(extras.getString(getString(R.string.key_push_msg)));
        }

        // A missing isFirstRunning key reads as false, so settings open on first run only when the
        // flag was stored as true.
        SharedPreferences sharedPref = this.getSharedPreferences("setting", Context.MODE_PRIVATE);
        boolean firstRun = sharedPref.getBoolean("isFirstRunning", false);
        // A matching settings URL is forwarded with its data to SettingsActivity, and this takes
        // priority over the first-run check.
        if (Utility.isMatchATPSettingUrl(intent)) {
            Intent setting = new Intent(this, SettingsActivity.class);
            setting.setData(intent.getData());
            startActivity(setting);
        } else if (firstRun) {
            // The flag is cleared with a synchronous commit before launching settings, so the
            // first-run screen opens once.
            sharedPref.edit().putBoolean("isFirstRunning", false).commit();
            Intent settingActivity = new Intent(this, SettingsActivity.class);
            startActivity(settingActivity);
        }

    }

    /**
     * Sets the badge image unconditionally; callers decide whether the sonae tab is showing.
     */
    public void putSonaeBadge() {
        ImageView menuImage4 = (ImageView) findViewById(R.id.btnImage4);
        menuImage4.setImageResource(R.drawable.menu_sonae_badge);
    }

    /**
     * POSTデータ取得
     */
    private void request() {
        SeisMapController seisMapController = new SeisMapController(activity);
        seisMapController.requestSeisMapJson();
    }

    /**
     * POSTデータ受け取り
     */
    @Subscribe
    public void onEvent (final Object event) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (event instanceof SeisMapJsonData) {
                    SeisMapJsonData json = (SeisMapJsonData) event;

                    if (!json.getIsError()) {
                        Date request_date = json.getOccurrenceDate();
                        SonaeContentManager sonaeContentManager = new SonaeContentManager();
                        // May be null when nothing is cached or the stored time does not parse.
                        Date latest_date = sonaeContentManager.stringToDate(sonaeContentManager.getOccurenceTimestr(activity));

                        // A null cached date never equals the request date, so the first received
                        // date is stored as unread.
                        if (!request_date.equals(latest_date)){//現在キャッシュしているデータの日付とPOSTデータの日付が違う時は未読にする
                            sonaeContentManager.setLatestDatetimeWithIsReaded(request_date, false, activity);
                        }

                        // Badge is shown only when the stored state calls for it and tab 4 is not
                        // the selected tab.
                        if(sonaeContentManager.shouldPutBadge(json.getOccurrenceDate(), activity) && mMenuIndex != 4) {//備えタブ以外を表示中ならバッジを表示
                            putSonaeBadge();
                        }
                    }
                }
            }

        });
    }

    @Override
    public void onPause() {
        super.onPause();
        SeisMapBusManager.getBus().unregister(this);
    }

    /**
     * The prefix picks the path: a notice goes to a plain dialog, earthquake and tsunami info go
     * to the map fragment's own push methods, and other messages become a NoticeDialog. Any
     * exception on the way shows the message text in a dialog instead.
     */
    private void showPushNotification(String notification_data) {
        try {
            if (notification_data.startsWith("[お知らせ]")) {
                int titleResource = R.string.app_info_name;
                String message = notification_data.replace("[お知らせ]", "");
                showPushDialog(titleResource, message);
            } else {
                Boolean isTraining = false;
                if (notification_data.startsWith("[訓練]")) {
                    isTraining = true;
                    // Both forms of the training banner are removed: one with a literal backslash
                    // followed by n, one with real newlines.
                    notification_data = notification_data.replace("[訓練] ※※※これは訓練通知です※※※\\n\\n", "");
                    notification_data = notification_data.replace("[訓練] ※※※これは訓練通知です※※※\n\n", "");
                }

                // 一番最後に呼ばれた比較対象のSeisMapFragmentのインスタンスを使う。
                switchMapTab();
                String seisMapFragTag = getString(R.string.menu_seismap);
                FragmentManager fragmentManager = getSupportFragmentManager();
                Fragment rootFrg = fragmentManager.findFragmentByTag(seisMapFragTag);
                FragmentTransaction fT = getSupportFragmentManager().beginTransaction();
                SeisMapFragment seisMapFragment;
                // When no fragment is found under the map's tag, the back stack is popped and
                // a new map fragment replaces the container. The push is delivered to that
                // instance.
                if (rootFrg == null) {
                    fT = getSupportFragmentManager().beginTransaction();
                    getSupportFragmentManager().popBackStack();
                    seisMapFragment = new SeisMapFragment();
                    fT.replace(R.id.container, seisMapFragment, getString(R.string.menu_seismap)).commit();
                } else {
                    seisMapFragment = (SeisMapFragment) rootFrg;
                }

                DialogFactory dialogFactory = new DialogFactory();

                if (notification_data.startsWith("[地震情報]")) {
                    EarthquakeInfoNoticeDialog earthquakeInfoNoticeDialog = dialogFactory.earthquakeInfoParse(notification_data.replace("[地震情報]", ""));
                    earthquakeInfoNoticeDialog.translateEpicenterArray(mTranslation, getApplicationContext());
                    earthquakeInfoNoticeDialog.makeEpicenterFromArray();
                    seisMapFragment.earthquakeInfoPush(earthquakeInfoNoticeDialog);
                } else if (notification_data.startsWith("[津波情報]")) {
                    seisMapFragment.tsunamiInfoPush(dialogFactory.tsunamiInfoParse(notification_data.replace("[津波情報]", "")));
                } else {
                    SettingManager mgr = new SettingManager(this);
                    String placeName = "";

                    // Premium non-training messages are JSON; a missing key makes getString throw
                    // and sends the message to the fallback dialog.
                    if (mgr.isPremium() && !isTraining) {
                        JSONObject json = new JSONObject(notification_data);
                        String occurence_datetime = json.getString("occurence_datetime");
                        String max_intensity_str = json.getString("intensity");
                        String arrival_time_str = json.getString("arrival_time"); //大凡の到着時刻
                        String epicenter_str = json.getString("epicenter");
                        String scale_str = json.getString("max_intensity");
                        String place_name = json.getString("place");
                        String notification_type = json.getString("notification_type");
                        // The JSON's own notification_type can still mark the message as training
                        // after the prefix check.
                        if (notification_type.equals("training")) isTraining = true;

                        NoticeDialog noticeDialog = new NoticeDialog(occurence_datetime, max_intensity_str, arrival_time_str, epicenter_str, scale_str);
                        // Translates the parsed epicenter through the epicenter table, using the
                        // from and to columns named in string resources.
                        String epicenter = mTranslation.get(getString(R.string.epicenter_tbl), getString(R.string.epicenter_from), noticeDialog.getEpicenter(), getString(R.string.epicenter_to));
                        noticeDialog.setEpicenter(epicenter);
                        noticeDialog.setIsTraining(isTraining);
                        noticeDialog.setPlaceName(place_name);
                        seisMapFragment.push(noticeDialog);
                    } else {
                        // Non-premium and training messages are plain text; premium ones have a
                        // place name to split off first.
                        if (mgr.isPremium()) {
                            // The same banner as removed above, for a premium text drill.
                            notification_data = notification_data.replace("[訓練] ※※※これは訓練通知です※※※\n\n", "");
                            //正規表現でplaceを切り抜き
                            Pattern pattern = Pattern.compile("^(.+)に震度(.+)$");
                            Matcher matcher = pattern.matcher(notification_data);
                            matcher.find();
                            if (matcher.matches()) {
                                placeName = matcher.group(1); // 正規表現にマッチした文字列を取得
                                notification_data = notification_data.replaceFirst(placeName + "に", "");
                            }
                        }
                        NoticeDialog noticeDialog = dialogFactory.parse(notification_data);

                        String epicenter = mTranslation.get(getString(R.string.epicenter_tbl), getString(R.string.epicenter_from), noticeDialog.getEpicenter(), getString(R.string.epicenter_to));
                        noticeDialog.setEpicenter(epicenter);
                        noticeDialog.setIsTraining(isTraining);
                        // Place name is set only when the regex found one; an empty placeName
                        // leaves the dialog's default.
                        if (!placeName.equals("")) noticeDialog.setPlaceName(placeName);
                        seisMapFragment.push(noticeDialog);
                    }
                }
                // The map found on screen shows the push now; a new one shows it from its onCreate.
                if (rootFrg != null) seisMapFragment.showAndHideDialogs();
            }
        } catch (Exception e) {
            Log.e("yurekuru", e.getMessage());
            Log.e("yurekuru", "不正なプッシュメッセージ");
            int titleResource = R.string.notice_dialog_title;
            showPushDialog(titleResource, notification_data);
        }
    }

    /**
     * Sets the tab state to the map without a fragment transaction; the caller does the fragment
     * work. The sonae icon is set to default, which removes a badge.
     */
    private void switchMapTab() {
        mMenuIndex = 1;
        final ImageView menuImage1 = (ImageView) findViewById(R.id.btnImage1);
        final ImageView menuImage2 = (ImageView) findViewById(R.id.btnImage2);
        final ImageView menuImage3 = (ImageView) findViewById(R.id.btnImage3);
        final ImageView menuImage4 = (ImageView) findViewById(R.id.btnImage4);

        menuImage1.setImageResource(R.drawable.menu_wave_active);
        menuImage2.setImageResource(R.drawable.menu_home_default);
        menuImage3.setImageResource(R.drawable.menu_notecom_default);
        menuImage4.setImageResource(R.drawable.menu_sonae_default);
    }

    /**
     * Only one push dialog stays open: the previous one is dismissed before the new one is built,
     * and show() returns the dialog kept in the field.
     */
    private void showPushDialog(int title_res, String message) {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(title_res);
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dialogBuilder.create();
        dialog = dialogBuilder.show();
    }

    /**
     * 画面ロック・スリープを解除するメソッド.
     * @param unLock trueで解除、falseでロックする
     */
    private void setUnLockDisplay(boolean unLock) {
        if (unLock) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
    }

    /**
     * A new push cancels the old timer, so the 15 seconds always count from the latest push.
     */
    private void setMyTimer() {
        if (mTimer != null) {
            mTimer.cancel();
        }
        // Daemon timer thread, so it does not keep the process alive.
        mTimer = new Timer(true);
        mTimer.schedule(new TimerTask() {
            // Created when the task is built in setMyTimer, which runs on the UI thread from
            // onNewIntent, so posts return the flag change to that thread.
            private Handler mHandler = new Handler();

            public void run() {
                mHandler.post(new Runnable() {
                    public void run() {
                        setUnLockDisplay(false);
                    }
                });
            }
        }, sScreenLockTime);
    }
}
