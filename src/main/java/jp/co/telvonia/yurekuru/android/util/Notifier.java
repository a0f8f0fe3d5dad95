/*
 * Opens MenuActivity through the Context passed in, with a notice title as an extra. The extra key
 * comes from a string resource, and SINGLE_TOP reuses MenuActivity when it is already on top,
 * which then receives the intent through onNewIntent.
 */
package jp.co.telvonia.yurekuru.android.util;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;

import jp.co.telvonia.yurekuru.android.R;
import jp.co.telvonia.yurekuru.android.ui.MenuActivity;

public class Notifier extends ListActivity {

	private Context mContext;

	public Notifier (Context context) {
		mContext = context;
	}

	/**
	 * お知らせ画面遷移
	 * 
	 * @param noticeTitle
	 *            お知らせタイトル
	 */
	public void notifyMessage(String noticeTitle) {

		// お知らせ画面に遷移する
		Intent noticeIntent = new Intent(mContext, MenuActivity.class);
		noticeIntent.putExtra(mContext.getString(R.string.key_push_msg),
				noticeTitle);
		// MenuActivityが最前面にある場合は新たに生成せず再利用する
		noticeIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		mContext.startActivity(noticeIntent);
	}
}
