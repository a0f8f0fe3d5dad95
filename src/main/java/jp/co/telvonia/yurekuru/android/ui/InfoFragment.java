/*
 * Shows one fixed information page in a WebView inside the hosting activity. onCreateView inflates
 * the layout and retitles the host's action bar. It then sets up the WebView and loads the page;
 * setWebView has to run before loadWebView because it assigns mWebView. Setup also turns off
 * caching, turns on JavaScript and fits the page to the screen width. It locks the host to
 * portrait only when the default user agent marks the device as mobile.
 */
package jp.co.telvonia.yurekuru.android.ui;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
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

import jp.co.telvonia.yurekuru.android.R;

public class InfoFragment extends Fragment {

    private View mView;
    public WebView mWebView;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.note_fragment, container, false);

        // アクションバーのタイトルをセット
        setActionBarTitle();

        setWebView();

        loadWebView();

        return mView;
    }

    /**
     * Casts the host to AppCompatActivity and looks up the title view in the host's window after
     * setCustomView, so the custom layout must be set first.
     */
    private void setActionBarTitle() {
        // アクションバーのカスタマイズ
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setCustomView(R.layout.actionbar_layout);
        actionBar.setDisplayShowCustomEnabled(true);
        TextView textActionBar = (TextView) getActivity().findViewById(R.id.action_bar_title);
        textActionBar.setText(R.string.menu_info);

    }

    private void setWebView(){
        mWebView = (WebView)mView.findViewById(R.id.webView);
        // With a WebViewClient set, links open inside this WebView rather than an external app;
        // calling super returns false, which keeps each link load here.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        // Webviewのキャッシュを使わない
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setJavaScriptEnabled(true);

        // ページ全体を画面幅に合わせて表示
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        // A temporary WebView is created only to read the default user agent string and is
        // destroyed right after.
        WebView web = new WebView(getActivity());
        WebSettings settings = web.getSettings();
        String userAgent = settings.getUserAgentString();
        web.destroy();
        // スマホかどうかの判別
        int smartPhoneJudge = userAgent.indexOf("Mobile");
        // A user agent containing "Mobile" locks the whole host activity to portrait; otherwise
        // the orientation is left unspecified. The setting stays on the activity after this
        // fragment is gone.
        if (smartPhoneJudge != -1) {
            getActivity().setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            getActivity().setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    private void loadWebView(){
        String url = "https://info.example/next-u";
        // Loads a fixed address each time the view is created; with caching off, every load
        // fetches the page from the network.
        mWebView.loadUrl(url);
    }

}
