/*
 * Builds the information screen: an action bar with a close button, a five-row link list, a
 * version label, and inquiry ID and voice-license sections shown only to premium users. onCreate
 * sets up the action bar and picks the orientation once. onResume rebuilds the list and reruns the
 * version, inquiry ID and voice-license steps, so premium state and locale are read again on every
 * return. Row taps arrive in onItemClick, which depends on the row order set in setListView:
 * positions 0 to 3 open WebViewActivity with "url" and "title" extras, and position 4 opens the
 * Facebook link with an ACTION_VIEW intent.
 */
package jp.co.telvonia.yurekuru.android.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.telvonia.yurekuru.android.R;
import jp.co.telvonia.yurekuru.android.model.SettingManager;

public class InformationActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	@Override
	public void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		setContentView(R.layout.information_dialog);

		putActionBar();

		// スマートフォンは縦画面固定、タブレットは自動回転
		WebView webView = new WebView(this);
		// A temporary WebView is created only to read the default user agent and is destroyed
		// right after. A user agent containing "Mobile" is treated as a phone and locked to
		// portrait; any other lets the system rotate.
		String defaultUserAgent = webView.getSettings().getUserAgentString();
		webView.destroy();
		if(defaultUserAgent.indexOf("Mobile") != -1) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}

	}

	@Override
	public void onResume(){
		super.onResume();

		mFirebaseAnalytics.setCurrentScreen(this, "情報画面", null /* class override */);

		//リストビュー作成
		setListView();

		//バージョンネームのセット
		setVersionName();

		//Inquiry ID
		setInquiryId();

		setVoiceLicense();
	}

	public void putActionBar() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		// The close drawable replaces the up arrow, and tapping it reaches onOptionsItemSelected
		// as android.R.id.home.
		getSupportActionBar().setHomeAsUpIndicator(
				R.drawable.header_close);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setCustomView(R.layout.actionbar_layout);
			actionBar.setDisplayShowCustomEnabled(true);

			// The title view is looked up only after the custom layout is set and shown, since it
			// lives inside that layout.
			TextView abTitle = (TextView)findViewById(R.id.action_bar_title);
			abTitle.setText(R.string.menu_information);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		// 画面回転の場合
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		// True is returned for every item, not only home, so no selection falls through to the
		// superclass.
		return true;
	}

	/** ListViewを設定する */
	private void setListView() {
		// Rows are added in a fixed order (tutorial 0, support site 1, terms of use 2, privacy
		// policy 3, Facebook 4), and onItemClick maps positions back by these numbers, so
		// reordering here means changing it too. Each call builds a new list and adapter.
		List<InformationData> listItems = new ArrayList<InformationData>();
		ListView infoList = (ListView) findViewById(R.id.informationList);
		infoList.setOnItemClickListener(this);

		InformationData item = new InformationData();
		item.setItemText(getString(R.string.info_tutorial));
		listItems.add(item);

		item = new InformationData();
		item.setItemText(getString(R.string.info_support_site));
		listItems.add(item);

		item = new InformationData();
		item.setItemText(getString(R.string.info_termofuse));
		listItems.add(item);

		item = new InformationData();
		item.setItemText(getString(R.string.info_privacy_policy));
		listItems.add(item);

		item = new InformationData();
		item.setItemText(getString(R.string.info_facebook));
		listItems.add(item);

		InformationAdapter adapter = new InformationAdapter(this, R.layout.information, listItems);
		infoList.setAdapter(adapter);

	}

	/** VersionNameをセットする */
	private void setVersionName() {

		//VersionName
		TextView versionName = (TextView)findViewById(R.id.versionNameText);
		versionName.setText("3.6.51");

	}

	/**
	 * Inquiry IDをセットする
	 */
	private void setInquiryId() {

		//Inquiry ID
		TextView inquiryIdText = (TextView)findViewById(R.id.inquiryIdText);
		TextView inquiryIdLabel = (TextView)findViewById(R.id.inquiryId);

		// プレミアム会員以外は表示しない
		SettingManager settingManager = new SettingManager(this);

		// Non-premium users lose both the label and the value. Premium users get "INQUIRY_ID" from
		// the "setting" preferences, which falls back to the "------" placeholder when no ID is
		// stored.
		if ( !settingManager.isPremium() ) {
			inquiryIdLabel.setVisibility(View.GONE);
			inquiryIdText.setVisibility(View.GONE);

		} else {
			SharedPreferences sharedPreferences = getSharedPreferences( "setting", Context.MODE_PRIVATE );
			String id = sharedPreferences.getString( "INQUIRY_ID", "------" );
			// A stored ID gets 103989 added and is zero-padded to 8 digits, e.g. "12" becomes
			// "00104001". The empty ID a free save stores is shown as unset.
			if ( id.isEmpty() ) id = "------";
			if ( !id.equals( "------" ) ) {
				// 表示用にオフセットを加算し8桁にする
				id = String.format("%08d", (Integer.parseInt(id) + 103989));
			}
			inquiryIdText.setText( id );
		}
	}

	/**
	 * プレミアム会員の音声ライセンスをセットする
	 */
	private void setVoiceLicense() {

		//Voice License
		LinearLayout voiceLicenseArea = findViewById(R.id.informationVoiceLicense);

		// プレミアム会員以外は表示しない
		SettingManager settingManager = new SettingManager(this);

		// 現在の設定言語が日本語かをチェック
		boolean isJapanese = false;
		Locale currentLocale = Locale.getDefault();
		// The language test alone already covers the first test. Any locale whose language is
		// Japanese counts, for example plain "ja" with no country.
		if (currentLocale.equals(Locale.JAPAN) || currentLocale.getLanguage().equals(Locale.JAPAN.getLanguage())) {
			isJapanese = true;
		}

		// Visibility is set explicitly in both branches, so a change in premium state or locale
		// between resumes is reflected.
		if ( !settingManager.isPremium() || !isJapanese) {
			voiceLicenseArea.setVisibility(View.GONE);

		} else {
			voiceLicenseArea.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent;
		// Position 4 goes to an external viewer. Any position outside 0 to 4 reaches the default
		// case and starts WebViewActivity with no extras.
		if (position == 4){
			Uri facebookUri = Uri.parse(getString(R.string.url_facebook));
			intent = new Intent(Intent.ACTION_VIEW, facebookUri);
		} else {
			intent = new Intent(getApplicationContext(), WebViewActivity.class);
			switch (position) {
				case 0:
					intent.putExtra("url", getString(R.string.url_tutorial));
					intent.putExtra("title", getString(R.string.info_tutorial));
					break;
				case 1:
					intent.putExtra("url", getString(R.string.url_support));
					intent.putExtra("title", getString(R.string.info_support_site));
					break;
				case 2:
					intent.putExtra("url", getString(R.string.url_term));
					intent.putExtra("title", getString(R.string.info_termofuse));
					break;
				case 3:
					intent.putExtra("url", getString(R.string.url_privacy));
					intent.putExtra("title", getString(R.string.info_privacy_policy));
					break;
				default:
					break;
			}
		}
		startActivity(intent);
	}

	/**
	 * Holds the display text of one list row.
	 */
	public class InformationData{
		private String mText;
		public String getItemText(){
			return mText;
		}
		public void setItemText(String text){
			mText = text;
		}
	}

	public class InformationAdapter extends ArrayAdapter<InformationData> {
		private LayoutInflater mLayoutInflater;

		public InformationAdapter(Context context, int textViewResourceId, List<InformationData> objects) {
			super(context, textViewResourceId, objects);
			mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			InformationData listItems = getItem(position);

			// A recycled row view is reused when one is given. The text is set every time because
			// a recycled view still shows its previous row.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.information, null);
			}

			TextView itemTextView = convertView.findViewById(R.id.informationItem);
			itemTextView.setText(listItems.getItemText());

			return convertView;
		}
	}

}
