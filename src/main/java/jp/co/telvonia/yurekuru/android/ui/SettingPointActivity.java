/*
 * Edits the alert settings of one registered point without saving them. The caller passes the
 * current values in a "tmpSettings" bundle, and the screen shows them as sectioned list rows. The
 * edited values go back in a new "tmpSettings" extra, always with RESULT_CANCELED. initListView
 * builds the sections and flattens their elements into one list shared with SettingsAdapter, and
 * onItemClick opens a picker activity or a radio dialog depending on the row type. Leaving by home
 * or back calls setTmpSettings, which reads the selections back out of the section rows. The
 * delete row resets the values to defaults and closes the screen.
 */
package jp.co.telvonia.yurekuru.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import jp.co.telvonia.yurekuru.android.R;
import jp.co.telvonia.yurekuru.android.model.SettingItemSound;
import jp.co.telvonia.yurekuru.android.model.SettingListElement;
import jp.co.telvonia.yurekuru.android.model.SettingListRowToShowRadioButtonDialog;
import jp.co.telvonia.yurekuru.android.model.SettingListRowToShowSoundDialog;
import jp.co.telvonia.yurekuru.android.model.SettingListRowToStartActivity;
import jp.co.telvonia.yurekuru.android.model.SettingListSection;
import jp.co.telvonia.yurekuru.android.model.SettingManager;

/**
 * 地点の設定画面
 */
@SuppressWarnings("deprecation")
public class SettingPointActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Request code for the municipality picker.
     */
    public static final int REQUEST_CODE_POINT = 0;
    /**
     * Results for this code are handled in onActivityResult: if the user is premium afterwards,
     * the edits are returned and the screen closes.
     */
    public static final int REQUEST_CODE_IN_APP_BILLING = 5;

    /**
     * Flat list of section headers and rows in display order. SettingsAdapter holds this same
     * list, and onItemClick maps a clicked position straight back into it.
     */
    ArrayList<SettingListElement> elements = new ArrayList<SettingListElement>();
    SettingsAdapter adapter;
    SettingListSection sectionIsValidCurrentLocation;
    SettingListSection sectionIntensity;
    SettingListSection sectionMunicipality;
    SettingListSection sectionSound;
    SettingListSection sectionSoundHigh;

    SettingListSection sectionDelete;
    //セクションの色と文字色
    int color = Color.rgb(238, 238, 238);
    /**
     * Default section colours. initListView overwrites both according to premium status before any
     * section is built.
     */
    int textColor = Color.rgb(127, 127, 127);

    String kouboMsg;

    /**
     * True when the point being edited is the current-location point. That point gets an on/off
     * section and no municipality or delete rows.
     */
    private boolean isCurrentLocation;

    /**
     * Volume read from the incoming bundle and handed to both sound rows; it is not written back
     * in setTmpSettings.
     */
    public int mVolume;

    /**
     * 保存していない一時的な地震速報の設定
     */
    private String tmpAddress;

    /**
     * Companion of tmpAddress, read from "sendAddress". The two are replaced together when a
     * municipality is picked and returned together in setTmpSettings.
     */
    private String tmpSendAddress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settinglist);


        WebView wv = new WebView(this);
        String ua=wv.getSettings().getUserAgentString();
        // A user agent containing "Mobile" is treated as a phone and locked to portrait.
        if(ua.indexOf("Mobile") != -1){
            //スマートフォンのみの処理
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }else{
            //タブレットのみの処理
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }


        // kouboMsg must be loaded before initListView, which passes it to both sound rows.
        kouboMsg = getString(R.string.koubo_info);
        putActionBar();

        initListView();

        // 初期状態の結果を設定
        setResult(RESULT_CANCELED, new Intent());
    }

    @Override
    protected void onStart(){
        super.onStart();
        // Premium users get a suffix on the analytics screen name, so the two groups are reported
        // apart.
        String screen_name = "地点設定画面";
        if( new SettingManager(this).isPremium()){
            screen_name += "（課金）";
        }
        mFirebaseAnalytics.setCurrentScreen(this, screen_name, null /* class override */);
    }



    /**
     * リストの初期化
     */
    private void initListView() {
        // The caller must supply this bundle with every key read below. tmpBundle is used without
        // a null check.
        Bundle tmpBundle = getIntent().getBundleExtra("tmpSettings");

        SettingManager manager = new SettingManager(this);
        if(manager.isPremium()){
            //グレーっぽいオレンジ
            color = Color.rgb(253, 222, 164);
            textColor = Color.rgb(127, 127, 127);
        } else {
            //若干薄めのグレー
            color = Color.rgb(238, 238, 238);
            textColor = Color.rgb(127, 127, 127);
        }
        mVolume = tmpBundle.getInt("volume");
        tmpAddress = tmpBundle.getString("address");
        tmpSendAddress = tmpBundle.getString("sendAddress");
        isCurrentLocation = tmpBundle.getBoolean("isCurrentLocation");

        // Sections are appended in display order: the optional current-location switch, the
        // intensity threshold, the optional municipality, the normal sound, the strong-shaking
        // sound, then the delete row.
        if(isCurrentLocation) {
            sectionIsValidCurrentLocation = new SettingListSection(getString(R.string.setting_is_valid_current_location_title), color, textColor);
            sectionIsValidCurrentLocation.addRowToShowRadioButtonDialog(this, tmpBundle.getInt("isValidCurrentLocation"), getResources().getStringArray(R.array.is_valid_current_location_array), 0);
            elements.addAll(sectionIsValidCurrentLocation.getElements());
        }

        sectionIntensity = new SettingListSection(getString(R.string.setting_seismic_intensity_title),color,textColor);
        sectionIntensity.addRowToShowRadioButtonDialog(this, tmpBundle.getInt("seismicIntensity"), getResources().getStringArray(R.array.seisintensity_array), 0, true /* isFirstSectionForEew */ );
        elements.addAll(sectionIntensity.getElements());

        if(!isCurrentLocation){
            sectionMunicipality = new SettingListSection(getString(R.string.setting_address_title),color,textColor);
            // This row opens MunicipalityListActivity. Its name is the address text, and
            // onActivityResult updates it after a pick.
            sectionMunicipality.addRowToStartActivity(this, tmpAddress, MunicipalityListActivity.class, 0);
            elements.addAll(sectionMunicipality.getElements());
        }

        sectionSound = new SettingListSection(getString(R.string.setting_music_title), color, textColor);
        if(manager.isPremium()){
            // Stored sound values are indexes, while the rows work in display order. indexToOrder
            // converts them on the way in, and orderToIndex in setTmpSettings converts them back.
            // Premium users get the premium sound arrays, and the boolean argument is false here
            // and true for the high section.
            sectionSound.addRowToShowSoundDialog(this, SettingItemSound.indexToOrder(tmpBundle.getInt("music")), getResources().getStringArray(R.array.seismusic_array_premium_low), 0, mVolume, kouboMsg, false, this);
        } else {
            sectionSound.addRowToShowSoundDialog(this, SettingItemSound.indexToOrder(tmpBundle.getInt("music")), getResources().getStringArray(R.array.seismusic_array_low), 0, mVolume, kouboMsg, false, this);
        }
        elements.addAll(sectionSound.getElements());


        sectionSoundHigh = new SettingListSection(getString(R.string.setting_music_high_title), color, textColor);
        if(manager.isPremium()){
            sectionSoundHigh.addRowToShowSoundDialog(this, SettingItemSound.indexToOrder(tmpBundle.getInt("musicHigh")), getResources().getStringArray(R.array.seismusic_array_premium_high), 0, mVolume, kouboMsg, true, this);
        } else {
            sectionSoundHigh.addRowToShowSoundDialog(this, SettingItemSound.indexToOrder(tmpBundle.getInt("musicHigh")), getResources().getStringArray(R.array.seismusic_array_high), 0, mVolume, kouboMsg, true, this);
        }
        elements.addAll(sectionSoundHigh.getElements());

        // Only premium users editing a non-current point get the delete section, which has an
        // empty title and -1 colours.
        if(manager.isPremium() && !isCurrentLocation) {
            sectionDelete = new SettingListSection("", -1, -1);
            sectionDelete.addRowToDelete(this, getString(R.string.setting_delete_point_title), 0);
            elements.addAll(sectionDelete.getElements());
        }


        // The adapter gets this same list, so after a row's state changes a call to
        // notifyDataSetChanged is enough to redraw it.
        adapter = new SettingsAdapter(this, elements);
        ListView lv = (ListView) findViewById(android.R.id.list);

        lv.setOnItemClickListener(this);
        lv.setAdapter(adapter);
    }

    /**
     * リストをクリックした時の処理
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        final SettingListElement element = elements.get(position);
        // 削除ボタンの位置
        if(position == 9) {
            resetTmpSetting();
        };
        // Branch order matters. Sound rows are also handled as radio-button rows (they are cast to
        // that type), so the sound test must come first, or sound rows would skip the premium-only
        // check.
        if (element instanceof SettingListRowToStartActivity) {
            Class klass = ((SettingListRowToStartActivity)element).getActivity();
            Intent intent = new Intent(SettingPointActivity.this, klass);
            // The picked municipality comes back in onActivityResult under REQUEST_CODE_POINT.
            startActivityForResult(intent, REQUEST_CODE_POINT);

        }else if(element instanceof SettingListRowToShowSoundDialog){
            // The OK action is attached as the negative button, and cancel is disabled so that
            // back or an outside tap cannot close the dialog.
            AlertDialog.Builder builder = ((SettingListRowToShowRadioButtonDialog)element).buildDialog();

            builder.setNegativeButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    int tmpIndex = ((SettingListRowToShowRadioButtonDialog)element).getTmpIndex();
                    // For non-premium users, a premium-only sound picked in the dialog is rejected
                    // with a toast, and getSetIndex and the list refresh are skipped.
                    if (!new SettingManager(SettingPointActivity.this).isPremium()
                            && SettingItemSound.isPremiumOnly(tmpIndex)) {
                        // 無料版では選択できない音声
                        Toast.makeText(SettingPointActivity.this, R.string.setting_music_toast_premium_only, Toast.LENGTH_LONG).show();
                    } else {
                        ((SettingListRowToShowRadioButtonDialog) element).getSetIndex();
                        dialog.dismiss();
                        // Redraws the list so the row reflects the choice just confirmed.
                        adapter.notifyDataSetChanged();
                    }
                }
            });
            builder.setCancelable(false).create().show();
        }else if(element instanceof SettingListRowToShowRadioButtonDialog){
            AlertDialog.Builder builder = ((SettingListRowToShowRadioButtonDialog)element).buildDialog();
            builder.setNegativeButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    ((SettingListRowToShowRadioButtonDialog)element).getSetIndex();
                    dialog.dismiss();
                    adapter.notifyDataSetChanged();

                }
            });
            builder.setCancelable(false).create().show();

        }
    }

    /**
     * 地震速報の設定画面のアクションバーの設定
     */
    public void putActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.header_close);
        getSupportActionBar().setCustomView(R.layout.actionbar_layout);

        getSupportActionBar().setDisplayShowCustomEnabled(true);

        TextView actionBarTitle = (TextView) findViewById(R.id.action_bar_title);
        actionBarTitle.setText(R.string.setting_eew_title);
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // Home and back both store the edited values as the result before the screen
                // closes, because setResult has to run before finish to reach the caller.
                setTmpSettings();
                finish();
        }

        return true;
    }

    /**
     * Back key: the result is stored first, then super handles the key and closes the activity.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setTmpSettings();
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * tmpSettings
     * 選択されて保存していない時の一時的な保存用の設定を反映させる
     */
    private void setTmpSettings() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();

        // Each section holds its editable row at index 0, and the selections are read from these
        // rows, not from separate fields.
        SettingListRowToShowRadioButtonDialog row_intensity = (SettingListRowToShowRadioButtonDialog)sectionIntensity.getRows().get(0);
        SettingListRowToShowRadioButtonDialog row_sound = (SettingListRowToShowRadioButtonDialog)sectionSound.getRows().get(0);
        SettingListRowToShowRadioButtonDialog row_soundHigh =  (SettingListRowToShowRadioButtonDialog)sectionSoundHigh.getRows().get(0);

        if(isCurrentLocation) {
            // sectionIsValidCurrentLocation exists only for the current-location point, so this
            // key is written only then.
            bundle.putInt("isValidCurrentLocation", ((SettingListRowToShowRadioButtonDialog)sectionIsValidCurrentLocation.getRows().get(0)).getSelectedIndex());
        }
        bundle.putInt("seismicIntensity", row_intensity.getSelectedIndex());
        bundle.putString("address", tmpAddress);
        bundle.putString("sendAddress", tmpSendAddress);
        // orderToIndex turns the row's display order back into the stored index, the reverse of
        // indexToOrder in initListView.
        bundle.putInt("music", SettingItemSound.orderToIndex(row_sound.getSelectedIndex()));
        bundle.putInt("musicHigh", SettingItemSound.orderToIndex(row_soundHigh.getSelectedIndex()));
        intent.putExtra("tmpSettings", bundle);

        // The result code stays RESULT_CANCELED even when values were edited; the values travel
        // only in the "tmpSettings" extra.
        setResult(RESULT_CANCELED, intent);
    }

    /**
     * 選択修正
     */
    private void resetTmpSetting(){
        // Fresh sections replace the edited ones, so setTmpSettings reads the defaults: intensity
        // -1, both sounds at order 0, and both addresses set to the none string. They are not
        // added to elements, since the screen closes right after.
        sectionIntensity = new SettingListSection(getString(R.string.setting_seismic_intensity_title),color,textColor);
        sectionIntensity.addRowToShowRadioButtonDialog(this, -1, getResources().getStringArray(R.array.seisintensity_array), 0);
        sectionSound = new SettingListSection(getString(R.string.setting_music_title), color, textColor);

        sectionSound.addRowToShowSoundDialog(this, 0 ,getResources().getStringArray(R.array.seismusic_array_low), 0, mVolume, kouboMsg, false, this);
        sectionSoundHigh = new SettingListSection(getString(R.string.setting_music_high_title), color, textColor);
        sectionSoundHigh.addRowToShowSoundDialog(this, 0 ,getResources().getStringArray(R.array.seismusic_array_high), 0, mVolume, kouboMsg, true, this);
        tmpAddress = getString(R.string.setting_value_none);
        tmpSendAddress = getString(R.string.setting_value_none);

        setTmpSettings();
        finish();
    }

    public void onDestroy(){
        super.onDestroy();
        // サウンドシステムの状態を元に戻す。
        SettingListRowToShowSoundDialog soundTmp = (SettingListRowToShowSoundDialog)sectionSound.getRows().get(0);
        SettingListRowToShowSoundDialog soundHighTmp =  (SettingListRowToShowSoundDialog)sectionSoundHigh.getRows().get(0);
        soundTmp.revertSoundSystem();
        soundHighTmp.revertSoundSystem();
    }


    /**
     * 地点設定、市区町村選択画面からの結果を受け取る
     */
    @Override
     protected void onActivityResult(int requestCode, int resultCode, Intent intentData) {

        switch(requestCode) {
            case REQUEST_CODE_POINT:
                if (resultCode == RESULT_OK) {
                    // ADDRESS and SEND_ADDRESS from the municipality picker replace both temporary
                    // values; only the display name is shown on the row.
                    String address = intentData.getStringExtra("ADDRESS");
                    String sendAddress = intentData.getStringExtra("SEND_ADDRESS");
                    tmpAddress = address;
                    tmpSendAddress = sendAddress;
                    // sectionMunicipality exists only for non-current points, and only those have
                    // a row that starts the picker.
                    SettingListRowToStartActivity row = (SettingListRowToStartActivity) sectionMunicipality.getRows().get(0);
                    row.setName(tmpAddress);
                    adapter.notifyDataSetChanged();
                }
                break;
            case REQUEST_CODE_IN_APP_BILLING:
                // After billing, a user who is now premium gets the edits returned and the screen
                // closes; otherwise the screen stays open unchanged.
                if(new SettingManager(SettingPointActivity.this).isPremium()) {
                    // 変更を保存して画面を閉じる
                    setTmpSettings();
                    finish();
                }
        }

        super.onActivityResult(requestCode,resultCode,intentData);
    }


}
