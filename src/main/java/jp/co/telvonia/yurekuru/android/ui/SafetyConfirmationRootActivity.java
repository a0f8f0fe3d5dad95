/*
 * Shows safety-confirmation posts as markers on a Google map and lets the user post their own
 * status, search posts by keyword and refresh the map. onCreate wires the legend, success balloon
 * and refresh button, then asks for the map asynchronously. onMapReady finishes setup, creates the
 * SafetyConfirmationManager, registers this activity on the safety-confirmation bus and starts the
 * first fetch. Each manager call is answered through the bus in onEvent, which dismisses the
 * shared progress dialog and either redraws the markers or opens the search results list. A
 * finished post comes back through onActivityResult and shows the success balloon with a tweet
 * option.
 */
package jp.co.telvonia.yurekuru.android.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import jp.co.telvonia.yurekuru.android.R;
import jp.co.telvonia.yurekuru.android.model.SafetyConfirmationManager;
import jp.co.telvonia.yurekuru.android.model.SafetyConfirmationToGetJson;
import jp.co.telvonia.yurekuru.android.model.SafetyConfirmationToSearchJson;
import jp.co.telvonia.yurekuru.android.util.Constants;
import jp.co.telvonia.yurekuru.android.util.SafetyConfirmationBusManager;

/**
 * 安否確認ルート画面
 */

public class SafetyConfirmationRootActivity extends BaseActivity implements OnMapReadyCallback {
    // 位置情報
    private double LAT = Constants.INITIAL_LAT;
    /**
     * Together with LAT, this is the camera centre used once in onMapReady; nothing in this class
     * changes either value.
     */
    private double LNG = Constants.INITIAL_LON;

    // 地図
    private GoogleMap mGoogleMap;

    // 凡例
    private RelativeLayout rltLegend;
    /**
     * Index 0 is the safety icon and index 1 the damaged icon; setLayouts maps them to posting
     * types 1 and 2.
     */
    private List<ImageView> legendIcons;

    // 登録完了
    private RelativeLayout rltSuccessPosting;
    /**
     * Set from the "tweet" extra of a successful posting result and read when the tweet button in
     * the success balloon is pressed.
     */
    private String tweetMessage;

    // アノテーション情報配列
    private ArrayList<Marker> markers = new ArrayList<>();

    // 検索フィールド
    private InputMethodManager inputMethodManager;
    /**
     * This field and inputMethodManager are only assigned in setEditArea, which runs from
     * onMapReady, so clearEditArea depends on the map having loaded.
     */
    private EditText editText;

    // プログレス
    private ProgressDialog mProgressDialog;

    // APIマネージャ
    private SafetyConfirmationManager manager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before setLayouts, because every findViewById there looks up
        // views in it.
        setContentView(R.layout.safety_confirmation_root_activity);

        setLayouts();

        // The map loads asynchronously, so the action bar title, search field, manager and first
        // fetch are all set up later in onMapReady.
        initMap();

        // ステータスバーを黒にする
        getWindow().setStatusBarColor(Color.BLACK);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports this activity to analytics under its screen name each time it becomes visible.
        mFirebaseAnalytics.setCurrentScreen(this, "安否確認メイン画面", null);
    }
    /**
     * Wires only the views that work without the map; the search field is wired later in
     * setEditArea.
     */
    private void setLayouts() {
        rltLegend = (RelativeLayout) findViewById(R.id.rltLegend);

        // 凡例アイコンのonClickListener
        legendIcons = new ArrayList<>();
        legendIcons.add((ImageView) findViewById(R.id.imgLegendSafety));
        legendIcons.add((ImageView) findViewById(R.id.imgLegendDamaged));
        // The loop index becomes the posting type passed to displayPostingView, so tapping
        // imgLegendDamaged (index 1) opens the posting screen with id 2.
        for (int i = 1; i <= 2; i++){
            final int id = i;
            legendIcons.get(i-1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    displayPostingView(id);
                }
            });
        }

        // 登録完了フキダシ
        rltSuccessPosting = (RelativeLayout) findViewById(R.id.rltSuccessPosting);

        // OK
        findViewById(R.id.btnSuccessPostingOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rltSuccessPosting.setVisibility(View.GONE);
            }
        });

        // ツイート
        findViewById(R.id.btnSuccessPostingTweet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rltSuccessPosting.setVisibility(View.GONE);

                // メッセージ
                String tweetMessage = SafetyConfirmationRootActivity.this.tweetMessage;
                // ハッシュタグ
                String hashtag1 = getString(R.string.safety_confirmation_hashtag1);
                String hashtag2 = getString(R.string.safety_confirmation_hashtag2);
                // テキスト
                String text = "http://twitter.com/share?text=" + Uri.encode(tweetMessage) + "&hashtags=" + hashtag1 + "," + hashtag2;
                // Only the message is URL-encoded; the two hashtags are joined with a comma as
                // they are, e.g. a message "a b" gives text=a%20b. ACTION_VIEW opens the link in
                // whatever app handles it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(text));
                startActivity(intent);
            }
        });

        // 更新
        findViewById(R.id.rltRefresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is stored in the shared field so that onEvent can dismiss it through
                // dismissLoadDialog when the response arrives.
                mProgressDialog = new ProgressDialog(SafetyConfirmationRootActivity.this);
                mProgressDialog.setMessage(getText(R.string.dialog_progress_loading));
                mProgressDialog.setIndeterminate(false);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.show();

                // manager is only assigned in onMapReady. Before that, the first fetch that
                // onMapReady starts answers this dialog.
                if (manager != null) request();
            }
        });
    }
    /**
     * Request code 1 is the one onActivityResult checks; the "id" extra is 1 for safety and 2 for
     * damaged, from the legend loop in setLayouts.
     */
    private void displayPostingView(int id) {
        // 投稿画面を開き、結果を受け取る
        Intent intent = new Intent(this, PostingSafetyConfirmationActivity.class);

        // 投稿種類を渡す
        intent.putExtra("id", id);

        startActivityForResult(intent, 1);
    }
    /**
     * Runs only from onMapReady; onEvent later swaps the text of the same action_bar_title view
     * between the normal and error titles.
     */
    private void setActionBarTitle() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setCustomView(R.layout.actionbar_white_layout);
            actionBar.setDisplayShowCustomEnabled(true);

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.header_close_white);

            TextView title = (TextView) findViewById(R.id.action_bar_title);
            title.setText(R.string.safety_confirmation_root_title);
        }
    }
    /**
     * The guard stops a second async map request once the map has already been delivered.
     */
    private void initMap() {
        if (mGoogleMap == null) {
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
        }
    }
    /**
     * The order matters: the manager must exist and the activity must be on the bus before
     * request(), or the first response would have no subscriber and the refresh button's null
     * check would still skip.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;

        // マップツールバーを無効にする
        mGoogleMap.getUiSettings().setMapToolbarEnabled(false);

        // ズーム範囲
        mGoogleMap.setMaxZoomPreference(13.0f);

        // 凡例高さを考慮
        if (rltLegend.getLayoutParams().width < 0) {
            // A negative width is one of the layout constants (MATCH_PARENT or WRAP_CONTENT), not
            // a pixel size; only then is the map's bottom padded by 80dp, e.g. 240 px at density
            // 3.0.
            mGoogleMap.setPadding(0, 0, 0, pxFromDp(80.0f));
        }

        // カメラをデフォルトロケーションに移動する
        moveCamera(LAT, LNG);

        // The title is set only here, so it stays empty until the map is ready.
        setActionBarTitle();

        // Until this runs, the search field has no listener and the IME search action does
        // nothing.
        setEditArea();

        // WebViewのUA取得
        WebView webView = new WebView(this);
        WebSettings webSettings = webView.getSettings();
        // A throwaway WebView is created only to read the device's default browser user agent.
        String userAgent = webSettings.getUserAgentString();

        // UAに"Mobile"が含まれればスマホとみなして縦固定、それ以外は回転可
        if (userAgent.indexOf("Mobile") != -1) {
            // Phones are locked to portrait; tablets, whose user agent lacks "Mobile", follow the
            // sensor and user setting.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        // 安否確認取得
        manager = new SafetyConfirmationManager(this);

        // イベント受取
        SafetyConfirmationBusManager.getBus().register(this);
        // The result comes back through the bus to onEvent and draws the first markers.
        request();
    }
    /**
     * Called from onMapReady, so search always has a manager to call.
     */
    private void setEditArea() {
        // EditText
        editText = (EditText) findViewById(R.id.editSearch);
        // Return Key押下
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action starts a request; other IME actions are swallowed by the
                // return below.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    Editable editable = editText.getEditableText();
                    // An empty keyword does nothing: no dialog appears and the text stays in the
                    // field.
                    if (editable != null) {
                        // 検索キーワード
                        String keyword =  editable.toString();
                        // 検索
                        if (keyword != null && !keyword.equals("")) {
                            // InputMethod画面を閉じる
                            clearEditArea();

                            // Progress
                            mProgressDialog = new ProgressDialog(SafetyConfirmationRootActivity.this);
                            mProgressDialog.setMessage(getText(R.string.dialog_progress_searching));
                            mProgressDialog.setIndeterminate(false);
                            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            // The dialog is shown before the request so that a fast response still
                            // finds it to dismiss.
                            mProgressDialog.show();

                            // リクエスト
                            search(keyword);
                        }
                    }
                }
                // Returning true for every action keeps the default IME handling from running.
                return true;
            }
        });

        // キャンセルボタン
        Button cancel = (Button) findViewById(R.id.btnCancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearEditArea();
            }
        });

        // InputMethodManagerを取得
        inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
    }
    /**
     * Also runs right before each search, so the keyword is cleared from the field while the
     * request is in flight.
     */
    private void clearEditArea() {
        editText.setText("");
        editText.clearFocus();
        // InputMethod画面を閉じる
        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }
    /**
     * Asynchronous; the answer arrives in onEvent as a SafetyConfirmationToSearchJson. It needs
     * manager, which exists only after onMapReady.
     */
    private void search(String keyword) {
        // 安否確認検索
        manager.searchSafetyConfirmation(keyword);
    }
    /**
     * Asynchronous; the answer arrives in onEvent as a SafetyConfirmationToGetJson. It needs
     * manager, which exists only after onMapReady.
     */
    private void request() {
        // 安否確認取得
        manager.requestSafetyConfirmationMapJson();
    }
    /**
     * dp -> px変換
     */
    private int pxFromDp(final double dpValue) {
        // Adding 0.5 before the int cast rounds to the nearest pixel, e.g. 80dp at density 2.625
        // gives 210.5, stored as 210.
        return (int) (dpValue * getResources().getDisplayMetrics().density + 0.5f);
    }
    /**
     * Zoom 4 gives a wide view, so markers across a large area are visible at once.
     */
    private void moveCamera(double lat, double lng) {
        // カメラを移動させる
        CameraPosition position = new CameraPosition.Builder()
                .target(new LatLng(lat, lng)) // 座標
                .zoom(4.0f)// ズーム
                .bearing(0.0f)// 角度
                .tilt(0.0f)// 視野角
                .build();
        mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));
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
        // Every item counts as handled; only home closes the screen.
        return true;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result without data is ignored, so the balloon stays hidden even on RESULT_OK.
        if (data == null) {
            return;
        }

        // Request code 1 matches displayPostingView; a cancelled post leaves the balloon hidden.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // 登録完了
            rltSuccessPosting.setVisibility(View.VISIBLE);

            // ツイートメッセージ
            tweetMessage = data.getStringExtra("tweet");
        }
    }
    /**
     * Takes Object, so every event posted on this bus reaches it; types other than the two handled
     * below are ignored.
     */
    @Subscribe
    public void onEvent(final Object response) {
        // Moves the view changes onto the main thread, whichever thread posted the event.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 安否情報GETコールバック
                if (response instanceof SafetyConfirmationToGetJson) {
                    SafetyConfirmationToGetJson res = (SafetyConfirmationToGetJson) response;
                    if (res.getIsError()) {
                        dismissLoadDialog();

                        TextView title = (TextView) findViewById(R.id.action_bar_title);
                        // On error the title shows the error text and the existing markers stay on
                        // the map.
                        title.setText(R.string.safety_confirmation_root_error);
                    } else {
                        dismissLoadDialog();

                        TextView title = (TextView) findViewById(R.id.action_bar_title);
                        // Restores the normal title, which may still hold the error text from an
                        // earlier failed fetch.
                        title.setText(R.string.safety_confirmation_root_title);

                        // アノテーション追加
                        ArrayList<SafetyConfirmationToGetJson.SafetyConfirmationData> safetyConfirmationDataList = res.getSafetyConfirmationDataList();
                        setAnnotations(safetyConfirmationDataList);
                    }
                }
                // 安否情報検索コールバック
                else if (response instanceof SafetyConfirmationToSearchJson) {
                    SafetyConfirmationToSearchJson res = (SafetyConfirmationToSearchJson) response;
                    if (res.getIsError()) {
                        dismissLoadDialog();

                        showSearchError();
                    } else {
                        dismissLoadDialog();

                        // 検索結果一覧画面へ遷移
                        ArrayList<SafetyConfirmationToSearchJson.SafetyConfirmationData> safetyConfirmationDataList = res.getSafetyConfirmationDataList();
                        Intent intent = new Intent(SafetyConfirmationRootActivity.this, SafetyConfirmationSearchResultsActivity.class);
                        // The list goes as a serializable extra under "results", the key
                        // SafetyConfirmationSearchResultsActivity reads.
                        intent.putExtra("results", safetyConfirmationDataList);
                        SafetyConfirmationRootActivity.this.startActivity(intent);
                    }
                }
            }
        });
    }
    /**
     * The null check covers the first fetch from onMapReady, which runs without any dialog unless
     * refresh was pressed before the map loaded.
     */
    private void dismissLoadDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
    /**
     * Replaces all markers with the new list. The single MarkerOptions is reused, but position,
     * icon and anchor are all set again for each entry, so none of an earlier entry's values
     * remain.
     */
    private void setAnnotations(ArrayList<SafetyConfirmationToGetJson.SafetyConfirmationData> dataList) {
        MarkerOptions markerOptions = new MarkerOptions();

        // 以前のマーカーを削除する
        if (markers != null && markers.size() > 0) {
            // The old markers are removed first, so a refresh never leaves a stale marker behind.
            for (Marker marker : markers) {
                marker.remove();
            }
            markers.clear();
        }

        for (SafetyConfirmationToGetJson.SafetyConfirmationData data : dataList) {
            // 座標取得
            double lat = data.getLat();
            double lng = data.getLon();

            // 座標が-1000以下（無効値）ならアノテーションを追加しない
            if (lat > -1000 && lng > -1000) {
                // Only entries with both coordinates above -1000 get a marker; e.g. lat 35.0 with
                // lng -1000 is skipped.
                LatLng latLng = new LatLng(lat, lng);
                markerOptions.position(latLng);

                // 安否情報のアイコン設定
                markerOptions.icon(BitmapDescriptorFactory.fromResource(data.getSafetyConfirmation().mapIcon()));
                // アンカー設定
                markerOptions.anchor(0.5f, 0.5f);

                // マーカー追加
                Marker marker = mGoogleMap.addMarker(markerOptions);

                // 以前のマーカーを削除用に格納
                markers.add(marker);
            }
        }
    }
    /**
     * Tells the user the keyword search failed; the dialog only dismisses itself.
     */
    private void showSearchError() {
        try {
            android.app.AlertDialog.Builder dlgAlert  = new android.app.AlertDialog.Builder(this);
            dlgAlert.setTitle(R.string.safety_confirmation_search_error_title);
            dlgAlert.setMessage(R.string.safety_confirmation_search_error_message);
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
            // A failure to build or show the dialog is only logged, and the screen stays as it is.
            Log.e("Error:", e.toString());
        }
    }
    @Override
    public void onDestroy() {
        // After this the activity receives no further bus events.
        super.onDestroy();

        // Pairs with the registration in onMapReady, which also sets manager.
        if (manager != null) SafetyConfirmationBusManager.getBus().unregister(this);
    }
}
