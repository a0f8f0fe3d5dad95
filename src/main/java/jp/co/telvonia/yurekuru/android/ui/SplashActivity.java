/*
 * Runs the splash screen's startup sequence. onCreate starts RegistrationIntentService when Google
 * Play Services is available, then reaches running() either directly or after the notification
 * permission request returns. running() reads the "setting" preferences and picks one path: ATP
 * launch, first-run dialog, or usual start. The usual start applies one-time address renames and
 * may show a status bar or update notice. Every path that does not open the tutorial ends in
 * changeScreen, which posts SplashHandler to open MenuActivity after 2000 ms. The isOpenFromAtp
 * field carries the chosen path to that delayed callback, and a single Editor is shared down the
 * call chain.
 */
package jp.co.telvonia.yurekuru.android.ui;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.Locale;

import jp.co.telvonia.yurekuru.android.R;
import jp.co.telvonia.yurekuru.android.RegistrationIntentService;
import jp.co.telvonia.yurekuru.android.model.SettingManager;

public class SplashActivity extends BaseSplashActivity {
    /**
     * Reset in running and set only by setOpenFromAtp. SplashHandler reads it when the delayed
     * launch fires to decide whether to forward the launch intent's data URI.
     */
    private boolean isOpenFromAtp;
    private static final String KEY_LAST_LAUNCHED_VERSION_CODE = "LAST_LAUNCHED_VERSION_CODE";
    /**
     * Launches whose stored last version code is below this run the manner-mode check. The read
     * default is this value minus one, so an install with no stored code counts as older and is
     * checked.
     */
    private static final int VERSION_APPLIED_MANNER_MODE_SOUND_NOTICE = 104;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash_activity);

        // When the availability result is anything other than SUCCESS, registration is skipped and
        // startup continues unchanged.
        if (checkPlayServices()) {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }

        // POST_NOTIFICATIONS 許可をリクエスト
        int permissionState = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.POST_NOTIFICATIONS);
        if (permissionState == PackageManager.PERMISSION_GRANTED) {
            // 既に許可されていれば、アプリ実行中の処理へ
            running();
        } else {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // 許可がなければ、許可をリクエストする
                requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 1000);
            } else {
                // アプリ実行中の処理へ
                running();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Startup never blocks on the answer. Granted, denied and an empty grantResults (a
        // cancelled request) all lead to running().
        switch (requestCode) {
            case 1000:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // 許可された場合
                        running();
                    } else {
                        // 許可されなかった場合
                        running();
                    }
                    break;
                }
        }
    }

    private void running(){
        // 参照
        SharedPreferences setPref = getSharedPreferences("setting",MODE_PRIVATE);
        SharedPreferences.Editor editor = setPref.edit();
        // These defaults make a fresh install take the first-run path with both conversions still
        // pending.
        boolean isFirstRunning = setPref.getBoolean("isFirstRunning",true);
        boolean shouldMessageForStatusBar = setPref.getBoolean("shouldMessageForStatusBar", true);
        boolean isUpdated3_0 = setPref.getBoolean("isUpdated3_0", false);
        boolean isConvertTakizawa = setPref.getBoolean("isConvertTakizawa", false);
        boolean isConvertCity2019 = setPref.getBoolean("isConvertCity2019", false);

        // マナーモード対策のための通知チェック
        boolean showDialog = false;
        int lastLaunchedVersion = setPref.getInt(KEY_LAST_LAUNCHED_VERSION_CODE, VERSION_APPLIED_MANNER_MODE_SOUND_NOTICE - 1);
        if (lastLaunchedVersion < VERSION_APPLIED_MANNER_MODE_SOUND_NOTICE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                SettingManager mSM = new SettingManager(this);
                int ringtoneMode = mSM.getMannerMode();
                // Only a getMannerMode result of 0 combined with missing notification policy
                // access sets showDialog. That forces the first-run dialog even for existing
                // users.
                if(ringtoneMode == 0) {
                    NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                    boolean isRightSetting = notificationManager.isNotificationPolicyAccessGranted();
                    if (!isRightSetting) {
                        showDialog = true;
                    }
                }
            }
        }
        // Recorded on every launch, before any branch, with apply. The branches later commit the
        // same editor again.
        editor.putInt(KEY_LAST_LAUNCHED_VERSION_CODE, jp.co.telvonia.yurekuru.android.util.Utility.getVersionCode(this)).apply();

        //遷移
        isOpenFromAtp = false;
        // Order sets priority: an ATP intent beats first run or showDialog, which beats the usual
        // start. Address conversions run only on the usual start.
        if (Utility.isMatchAtpSettingUrl(getIntent())) {
            setOpenFromAtp(isFirstRunning, editor);
        } else if (isFirstRunning || showDialog) {
            setFirstRunning(editor);
        } else {
            // Each conversion sets its own flag when done, so it runs at most once per install.
            if(!isConvertTakizawa){
                convertTakizawa(editor);
            }
            if(!isConvertCity2019){
                convertCity2019(editor);
            }
            setUsualRunning(shouldMessageForStatusBar, isUpdated3_0, editor);
        }

        // userAgentを調べ，モバイル用(iPhone, Androidが含まれる)かタブレット用かを判定
        WebView wv = new WebView(this);
        // The WebView is built only to read the default user agent. A "Mobile" substring locks the
        // screen to portrait; otherwise orientation is left free.
        String userAgent = wv.getSettings().getUserAgentString();

        if (userAgent.indexOf("Mobile") != -1) {
            // iPhone/Androidの場合，画面の方向を縦固定にする（横にしても横向きにならない）
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            // タブレットのときは，画面の向きを固定しない
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * Google Play Services が利用可能かチェック
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        return resultCode == ConnectionResult.SUCCESS;
    }

    /**
     * 遷移処理 from ATP
     * @param isFirstRunning
     * @param editor
     */
    private void setOpenFromAtp(boolean isFirstRunning, Editor editor){
        // ATPからの遷移
        isOpenFromAtp = true;
        // ATP launches skip the first-run dialog but still clear the first-run flag and mark the
        // update as seen. Later launches then take the usual path.
        if (isFirstRunning) {
            editor.putBoolean("isFirstRunning", false);
            editor.putBoolean("isUpdated3_0", true);
            editor.commit();
        }
        changeScreen();
    }

    /**
     * 遷移処理 from 起動
     */
    private void setFirstRunning(final Editor editor){
        // 初回起動時の遷移
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // 確認メッセージの設定
        builder.setMessage(getString(R.string.first_message));

        // okボタンの設定
        builder.setPositiveButton(R.string.button_ok,
                new DialogInterface.OnClickListener(){
                    public void onClick( DialogInterface dialog, int which) {
                        changeScreen();
                        // Writes isFirstRunning back to true, replacing the false committed when
                        // the dialog was shown. The next launch therefore takes the first-run path
                        // again.
                        editor.putBoolean("isFirstRunning",true).commit();
                        //確認ダイアログの破棄
                        dialog.dismiss();
                    }
                });

        // チュートリアルボタンの設定
        builder.setNegativeButton(R.string.button_check,
                new DialogInterface.OnClickListener(){
                    public void onClick( DialogInterface dialog, int which) {
                        // The check button skips the 2000 ms delay. It opens MenuActivity, then
                        // WebViewActivity above it with the tutorial url and title extras, and
                        // finishes the splash.
                        dialog.dismiss();

                        // メニュー画面に遷移
                        Intent settingIntent = new Intent(getApplication(), MenuActivity.class);
                        startActivity(settingIntent);
                        // チュートリアル画面表示
                        Intent webIntent = new Intent(getApplicationContext(), WebViewActivity.class);
                        webIntent.putExtra("url", SplashActivity.this.getString(R.string.url_tutorial));
                        webIntent.putExtra("title", getString(R.string.info_tutorial));
                        startActivity(webIntent);
                        finish();
                    }
                });

        // アラートの作成と表示
        builder.setCancelable(false).create().show();

        // show() returns at once, so these values are committed while the dialog is still open;
        // only a button press can leave the non-cancelable dialog. Marking the update and status
        // bar notices as seen keeps the usual path from showing them after first run.
        editor.putBoolean("isFirstRunning",false);
        editor.putBoolean("isUpdated3_0",true);
        // ステータスバー通知メッセージを表示するか否かのフラグをfalseに
        editor.putBoolean("shouldMessageForStatusBar", false);

        // The showedAndroid10 flag is written only on Android 10 or later and is not read in this
        // class.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10 以降は showedAndroid10 を立てる
            editor.putBoolean("showedAndroid10",true);
        }
        // コミット
        editor.commit();
    }

    /**
     * 遷移処理 from 起動
     */
    private void setUsualRunning(boolean shouldMessageForStatusBar, boolean isUpdated3_0, final Editor editor){
        // 通常の起動時の遷移
        //通常時の通知
        if (shouldMessageForStatusBar) {
            // The status bar notice takes precedence. showMessageForStatusBar also sets
            // isUpdated3_0, so the update dialog never follows it.
            showMessageForStatusBar(editor);
        } else if(!isUpdated3_0) {
            //3.0アップデート時の通知
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            // 確認メッセージの設定
            builder.setMessage(getString(R.string.update_message));

            // okボタンの設定
            builder.setPositiveButton(R.string.button_ok,
                        new DialogInterface.OnClickListener(){
                            public void onClick( DialogInterface dialog, int which) {
                                changeScreen();
                                dialog.dismiss();
                            }
                        });

            // チュートリアルボタンの設定
            builder.setNegativeButton(R.string.button_check,
                new DialogInterface.OnClickListener(){
                    public void onClick( DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // メニュー画面に遷移
                        Intent settingIntent = new Intent(getApplication(), MenuActivity.class);
                        startActivity(settingIntent);
                        // チュートリアル画面表示
                        Intent webIntent = new Intent(getApplicationContext(), WebViewActivity.class);
                        webIntent.putExtra("url", SplashActivity.this.getString(R.string.url_tutorial));
                        webIntent.putExtra("title", getString(R.string.info_tutorial));
                        startActivity(webIntent);
                        finish();
                    }
                });

            // アラートの作成と表示
            builder.setCancelable(false).create().show();

            // Committed right after show, so the update dialog appears once whichever button is
            // pressed.
            editor.putBoolean("isUpdated3_0",true).commit();
        }
        //通常遷移
        else {
            changeScreen();
        }
    }

    private void convertTakizawa(final Editor editor){
        // 岩手県岩手郡滝沢村 -> 岩手県滝沢市, Takizawa, Iwate
        convertCity(editor, "address", "send_address", "岩手県岩手郡滝沢村",  "岩手県滝沢市", "Takizawa, Iwate");
        convertCity(editor, "address_1", "send_address_1", "岩手県岩手郡滝沢村",  "岩手県滝沢市", "Takizawa, Iwate");
        convertCity(editor, "address_2", "send_address_2", "岩手県岩手郡滝沢村",  "岩手県滝沢市", "Takizawa, Iwate");
        convertCity(editor, "address_3", "send_address_3", "岩手県岩手郡滝沢村",  "岩手県滝沢市", "Takizawa, Iwate");
        convertCity(editor, "address_current_location", "send_address_current_location", "岩手県岩手郡滝沢村",  "岩手県滝沢市", "Takizawa, Iwate");
        // コミット
        editor.putBoolean("isConvertTakizawa",true).commit();
    }

    private void convertCity2019(final Editor editor){
        // Each of the ten convertCity calls stages writes on the shared editor, and the final
        // commit saves them together with the flag.
        getSharedPreferences("setting",MODE_PRIVATE);
        // 宮城県黒川郡富谷町 -> 宮城県富谷市, Tomiya, Miyagi
        convertCity(editor, "address", "send_address", "宮城県黒川郡富谷町",  "宮城県富谷市", "Tomiya, Miyagi");
        // 福岡県筑紫郡那珂川町 -> 福岡県那珂川市, Nakagawa, Fukuoka
        convertCity(editor, "address", "send_address", "福岡県筑紫郡那珂川町",  "福岡県那珂川市", "Nakagawa, Fukuoka");
        convertCity(editor, "address_1", "send_address_1", "宮城県黒川郡富谷町",  "宮城県富谷市", "Tomiya, Miyagi");
        convertCity(editor, "address_1", "send_address_1", "福岡県筑紫郡那珂川町",  "福岡県那珂川市", "Nakagawa, Fukuoka");
        convertCity(editor, "address_2", "send_address_2", "宮城県黒川郡富谷町",  "宮城県富谷市", "Tomiya, Miyagi");
        convertCity(editor, "address_2", "send_address_2", "福岡県筑紫郡那珂川町",  "福岡県那珂川市", "Nakagawa, Fukuoka");
        convertCity(editor, "address_3", "send_address_3", "宮城県黒川郡富谷町",  "宮城県富谷市", "Tomiya, Miyagi");
        convertCity(editor, "address_3", "send_address_3", "福岡県筑紫郡那珂川町",  "福岡県那珂川市", "Nakagawa, Fukuoka");
        convertCity(editor, "address_current_location", "send_address_current_location", "宮城県黒川郡富谷町",  "宮城県富谷市", "Tomiya, Miyagi");
        convertCity(editor, "address_current_location", "send_address_current_location", "福岡県筑紫郡那珂川町",  "福岡県那珂川市", "Nakagawa, Fukuoka");
        // コミット
        editor.putBoolean("isConvertCity2019",true).commit();
    }

    private void convertCity(final Editor editor, String addressKey, String sendAddressKey, String oldCity, String newCityJa, String newCityEn){
        SharedPreferences setPref = getSharedPreferences("setting",MODE_PRIVATE);
        // Missing keys fall back to the setting_value_none string. The checks below compare
        // against the literals "未設定" and "Not set".
        String address = setPref.getString(addressKey, getText(R.string.setting_value_none).toString());
        String send_address = setPref.getString(sendAddressKey, getText(R.string.setting_value_none).toString());

        // 住所が未設定、または送信用住所が設定済みなら送信用住所で判定する
        String target = address;
        // Examples: an address of "未設定" uses send_address whatever it holds. A set address with
        // send_address "Not set" uses address. When both are set, send_address wins.
        if (address.equals("未設定") || address.equals("Not set")
                || !(send_address.equals("未設定") || send_address.equals("Not set"))) {
            target = send_address;
        }

        // Only an exact match rewrites anything. Writes are staged on the editor and committed by
        // the caller.
        if(target.equals(oldCity)){
            Locale locale = Locale.getDefault();
            // With a Japanese locale or Japanese language, both keys get the Japanese name.
            // Otherwise the display key gets the English name, while the send key always keeps the
            // Japanese one.
            if (locale.equals(Locale.JAPAN) ||
                    locale.getLanguage().equals(Locale.JAPAN.getLanguage())) {
                editor.putString(addressKey, newCityJa);
                editor.putString(sendAddressKey, newCityJa);
            } else {
                editor.putString(addressKey, newCityEn);
                editor.putString(sendAddressKey, newCityJa);
            }
        }
    }

    /**
     * 起動画面からの遷移遅延
     */
    class SplashHandler implements Runnable {
        public void run() {
            Intent mainIntent = new Intent(getApplication(), MenuActivity.class);
            if (isOpenFromAtp) {
                // The current intent's data is passed on only for ATP launches, so MenuActivity
                // receives the link that opened the app.
                mainIntent.setData(getIntent().getData());
            }
            startActivity(mainIntent);
            finish();
        }
    }

    /**
     * 画面変更 2000 ms
     */
    private void changeScreen() {
        Handler handler = new Handler();
        // A Handler created on the main thread runs SplashHandler there. Nothing removes the
        // callback, so it fires after 2000 ms even if the activity has already finished.
        handler.postDelayed(new SplashHandler(), 2000);
    }

    /**
     * ステータスバーの通知
     * @param editor
     */
    private void showMessageForStatusBar(final Editor editor) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // 確認メッセージの設定
        builder.setMessage(getString(R.string.status_bar_message));
        // okボタンの設定
        builder.setPositiveButton(R.string.button_ok,
                new DialogInterface.OnClickListener(){
                    public void onClick( DialogInterface dialog, int which) {
                        changeScreen();
                        dialog.dismiss();
                    }
                });
        builder.setCancelable(false).create().show();
        // Both flags are staged as soon as the dialog is shown, so the notice appears once. Only
        // the second put is followed by commit, which saves both.
        editor.putBoolean("shouldMessageForStatusBar",false);
        editor.putBoolean("isUpdated3_0",true).commit();
    }

}
