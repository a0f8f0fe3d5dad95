package jp.co.telvonia.yurekuru.android.model;

/**
 * One earthquake record with every value kept as a string. All fields are null until set, except
 * the definite datetime.
 */
public class DefiniteInfo {

    /**
     * There is no default, so getQuakeId returns null until setQuakeId is called.
     */
    private String mQuakeId = null;
    /** 発生日時 */
    private String mOccurence_datetime = null;
    /** 震源 */
    private String mEpicenter_name = null;
    /** 最大震度 */
    private String mMax_seismic_intensity = null;
    /** マグニチュード */
    private String mMagnitude = null;
    /** 深さ */
    private String mDepth = null;
    /** 緯度 */
    private String mLatitude = null;
    /** 経度 */
    private String mLongitude = null;
    /** 確定日時 */
    private String mDefinite_datetime = "2012/01/01 00:00:00";
    /** タイプ */
    private String mType = null;
    /** 有効な情報であるか否か */
    private boolean isValid = true;

    public String getQuakeId() {
        return mQuakeId;
    }

    public void setQuakeId(String quakeId) {
        this.mQuakeId = quakeId;
    }

    /**
     * [発生日時]を取得する
     *
     * @return String : 発生日時
     */
    public String getOccurence_datetime() {
        return mOccurence_datetime;
    }

    /**
     * [発生日時]を変数にセットする
     *
     * @param occurence_datetime (発生日時)
     */
    public void setOccurence_datetime(String occurence_datetime) {
        this.mOccurence_datetime = occurence_datetime;
    }

    /**
     * [震源]を取得する
     *
     * @return String  (震源)
     */
    public String getEpicenter_name() {
        return mEpicenter_name;
    }

    /**
     * [震源]を変数にセットする
     *
     * @param epicenter_name (震源)
     */
    public void setEpicenter_name(String epicenter_name) {
        this.mEpicenter_name = epicenter_name;
    }

    /**
     * [最大震度]を取得する
     *
     * @return String (最大震度)
     */
    public String getMax_seismic_intensity() {
        return mMax_seismic_intensity;
    }

    /**
     * [最大震度]をセットする
     *
     * @param max_seismic_intensity (最大震度)
     */
    public void setMax_seismic_intensity(String max_seismic_intensity) {
        this.mMax_seismic_intensity = max_seismic_intensity;
    }

    /**
     * [マグニチュード]を取得する
     *
     * @return String (マグニチュード)
     */
    public String getMagnitude() {
        return mMagnitude;
    }

    /**
     * [マグニチュード]を変数にセットする
     *
     * @param magnitude (マグニチュード)
     */
    public void setMagnitude(String magnitude) {
        this.mMagnitude = magnitude;
    }

    /**
     * [深さ]を取得する
     *
     * @return String (深さ)
     */
    public String getDepth() {
        return mDepth;
    }

    /**
     * [深さ]を変数にセットする
     *
     * @param depth (深さ)
     */
    public void setDepth(String depth) {
        this.mDepth = depth;
    }

    /**
     * [緯度]を取得する
     *
     * @return String (緯度)
     */
    public String getLatitude() {
        return mLatitude;
    }

    /**
     * [緯度]を変数にセットする
     *
     * @param latitude (緯度)
     */
    public void setLatitude(String latitude) {
        this.mLatitude = latitude;
    }

    /**
     * [経度]を取得する
     *
     * @return String (経度)
     */
    public String getLongitude() {
        return mLongitude;
    }

    /**
     * [経度]を変数にセットする
     *
     * @param longitude (経度)
     */
    public void setLongitude(String longitude) {
        this.mLongitude = longitude;
    }

    /**
     * [確定日時]を取得する
     *
     * @return String (確定日時)
     */
    public String getDefinite_datetime() {
        // Returns a fixed default timestamp until setDefinite_datetime is called, so this is
        // non-null unless null is set explicitly.
        return mDefinite_datetime;
    }

    /**
     * [確定日時]を変数にセットする
     *
     * @param definite_datetime (確定日時)
     */
    public void setDefinite_datetime(String definite_datetime) {
        // The value is stored as given, without format checks.
        this.mDefinite_datetime = definite_datetime;
    }

    /**
     * [タイプ]を取得する
     *
     * @return String (タイプ)
     */
    public String getType() {
        return mType;
    }

    /**
     * [タイプ]を変数にセットする
     *
     * @param type (タイプ)
     */
    public void setType(String type) {
        this.mType = type;
    }

    /**
     * [情報]が有効であるかを取得する。
     *
     * @return boolean
     */
    public boolean isValid() {
        // No setter exists and the field starts true, so this always returns true.
        return isValid;
    }
}
