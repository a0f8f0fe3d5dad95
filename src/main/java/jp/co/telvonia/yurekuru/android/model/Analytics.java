package jp.co.telvonia.yurekuru.android.model;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.multidex.MultiDexApplication;
import androidx.work.Configuration;

import java.io.File;

import jp.co.telvonia.yurekuru.android.ui.StatusBarNotification;

/**
 * getInstance returns null until onCreate has run.
 */
public class Analytics extends MultiDexApplication implements Configuration.Provider {
	private static final String PROPERTY_ID = "UA-00000000-0";

	private static MultiDexApplication app = null;

	public static MultiDexApplication getInstance() {
		return app;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		app = this;
		// A push can arrive before MenuActivity has ever run.
		StatusBarNotification.createNotificationChannel(this);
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

	/** WorkManager starts on demand from this, as no library manifest is merged into the app's. */
	@NonNull
	@Override
	public Configuration getWorkManagerConfiguration() {
		return new Configuration.Builder().build();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

}
