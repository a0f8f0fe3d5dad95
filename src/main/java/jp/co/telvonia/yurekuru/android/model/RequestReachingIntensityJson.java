/*
 * AsyncTask that sends one blocking OkHttp GET for the reaching-intensity JSON on a background
 * thread. It returns the body text as the task result, or an empty string on an unsuccessful
 * status or any exception. The pre- and post-execute hooks only delegate to AsyncTask.
 */
package jp.co.telvonia.yurekuru.android.model;

import android.os.AsyncTask;
import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

/**
 * 予測Json取得時のHttp Request Request作成クラス
 */
public class RequestReachingIntensityJson extends AsyncTask<Void, Void, String>{

    /**
     * Log tag for the error logged when the request fails.
     */
    public static final String TAG = "yurekuru";

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * バックグラウンド処理
     *
     * <pre>
     *     OkHttpClientを利用してHTTPリクエストを送信する。
     * </pre>
     *
     * @param params
     * @return String
     */
    @Override
    protected String doInBackground(Void... params) {

        // Stays empty unless the status is successful, so an empty result covers both server
        // errors and failed connections.
        String retJson = "";

        try{
            // OkHttpClientオブジェクトを生成
            OkHttpClient client = new OkHttpClient();

            // Http Requestの作成
            Request request = new Request.Builder()
                    .url("https://data.example/json/reaching_intensity.json")
                    .get()
                    .build();

            // httpリクエストの送信
            Response response = client.newCall(request).execute();

            // 返り値の取得（BODY部）
            if (response.isSuccessful() && response != null){
                retJson = response.body().string();
            }
        }
        catch (Exception e){
            // An exception thrown while reading the body also lands here, so a partly read
            // response is never returned.
            Log.e(TAG, "terminal error", e);
            retJson = "";
        }

        return retJson;
    }

    @Override
    protected void onPostExecute(String jsonStr) {
        super.onPostExecute(jsonStr);
    }
}
