/*
 * Runs removeSettingRegular on a background task each time the service is started. If that returns
 * false it calls setAlermToStartServiceToRemoveSettingRegular, and then it stops itself.
 */
package jp.co.telvonia.yurekuru.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import jp.co.telvonia.yurekuru.android.model.SettingManager;

/**
 * 設定を定期的に削除するためのサービス
 */
public class RemovalSettingService extends Service {
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        new AsyncClient(getApplicationContext()).execute();
        // START_STICKY asks the system to recreate the service after it is killed; onStartCommand
        // then runs again with a null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding returns no interface.
        return null;
    }

    class AsyncClient extends AsyncTask<String, Void, Boolean> {
        Context context;
        SettingManager manager;

        public AsyncClient(Context context) {
            this.context = context;
            manager = new SettingManager(this.context);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Runs off the main thread; the result is whatever removeSettingRegular reports.
            return manager.removeSettingRegular();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // onPostExecute runs on the main thread. The alarm method is called only on a false
            // result, and the service stops in both cases.
            if (!result) {
                manager.setAlermToStartServiceToRemoveSettingRegular();
            }
            RemovalSettingService.this.stopSelf();
        }
    }
}
