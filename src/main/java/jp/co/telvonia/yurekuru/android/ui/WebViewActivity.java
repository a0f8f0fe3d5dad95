/*
 * Shows a web page: onCreate reads the "url" and "title" intent extras and loads the URL with
 * caching off, JavaScript on and software rendering. It also shows the title in a custom action
 * bar whose home button displays a close icon. The back key walks the WebView's history first and
 * only then falls back to the default handling, while the home button finishes the activity.
 */
package jp.co.telvonia.yurekuru.android.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import jp.co.telvonia.yurekuru.android.R;

/////////////////////////////////////////////////////////////////////////////
///
/// WebView クラス
/// レイアウト設定
/// ActionBarの生成
///画面の向き変更
///
/////////////////////////////////////////////////////////////////////////////
public class WebViewActivity extends BaseActivity {

	// webView
	private WebView mWebView;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.webview_activity);
		
		//intentをget
		Intent intent = getIntent();
		String url = intent.getStringExtra("url");
		String title = intent.getStringExtra("title");
		
		mWebView = (WebView) findViewById(R.id.webView);
		// LOAD_NO_CACHE makes every load fetch from the network instead of reusing cached content.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.loadUrl(url);
		mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		//putActionBar
		putActionBar(title);
		
		// UserAgent を取得
        String ua = new WebView(this).getSettings().getUserAgentString();

        // ユーザーエージェントの判定（スマホはポートレートに固定）
        if (ua.indexOf("Mobile") != -1) {
        	// A separate WebView is created only to read the default user agent. A user agent
        	// containing "Mobile" is taken as a phone and locked to portrait; any other device may
        	// rotate freely.
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 戻るボタンの処理
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
        	//まだ戻るページがあれば、前のページに戻る
        	mWebView.goBack();
            // Returning true consumes the key, so the activity stays open while page history
            // remains.
            return true;

        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
	
	public void putActionBar(String title) {
		//ホームボタンを閉じるアイコンで表示
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.header_close);
		
		ActionBar ab = getSupportActionBar();
		if(ab != null){
			//カスタマイズしたActionBarをセット	
			ab.setCustomView(R.layout.actionbar_layout);
			ab.setDisplayShowCustomEnabled(true);
			// action_bar_title is part of actionbar_layout, so it can be found only after the
			// custom view is set above.
			TextView titleText = (TextView)findViewById(R.id.action_bar_title);
			titleText.setText(title);
			
		}
	}


	/**
	 * ActionBarボタンのタッチイベントを制御
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
			//戻るボタンを押した時
			case android.R.id.home:
				finish();
		}
		// Every item is reported as handled, including items other than home.
		return true;
	}	
}
