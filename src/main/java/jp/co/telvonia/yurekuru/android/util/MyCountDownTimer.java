/*
 * Countdown timer that sends the remaining time to a NoticeFragment as text. Each tick sends the
 * whole seconds left, truncated, plus a localized seconds suffix, and finishing sends a bare "0".
 */
package jp.co.telvonia.yurekuru.android.util;

import android.content.Context;
import android.os.CountDownTimer;

import jp.co.telvonia.yurekuru.android.R;
import jp.co.telvonia.yurekuru.android.ui.NoticeFragment;

/**
 * カウントダウンタイマー
 */
public class MyCountDownTimer extends CountDownTimer {
	private NoticeFragment mNoticeFragment;
	private Context mContext;

	/**
	 * @param millisInFuture
	 *            設定タイマーミリ秒数
	 * @param countDownInterval
	 *            カウントダウンの間隔ミリ秒数
	 */
	public MyCountDownTimer(long millisInFuture, long countDownInterval,
			NoticeFragment noticeFragment, Context context) {
		super(millisInFuture, countDownInterval);
		mNoticeFragment = noticeFragment;
		mContext = context;
	}

	@Override
	public void onFinish() {
		mNoticeFragment.setTimerCount("0");
	}

	/**
	 * Example: with 4,999 ms left, the text is 4 plus the suffix, because the division truncates.
	 */
	@Override
	public void onTick(long millisUntilFinished) {
		//残り秒数をテキストビューに表示する
		mNoticeFragment.setTimerCount(Long.toString( (millisUntilFinished) / 1000 ) + mContext.getString(R.string.demo_sec));
	}
}
