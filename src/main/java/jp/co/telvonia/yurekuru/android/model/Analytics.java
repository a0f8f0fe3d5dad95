package jp.co.telvonia.yurekuru.android.model;

import android.content.SharedPreferences;

import androidx.multidex.MultiDexApplication;

import java.io.File;

/**
 * getInstance returns null until onCreate has run.
 */
public class Analytics extends MultiDexApplication {
	private static final String PROPERTY_ID = "UA-00000000-0";

	private static MultiDexApplication app = null;

	public static MultiDexApplication getInstance() {
		return app;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		app = (MultiDexApplication) this;
		// ZoomTables.dataファイルの問題に対応しているため
		try {
			SharedPreferences prefs = getSharedPreferences("google_bug_154855417", MODE_PRIVATE);
			// The "fixed" flag makes the ZoomTables.data deletion run once per install. Exceptions
			// are swallowed so startup goes on.
			if (!prefs.contains("fixed")) {
				File file = new File(getFilesDir(), "ZoomTables.data");
				file.delete();
				prefs.edit().putBoolean("fixed", true).apply();
			}
		} catch (Exception e) {
			// Ignore
		}
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

}
