/*
 * Mutable holder for one earthquake's display values. It keeps the occurrence time, day, epicenter
 * name and maximum intensity as strings, plus a numeric warning level and a cancellation flag. The
 * strings start null, the level at 0 and the flag false, so reading a field before it is set
 * returns that default. The setters do no checks, so any string or int is stored as given.
 */
package jp.co.telvonia.yurekuru.android.model;

/**
 * 地震情報を保持するクラス
 */
public class SeisInfo{

    // 地震発生時刻
    private String mOccurenceTime = null;
    // 地震発生日時
    private String mOccurenceDay = null;
    // 震源地
    private String mEpiCenter = null;
    // 最大震度
    private String mMaxInt = null;
    // 警告レベル
    private int mWarningLevel = 0;
    // キャンセルかどうか
    private boolean mIsCanceled = false;

    /**
     * 地震発生時刻の取得・設定
     */
    public String getOccurenceTime() {
        return mOccurenceTime;
    }

    public void setOccurenceTime(String time) {
        mOccurenceTime = time;
    }

    /**
     * 地震発生日付の取得・設定
     */
    public String getOccurenceDay() {
        return mOccurenceDay;
    }

    public void setOccurenceDay(String day) {
        mOccurenceDay = day;
    }

    /**
     * 震源地名の取得・設定
     */
    public String getEpiCenter() {
        return mEpiCenter;
    }

    public void setEpiCenter(String name) {
        mEpiCenter = name;
    }

    /**
     * 最大震度の取得・設定
     */
    public String getMaxInt() {
        return mMaxInt;
    }

    public void setMaxInt(String maxInt) {
        mMaxInt = maxInt;
    }

    /**
     * 警告レベルの取得・設定
     */
    public int getWarningLevel() {
        return mWarningLevel;
    }

    public void setWarningLevel(int level) {
        mWarningLevel = level;
    }

    /**
     * 地震のキャンセル有無の取得・設定
     */
    public boolean isCanceled() {
        return mIsCanceled;
    }

    public void setIsCanceled(boolean isCanceled) {
        mIsCanceled = isCanceled;
    }
}
