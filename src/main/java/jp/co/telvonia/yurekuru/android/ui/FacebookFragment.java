/*
 * Shows a fixed web page inside a WebView under a custom action bar title, and reports a screen
 * name to Firebase Analytics on each resume. onCreateView inflates the layout, then sets the
 * title, configures the WebView and loads the page, in that order, because setWebView assigns
 * mWebView, which loadWebView then uses. Configuration also sets the activity's orientation:
 * portrait when the default WebView user agent contains "Mobile", otherwise left to the system.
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

public class FacebookFragment extends Fragment {
    public WebView mWebView;
    private FirebaseAnalytics mFirebaseAnalytics;
    private View mView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this.getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mView must be assigned here before setWebView, which finds the WebView inside it.
        mView = inflater.inflate(R.layout.facebook_fragment, container, false);
        setActionBarTitle();
        setWebView();
        loadWebView();
        return mView;
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // Any exception from resuming or from analytics is only logged, so it does not end the
            // screen.
            mFirebaseAnalytics.setCurrentScreen(this.getActivity(), "Facebook画面", null);
        } catch(Exception e) {
            Log.e("Error:", e.toString());
        }
    }

    /**
     * Casts the host to AppCompatActivity and expects a support action bar; the title view is
     * looked up in the activity only after the custom layout is set.
     */
    private void setActionBarTitle() {
        // ActionBar初期化
        ActionBar actionBar = ((AppCompatActivity)this.getActivity()).getSupportActionBar();
        // actionbar_layoutを設定
        actionBar.setCustomView(R.layout.actionbar_layout);
        actionBar.setDisplayShowCustomEnabled(true);
        // タイトルを表示する
        TextView titleTextView = (TextView) this.getActivity().findViewById(R.id.action_bar_title);
        titleTextView.setText(R.string.menu_facebook);
    }

    private void setWebView() {
        mWebView = (WebView)mView.findViewById(R.id.webView);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The default returns false, so the WebView loads clicked links itself.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        // With caching off, each load goes to the network.
        mWebView.getSettings().setCacheMode( WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setJavaScriptEnabled(true);

        // SPかTBかで画面の向きを切り替え
        WebView lWebView = new WebView(this.getActivity());
        String lUserAgent = lWebView.getSettings().getUserAgentString();
        lWebView.destroy();
        // SPかPCか
        if (lUserAgent.indexOf("Mobile") != -1) {
            // 画面をポートレートに設定
            this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            // 画面の向きをシステムに任せる
            this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    private void loadWebView() {
        mWebView.loadUrl("http://facebook.com/examplepage");
    }
}
