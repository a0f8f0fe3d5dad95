/*
 * Downloads the felt-report map JSON from the URL in the feeling_map_url string resource, parses
 * it into a FeelingMapJsonData and posts that object on the bus returned by BusManager.getBus(). A
 * new single-thread executor is created for each request, and both the download and the post run
 * on it, so subscribers get the event off the calling thread. Every path ends in a post: a failed
 * request leaves an empty string, which parses to the error object.
 */
package jp.co.telvonia.yurekuru.android.model;

import android.content.Context;
import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.telvonia.yurekuru.android.R;
import jp.co.telvonia.yurekuru.android.util.BusManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeelingMapController {
    private Context mContext;

    public FeelingMapController(Context context) {
        mContext = context;

    }

    public void requestFeelingMapJson() {

        ExecutorService exec = Executors.newFixedThreadPool(1);
        exec.execute(new Runnable() {
            @Override
            public void run() {
                String jsonStr = "";
                try {
                    URL url = new URL(mContext.getString(R.string.feeling_map_url));
                    OkHttpClient client = new OkHttpClient();
                    Request request = new Request.Builder().url(url).get().build();
                    Response res = client.newCall(request).execute();
                    if (res.isSuccessful() && res != null) {
                        jsonStr = res.body().string();
                    } else {
                        // A non-success response leaves jsonStr empty, and its unread body is
                        // closed.
                        jsonStr = "";
                        res.body().close();
                    }

                } catch (Exception e) {
                    Log.d("yuk", "http client error：" + e);

                }
                BusManager.getBus().post(parseFeelingMapJson(jsonStr));
            }
        });
        // shutdown lets the queued task finish and then ends the executor's thread.
        exec.shutdown();

    }

    /**
     * 感じたを表示するJSONデータのパース
     *
     * @param data 取得されたJSONデータ
     */
    private FeelingMapJsonData parseFeelingMapJson(String data) {
        FeelingMapJsonData mapData;
        try {
            // An empty string here means the request failed or threw.
            if (data.equals("")) {
                mapData = FeelingMapJsonData.getErrorData();
            } else {
                JSONObject json = new JSONObject(data);
                String createdtime = json.getString("createdtime");
                mapData = new FeelingMapJsonData(createdtime);
                // createdtime, sensepoints and each point's posteddatetime, lat, lon and sense are
                // required. comment and floor fall back to "" when absent.
                JSONArray ary = json.getJSONArray("sensepoints");
                for (int i = 0; i < ary.length(); i++) {
                    JSONObject obj = ary.getJSONObject(i);
                    String postedDatetime = obj.getString("posteddatetime");
                    String lat = obj.getString("lat");
                    String lon = obj.getString("lon");
                    String sense = obj.getString("sense");
                    String comment = obj.optString("comment");
                    String floor = obj.optString("floor");
                    mapData.addSensePoint(postedDatetime, lat, lon, sense, comment, floor);
                }
            }

        } catch (Exception e) {
            Log.d("yuk", "json parse error：" + e);
            // Any error, including a bad number inside one point, discards the points already
            // added and returns the error object.
            mapData = FeelingMapJsonData.getErrorData();
        }
        return mapData;
    }
}
