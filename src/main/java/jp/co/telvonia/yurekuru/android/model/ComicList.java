/*
 * Downloads the manga list JSON and parses it into ComicInfoDetail entries sorted from the highest
 * episode number down. Errors are caught and logged rather than thrown, so callers get null
 * instead. The result is also kept in the public comicList field.
 */
package jp.co.telvonia.yurekuru.android.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import jp.co.telvonia.yurekuru.android.util.HttpClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ComicList {

    /**
     * マンガリスト情報
     */
    public ArrayList<ComicInfoDetail> comicList;

    private final String comicListUri = "https://support.vendor.example/contents/yurekuru/yugekitai/comicList.json";

    private HttpClient mHttpclient = null;

    private String TAG = "yurekuru";

    /**
     * マンガリストを話数の降順に並べる
     *
     */
    private class ComicListComparator implements Comparator<ComicInfoDetail> {
        public int compare(ComicInfoDetail data1, ComicInfoDetail data2) {
            // Numeric, so "21", "10" and "9" sort in that order. A non-numeric episode number
            // throws NumberFormatException, and the list is null.
            return Integer.parseInt(data2.getEpsNum()) - Integer.parseInt(data1.getEpsNum());
        }
    }

    /**
     * マンガリストを取得します
     *
     * @return ArrayList<ComicInfoDetail>
     */
    public ArrayList<ComicInfoDetail> getComicList() {
        // Cleared first so that every failure path returns null rather than an earlier list.
        comicList = null;
        try {
            mHttpclient = new HttpClient();
            String str = mHttpclient.getStringOnWeb(comicListUri);

            // A null response ends here, returning null.
            if (str == null) {
                return comicList;
            }
            JSONTokener tokener = new JSONTokener(str.toString());
            JSONArray jArray = new JSONArray(tokener);
            ArrayList<ComicInfoDetail> itemList = new ArrayList<ComicInfoDetail>();
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jObject = jArray.getJSONObject(i);
                // Missing "episodeNum", "title" or "img" keys throw JSONException, which the catch
                // turns into a null result.
                String epsNum = jObject.getString("episodeNum");
                String title = jObject.getString("title");
                String img = jObject.getString("img");
                ComicInfoDetail info = new ComicInfoDetail();
                info.setEpsNum(epsNum);
                info.setTitle(title);
                info.setImg(img);
                itemList.add(info);
            }
            Collections.sort(itemList, new ComicListComparator());

            // Set only after parsing and sorting succeed, so an empty JSON array gives an empty
            // list, not null.
            comicList = itemList;
        } catch (Exception e) {
            Log.e(TAG, "error at InflaterListActivity.getComicList():" + e);
        }
        return comicList;
    }

}
