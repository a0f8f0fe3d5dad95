/*
 * Keeps content-related state in shared preferences and picks a content number from intensity and
 * count JSON. Callers set mIntensityJson and mContentNumberJson first. getRecommendedcontent then
 * chains getmunIdsList, getIntensityList and getMaxIntensity to turn five saved place names into
 * intensity strings and a numeric maximum. It returns 39 when that maximum is at least 5.0 or the
 * count JSON is missing or bad, and a random number otherwise. Other methods keep an
 * important-number list in the default preferences, and an occurrence time with its read flag, max
 * scale and touched flag in the "setting" file.
 */
package jp.co.telvonia.yurekuru.android.model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import jp.co.telvonia.yurekuru.android.R;
import jp.co.telvonia.yurekuru.android.util.DatabaseHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SonaeContentManager {
    private static final String DEFAULT_ENCORDING = "UTF-8";
    private static final int DEFAULT_READ_LENGTH = 8192;
    /**
     * Hours after an occurrence during which shouldPutBadge can return true.
     */
    private static int POPUP_CONTENT_TIME_RANGE = 3;
    private static final String TAG = "yurekuru";
    /**
     * JSON object with a content_number field. It must be set before getRecommendedcontent, which
     * treats null as a failure and returns 39.
     */
    public String mContentNumberJson;
    /**
     * JSON object whose "points" object maps municipality ids to intensity strings. While it is
     * null, every position keeps the default "1-".
     */
    public String mIntensityJson;
    /**
     * The last time passed to getElapsedTime.
     */
    public Date mOccurenceTime;

    /**
     * Returns the named query parameter of the URL, or "" when it is absent; for example, a URL
     * ending in ?id=3 gives "3" for "id".
     */
    public String getContentParam(String param, String url) {
        String p = Uri.parse(url).getQueryParameter(param);
        if (p == null) {
            return "";
        }
        return p;
    }

    public List getImportantList(Context context) {
        List numlist = new ArrayList();
        try {
            // The list is stored as a JSON array string, and with nothing saved the default gives
            // a list holding just 0. On a parse error, the numbers read so far are kept and the
            // error is logged.
            String importantJson = PreferenceManager.getDefaultSharedPreferences(context).getString("importantlist", "[0]");
            JSONArray jsonArray = new JSONArray(importantJson);
            for (int i = 0; i < jsonArray.length(); i++) {
                numlist.add(Integer.valueOf(jsonArray.getInt(i)));
            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
        return numlist;
    }

    public void saveImportantList(List conNum, Context context) {
        SharedPreferences savedData = PreferenceManager.getDefaultSharedPreferences(context);
        // Serializes the list as the JSON array string that getImportantList parses back.
        String jsonData = new JSONArray(conNum).toString();
        SharedPreferences.Editor editor = savedData.edit();
        editor.putString("importantlist", jsonData);
        // commit writes synchronously, so a following getImportantList sees the new list.
        editor.commit();
    }

    public boolean isImportnt(int number, Context context) {
        // indexOf compares boxed Integers with equals, so 3 matches a stored 3.
        return getImportantList(context).indexOf(Integer.valueOf(number)) != -1;
    }

    public String getImportantlist(Context context) {
        return new JSONArray(getImportantList(context)).toString();
    }

    public int getRecommendedcontent(Context context, Activity parent) {
        // A maximum of 5.0 or more (the string "5-" or stronger at any of the five places) returns
        // 39 without reading mContentNumberJson.
        if (getMaxIntensity(getIntensityList(getmunIdsList(context, parent))) >= 5.0d) {
            return 39;
        }
        if (this.mContentNumberJson == null) {
            // The toast is posted through runOnUiThread, so it can be shown even when this method
            // runs off the UI thread.
            parent.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(parent, context.getResources().getString(R.string.dialog_error_get_sonae), Toast.LENGTH_SHORT).show();
                }
            });
            return 39;
        }
        int contentNumber;
        try {
            contentNumber = Integer.parseInt(new JSONObject(this.mContentNumberJson).getString("content_number"));
        } catch (JSONException e) {
            e.printStackTrace();
            return 39;
        }
        // nextInt(n) gives 0 to n-1, so the result ranges from 1 to content_number; for example,
        // 40 yields 1 to 40. nextInt throws for 0 or a negative value.
        return new Random().nextInt(contentNumber) + 1;
    }

    public ArrayList<String> getmunIdsList(Context context, Activity parent) {
        // The database is open only for the five name-to-id lookups and is closed before the list
        // is built.
        MunicipalityManager municipalityManager = new MunicipalityManager(new DatabaseHelper(context).openDb());
        SharedPreferences sp = parent.getSharedPreferences("setting", Context.MODE_PRIVATE);
        // Each saved name defaults to "0". The returned list always has five ids in this fixed
        // order, with the current-location entry last.
        String myIdname_1 = sp.getString("send_address", "0");
        String myIdname_2 = sp.getString("send_address_1", "0");
        String myIdname_3 = sp.getString("send_address_2", "0");
        String myIdname_4 = sp.getString("send_address_3", "0");
        String myIdname_5 = sp.getString("send_address_current_location", "0");
        String myID_1 = municipalityManager.getIdFromJpName(myIdname_1);
        String myID_2 = municipalityManager.getIdFromJpName(myIdname_2);
        String myID_3 = municipalityManager.getIdFromJpName(myIdname_3);
        String myID_4 = municipalityManager.getIdFromJpName(myIdname_4);
        String myID_5 = municipalityManager.getIdFromJpName(myIdname_5);
        municipalityManager.closeDB();
        ArrayList<String> myIDList = new ArrayList();
        myIDList.add(0, myID_1);
        myIDList.add(1, myID_2);
        myIDList.add(2, myID_3);
        myIDList.add(3, myID_4);
        myIDList.add(4, myID_5);
        return myIDList;
    }

    public ArrayList<String> getIntensityList(ArrayList<String> myIDList) {
        // One "1-" per id position; getintensitydouble maps "1-" to 0.5, the lowest value.
        ArrayList<String> myInstList = new ArrayList<String>() {
            {
                add("1-");
                add("1-");
                add("1-");
                add("1-");
                add("1-");
            }
        };
        try {
            if (this.mIntensityJson != null) {
                JSONObject intensityData = new JSONObject(this.mIntensityJson).getJSONObject("points");
                for (int i = 0; i < myIDList.size(); i++) {
                    String num = myIDList.get(i);
                    // Ids equal to "-1" are skipped, so their position keeps "1-".
                    if (!num.equals("-1")) {
                        try {
                            // An id missing from "points" throws here. That exception is caught
                            // per id, so the other positions are still filled.
                            String intensity = String.valueOf(intensityData.getString(num));
                            if ((intensity != "null") && (!intensity.isEmpty())) {
                                myInstList.set(i, intensity);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        return myInstList;
    }

    public double getMaxIntensity(ArrayList<String> myInstList) {
        // The maximum starts at 0.5, the value for "1-" and for unknown strings, so an empty list
        // also gives 0.5. For example, ["3","5+","1-"] gives 5.5.
        double max = 0.5d;
        try {
            for (int i = 0; i < myInstList.size(); i++) {
                double intensity = getintensitydouble(myInstList.get(i));
                if (max < intensity) {
                    max = intensity;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return max;
    }

    /**
     * Lower and upper halves of 5 and 6 map to 5.0/5.5 and 6.0/6.5. Any unlisted string, including
     * "1-" and "0", gives 0.5.
     */
    public double getintensitydouble(String val) {
        double dval = 0.5d;
        switch (val) {
            case "1":
                dval = 1.0d;
                break;
            case "2":
                dval = 2.0d;
                break;
            case "3":
                dval = 3.0d;
                break;
            case "4":
                dval = 4.0d;
                break;
            case "7":
                dval = 7.0d;
                break;
            case "5-":
                dval = 5.0d;
                break;
            case "5+":
                dval = 5.5d;
                break;
            case "6-":
                dval = 6.0d;
                break;
            case "6+":
                dval = 6.5d;
                break;
            case "1-":
            default:
                break;
        }
        return dval;
    }

    public boolean shouldPutSonaeButtonImage(String intensityString) {
        boolean isShouldPutSonaeButtonImage = false;
        // The hash switch picks a candidate and equals confirms it. The result is true only for
        // the full-width digits ０ to ４ and false for everything else, ASCII digits included.
        switch (intensityString.hashCode()) {
            case 65296:
                if (intensityString.equals("０")) {
                    isShouldPutSonaeButtonImage = true;
                    break;
                }
                break;
            case 65297:
                if (intensityString.equals("１")) {
                    isShouldPutSonaeButtonImage = true;
                    break;
                }
                break;
            case 65298:
                if (intensityString.equals("２")) {
                    isShouldPutSonaeButtonImage = true;
                    break;
                }
                break;
            case 65299:
                if (intensityString.equals("３")) {
                    isShouldPutSonaeButtonImage = true;
                    break;
                }
                break;
            case 65300:
                if (intensityString.equals("４")) {
                    isShouldPutSonaeButtonImage = true;
                    break;
                }
                break;
        }
        return isShouldPutSonaeButtonImage;
    }

    /**
     * Reads the key equal to the number's text; for example, 12 reads key "12". Bad JSON or a
     * missing key gives "".
     */
    public String getContentCatchCopy(String jsonString, int conNumber) {
        try {
            return new JSONObject(jsonString).getString(String.valueOf(conNumber));
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Only one time/flag pair is kept. The time is saved as dateToString text, replacing the
     * previous pair.
     */
    public void setLatestDatetimeWithIsReaded(Date date, boolean isReaded, Activity parent) {
        SharedPreferences.Editor editor = parent.getSharedPreferences("setting", Context.MODE_PRIVATE).edit();
        editor.putString("occurentTime", dateToString(date));
        editor.putBoolean("isReaded", isReaded);
        editor.commit();
    }

    /**
     * Returns a one-entry map from the saved time text ("" when unset) to its read flag (false
     * when unset).
     */
    public Map<String, Boolean> getLatestDatetimeWithIsReaded(Activity parent) {
        Map<String, Boolean> datetimeWithReaded = new HashMap();
        SharedPreferences settings = parent.getSharedPreferences("setting", Context.MODE_PRIVATE);
        datetimeWithReaded.put(settings.getString("occurentTime", ""), Boolean.valueOf(settings.getBoolean("isReaded", false)));
        return datetimeWithReaded;
    }

    public String getOccurenceTimestr(Activity parent) {
        return parent.getSharedPreferences("setting", Context.MODE_PRIVATE).getString("occurentTime", null);
    }

    public String getMaxScale(Activity parent) {
        // Defaults to "7" when no scale has been saved.
        return parent.getSharedPreferences("setting", Context.MODE_PRIVATE).getString("MaxScale", "7");
    }

    public void saveMaxScale(String maxscale, Activity parent) {
        SharedPreferences.Editor editor = parent.getSharedPreferences("setting", Context.MODE_PRIVATE).edit();
        editor.putString("MaxScale", maxscale);
        editor.commit();
    }

    public String dateToString(Date date) {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(date);
    }

    /**
     * Returns null for null input or for text that is not in the yyyy/MM/dd HH:mm:ss form.
     */
    public Date stringToDate(String strDate) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date datetime = null;
        if (strDate != null) {
            try {
                datetime = format.parse(strDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return datetime;
    }

    /**
     * Both times are formatted and re-parsed at one-second resolution, dropping milliseconds. The
     * difference is then divided down to whole hours, truncating; for example, 2 h 59 min gives 2.
     */
    public int getElapsedTime(Date occurenceTime) {
        this.mOccurenceTime = occurenceTime;
        Date currenttime = new Date();
        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String occurenTimestr = df.format(this.mOccurenceTime);
        String sentenceTimestr = df.format(currenttime);
        Date dateSentence = null;
        Date dateOccurenTime = null;
        try {
            dateOccurenTime = df.parse(occurenTimestr);
            dateSentence = df.parse(sentenceTimestr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long diff = dateSentence.getTime() - dateOccurenTime.getTime();
        return (int) (diff / 3600000);
    }

    public boolean shouldPutBadge(Date occurenceTime, Activity parent) {
        boolean isPutBadge = false;
        // isReaded runs first, so getElapsedTime, which also records mOccurenceTime, runs only for
        // unread times. A badge shows when the truncated hours are under 3.
        if (!isReaded(occurenceTime, parent) && getElapsedTime(occurenceTime) < POPUP_CONTENT_TIME_RANGE) {
            isPutBadge = true;
        }
        return isPutBadge;
    }

    public boolean isReaded(Date occurenceTime, Activity parent) {
        Map<String, Boolean> datetimeWithReaded = getLatestDatetimeWithIsReaded(parent);
        // The match is on the formatted text, so times that differ only below one second count as
        // the same. Any other saved time counts as unread.
        if (datetimeWithReaded.keySet().contains(dateToString(occurenceTime))) {
            return datetimeWithReaded.get(dateToString(occurenceTime)).booleanValue();
        }
        return false;
    }

    public boolean getIsTouched(Activity parent) {
        return parent.getSharedPreferences("setting", Context.MODE_PRIVATE).getBoolean("isTouched", false);
    }

    public void setIsTouched(boolean isTouched, Activity parent) {
        SharedPreferences.Editor editor = parent.getSharedPreferences("setting", Context.MODE_PRIVATE).edit();
        editor.putBoolean("isTouched", isTouched);
        editor.commit();
    }
}
