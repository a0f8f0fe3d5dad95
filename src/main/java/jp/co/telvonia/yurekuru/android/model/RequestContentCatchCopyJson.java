/*
 * AsyncTask that downloads the catch-copy JSON with an HTTP GET in the background and returns the
 * body as a string. The pre- and post-execute hooks add nothing to the base class, so the string
 * is only returned, not displayed or stored here.
 */
package jp.co.telvonia.yurekuru.android.model;

import android.os.AsyncTask;
import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.util.Locale;

public class RequestContentCatchCopyJson extends AsyncTask<Void, Void, String> {
    public static final String TAG = "yurekuru";

    /* 実行前処理（非同期） */
    @Override
    protected void onPreExecute(){
        super.onPreExecute();
    }

    /* 非同期処理実行 */
    @Override
    protected String doInBackground(Void... params) {
        String jsonString = "";
        try {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(getCatchCopyUrl())
                    .get()
                    .build();

            // GETを実行してレスポンスを取得する
            Response response = client.newCall(request).execute();
            // A non-success response or any exception yields "", so callers cannot tell a failure
            // from an empty body.
            if (response.isSuccessful() && response != null) {
                jsonString = response.body().string();
            } else {
                jsonString = "";
            }
        } catch (Exception e){
            Log.e(TAG, "terminal error", e);
            return "";
        }
        return jsonString;
    }

    public static String getCatchCopyUrl() {
        Locale locale = Locale.getDefault();
        // Any language other than Japanese gets the English path, whatever the country.
        if (!locale.getLanguage().equals("ja")) {
            return "https://content.example/sonae_en/json/catch_copy.json";
        }

        return "https://content.example/sonae/json/catch_copy.json";
    }

    /* 非同期処理終了後の表示処理 */
    @Override
    protected void onPostExecute(String result){
        super.onPostExecute(result);
    }
}
