/*
 * Renders the quake rows built by SeisInfoListFragment: getView shows the first rows in full and
 * every row past the free or premium cap as a read-more row. For a full row, getView inflates a
 * fresh layout into the shared mView field, and findView binds the widget fields to it. The
 * setters then fill the tsunami icon, intensity bar and cancelled label from the SeisInfo at the
 * same position. The widget fields are overwritten on each call, so findView must run right after
 * inflating and before any setter.
 */
package jp.co.telvonia.yurekuru.android.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.telvonia.yurekuru.android.R;
import jp.co.telvonia.yurekuru.android.model.SeisInfo;
import jp.co.telvonia.yurekuru.android.model.SettingManager;

/**
 * @Class 地震情報一覧をリストで表示するアダプタクラス
 */
public class SeisInfoListAdapter extends BaseAdapter {
	private LayoutInflater mLayoutInflater = null;
	/**
	 * Rows to show, including the trailing read-more marker the fragment appends for free users;
	 * getCount returns its full size.
	 */
	private ArrayList<SeisInfo> mListDtoSeisInfo = null;
	private Context mContext;

	// xmlリソース登録用
	private View mView;
	/**
	 * Widgets of the row most recently inflated, reassigned by findView on every full row.
	 */
	private TextView mOccurenceTime, mOccurenceDay, mEpicenter, mMaxInt, mIsCanceled;
	private ImageView mWarningIcon, mBarImage;
		
	/**
	 * @param context
	 * 	: コンテキスト（アクティビティ）
	 * @param seisInfoList
	 * 	: 地震情報
	 */
	public SeisInfoListAdapter(Context context, ArrayList<SeisInfo> seisInfoList) {
		mContext = context;
		mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mListDtoSeisInfo = seisInfoList;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SettingManager settingManager = new SettingManager(mContext);

		// 表示数
		int displayNum = Math.min(10, mListDtoSeisInfo.size() - 1);
		// For free users the size minus one leaves out the marker: 3 quakes plus the marker give
		// displayNum 3, so rows 0–2 are full and the marker at 3 is the read-more row. Premium
		// lists have no marker, so the full size is used: with 30 quakes displayNum is 30 and
		// every row is full.
		if(settingManager.isPremium() == true){
			displayNum = Math.min(50, mListDtoSeisInfo.size());
		}
		
		// Rows at or past displayNum get the "read more" layout. The cap must match the one in
		// SeisInfoListFragment: 10 rows for free users and 50 for premium, never more than the
		// quakes in the list. For example, a free user with 11 entries (10 quakes plus the appended marker)
		// sees full rows at positions 0–9 and the read-more row at position 10.
		if (position < displayNum) {
			// viewを取得
			mView = mLayoutInflater.inflate(R.layout.seis_info, parent, false);
			// 通常グリッドをセット
			// 画面とリソースのひも付け
			findView();
			// 時刻
			mOccurenceTime.setText(mListDtoSeisInfo.get(position).getOccurenceTime());
			// 日付
			mOccurenceDay.setText(mListDtoSeisInfo.get(position).getOccurenceDay());
			// 震央地名
			mEpicenter.setText(mListDtoSeisInfo.get(position).getEpiCenter());
			// 最大震度
			mMaxInt.setText(mListDtoSeisInfo.get(position).getMaxInt());
			// 津波警報有無
			setWarinigIcon(position);
			// 震度バー
			setBarImage(position);
			// 現在の有効/無効判定
			setIsCanceled(position);
		} else {
			// 続きの情報を見る、のグリッドをセット
			mView = mLayoutInflater.inflate(R.layout.seis_info_read_more, parent, false);
		}

		// convertView is never reused; each call returns a newly inflated row.
		return mView;
	}

	/**
	 * 画面とリソースのひも付け
	 */
	private void findView() {
		// These IDs come from R.layout.seis_info, so the lookup is only done on a full row and
		// never on the read-more layout.
		mOccurenceTime = (TextView) mView.findViewById(R.id.infoOccurenceTimeText);
		mOccurenceDay = (TextView) mView.findViewById(R.id.infoOccurenceDayText);
		mEpicenter = (TextView) mView.findViewById(R.id.epicenterText);
		mMaxInt = (TextView) mView.findViewById(R.id.maxInt);
		mWarningIcon = (ImageView) mView.findViewById(R.id.idWarningIcon);
		mBarImage = (ImageView) mView.findViewById(R.id.barImage);
		mIsCanceled = (TextView) mView.findViewById(R.id.isCanceledText);
	}

	/**
	 * 津波警報有無
	 * @param position 位置
	 */
	private void setWarinigIcon(int position) {
		// The fragment sets 0 when there is no tsunami info and 1, 2 or 3 for advisory, warning
		// and major warning.
		int warningLevel = mListDtoSeisInfo.get(position).getWarningLevel();
		
		// The icon is made visible first so that only the default branch hides it; a level of 0,
		// or any value outside 1–3, leaves it invisible but still taking its space.
		mWarningIcon.setVisibility(View.VISIBLE);
		switch(warningLevel){
			default:
				mWarningIcon.setVisibility(View.INVISIBLE);
				break;
			case 1:
				mWarningIcon.setImageResource(R.drawable.tsunami_advisory);
				break;
			case 2:
				mWarningIcon.setImageResource(R.drawable.tsunami_warning);
				break;
			case 3:
				mWarningIcon.setImageResource(R.drawable.major_tsunami_warning);
				break;
		}
	}

	/**
	 * 震度バー
	 * @param position 位置
	 */
	private void setBarImage(int position) {
		// The universal_color value in the private "setting" preferences picks the bar set: 0,
		// which is also the default when unset, uses the standard bars, and any other value uses
		// the _jma variants.
		SharedPreferences preferences = mContext.getSharedPreferences("setting", Context.MODE_PRIVATE);
		int universalColor = preferences.getInt("universal_color", 0);
		
		int barImageResource = 0; // バー画像(初期化)
		
		if(universalColor == 0) {
			// Switching on the raw intensity string also rewrites mMaxInt for the lower and upper
			// grades and for unknown values, so this must run after getView sets the raw text; for
			// example "5+" shows the five_upper string with listbar06.
			switch (mListDtoSeisInfo.get(position).getMaxInt()) {
			case "1":
				barImageResource = R.drawable.listbar01;
				break;
			case "2":
				barImageResource = R.drawable.listbar02;
				break;
			case "3":
				barImageResource = R.drawable.listbar03;
				break;
			case "4":
				barImageResource = R.drawable.listbar04;
				break;
			case "5-":
				mMaxInt.setText(R.string.five_lower);
				barImageResource = R.drawable.listbar05;
				break;
			case "5+":
				mMaxInt.setText(R.string.five_upper);
				barImageResource = R.drawable.listbar06;
				break;
			case "6-":
				mMaxInt.setText(R.string.six_lower);
				barImageResource = R.drawable.listbar07;
				break;
			case "6+":
				mMaxInt.setText(R.string.six_upper);
				barImageResource = R.drawable.listbar08;
				break;
			case "7":
				barImageResource = R.drawable.listbar09;
				break;
			// Any other string, such as an empty or unrecognized grade, shows the unknown label
			// and leaves the resource id at 0.
			default: // 震度不明など
				mMaxInt.setText(R.string.unknown);
				break;
			}
		} else {
			switch (mListDtoSeisInfo.get(position).getMaxInt()) {
			case "1":
				barImageResource = R.drawable.listbar01_jma;
				break;
			case "2":
				barImageResource = R.drawable.listbar02_jma;
				break;
			case "3":
				barImageResource = R.drawable.listbar03_jma;
				break;
			case "4":
				barImageResource = R.drawable.listbar04_jma;
				break;
			case "5-":
				mMaxInt.setText(R.string.five_lower);
				barImageResource = R.drawable.listbar05_jma;
				break;
			case "5+":
				mMaxInt.setText(R.string.five_upper);
				barImageResource = R.drawable.listbar06_jma;
				break;
			case "6-":
				mMaxInt.setText(R.string.six_lower);
				barImageResource = R.drawable.listbar07_jma;
				break;
			case "6+":
				mMaxInt.setText(R.string.six_upper);
				barImageResource = R.drawable.listbar08_jma;
				break;
			case "7":
				barImageResource = R.drawable.listbar09_jma;
				break;
			default: // 震度不明など
				mMaxInt.setText(R.string.unknown);
				barImageResource = 0;
				break;
			}
		}
		
		// Applies the chosen drawable id; 0 is passed through when the grade was not recognized.
		mBarImage.setImageResource(barImageResource);
	}

	/**
	 * 現在の有効/無効
	 * @param position 位置
	 */
	private void setIsCanceled(int position) {
		// GONE rather than INVISIBLE, so a row that is not cancelled reserves no space for the
		// label.
		boolean isCanceled = mListDtoSeisInfo.get(position).isCanceled();
		if(isCanceled) {
			mIsCanceled.setVisibility(View.VISIBLE);
		} else {
			mIsCanceled.setVisibility(View.GONE);
		}
	}
	
	@Override
	public Object getItem(int position) {
		// No item object or id is exposed; the fragment's click handler works from the position
		// alone.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getCount() {
		// Counts the read-more marker too, so a free list has one more row than the quakes it
		// shows.
		return mListDtoSeisInfo.size();
	}

}
