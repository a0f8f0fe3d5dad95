/*
 * Fetches JSON over HTTP and posts the parsed result on the Otto bus given at construction.
 * requestJson returns at once, and a one-thread executor does the work. The worker sends an OkHttp
 * GET that bypasses the cache and reads the body only on a successful status. It then hands the
 * body text, or an empty string on any failure, to the supplied JsonParser, and posts whatever
 * that parser returns.
 */
package jp.co.telvonia.yurekuru.android.model;

import android.util.Log;

import com.squareup.okhttp.CacheControl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.otto.Bus;

import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Json取得のリクエストをまとめたクラス
 */
public class RequestController{

    /**
     * Receives one event per requestJson call, posted from the worker thread rather than the
     * caller's thread.
     */
    private Bus mBus;

    public RequestController(Bus bus){
        mBus = bus;
    }

    /**
     * Jsonデータを取得する
     * @param urlStr
     */
    public void requestJson(final String urlStr, final JsonParser<?> jsonParser){
        // executor
        ExecutorService es = Executors.newFixedThreadPool(1);

        // target
        es.execute(new Runnable() {
            @Override
            public void run() {
                // Stays empty if the request throws or the status is unsuccessful, so parseJson
                // sees an empty string in those cases.
                String strBuff = "";
                URL requestUrl;
                try {
                    //Http Request作成
                    requestUrl = new URL(urlStr);
                    OkHttpClient client = new OkHttpClient();
                    client.setConnectTimeout(15, TimeUnit.SECONDS);
                    client.setReadTimeout(15, TimeUnit.SECONDS);
                    // FORCE_NETWORK keeps OkHttp from answering from its cache, so every call
                    // reaches the server.
                    Request request = new Request.Builder()
                            .url(requestUrl)
                            .get()
                            .cacheControl(CacheControl.FORCE_NETWORK)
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
                // This sits outside the try, so a parser result is posted even after a network
                // failure.
                mBus.post(jsonParser.parseJson(strBuff));
            }
        });

        // shutdown
        es.shutdown();
    }
}
