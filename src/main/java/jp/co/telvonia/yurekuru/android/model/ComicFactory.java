/*
 * Turns a JSON array of episode objects into ComicInfoDetail entries with all four fields set,
 * ordered by episode number from highest to lowest through ComicListComparator. Parse errors are
 * logged and rethrown to the caller instead of being swallowed.
 */
package jp.co.telvonia.yurekuru.android.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ComicFactory {
    public ArrayList<ComicInfoDetail> parse(String jsonData) throws JSONException {
        ArrayList<ComicInfoDetail> itemList = new ArrayList<>();
        try {
            // A null jsonData throws NullPointerException here; it is caught below, logged and
            // rethrown like JSON errors.
            JSONTokener tokener = new JSONTokener(jsonData.toString());
            JSONArray jArray = new JSONArray(tokener);
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jObject = jArray.getJSONObject(i);
                String epsNum = jObject.getString("episodeNum");
                String title = jObject.getString("title");
                String img = jObject.getString("img");
                String thumb = jObject.getString("thumb");
                ComicInfoDetail info = new ComicInfoDetail();
                info.setEpsNum(epsNum);
                info.setTitle(title);
                info.setImg(img);
                info.setThumb(thumb);
                itemList.add(info);
            }
            // A non-numeric episodeNum makes the comparator throw NumberFormatException, which is
            // also rethrown.
            Collections.sort(itemList, new ComicListComparator());

            return itemList;
        } catch (Exception e) {
            Log.e("yurekuru", "error at ComicListActivity.getComicList():" + e);
            throw e;
        }
    }
}
