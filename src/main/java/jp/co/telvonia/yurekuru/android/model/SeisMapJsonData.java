/*
 * Holds one parsed earthquake map: occurrence and creation times as Dates, maximum scale,
 * epicenter position, the epicenter string stored as epicenterCode, a canceled flag and a list of
 * observation points. The public constructor parses both time strings and the flag. getErrorData
 * returns an instance from the private constructor, where only isError is set and every other
 * field keeps its default. On that instance the dates, scale and point list are null.
 */
package jp.co.telvonia.yurekuru.android.model;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class SeisMapJsonData {
    private Date occurrenceDate;
    private Date createdTime;
    private String maxScale;
    private double epicenterLatitude;
    private double epicenterLongitude;
    private String epicenterCode;
    private boolean isCanceled;
    private ArrayList<QuakePoint> quakePoints;

    private Boolean isError;

    public SeisMapJsonData(String occurrenceDate, String createdTime, String maxScale, double lat, double lon, String epicenter, String isCanceled) {
        this.occurrenceDate = parseOccurrenceDate(occurrenceDate);
        this.createdTime = parseCreatedTime(createdTime);
        this.maxScale = maxScale;
        this.epicenterLatitude = lat;
        this.epicenterLongitude = lon;
        this.epicenterCode = epicenter;
        // Only "1" marks the map canceled. SeisMapController passes optString output, which is ""
        // when the key is absent.
        if( isCanceled.equals("1") ){
            this.isCanceled = true;
        }else{
            this.isCanceled = false;
        }
        quakePoints = new ArrayList<>();
        this.isError = false;
    }

    private SeisMapJsonData() {
        this.isError = true;
    }

    public static SeisMapJsonData getErrorData() {
        return new SeisMapJsonData();
    }

    public Date getOccurrenceDate() {
        return occurrenceDate;
    }

    public Date getCreatedTime() {
        return createdTime;
    }

    public String getMaxScale() {
        return maxScale;
    }

    public double getEpicenterLatitude() {
        return epicenterLatitude;
    }

    public double getEpicenterLongitude() {
        return epicenterLongitude;
    }

    public String getEpicenterCode() {
        return epicenterCode;
    }

    public boolean isCanceled() {
        return isCanceled;
    }

    /**
     * Throws NullPointerException on an error instance, because its list is null.
     */
    public void addQuakePoint(double lat, double lon, String scale) {
        quakePoints.add(new QuakePoint(lat, lon, scale));
    }

    public ArrayList<QuakePoint> getQuakePoints() {
        return quakePoints;
    }

    /**
     * Expects "yyyy/MM/dd HH:mm:ss" in the default time zone. A string that does not parse is
     * logged, and the current time is returned instead.
     */
    private Date parseOccurrenceDate(String occurrenceDateString) {
        Date occurrenceDate = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

        try {
            occurrenceDate = sdf.parse(occurrenceDateString);
        } catch (ParseException e) {
            Log.e("yurekuru", e.getMessage());
        }

        return occurrenceDate;
    }

    /**
     * Uses the compact "yyyyMMddHHmmss" pattern: fourteen digits with no separators.
     */
    private Date parseCreatedTime(String createdTimeString) {
        // パースに失敗した場合は現在の時刻
        Date createdTime = new Date();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

        try {
            createdTime = sdf.parse(createdTimeString);
        } catch (ParseException e) {
            Log.e("yurekuru", e.getMessage());
        }

        return createdTime;
    }

    public Boolean getIsError() {
        return isError;
    }

    /**
     * The class is inner, not static, so each point holds a reference to its SeisMapJsonData.
     */
    public class QuakePoint {
        private double lat;
        private double lon;
        private String scale;

        public QuakePoint(double lat, double lon, String scale) {
            this.lat = lat;
            this.lon = lon;
            this.scale = scale;
        }

        public double getLat() {
            return lat;
        }

        public double getLon() {
            return lon;
        }

        public String getScale() {
            return scale;
        }
    }
}
