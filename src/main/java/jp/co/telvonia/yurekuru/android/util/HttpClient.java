/*
 * Blocking HTTP helpers over OkHttp: each call builds a fresh client and runs the request on the
 * calling thread. Two methods return the body text and one only reports whether the status was
 * 2xx. On a non-2xx status the string methods return an empty string, and network failures are
 * logged under TAG and rethrown.
 */
package jp.co.telvonia.yurekuru.android.util;

import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

public class HttpClient {

	
	public String getStringOnWeb(String url) throws Exception{
		OkHttpClient client = new OkHttpClient();

		Request request = new Request.Builder()
			.url(url)
			.get()
			.build();

		String res = "";

		try {
			Response response = client.newCall(request).execute();
			// On a non-2xx status the body is closed unread and the initial empty string is
			// returned.
			if (response.isSuccessful() && response != null) {
				res = response.body().string();
			} else {
				response.body().close();
			}
		} catch (Exception e) {
			// The exception is logged and then rethrown, so the caller still sees the failure.
			Log.e(TAG, "terminal error", e);
			throw e;
		}
		return res;
	}

	/**
	 * レスポンスが成功(2xx)かどうかの判定のみ
	 */
	public boolean get(String url) throws Exception{
		OkHttpClient client = new OkHttpClient();

		Request request = new Request.Builder()
				.url(url)
				.get()
				.build();

		boolean res;
		try {
			Response response = client.newCall(request).execute();
			// Only the status is needed, so the body is closed without being read.
			res = response.isSuccessful();
			response.body().close();
		} catch (Exception e) {
			Log.e(TAG, "terminal error", e);
			throw e;
		}
		return res;
	}

	public String postStringOnWeb(String url, RequestBody reqBody) throws Exception{
		OkHttpClient client = new OkHttpClient();

		Request request = new Request.Builder()
				.url(url)
				.post(reqBody)
				.build();
		String res = "";

		try {
			Response response = client.newCall(request).execute();
			// isSuccessful : HTTPレスポンスコードが200～299の際にtrue
			if (response.isSuccessful() && response != null) {
				res = response.body().string();
			} else {
				response.body().close();
			}
		} catch (Exception e) {
			Log.e(TAG, "terminal error", e);
			throw e;
		}
		return res;
	}

	public static final String TAG = "yurekuru";
}
