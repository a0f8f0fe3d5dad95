/*
 * Shows a fixed web page inside a fragment. onCreateView inflates the layout, replaces the action
 * bar with a custom view titled with the note menu string, configures the WebView and then loads
 * the page. That order matters: setWebView looks the WebView up in mView, and loadWebView uses the
 * mWebView it stores. Setup also fixes the activity to portrait when a throwaway WebView's user
 * agent contains Mobile. On every resume the screen is reported to Firebase Analytics.
 */
package jp.co.telvonia.yurekuru.android.ui;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import jp.co.telvonia.yurekuru.android.R;

public class NoteFragment extends Fragment {

    private View mView;
    public  WebView  mWebView;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // OptionsMenuを表示したい
        setHasOptionsMenu(true);
        // The analytics instance is fetched once here and then reused by each onResume.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // ツールバーにタイトルなどのテキストを表示したいので準備
        mView = inflater.inflate(R.layout.note_fragment, container, false);

        // タイトルのセット
        setActionBarTitle();
        setWebView();
        loadWebView();
        return mView;
    }

    @Override
    public void onResume() {
        try{
            super.onResume();

            // Any exception from super.onResume or from this report is only logged, so a failure
            // here does not crash the fragment.
            mFirebaseAnalytics.setCurrentScreen(getActivity(), "note画面", null);
        } catch (Exception e){
            Log.e("Error:", e.toString());
        }
    }

    private void setActionBarTitle(){
        final ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        actionBar.setCustomView(R.layout.actionbar_layout);
        actionBar.setDisplayShowCustomEnabled(true);
        // The title is looked up in the activity, not in mView, because it lives in the custom
        // action bar view set just above.
        TextView title = getActivity().findViewById(R.id.action_bar_title);
        title.setText(R.string.menu_note);
    }

    private void setWebView(){
        mWebView = mView.findViewById(R.id.webView);

        // ページ通信の動作を変更・カスタマイズする際に使う(shouldOverrideUrlLoading）以外は要らない
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Installing a WebViewClient at all keeps link navigation inside this WebView; the
                // override itself only returns the default result.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        // キャッシュ機能を無効にする
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // JavaScriptを有効にします。Webページの動作を制御する際に使う(セキュリティ関係)
        mWebView.getSettings().setJavaScriptEnabled(true);

        // 仮のWebViewを生成
        WebView TmpWebView = new WebView(getActivity());
        // ユーザエージェントから、IFramesのモバイルを判定
        if(TmpWebView.getSettings().getUserAgentString().indexOf("Mobile") != -1) {
            // A user agent containing Mobile forces portrait; otherwise the orientation is left to
            // the system.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        // The temporary WebView exists only to read the default user agent, so it is destroyed
        // right after the check.
        TmpWebView.destroy();
    }

    private void loadWebView(){
        // Caching is turned off in setWebView, so this page is fetched afresh on each load.
        mWebView.loadUrl("https://notes.example/sample_account/");
    }
}
