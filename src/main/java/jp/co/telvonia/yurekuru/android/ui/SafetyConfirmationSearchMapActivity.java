/*
 * Shows one search result: its details as text and its location on a map. onCreate reads the
 * result from the "result" extra, fills the name, phone, time and comment views at once and
 * requests the map asynchronously. When the map is ready, the camera moves to the corrected
 * coordinates and a marker goes on the raw coordinates; if those are invalid, an error dialog
 * appears instead of the marker.
 */
package jp.co.telvonia.yurekuru.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import jp.co.telvonia.yurekuru.android.R;
import jp.co.telvonia.yurekuru.android.model.SafetyConfirmationToSearchJson;

/**
 * The back arrow and the home item both finish this screen, returning to the result list.
 */
public class SafetyConfirmationSearchMapActivity extends BaseActivity implements OnMapReadyCallback {

    // 地図
    private GoogleMap mGoogleMap;

    // 対象安否確認結果データ
    SafetyConfirmationToSearchJson.SafetyConfirmationData data;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.safety_confirmation_search_map_activity);

        // 検索結果データを受け取る
        data = (SafetyConfirmationToSearchJson.SafetyConfirmationData) getIntent().getSerializableExtra("result");

        // The map request returns before the map exists, so the text views below are filled first
        // and the marker waits for onMapReady.
        initMap();

        // Needs data to be non-null, so the "result" extra must always be supplied by the caller.
        setSafetyConfirmation();

        putActionBar();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports this activity to analytics under its screen name.
        mFirebaseAnalytics.setCurrentScreen(this, "安否確認検索結果詳細画面", null);
    }
    /**
     * 安否情報を表示する
     */
    private void setSafetyConfirmation() {
        // 氏名
        TextView txtName = (TextView) findViewById(R.id.txtName);
        // 電話番号
        TextView txtPhoneNumber = (TextView) findViewById(R.id.txtPhoneNumber);
        // 登録日時
        TextView txtPostedDateTime = (TextView) findViewById(R.id.txtPostedDateTime);
        // コメント
        TextView txtComment = (TextView) findViewById(R.id.txtComment);

        // 氏名セット
        String name = data.getLastName()+ " " + data.getFirstName();
        // Last name first, separated by a single space.
        txtName.setText(name);
        // 電話番号セット
        String phoneNumber = data.getDisplayedPhoneNumber();
        txtPhoneNumber.setText(phoneNumber);
        // 登録日時セット
        String postedDateTime = data.getPostedDateTimeStr();
        txtPostedDateTime.setText(postedDateTime);
        // コメントセット
        String comment = data.getComment();
        txtComment.setText(comment);
    }
    /**
     * Skips the request once a map has been delivered.
     */
    private void initMap() {
        if (mGoogleMap == null) {
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
        }
    }
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The camera and marker can only be set here, because mGoogleMap is null until this
        // callback.
        mGoogleMap = googleMap;

        // マップツールバーを無効にする
        mGoogleMap.getUiSettings().setMapToolbarEnabled(false);

        // ズーム範囲
        mGoogleMap.setMaxZoomPreference(13.0f);

        // カメラを補正後の座標に移動する
        moveCamera(data.getLatCorrected(), data.getLonCorrected());

        // The marker uses the raw coordinates, while the camera above uses the corrected ones, so
        // the two need not coincide.
        setAnnotation();
    }
    /**
     * Zoom 10 is closer than the root map's 4, since only one person is shown.
     */
    private void moveCamera(double lat, double lng) {
        // カメラを移動させる
        CameraPosition position = new CameraPosition.Builder()
                .target(new LatLng(lat, lng)) // 座標
                .zoom(10.0f)// ズーム
                .bearing(0.0f)// 角度
                .tilt(0.0f)// 視野角
                .build();
        mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));
    }
    /**
     * Adds one marker for the result, or shows the location error when either coordinate is -1000
     * or below.
     */
    private void setAnnotation() {
        MarkerOptions markerOptions = new MarkerOptions();

        // 座標取得
        double lat = data.getLat();
        double lng = data.getLon();

        // 座標が-1000以下（無効値）ならアノテーションを追加しない
        if (lat > -1000 && lng > -1000) {
            LatLng latLng = new LatLng(lat, lng);
            markerOptions.position(latLng);

            // 安否情報アイコン設定
            markerOptions.icon(BitmapDescriptorFactory.fromResource(data.getSafetyConfirmation().mapIcon()));
            // アンカー設定
            markerOptions.anchor(0.5f, 0.5f);

            // マーカー追加
            mGoogleMap.addMarker(markerOptions);
        } else {
            // 座標が無効な場合メッセージ表示
            showLocationError();
        }
    }
    /**
     * Only reports the missing location; the details and map stay visible.
     */
    private void showLocationError() {
        try {
            android.app.AlertDialog.Builder dlgAlert  = new android.app.AlertDialog.Builder(this);
            dlgAlert.setTitle(R.string.safety_confirmation_result_map_location_error_title);
            dlgAlert.setMessage(R.string.safety_confirmation_result_map_location_error_message);
            dlgAlert.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // ダイアログを消す
                    dialog.dismiss();
                }
            });
            dlgAlert.create();
            dlgAlert.show();
        } catch (Exception e) {
            Log.e("Error:", e.toString());
        }
    }
    /**
     * Uses a back arrow instead of the root screen's close icon.
     */
    private void putActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setCustomView(R.layout.actionbar_white_layout);
            actionBar.setDisplayShowCustomEnabled(true);

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.header_back_white);

            TextView title = (TextView) findViewById(R.id.action_bar_title);
            title.setText(R.string.safety_confirmation_map_title);
        }
    }
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        // Every item counts as handled; only home finishes the activity.
        return true;
    }
}
