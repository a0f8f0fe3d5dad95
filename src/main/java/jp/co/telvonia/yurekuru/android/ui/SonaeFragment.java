package jp.co.telvonia.yurekuru.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.telvonia.yurekuru.android.R;
import jp.co.telvonia.yurekuru.android.model.ContentImageManager;
import jp.co.telvonia.yurekuru.android.model.RequestContentCatchCopyJson;
import jp.co.telvonia.yurekuru.android.model.RequestContentImage;
import jp.co.telvonia.yurekuru.android.model.RequestContentNumberJson;
import jp.co.telvonia.yurekuru.android.model.RequestReachingIntensityJson;
import jp.co.telvonia.yurekuru.android.model.SonaeContentManager;

/**
 * ソナエ機能表示用Fragmentクラス
 */
public class SonaeFragment extends Fragment {

    private AdView mAdView; //広告View
    private View mView; //表示用View
    private Context mContext; //SonaeFragmentのContext
    private Activity mActivity; //SonaeFragmentのActivity
    public WebView mWebView; //ソナエ画面表示用WebView
    private FirebaseAnalytics mFirebaseAnalytics; //Firebaseアナリティクス用変数

    /**
     * Not an ID value: this string is passed as the key argument to getContentParam whenever a
     * card link is parsed.
     */
    public String contentId = "contentId";

    /**
     * Set by shareContent and read later by showShareScreen, including when the share resumes from
     * the permission callback.
     */
    private int mContentId = 0; //シェア対象のコンテンツID
    /**
     * The fetched image and catch-copy JSON are cleared before each share so that a failed fetch
     * leaves null, which shouldShowShareScreen treats as an error.
     */
    private Bitmap mBitmap = null; //画像(Bitmap)
    private String mJson = null; //CatchCopyを含むJson

    /**
     * Must match the case label in onRequestPermissionsResult, or the grant result is ignored.
     */
    private final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 100; //ストレージ権限要求のリクエストコード

    /**
     * Created with no argument, so it posts to the looper of the thread that constructs the
     * fragment; showContent relies on this to build dialogs there even when called from a worker
     * thread.
     */
    private final Handler handler = new Handler();
    SonaeContentManager sonaeContentManager = new SonaeContentManager();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // オプションメニューを使用する
        setHasOptionsMenu(true);

        //FirebaseAnalyticsのインスタンスを取得
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.sonae_fragment, container, false);
        // アクションバーのタイトルを設定
        setActionBarTitle();

        //WebViewの設定
        setWebView();
        loadWebView();

        return mView;
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            mFirebaseAnalytics.setCurrentScreen(getActivity(), "ソナエ画面", null);
            if (this.mAdView != null) {
                this.mAdView.resume();
            }

            String occurenceTimestr;
            // The stored occurrence time decides whether a recommended card pops up on resume; any
            // exception here or below is only logged, so a bad value just skips the popup.
            occurenceTimestr = sonaeContentManager.getOccurenceTimestr(getActivity());
            Date occurenceTime = sonaeContentManager.stringToDate(occurenceTimestr);

            // The read flag is stored before fetching, so a second onResume for the same
            // occurrence time should not open the card again.
            if (sonaeContentManager.shouldPutBadge(occurenceTime,getActivity())){
                //既読の書き換え
                sonaeContentManager.setLatestDatetimeWithIsReaded(occurenceTime, true, getActivity());
                //おすすめコンテンツの取得
                getContent("RecommendedContentId");
            }
        } catch (Exception e) {
            Log.e("Error:", e.toString());
        }
    }

    /**
     * アクションバーのタイトルを設定
     */
    private void setActionBarTitle() {
        // Assumes the host is an AppCompatActivity with a support action bar; otherwise the cast
        // or the setCustomView call throws.
        ActionBar actionbar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        actionbar.setCustomView(R.layout.actionbar_layout);
        actionbar.setDisplayShowCustomEnabled(true);
        // The title TextView is looked up in the activity, not in mView, because it lives in the
        // custom action bar layout set just above.
        TextView textView = getActivity().findViewById(R.id.action_bar_title);
        textView.setText(R.string.menu_sonae);
    }


    private void setWebView() {
        mWebView = (WebView) mView.findViewById(R.id.webView);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any load error on the main page shows a simple dialog whose only button
                // dismisses it; the page is not reloaded.
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle(R.string.dialog_error_title);
                alert.setMessage(R.string.dialog_error_get_sonae);
                // OKで閉じる
                alert.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alert.create();
                alert.show();
            }

            @Override
            final public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // パース
                if(url.startsWith("sonae://get_importantlist")){
                    // The list string is spliced straight into a javascript: URL, so it must
                    // already be valid JavaScript argument text for getImportantList.
                    String list = sonaeContentManager.getImportantlist(getContext());
                    view.loadUrl("javascript:getImportantList(" + list + ")");
                    return true;
                }else if(url.contains("card_")){
                    // Example: ".../card_12.html" gives "12.html" after the five characters of
                    // "card_" are skipped, then "12" up to the first dot. With no dot after the
                    // id, indexOf returns -1 and substring throws.
                    String cardId = url.substring(url.indexOf("card_")+5);
                    cardId = cardId.substring(0, cardId.indexOf("."));
                    getContent(cardId);
                    return true;
                }
                // Returning false lets the WebView load every other URL itself.
                return false;
            }
        });
        // Cache is off, so the index page is fetched fresh on every load.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setJavaScriptEnabled(true);

        // ユーザエージェント文字列から画面をヨコにするか、タテのままにするか
        WebView localwebview = new WebView(getActivity());
        WebSettings websettings = localwebview.getSettings();
        String ua = websettings.getUserAgentString();

        // "Mobile"の文字列の有無で判定する
        if (ua.indexOf("Mobile") != -1) {
            // A user agent containing "Mobile" locks the activity to portrait; any other user
            // agent leaves orientation to the system.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    private void loadWebView() {
        // The index URL comes from a string resource, so changing it needs no code change.
        String url = getResources().getString(R.string.sonae_index_url);
        mWebView.loadUrl(url);
    }

    private void getContent(String content) {
        // These fields are captured here and later read by showContent, shareContent and the
        // dialog callbacks; a card cannot be shown before this method has run once.
        mContext = getContext();
        mActivity = getActivity();

        // Starts at 2, one count for each AsyncTask below; await returns when both have reported
        // or when 30 seconds have passed.
        final CountDownLatch countDownLatch = new CountDownLatch(2);
        final String[] contentIdStr = {""};
        // The literal "RecommendedContentId" is a flag from onResume; any other string is taken as
        // a card id and shown at once.
        if (content.equals("RecommendedContentId")) {
            // The wait runs on a plain thread because awaiting the latch on the main thread would
            // block the onPostExecute callbacks that count it down.
            Thread get1stThread = new Thread() {
                @Override
                public void run() {
                    try {
                        //ReachingIntensity取得
                        new RequestReachingIntensityJson() {
                            @Override
                            protected void onPostExecute(String intensityJson) {
                                super.onPostExecute(intensityJson);
                                // The JSON is handed over through public fields of
                                // SonaeContentManager, which getRecommendedcontent reads after the
                                // latch is released.
                                sonaeContentManager.mIntensityJson = intensityJson;
                                countDownLatch.countDown();
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


                        new RequestContentNumberJson() {
                            @Override
                            protected void onPostExecute(String contentNumberJson) {
                                super.onPostExecute(contentNumberJson);
                                sonaeContentManager.mContentNumberJson = contentNumberJson;
                                countDownLatch.countDown();
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        // The boolean result is ignored, so after a timeout the recommendation is
                        // still computed from whatever fields are set by then.
                        countDownLatch.await(30, TimeUnit.SECONDS);

                        //おすすめコンテンツを選ぶ
                        contentIdStr[0] = String.valueOf(sonaeContentManager.getRecommendedcontent(mContext, mActivity));

                        //ダイアログでコンテンツを表示
                        showContent(contentIdStr[0]);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            };
            get1stThread.start();
        } else {
            // A card id from a card_ link skips the network step and is shown directly.
            contentIdStr[0] = content;
            showContent(contentIdStr[0]);
        }
    }


    private void showContent(final String contentid) {

        // Posting to handler moves dialog creation off the worker thread that getContent may be
        // running on.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    //ダイアログの表示
                    final Dialog dialog = new Dialog(mActivity);
                    LayoutInflater layoutInflater = LayoutInflater.from(mActivity);
                    // Inflated with a null parent because the layout is attached later by
                    // setContentView.
                    View layout = layoutInflater.inflate(R.layout.sonae_recommendedcontent, null);
                    Button closeButton = layout.findViewById(R.id.close_button);
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    final WebView dialog_web = layout.findViewById(R.id.webView);
                    // The scrollbars overlay the content instead of taking width inside the narrow
                    // dialog.
                    dialog_web.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
                    dialog_web.getSettings().setJavaScriptEnabled(true);
                    dialog_web.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                            // Uses mActivity rather than getActivity, so it depends on the value
                            // that getContent last stored.
                            AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
                            alert.setTitle(R.string.dialog_error_title);
                            alert.setMessage(R.string.dialog_error_get_sonae);
                            // OKで閉じる
                            alert.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alert.create();
                            alert.show();
                        }

                        @Override
                        final public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            //重要リストの取得
                            List<Integer> importantList = sonaeContentManager.getImportantList(mContext);
                            if (url.startsWith("sonae://add_important?")) {
                                //重要リストに要素を追加
                                importantList.add(Integer.parseInt(sonaeContentManager.getContentParam(contentId, url)));
                                //重要リストの更新
                                sonaeContentManager.saveImportantList(importantList, mContext);
                                return true;
                            } else if (url.startsWith("sonae://remove_important?")) {
                                //重要リストの要素を消去
                                importantList.remove(Integer.valueOf(sonaeContentManager.getContentParam(contentId, url)));
                                //重要リストの更新
                                sonaeContentManager.saveImportantList(importantList, mContext);
                                return true;
                            } else if (url.startsWith("sonae://isImportant?")) {
                                // The page asks whether its card is marked; sonaeOn is called only
                                // for a marked card, and nothing is sent back otherwise.
                                int getContentIdInt = Integer.parseInt(sonaeContentManager.getContentParam(contentId, url));
                                if (sonaeContentManager.isImportnt(getContentIdInt, mContext)) {
                                    view.loadUrl("javascript:sonaeOn()");
                                }
                                return true;
                            } else if (url.startsWith("sonae://share")) {
                                // The id comes from the share link, not from the contentid the
                                // dialog was opened with.
                                int getContentIdInt = Integer.parseInt(sonaeContentManager.getContentParam(contentId, url));
                                shareContent(getContentIdInt);
                                return true;
                            }
                            //それ以外のURLはWebViewで読み込む
                            return false;
                        }
                    });

                    //ダイアログでWebViewを表示
                    String url = getResources().getString(R.string.sonae_card_url);
                    // Example: with card id "12" the dialog loads the card base URL followed by
                    // "12.html".
                    dialog_web.loadUrl(url + contentid + ".html");
                    // requestWindowFeature must come before setContentView, or Android throws an
                    // AndroidRuntimeException.
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(layout);

                    //ダイアログの幅と高さのセット
                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    dialog.getWindow().setBackgroundDrawableResource(R.drawable.toumei);
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //シェア処理
    private void shareContent(int getContentIdInt) {

        // The image URL is built as the image base URL plus "<id>.jpg", for example id 7 gives
        // ".../7.jpg", and is passed to RequestContentImage as its argument.
        Uri.Builder imagebuilder = Uri.parse(
                getResources().getString(R.string.sonae_content_image_url) + String.valueOf(getContentIdInt) + ".jpg"
        ).buildUpon();

        mContentId = getContentIdInt;
        // 前回のシェアの画像とキャッチコピーを消去
        mBitmap = null;
        mJson = null;

        // Same two-task pattern as getContent: the worker thread waits up to 30 seconds for the
        // image and the catch-copy JSON.
        final CountDownLatch countDownLatch = new CountDownLatch(2);
        Thread get1stThread = new Thread() {
            @Override
            public void run() {
                try {
                    //コンテンツ画像取得
                    new RequestContentImage() {
                        @Override
                        protected void onPostExecute(Bitmap bitmap) {
                            mBitmap = bitmap;
                            countDownLatch.countDown();
                        }

                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imagebuilder);

                    new RequestContentCatchCopyJson() {
                        @Override
                        protected void onPostExecute(String catchcopy) {
                            mJson = catchcopy;
                            countDownLatch.countDown();
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    countDownLatch.await(30, TimeUnit.SECONDS);

                    // Called on the worker thread even if the latch timed out; a missing result
                    // stays null and leads to the error toast.
                    shouldShowShareScreen();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        get1stThread.start();
    }


    private void shouldShowShareScreen(){

        //画像セーブ前に、バージョンに応じたパーミッション処理をおこなう
        if(mBitmap != null && mJson != null) {
            //Android 6.0以上の場合、ストレージの使用を要求する。それ以下の場合，ストレージが使用可。
            if (Build.VERSION.SDK_INT >= 23) {
                // WRITE_EXTERNAL_STORAGE is requested at runtime from API 23 on; when the dialog
                // is shown, the flow resumes in onRequestPermissionsResult.
                if (PermissionChecker.checkSelfPermission(mContext,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    //許可されていない場合
                    requestPermissions(
                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                } else {

                    showShareScreen();

                }
            } else {
                //Android6.0以前
                showShareScreen();
            }

        }else {
            Looper.myLooper();
            // Runs on the worker thread started by shareContent, which has no looper yet; Toast
            // needs one on the calling thread.
            Looper.prepare();//Looperの有効化
            Toast.makeText(mActivity, getResources().getString(R.string.dialog_error_get_sonae), Toast.LENGTH_SHORT).show();
            //エラーメッセージを表示
            Looper looper = Looper.myLooper();
            // The looper quits once the toast has had its time (3.5 s covers LENGTH_SHORT).
            new Handler(looper).postDelayed(looper::quitSafely, 3500);
            // loop blocks this thread until the delayed quitSafely runs, giving the toast time to
            // be shown.
            looper.loop();//Looper処理開始
            //Looperの終了
            Looper.myLooper().quit();
        }
    }

    private void showShareScreen(){

        //画像の保存
        Bitmap bitmap[] = {null};
        // Reads the shared field at the moment of sharing, so a share started later could have
        // replaced the image.
        bitmap[0] = mBitmap;
        ContentImageManager contentImageManager = new ContentImageManager(mContext);
        // The image is written under the folder name "content" before the URI is built; the path
        // below is assembled separately and must agree with where save puts the file.
        contentImageManager.save(mContentId, bitmap[0], "content");
        String dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();
        File f = new File(dir + "/content/");
        // Example: content id 7 gives "content7.jpg" inside Pictures/content.
        String fileName = "content" + Integer.toString(mContentId) + ".jpg";
        File imageFile = new File(f.getAbsolutePath() + "/" + fileName);
        // The authority is the package name plus ".provider", which must match a FileProvider
        // declared for this app, or getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".provider", imageFile);

        Intent sendIntent = new Intent(Intent.ACTION_SEND);

        sendIntent.setType("image/jpg");
        // The text is the catch copy for this id taken from the fetched JSON, followed by the
        // fixed hashtag.
        sendIntent.putExtra(
                Intent.EXTRA_TEXT,
                sonaeContentManager.getContentCatchCopy(mJson, mContentId) + "#ゆれくる"
        );
        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // The grant flags let the receiving app open the content URI without any storage
        // permission of its own.
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        startActivity(sendIntent);
    }

    //パーミッション要求のコールバック
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                // An empty grantResults array, as on a cancelled request, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    //許可された
                    showShareScreen();
                } else {
                    //許可されなかった
                    Toast.makeText(mContext, getResources().getString(R.string.storageconnection_not_allowed), Toast.LENGTH_SHORT).show();
                }
                // Any other request code falls through the switch and is ignored.
                break;
        }
    }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            // The ad view is released here only if it was assigned; any exception during teardown
            // is logged and not rethrown.
            if (this.mAdView != null) {
                this.mAdView.destroy();
            }
        } catch (Exception e) {
            Log.e("Error:", e.toString());
        }
    }
}
