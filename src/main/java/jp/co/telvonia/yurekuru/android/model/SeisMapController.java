/*
 * Fetches earthquake-map and tsunami JSON over HTTP on a background thread and delivers the parsed
 * result on the bus from SeisMapBusManager. Each request method starts a one-thread executor and
 * runs one task. The task builds the URL from a string resource, does a blocking OkHttp GET and
 * keeps the body only on a successful response, then parses it and posts the result. Network and
 * parse failures do not escape: the matching getErrorData object is posted instead, so subscribers
 * must check getIsError. The post happens on the worker thread, not on the caller's.
 */
package jp.co.telvonia.yurekuru.android.model;

import android.content.Context;
import android.os.Parcel;
import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.telvonia.yurekuru.android.R;
import jp.co.telvonia.yurekuru.android.ui.SeisMapBusManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class SeisMapController {

    private Context mContext;

    /**
     * The context is used only to read URL string resources, and that happens on the worker
     * thread.
     */
    public SeisMapController(Context context) {
        mContext = context;
    }

    /**
     * The empty ID selects the general map URL in the overload below.
     */
    public void requestSeisMapJson() {
        requestSeisMapJson("");
    }

    public void requestSeisMapJson(final String eew_id) {
        // Each call gets a new executor, so requests are not queued behind one another: two
        // requests can run at once and post in either order.
        final ExecutorService executor = Executors.newFixedThreadPool(1);

        executor.execute(new Runnable() {

            @Override
            public void run() {
                String json = "";
                try {
                    URL url;
                    // A null ID throws NullPointerException here. It is caught below and ends in
                    // an error post.
                    if( eew_id.equals("") ){
                        // ID指定なし
                        url = new URL(mContext.getString(R.string.seis_map_url));
                    }else{
                        // 指定したIDの地震情報を取得
                        url = new URL(String.format(mContext.getString(R.string.detail_map_url), eew_id));
                    }
                    OkHttpClient client = new OkHttpClient();
                    Request request = new Request.Builder().url(url).get().build();
                    Response eewRes = client.newCall(request).execute();

                    // A non-success status leaves json empty, which parseSeisMapJson turns into
                    // error data.
                    if (eewRes.isSuccessful() && eewRes != null) {
                        json = eewRes.body().string();
                    }
                } catch (Exception e) {
                    Log.d("yuk", "http client error：" + e);
                }

                // This runs whether or not the fetch succeeded, so each request produces one post.
                SeisMapBusManager.getBus().post(parseSeisMapJson(json));
            }
        });

        // shutdown lets the submitted task finish and then lets the thread end; it neither waits
        // for the task nor cancels it.
        executor.shutdown();
    }

    /**
     * Empty input gives error data without any parsing. Otherwise "occurrencedate", "createdtime",
     * "maxscale", "lat", "lon", "epicenter" and "quakepoints" are required, and one missing or
     * mistyped key turns the whole result into error data. "iscanceled" is optional and counts as
     * not canceled when absent. Quake points keep the order of the array.
     */
    private SeisMapJsonData parseSeisMapJson(String json) {
        SeisMapJsonData seisMapData;

        try {
            if (json.equals("")) {
                seisMapData = SeisMapJsonData.getErrorData();
            } else {
                JSONObject mapData = new JSONObject(json);

                // 地震情報の各項目を取り出す
                String occurrenceDateString = mapData.getString("occurrencedate");
                String createdTimeString = mapData.getString("createdtime");
                String maxScale = mapData.getString("maxscale");
                Double epicenterLat = mapData.getDouble("lat");
                Double epicenterLon = mapData.getDouble("lon");
                String epicenter = mapData.getString("epicenter");
                String isCanceledStr = mapData.optString("iscanceled");

                seisMapData = new SeisMapJsonData(occurrenceDateString, createdTimeString, maxScale, epicenterLat, epicenterLon, epicenter, isCanceledStr);

                // quakepointsを走査
                JSONArray quakePoints = mapData.getJSONArray("quakepoints");
                for (int j = 0; j < quakePoints.length(); j++) {
                    JSONObject quakePointData = quakePoints.getJSONObject(j);

                    double lat = quakePointData.getDouble("lat");
                    double lon = quakePointData.getDouble("lon");
                    String scale = quakePointData.getString("scale");

                    seisMapData.addQuakePoint(lat, lon, scale);
                }
            }
        } catch (Exception e) {
            Log.d("yuk", "json parse error：" + e);
            seisMapData = SeisMapJsonData.getErrorData();
        }

        return seisMapData;
    }

    /**
     * Same fetch-and-post flow as requestSeisMapJson, but against the tsunami-only URL resource,
     * posting a SeisMapTsunamiOnlyJsonData.
     */
    public void requestTsunamiOnlyJson() {
        final ExecutorService executor = Executors.newFixedThreadPool(1);

        executor.execute(new Runnable() {

            @Override
            public void run() {
                String json = "";
                try {
                    URL url = new URL(mContext.getString(R.string.seis_map_tsunami_only_url));
                    OkHttpClient client = new OkHttpClient();
                    Request request = new Request.Builder().url(url).get().build();
                    Response eewRes = client.newCall(request).execute();

                    if (eewRes.isSuccessful() && eewRes != null) {
                        json = eewRes.body().string();
                    }
                } catch (Exception e) {
                    Log.d("yuk", "http client error：" + e);
                }

                SeisMapBusManager.getBus().post(parseTsunamiOnlyJson(json));
            }
        });

        executor.shutdown();
    }

    /**
     * 地震情報のjsonをSeisMapTsunamiOnlyJsonDataに変換.
     * @param json SeisMapTsunamiOnlyのjson文字列
     * @return 変換した結果のSeisMapTsunamiOnlyJsonData
     */
    private SeisMapTsunamiOnlyJsonData parseTsunamiOnlyJson(String json) {
        SeisMapTsunamiOnlyJsonData seisMapTsunamiOnlyJsonData;
        try {
            if (json.equals("")) {
                seisMapTsunamiOnlyJsonData = SeisMapTsunamiOnlyJsonData.getErrorData();
            } else {
                JSONObject mapData = new JSONObject(json);

                // 作成時刻を取り出す
                String createdTimeString = mapData.getString("createdtime");

                seisMapTsunamiOnlyJsonData = new SeisMapTsunamiOnlyJsonData(createdTimeString);

                // Every entry is read before any tsunami data is built. A missing "quakelist",
                // "ID" or "info" fails the whole parse.
                ArrayList<SeisData> tmpList = new ArrayList<SeisData>();

                // 地震データ配列全体を取得
                JSONArray jsonArray = mapData.getJSONArray("quakelist");

                // tmpListにquakeデータを追加
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject quake = jsonArray.getJSONObject(i);
                    JSONObject quakeData = quake.getJSONObject("quake");
                    SeisData seisData = new SeisData();
                    seisData.setQuakeId(quakeData.getString("ID"));
                    seisData.setInfoObj(quakeData.getJSONObject("info"));
                    tmpList.add(seisData);
                }
                for (int i = 0; i < tmpList.size(); i++) {
                    JSONObject infoObj = tmpList.get(i).getInfoObj();
                    new SeisInfoDetail(Parcel.obtain());

                    // 津波情報
                    if (infoObj.has("TUNAMI")) {
                        if (infoObj.getJSONObject("TUNAMI").getString("type").equals("解除") == false) {
                            JSONObject tunami = infoObj.getJSONObject("TUNAMI");

                            TsunamiInfo tsunamiInfo = new TsunamiInfo();

                            if (tunami.has("advisory")) {

                                JSONArray advisory = tunami.getJSONArray("advisory");
                                ArrayList<String> advisoryList = new ArrayList<String>();
                                for (int j = 0; j < advisory.length(); j++) {
                                    advisoryList.add(advisory.getString(j));
                                }
                                tsunamiInfo.setAdvisoryList(advisoryList);
                            }

                            if (tunami.has("warning")) {
                                JSONArray warning = tunami.getJSONArray("warning");
                                ArrayList<String> warningList = new ArrayList<String>();
                                for (int j = 0; j < warning.length(); j++) {
                                    warningList.add(warning.getString(j));
                                }
                                tsunamiInfo.setWarningList(warningList);
                            }

                            if (tunami.has("majorwarning")) {
                                JSONArray majorwarningArray = tunami.getJSONArray("majorwarning");
                                ArrayList<String> majorWarningList = new ArrayList<String>();
                                for (int j = 0; j < majorwarningArray.length(); j++) {
                                    majorWarningList.add(majorwarningArray.getString(j));
                                }
                                tsunamiInfo.setMajorWarningList(majorWarningList);
                            }

                            // Called after the three lists are filled and before the info is
                            // added. SeisMapTsunamiOnlyJsonData.getMaxWarningLevel reads this
                            // per-info level.
                            tsunamiInfo.setMaxWarningLevel();
                            seisMapTsunamiOnlyJsonData.addTsunamiInfo(tsunamiInfo);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.d("yuk", "json parse error：" + e);
            seisMapTsunamiOnlyJsonData = SeisMapTsunamiOnlyJsonData.getErrorData();
        }

        return seisMapTsunamiOnlyJsonData;
    }
}
