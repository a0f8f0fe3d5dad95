/*
 * AsyncTask that fetches the content-number JSON from a fixed address with an HTTP GET in the
 * background and returns the body as a string.
 */
package jp.co.telvonia.yurekuru.android.model;

import android.os.AsyncTask;
import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

/**
 * お知らせ表示すのリクエストクラス
 */
public class RequestContentNumberJson extends AsyncTask<Void, Void, String> {
    public static final String TAG = "yurekuru";

    /* 実行前処理（非同期） */
    @Override
    protected void onPreExecute(){
        super.onPreExecute();
    }

    /* 非同期処理実行 */
    @Override
    protected String doInBackground(Void... params) {
        String data = "";
        try {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url("https://content.example/sonae/json/content_number.json")
                    .get()
                    .build();

            // GETを実行してレスポンスを取得する
            Response res = client.newCall(request).execute();
            // A non-success response gives "", as does any exception in the catch below, which is
            // the same value as an empty body.
            if (res.isSuccessful() && res != null) {
                data = res.body().string();
            } else {
                data = "";
            }

        } catch (Exception e){
            Log.e(TAG, "terminal error", e);
            return "";
        }

        return data;
    }


    /* 非同期処理終了後の表示処理 */
    @Override
    protected void onPostExecute(String result){
        super.onPostExecute(result);
    }
}
