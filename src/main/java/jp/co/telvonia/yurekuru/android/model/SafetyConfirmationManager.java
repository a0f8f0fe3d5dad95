/*
 * Fetches safety-report data from two server endpoints whose URLs come from string resources, and
 * posts each parsed result on the bus from SafetyConfirmationBusManager. Each request runs on its
 * own single-thread executor and the request methods return at once. The map request is a GET
 * whose body is a JSON object holding a safetyConfirmationPoints array, parsed into
 * SafetyConfirmationToGetJson. The search request POSTs a keyword and expects a top-level JSON
 * array, parsed into SafetyConfirmationToSearchJson. On network failure, an unsuccessful status or
 * bad JSON, the posted object is that class's error instance, and subscribers tell the two results
 * apart by type.
 */
package jp.co.telvonia.yurekuru.android.model;

import android.content.Context;
import android.util.Log;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.telvonia.yurekuru.android.R;
import jp.co.telvonia.yurekuru.android.util.SafetyConfirmationBusManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 安否確認マップを取得するクラス
 */
public class SafetyConfirmationManager {

    /**
     * Used only to read the endpoint URLs from string resources.
     */
    private Context mContext;

    public SafetyConfirmationManager(Context context) {
        super();
        mContext = context;
    }

    /**
     * 安否確認マップを取得する
     */
    public void requestSafetyConfirmationMapJson() {
        // A new pool per call; shutdown after execute does not cancel the task, it lets it run to
        // the end and then lets the thread exit.
        ExecutorService es = Executors.newFixedThreadPool(1);
        es.execute(new Runnable() {
            @Override
            public void run() {
                // Stays empty on any failure or unsuccessful status. parseSafetyConfirmationMapJson
                // turns that into error data.
                String strBuff = "";
                URL requestUrl;
                try {
                    //Http Request作成
                    String safetyConfirmationUrl = mContext.getString(R.string.safety_confirmation_url);
                    requestUrl = new URL(safetyConfirmationUrl);
                    OkHttpClient client = new OkHttpClient();
                    Request request = new Request.Builder()
                            .url(requestUrl)
                            .get()
                            .build();
                    Response response = client.newCall(request).execute();
                    //設定
                    if (response.isSuccessful() && response != null){
                        strBuff = response.body().string();
                    } else {
                        // Closing the unread body releases the connection.
                        response.body().close();
                    }
                } catch (Exception e) {
                    Log.d("yuk", "http client error：" + e);
                }
                // Parsing happens on the worker thread, so subscribers get a finished object and
                // never raw text.
                SafetyConfirmationToGetJson dataList = parseSafetyConfirmationMapJson(strBuff);
                SafetyConfirmationBusManager.getBus().post(dataList);
            }
        });
        es.shutdown();
    }

    /**
     * 安否メッセージ一覧取得用にパースする
     * @param json
     * @return
     */
    private SafetyConfirmationToGetJson parseSafetyConfirmationMapJson(String json) {
        SafetyConfirmationToGetJson safetyConfirmationDataList;
        try {
            // An empty string means the request failed, so the error object is returned without
            // trying to parse.
            if (json.equals("")) {
                safetyConfirmationDataList = SafetyConfirmationToGetJson.getErrorData();
            } else {
                JSONObject jsonObject = new JSONObject(json);
                safetyConfirmationDataList = new SafetyConfirmationToGetJson();

                // Throws JSONException if the key is missing, which the catch turns into error
                // data rather than an empty list.
                JSONArray confirmArray = jsonObject.getJSONArray("safetyConfirmationPoints");
                int length = confirmArray.length();

                // A single bad element discards everything: if the second of three points lacks
                // lon, the catch replaces the list with error data, not a one-point list.
                for (int i = 0; i < length; i++) {
                    JSONObject obj = confirmArray.getJSONObject(i);
                    safetyConfirmationDataList.addSafetyConfirmation(
                        obj.getString("posteddatetime"),
                        obj.getString("lat"),
                        obj.getString("lon"),
                        obj.getInt("safetyConfirmation")
                    );
                }
            }
        } catch (Exception e) {
            Log.d("yuk", "json parse error：" + e);
            safetyConfirmationDataList = SafetyConfirmationToGetJson.getErrorData();
        }
        return safetyConfirmationDataList;
    }

    /**
     * 報告者一覧を取得する
     */
    public void searchSafetyConfirmation(final String keyword) {
        // Same pattern of one executor per call as the map request.
        ExecutorService es = Executors.newFixedThreadPool(1);
        es.execute(new Runnable() {
            @Override
            public void run() {
                String strBuff = "";
                URL requestUrl;
                try {
                    //Http Request作成
                    String safetyConfirmationUrl = mContext.getString(R.string.safety_confirmation_search_url);
                    requestUrl = new URL(safetyConfirmationUrl);
                    OkHttpClient client = new OkHttpClient();
                    // JSONObject.quote adds the quotes and escapes the keyword, so a keyword like
                    // a"b becomes {"keyword":"a\"b"} and the body stays valid JSON.
                    String json = "{\"keyword\":"+JSONObject.quote(keyword)+"}";
                    RequestBody body = RequestBody.create(MediaType.parse("application/json"), json);
                    Request request = new Request.Builder()
                            .url(requestUrl)
                            .post(body)
                            .build();
                    Response response = client.newCall(request).execute();
                    //設定
                    if (response.isSuccessful() && response != null){
                        strBuff = response.body().string();
                    } else {
                        response.body().close();
                    }
                } catch (Exception e) {
                    Log.d("yuk", "http client error：" + e);
                }
                // Like the map request, the result is parsed before posting, so exactly one object
                // is posted per search.
                SafetyConfirmationToSearchJson dataList = parseSearchJson(strBuff);
                SafetyConfirmationBusManager.getBus().post(dataList);
            }
        });
        es.shutdown();
    }

    /**
     * 報告者一覧表示用にパースする
     * @param json
     * @return
     */
    private SafetyConfirmationToSearchJson parseSearchJson(String json) {
        SafetyConfirmationToSearchJson safetyConfirmationDataList;
        try {
            // An empty string means the request failed, so the error object is returned without
            // trying to parse.
            if (json.equals("")) {
                safetyConfirmationDataList = SafetyConfirmationToSearchJson.getErrorData();
            } else {
                // Expects a top-level array; an object or any other JSON throws, and the catch
                // turns that into error data.
                JSONArray jsonArray = new JSONArray(json);
                safetyConfirmationDataList = new SafetyConfirmationToSearchJson();

                int length = jsonArray.length();

                for (int i = 0; i < length; i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    // All eleven keys are required; getString throws on a missing one and turns
                    // numbers into text, and a non-integer safetyconfirmation throws inside
                    // addSafetyConfirmation, each of which drops the whole result.
                    safetyConfirmationDataList.addSafetyConfirmation(
                            obj.getString("devicetoken"),
                            obj.getString("posteddatetime"),
                            obj.getString("lat"),
                            obj.getString("lon"),
                            obj.getString("lastname"),
                            obj.getString("firstname"),
                            obj.getString("fullname"),
                            obj.getString("fullnamerev"),
                            obj.getString("phonenumber"),
                            obj.getString("safetyconfirmation"),
                            obj.getString("comment")
                    );
                }
            }
        } catch (Exception e) {
            Log.d("yuk", "json parse error：" + e);
            safetyConfirmationDataList = SafetyConfirmationToSearchJson.getErrorData();
        }
        return safetyConfirmationDataList;
    }



}
