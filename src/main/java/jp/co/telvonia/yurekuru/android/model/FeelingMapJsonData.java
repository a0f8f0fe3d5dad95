/*
 * Holds the parsed felt-report map: the creation time and a list of SensePoint pins, or an error
 * marker. The public constructor starts an empty list that addSensePoint fills. getErrorData
 * returns an instance with isError true whose points and createdtime stay null, so callers must
 * check getIsError before getPoints. Each SensePoint converts its strings to a date, coordinates,
 * an intensity and a floor, and formats its title for the default locale.
 */
package jp.co.telvonia.yurekuru.android.model;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * JSONを受け取り、MapFragmentに表示するデータを保持する
 */
public class FeelingMapJsonData {
    private String createdtime;
    private List<SensePoint> points;

    private Boolean isError;

    public FeelingMapJsonData(String createdtime) {
        this.createdtime = createdtime;
        points = new ArrayList<>();
        isError = false;
    }

    private FeelingMapJsonData() {
        this.isError = true;
    }

    public List<SensePoint> getPoints() {
        return points;
    }

    public Boolean getIsError() {
        return isError;
    }

    public static FeelingMapJsonData getErrorData() {
        return new FeelingMapJsonData();
    }

    public void addSensePoint(String postedDatetime, String lat, String lon, String sense, String comment, String floor) {
        points.add(new SensePoint(postedDatetime, lat, lon, sense, comment, floor));
    }

    /**
     * ピン一つ分の情報を保持する内部クラス
     */
    public class SensePoint {

        /**
         * Marks a missing floor. getTitleStr leaves the floor out when floor holds this value.
         */
        private int NAN = -32768;

        private Date postedDatetime;
        private Double lat;
        private Double lon;
        private FeelingIntensity sense;
        private String comment;
        private int floor;

        /**
         * Double.parseDouble and Integer.parseInt throw on bad input, and the exception propagates
         * out of addSensePoint to its caller.
         */
        private SensePoint(String postedDatetime, String lat, String lon, String sense, String comment, String floor) {
            this.postedDatetime = parsePostedDatetime(postedDatetime);
            this.lat = Double.parseDouble(lat);
            this.lon = Double.parseDouble(lon);
            this.sense = FeelingIntensity.getEnumFromId(Integer.parseInt(sense));
            // Only the sequence "&quot" is replaced, so "a&quot;b" becomes a";b.
            this.comment = comment.replace("&quot", "\"");
            // An empty floor, as produced by a missing JSON field, is stored as NAN.
            if (floor.equals("")) {
                this.floor = NAN;
            } else {
                this.floor = Integer.parseInt(floor);
            }
        }

        private Date parsePostedDatetime(String postedDatetime) {
            // If parsing fails, the date stays at the current time.
            Date date = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            try {
                date = sdf.parse(postedDatetime);
            } catch (ParseException e) {
                Log.e("yurekuru", e.getMessage());
            }
            return date;
        }

        public String getPostedDatetimeStr() {
            // Month and day without leading zeros, then hour and minute, formatted in the default
            // locale.
            SimpleDateFormat sdf = new SimpleDateFormat("M/d HH:mm");
            return sdf.format(postedDatetime);
        }

        public Date getPostedDatetime() {return postedDatetime;}

        public String getTitleStr() {
            if(floor == NAN) {
                return getPostedDatetimeStr();
            } else {
                return getPostedDatetimeStr() + " " + getFloorStr();
            }
        }

        public String getFloorStr() {
            Locale locale = Locale.getDefault();
            if (locale.equals(Locale.JAPAN) ||
                    locale.getLanguage().equals(Locale.JAPAN.getLanguage())) {
                return String.valueOf(floor) + "階";
            } else {
                return getOrdinalNumberStr(floor) + " floor";
            }
        }

        public String getOrdinalNumberStr(int n) {
            String nth;
            // A tens digit of 1 forces "th", so 11, 12, 13 and 112 all take it. Otherwise the last
            // digit decides: "the 21st", "the 22nd", "the 3rd", "the 4th". For -1 the remainder is
            // -1, so it gets "th".
            if (n / 10 % 10 == 1) {
                nth = "the " + n + "th";
            } else {
                switch (n % 10) {
                    case 1:
                        nth = "the " + n + "st";
                        break;
                    case 2:
                        nth = "the " + n + "nd";
                        break;
                    case 3:
                        nth = "the " + n + "rd";
                        break;
                    default:
                        nth = "the " + n + "th";
                        break;
                }
            }
            return nth;
        }

        public Double getLat() {
            return lat;
        }

        public Double getLon() {
            return lon;
        }

        public FeelingIntensity getSense() {
            return sense;
        }

        public String getComment() {
            return comment;
        }

        public int getFloor() {
            return floor;
        }
    }
}
