/*
 * Holds the reports returned by the keyword search, or marks a failed search, and is Serializable
 * so the whole result can be passed as one object. The public constructor starts an empty list
 * without the error mark, and addSafetyConfirmation fills it. Each added report keeps the server's
 * strings for identity, name, phone and comment, and converts its date, coordinates and kind.
 * getErrorData builds the error instance with no list. Each element also formats its date back to
 * text, masks the phone number for display and gives fallback coordinates when the server sent
 * none.
 */
package jp.co.telvonia.yurekuru.android.model;

import android.util.Log;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.co.telvonia.yurekuru.android.util.Constants;

/**
 * 安否メッセージ一覧を保持するクラス
 */
public class SafetyConfirmationToSearchJson implements Serializable {

    /**
     * Left null in the error instance, so it is only usable when isError is false.
     */
    private ArrayList<SafetyConfirmationData> safetyConfirmationDataList;
    private Boolean isError;

    public SafetyConfirmationToSearchJson() {
        safetyConfirmationDataList = new ArrayList<SafetyConfirmationData>();
        isError = false;
    }

    /**
     * Skips creating the list, so the error instance has no reports.
     */
    private SafetyConfirmationToSearchJson(Boolean flag) {
        isError = flag;
    }

    public static SafetyConfirmationToSearchJson getErrorData() {
        return new SafetyConfirmationToSearchJson(true);
    }

    public ArrayList<SafetyConfirmationData> getSafetyConfirmationDataList() {
        return safetyConfirmationDataList;
    }

    public Boolean getIsError() {
        return isError;
    }

    /**
     * 安否メッセージ情報を追加する
     * @param deviceToken
     * @param lat
     * @param lon
     * @param lastName
     * @param firstName
     * @param phoneNumber
     * @param safetyConfirmation
     * @param comment
     */
    public void addSafetyConfirmation (
        String deviceToken,
        String postedDateTime,
        String lat,
        String lon,
        String lastName,
        String firstName,
        String fullName,
        String fullNameRev,
        String phoneNumber,
        String safetyConfirmation,
        String comment
    ) {
        // Integer.valueOf throws NumberFormatException for a non-integer kind, which
        // parseSearchJson catches; "1" gives SAFETY and "5" gives NaN.
        safetyConfirmationDataList.add(
            new SafetyConfirmationData(
                deviceToken,
                convertPostedDateTime(postedDateTime),
                convertLatLon(lat),
                convertLatLon(lon),
                lastName,
                firstName,
                fullName,
                fullNameRev,
                phoneNumber,
                SafetyConfirmation.getEnumFromId(Integer.valueOf(safetyConfirmation)),
                comment
            )
        );
    }

    /**
     * StringからDateへ変換する
     * @param dateStr
     * @return
     */
    private Date convertPostedDateTime(String dateStr) {
        // Starts as the current time, so a date the pattern cannot parse becomes the current time
        // instead of dropping the report.
        Date date = new Date();
        // Same pattern as getPostedDateTimeStr, so a parsed date formats back to the same text in
        // the device's time zone.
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
        // Empty or null becomes the sentinel -32768.0, which the corrected getters replace; ""
        // gives -32768.0 and "139.7" gives 139.7.
        return (latlonStr == null || latlonStr.isEmpty()) ?
                -32768.0 :
                Double.valueOf(latlonStr);
    }

    /**
     * A non-static inner class, so serializing an element also writes the enclosing result object,
     * which is Serializable too.
     */
    public class SafetyConfirmationData implements Serializable {

        String deviceToken;
        Date postedDateTime;
        Double lat;
        Double lon;
        String lastName;
        String firstName;
        String fullName;
        String fullNameRev;
        String phoneNumber;
        SafetyConfirmation safetyConfirmation;
        String comment;

        public String getDeviceToken() {
            return deviceToken;
        }

        public Date getPostedDateTime() {
            return postedDateTime;
        }

        public Double getLat() {
            return lat;
        }

        public Double getLon() {
            return lon;
        }

        public String getLastName() {
            return lastName;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getFullName() {
            return fullName;
        }

        public String getFullNameRev() {
            return fullNameRev;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public SafetyConfirmation getSafetyConfirmation() {
            return safetyConfirmation;
        }

        public String getComment() {
            return comment;
        }

        /**
         * 電話番号の先頭の番号を隠す
         */
        public String getDisplayedPhoneNumber() {
            // Shows only the last four characters: "12345678" becomes "xxxx5678", while a value
            // shorter than four characters, such as "123", is returned as is.
            String text = phoneNumber;
            int length = text.length();
            if (length < 4) {
                return text;
            }
            String retText = "";
            for (int i = 0; i < length - 4; i++) {
                retText += "x";
            }
            retText += text.substring(length - 4);
            return retText;
        }

        /**
         * 送信日時を文字列として取得する
         * @return
         */
        public String getPostedDateTimeStr() {
            // A new formatter per call because SimpleDateFormat is not thread-safe.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            return sdf.format(postedDateTime);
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
         * Private, so reports can only be created through addSafetyConfirmation.
         */
        private SafetyConfirmationData(
            String deviceToken,
            Date dateTime,
            Double lat,
            Double lon,
            String lastName,
            String firstName,
            String fullName,
            String fullNameRev,
            String phoneNumber,
            SafetyConfirmation safetyConfirmation,
            String comment
        ){
            this.deviceToken = deviceToken;
            this.postedDateTime = dateTime;
            this.lat = lat;
            this.lon = lon;
            this.lastName = lastName;
            this.firstName = firstName;
            this.fullName = fullName;
            this.fullNameRev = fullNameRev;
            this.phoneNumber = phoneNumber;
            this.safetyConfirmation = safetyConfirmation;
            this. comment = comment;
        }
    }

}
