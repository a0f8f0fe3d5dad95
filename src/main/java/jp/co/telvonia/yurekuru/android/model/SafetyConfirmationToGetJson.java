/*
 * Holds the map points parsed from the safety-report response, or marks a failed fetch. The public
 * constructor starts an empty list without the error mark, and addSafetyConfirmation fills it.
 * Each added point has its date, coordinate and kind values converted on the way in. getErrorData
 * builds the error instance, whose list is never created, so callers check getIsError before
 * reading the list.
 */
package jp.co.telvonia.yurekuru.android.model;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.co.telvonia.yurekuru.android.util.Constants;

/**
 * 安否メッセージ位置一覧を保持するクラス
 */
public class SafetyConfirmationToGetJson {

    /**
     * Left null in the error instance, so it is only usable when isError is false.
     */
    private ArrayList<SafetyConfirmationData> safetyConfirmationDataList;
    private Boolean isError;

    public SafetyConfirmationToGetJson() {
        safetyConfirmationDataList = new ArrayList<SafetyConfirmationData>();
        isError = false;
    }

    /**
     * Skips creating the list, so the error instance has no points at all.
     */
    private SafetyConfirmationToGetJson(Boolean flag) {
        isError = flag;
    }

    public static SafetyConfirmationToGetJson getErrorData() {
        return new SafetyConfirmationToGetJson(true);
    }

    public ArrayList<SafetyConfirmationData> getSafetyConfirmationDataList() {
        return safetyConfirmationDataList;
    }

    public Boolean getIsError() {
        return isError;
    }

    /**
     * 安否メッセージ位置情報を追加する
     * @param postedDateTime
     * @param lat
     * @param lon
     * @param safetyConfirmation
     */
    public void addSafetyConfirmation (
        String postedDateTime,
        String lat,
        String lon,
        int safetyConfirmation
    ) {
        // A non-empty, non-numeric lat or lon throws NumberFormatException out of this method.
        // parseSafetyConfirmationMapJson catches it and drops the whole list.
        safetyConfirmationDataList.add(
            new SafetyConfirmationData(
                convertPostedDateTime(postedDateTime),
                convertLatLon(lat),
                convertLatLon(lon),
                SafetyConfirmation.getEnumFromId(safetyConfirmation)
            )
        );
    }

    /**
     * StringからDateへ変換する
     * @param dateStr
     * @return
     */
    private Date convertPostedDateTime(String dateStr) {
        // Starts as the current time, so an unparsable value, such as one with dashes instead of
        // slashes, yields the current time instead of failing the point.
        Date date = new Date();
        // Made per call because SimpleDateFormat is not thread-safe; it parses in the device's
        // default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

        try {
            date = sdf.parse(dateStr);
        } catch (ParseException e) {
            Log.e("yurekuru", e.getMessage());
        }
        return date;
    }

    /**
     * StringからDoubleへ変換する（空の場合はエラー値 -32768.0）
     * @param latlonStr
     * @return
     */
    private Double convertLatLon(String latlonStr) {
        // Empty or null becomes the sentinel -32768.0, which the corrected getters detect; for
        // example "" gives -32768.0 and "35.5" gives 35.5.
        return (latlonStr == null || latlonStr.isEmpty()) ?
                -32768.0 :
                Double.valueOf(latlonStr);
    }

    /**
     * A non-static inner class, so each point keeps a reference to the list object that created
     * it.
     */
    public class SafetyConfirmationData {

        Date postedDateTime;
        Double lat;
        Double lon;
        SafetyConfirmation safetyConfirmation;

        public Date getPostedDateTime() {
            return postedDateTime;
        }

        public Double getLat() {
            return lat;
        }

        public Double getLon() {
            return lon;
        }

        public SafetyConfirmation getSafetyConfirmation() {
            return safetyConfirmation;
        }

        /**
         * 緯度のチェックを行う
         * @return
         */
        public double getLatCorrected() {
            // Any value of -1000 or below, including the sentinel, is treated as missing and
            // replaced with Constants.INITIAL_LAT.
            return (lat > -1000.0) ? lat : Constants.INITIAL_LAT;
        }

        /**
         * 経度のチェックを行う
         * @return
         */
        public double getLonCorrected() {
            // Same rule as the latitude getter, with Constants.INITIAL_LON as the fallback.
            return (lon > -1000.0) ? lon : Constants.INITIAL_LON;
        }

        /**
         * Private, so points can only be created through addSafetyConfirmation.
         */
        private SafetyConfirmationData(
            Date dateTime,
            Double lat,
            Double lon,
            SafetyConfirmation safetyConfirmation
        ){
            this.postedDateTime = dateTime;
            this.lat = lat;
            this.lon = lon;
            this.safetyConfirmation = safetyConfirmation;
        }
    }

}
