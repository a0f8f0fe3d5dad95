/*
 * Fetches a URL's body text with a blocking GET on one shared OkHttp client and remembers the
 * status code of the last response. On IOException the method returns null and getStatusCode still
 * reports the previous code, or 0 if no call has ever reached a response.
 */
package jp.co.telvonia.yurekuru.android.util;

import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class HttpConnect {
	
	OkHttpClient client = new OkHttpClient();
	int mStatusCode;


	//--- Public Function ---//
	public String getStringOnWeb(String strUrl) {
		String data = null;
		
		Request request = new Request.Builder()
						.url(strUrl)
						.build();
		try {
			Response response = client.newCall(request).execute();
			mStatusCode = response.code();
			data = response.body().string();
		} catch (IOException e) {
			Log.e("yurekuru", "error at HttpConnect.getStringOnWeb():" + e);
		}

		return data;
	}

	public int getStatusCode() {
		return mStatusCode;
	}
}
