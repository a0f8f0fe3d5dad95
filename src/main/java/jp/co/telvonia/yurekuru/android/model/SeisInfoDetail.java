/*
 * Holds one earthquake report as display-ready strings plus an optional tsunami record, and can be
 * passed between Android components as a Parcelable. Values arrive through the setters or through
 * defineQuakeInfo; the intensity and depth setters run their input through the localizing helpers,
 * so the stored text can differ from the input. writeToParcel and readFromParcel use the same
 * ten-string order. The tsunami record and both flags are not written, so a copy read back has
 * tsunami null and both flags false.
 */
package jp.co.telvonia.yurekuru.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * 地震に関する詳細情報
 */
public class SeisInfoDetail implements Parcelable {

    private String mOccurenceDatetime; // 発生日時
    private String mEpicenterName; // 震源地名
    private String mMaxSeismicIntensity; // 最大震度
    private String mMagnitude; // マグニチュード
    private String mDepth; // 震源の深さ
    private String mLatitude; //震源地緯度
    private String mLongitude; //震源地経度
    private String mSeq; //地震情報のシーケンス番号
    private String mQuakeID; //地震ID
    public TsunamiInfo tsunami = null;
    /**
     * Only defineQuakeInfo sets this, and no method clears it.
     */
    private boolean isDefinite = false; // 地震情報が確定しているかどうか
    private boolean mIsCanceled = false; // 取り消し報かどうか


    /**
     * SeisInfoParser passes a freshly obtained Parcel here and then fills every field it uses
     * through the setters.
     */
    public SeisInfoDetail(Parcel source) {
        readFromParcel(source);
    }

    public boolean isDefinite() {
        return this.isDefinite;
    }

    /**
     * Copies the confirmed values, localizing intensity and depth the same way the setters do, and
     * clears the canceled flag. Quake ID, sequence number and tsunami record are left as they
     * were, and a null argument throws NullPointerException.
     */
    public void defineQuakeInfo(DefiniteInfo definiteInfo) {
        this.isDefinite = true;

        this.mDefiniteDatetime = definiteInfo.getDefinite_datetime();
        this.mOccurenceDatetime = definiteInfo.getOccurence_datetime();
        this.mEpicenterName = definiteInfo.getEpicenter_name();
        this.mMaxSeismicIntensity = localizeMaxSeismicIntensity(definiteInfo.getMax_seismic_intensity());
        this.mMagnitude = definiteInfo.getMagnitude();
        this.mDepth = localizeDepth(definiteInfo.getDepth());
        this.mLatitude = definiteInfo.getLatitude();
        this.mLongitude = definiteInfo.getLongitude();
        this.mIsCanceled = false;
    }

    public TsunamiInfo getTsunamiInfo() {
        return tsunami;
    }

    public void setTsunamiInfo(TsunamiInfo tsunami) {
        this.tsunami = tsunami;
    }

    public String getOccurenceDatetime() {
        return mOccurenceDatetime;
    }

    public void setOccurenceDatetime(String datetime) {
        this.mOccurenceDatetime = datetime;
    }

    public String getEpicenterName() {
        return mEpicenterName;
    }

    public void setEpicenterName(String name) {
        this.mEpicenterName = name;
    }

    public String getMaxSeismicIntensity() {
        return mMaxSeismicIntensity;
    }

    public void setMaxSeismicIntensity(String maxSeismicIntensity) {
        this.mMaxSeismicIntensity = localizeMaxSeismicIntensity(maxSeismicIntensity);
    }

    public String getMagnitude() {
        return mMagnitude;
    }

    public void setMagnitude(String magnitude) {
        this.mMagnitude = magnitude;
    }

    public String getDepth() {
        return mDepth;
    }

    public void setDepth(String depth) {
        mDepth = localizeDepth(depth);
    }

    public String getLatitude() {
        return mLatitude;
    }

    public void setLatitude(String lat) {
        this.mLatitude = lat;
    }

    public String getLongitude() {
        return mLongitude;
    }

    public void setLongitude(String lon) {
        this.mLongitude = lon;
    }

    public String getQuakeID() {
        return mQuakeID;
    }

    public void setQuakeID(String quakeID) {
        mQuakeID = quakeID;
    }

    public String getSeq() {
        return mSeq;
    }

    public void setSeq(String seq) {
        mSeq = seq;
    }

    /**
     * Keeps its initializer until defineQuakeInfo, setDefiniteDatetime or readFromParcel replaces
     * it.
     */
    private String mDefiniteDatetime = "2012/01/01 00:00";

    public String getDefiniteDatetime() {
        return mDefiniteDatetime;
    }

    public void setDefiniteDatetime(String definiteDatetime) {
        this.mDefiniteDatetime = definiteDatetime;
    }

    public boolean isCanceled() {
        return mIsCanceled;
    }

    public void setIsCanceled(boolean isCanceled) {
        this.mIsCanceled = isCanceled;
    }

    /**
     * Only the exact string "1" sets the flag; "", "0" or any other value clears it, and null
     * throws NullPointerException.
     */
    public void setIsCanceled(String isCanceled) {
        if( isCanceled.equals("1") ){
            mIsCanceled = true;
        }else{
            mIsCanceled = false;
        }
    }

    /**
     * The reads must match writeToParcel field by field; moving or adding one read shifts every
     * later field.
     */
    private void readFromParcel(Parcel source) {
        mOccurenceDatetime = source.readString();
        mEpicenterName = source.readString();
        mMaxSeismicIntensity = source.readString();
        mMagnitude = source.readString();
        mDepth = source.readString();
        mLatitude = source.readString();
        mLongitude = source.readString();
        mQuakeID = source.readString();
        mSeq = source.readString();
        mDefiniteDatetime = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mOccurenceDatetime);
        dest.writeString(mEpicenterName);
        dest.writeString(mMaxSeismicIntensity);
        dest.writeString(mMagnitude);
        dest.writeString(mDepth);
        dest.writeString(mLatitude);
        dest.writeString(mLongitude);
        dest.writeString(mQuakeID);
        dest.writeString(mSeq);
        dest.writeString(mDefiniteDatetime);
    }

    public static final Creator<SeisInfoDetail> CREATOR = new Creator<SeisInfoDetail>() {

        @Override
        public SeisInfoDetail[] newArray(int size) {
            return new SeisInfoDetail[size];
        }

        @Override
        public SeisInfoDetail createFromParcel(Parcel source) {
            return new SeisInfoDetail(source);
        }

    };

    /**
     * Returns the input unchanged unless it equals "unknown", in which case it returns "不明" when
     * the default locale's language is Japanese and "Unknown" otherwise. For example, "5+" passes
     * through, and "unknown" under en_US becomes "Unknown". A null argument throws
     * NullPointerException.
     */
    private String localizeMaxSeismicIntensity(String seisScale) {
        if(!seisScale.equals("unknown"))
            return seisScale;

        boolean isJapan;

        Locale locale = Locale.getDefault();
        if(locale.equals(Locale.JAPAN) || locale.getLanguage().equals(Locale.JAPAN.getLanguage())) {
            isJapan = true;
        }else{
            isJapan = false;
        }

        if( isJapan ){
            return "不明";
        }else{
            return "Unknown";
        }
    }

    /**
     * Rewrites only the Japanese very-shallow text, and only when the default locale's language is
     * not Japanese; every other value is returned as is. A null depth is returned under a Japanese
     * locale but throws NullPointerException under any other.
     */
    private String localizeDepth(String depth) {
        boolean isJapan;

        Locale locale = Locale.getDefault();
        if(locale.equals(Locale.JAPAN) || locale.getLanguage().equals(Locale.JAPAN.getLanguage())) {
            isJapan = true;
        }else{
            isJapan = false;
        }

        if(isJapan || !depth.equals("ごく浅い")){
            return depth;
        }else {
            return "Very shallow";
        }
    }

}
