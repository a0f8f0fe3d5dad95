/*
 * Runs a WorkManager job that, every 15 minutes, asks each enabled location provider (GPS,
 * network) for a fix, reverse-geocodes the first fix and saves the settings derived from the
 * address. startWork runs runJob on a single-thread executor. runJob calls getLocation, which
 * registers listeners on their own handler threads, then starts a timer that counts elapsed time.
 * The first fix from either listener, or the timer passing the timeout, calls cancelGpsUpdate,
 * which stops the timer, both listeners and both handler threads. A fix goes to AsyncClient, which
 * geocodes it in the background and calls saveSettings with the coordinates stored in tmpLat and
 * tmpLng.
 */
package jp.co.telvonia.yurekuru.android;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import jp.co.telvonia.yurekuru.android.model.GeoCoder;
import jp.co.telvonia.yurekuru.android.model.SettingManager;
import jp.co.telvonia.yurekuru.android.ui.Utility;

/**
 * 位置コード更新サービス
 * 位置情報を一定間隔で取得する
 */
public class LocationJobService extends ListenableWorker {

    /**
     * Serves as the log tag, the WorkManager tag and the unique work name, so scheduleJob and
     * cancelJob refer to the same work through it.
     */
    private static final String TAG = "LocationJobService";
    public static final long DEFAULT_DELAY = 0L;
    /**
     * Timer period in milliseconds; each tick adds this amount to time.
     */
    public static final long DEFAULT_INTERVAL = 1000L;
    /**
     * Elapsed milliseconds, as counted by timer ticks, after which the timer stops location
     * requests; scheduleJob also passes it as the backoff delay, read there in seconds.
     */
    public static final long DEFAULT_TIMEOUT = 30000L;
    /**
     * Repeat period in minutes for the periodic work; 15 is the smallest periodic interval
     * WorkManager accepts.
     */
    private static final int EXECUTION_INTERVAL_MIN = 15; //バックグラウンド位置コード更新間隔
    /**
     * Set by startTimer and cleared by cancelGpsUpdate; null means no timeout is pending.
     */
    private Timer locationTimer;
    /**
     * Built per worker instance; startWork shuts it down right after its single submission.
     */
    private ListeningExecutorService lExecService;
    /**
     * Kept in a field so cancelGpsUpdate can remove the listeners that getLocation registered.
     */
    private LocationManager manager = null;
    /**
     * Non-null only while registered; cancelGpsUpdate nulls each listener after removing it, so a
     * later cancel skips it.
     */
    private LocationListener gpsLocationListener;
    private LocationListener networkLocationListener;
    /**
     * Each listener's callbacks arrive on the looper of its handler thread; cancelGpsUpdate quits
     * the thread.
     */
    private HandlerThread gpsHandlerThread;
    private HandlerThread networkHandlerThread;
    private long delay = DEFAULT_DELAY;
    long interval = DEFAULT_INTERVAL;
    long timeout = DEFAULT_TIMEOUT;
    /**
     * Milliseconds counted by the timer task, reset to 0 by startTimer.
     */
    long time;
    /**
     * Written by whichever listener gets a fix and read by saveSettings on the AsyncClient
     * background thread.
     */
    private double tmpLat;
    private double tmpLng;
    private Context con;

    public LocationJobService(@NonNull Context appContext, @NonNull WorkerParameters params) {
        super(appContext, params);
        con = appContext;
        lExecService = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());
    }

    /**
     * The returned future completes once runJob returns, after the requests are posted and the
     * timer is started, not when a fix arrives; the listeners and timer keep running on their own
     * threads. After shutdown the submitted task still finishes, but any later submit is rejected.
     */
    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        Log.d(TAG, TAG + ":startWork");
        ListenableFuture<Result> future = lExecService.submit(this::runJob);
        lExecService.shutdown();
        return future;
    }

    /**
     * 位置情報を取得し，座標からGeoCodingを実施
     */
    private Result runJob() {
        Log.d(TAG, TAG + ":runJob");
        getLocation();  // 位置コード取得
        // Starts after the requests are posted, so the timeout covers the wait for a first fix.
        startTimer();
        // 成功応答はScheduleを維持したまま次回の処理を担保する
        return Result.success();
    }

    /**
     * タイマー処理スケジューラ
     */
    private void startTimer() {
        // Worked example: with delay 0, interval 1000 and timeout 30000, ticks run at 0 s, 1 s, 2
        // s and so on. At the tick where time has reached 31000, time > 30000 holds, so updates
        // are cancelled about 31 seconds after the start.
        time = 0L;
        final TimerTask tt = new TimerTask() {
            public void run() {
                if (time > timeout) {
                    // cancelGpsUpdate cancels this timer from inside its own task, which lets this
                    // run finish and stops later ticks.
                    cancelGpsUpdate();
                    Log.d(TAG, TAG + ": cancelGpsUpdate(): from startTimer");
                    return;
                }
                time += interval;
            }
        };
        // Runs as a daemon thread, so the timer does not keep the process alive.
        locationTimer = new Timer(true);
        locationTimer.scheduleAtFixedRate(tt, delay, interval);
    }

    /**
     * 権限チェック
     * @param context アプリケーションコンテキスト
     * @return true:許可されている false:許可されていない
     */
    private Boolean isGrantedLocationPermission(Context context) {
        Boolean isGranted = true;
        // Below Android 6.0, permissions are granted at install time, so true is returned without
        // checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean isGrandFine = false;
            boolean isGrandCoarse = false;
            isGrandFine = (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            isGrandCoarse = (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);

            // On Android 10 and later, the check needs fine or coarse permission plus the
            // background permission; for example, fine granted with background denied returns
            // false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                //バックグラウンド位置情報の許可がなければ落とさせる
                Boolean isGrandBack = (context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED);
                if (!(isGrandFine || isGrandCoarse) || !isGrandBack) {
                    isGranted = false;
                }
            } else {
                //バックグランド取得の権限をもらわなくても現状動くため，許可されていない場合のみ落とす
                if (!(isGrandFine || isGrandCoarse)) {
                    isGranted = false;
                }
            }
        }
        return isGranted;
    }

    /**
     * 位置情報を取得
     * @return LocationManagerが取得できない場合，または位置情報プロバイダが無効な場合に失敗する
     */
    private Result getLocation() {
        Log.d(TAG, TAG + ":getLocation");

        // 結果
        ListenableWorker.Result result;

        manager = (LocationManager) this.con.getSystemService(Context.LOCATION_SERVICE);

        if (manager != null) {

            // 現在地の取得
            boolean isGpsEnabled;
            boolean isNetworkEnabled;

            // 現在地の取得
            isGpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            isNetworkEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);


            // Failure only when both providers are off; one enabled provider is enough to go on.
            if (!isGpsEnabled && !isNetworkEnabled) {
                result = Result.failure();
            } else {

                // GPSが有効な場合に現在地を取得
                if (isGpsEnabled) {

                    // The first fix starts geocoding and then calls cancelGpsUpdate, which also
                    // removes the network listener, so one fix ends the cycle for both providers.
                    gpsLocationListener = new LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            tmpLat = location.getLatitude();
                            tmpLng = location.getLongitude();

                            //GeocodeによるReverseGeocodingのためGeocodeクラスをつくる
                            // 逆シオコーディング 位置情報 -> 住所
                            AsyncClient cl = new AsyncClient(getApplicationContext());

                            // Latitude goes in params[0] and longitude in params[1], the order
                            // doInBackground reads them in.
                            cl.execute(new Double[]{location.getLatitude(), location.getLongitude()});

                            cancelGpsUpdate();
                            Log.d(TAG, TAG + ": cancelGpsUpdate(): from gpsLocationListener");

                        }

                        @Override
                        public void onProviderDisabled(String provider) {
                        }

                        @Override
                        public void onProviderEnabled(String provider) {
                        }

                        @Override
                        public void onStatusChanged(String provider, int status, Bundle extras) {
                        }
                    };

                    // The request is posted to a new HandlerThread because requestLocationUpdates
                    // without a Looper argument delivers callbacks on the calling thread's Looper,
                    // and the executor thread has none. Permission is checked inside the posted
                    // runnable; if it is denied, no request is made, but getLocation still returns
                    // success.
                    try {
                        HandlerThread handlerThread = new HandlerThread("foo");
                        handlerThread.start();
                        gpsHandlerThread = handlerThread;
                        Handler handler = new Handler(handlerThread.getLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isGrantedLocationPermission(con)) {
                                    // Asks for updates at least 2000 ms apart, with no minimum
                                    // distance.
                                    manager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                            2000, 0, gpsLocationListener);
                                }
                            }
                        }, 0);
                    } catch (SecurityException se) {
                        Log.e(TAG, TAG + ":getLocation:GPS\n" + se.getStackTrace().toString());
                    }

                }

                // ネットワーク位置情報が有効な場合に実行
                if (isNetworkEnabled) {

                    //位置情報が取得されたらEeocodeに送る
                    networkLocationListener = new LocationListener() {
                        // Same flow as the GPS listener; whichever provider reports first cancels
                        // both.
                        @Override
                        public void onLocationChanged(Location location) {
                            tmpLat = location.getLatitude();
                            tmpLng = location.getLongitude();
                            //GeocodeによるReverseGeocodingのためGeocodeクラスをつくる
                            // 逆シオコーディング 位置情報 -> 住所
                            AsyncClient cl = new AsyncClient(getApplicationContext());
                            cl.execute(new Double[]{location.getLatitude(), location.getLongitude()});

                            cancelGpsUpdate();
                            Log.d(TAG, TAG + ": cancelGpsUpdate(): from networkLocationListener");

                        }

                        //以下，未実装
                        @Override
                        public void onProviderDisabled(String provider) {
                        }

                        @Override
                        public void onProviderEnabled(String provider) {
                        }

                        @Override
                        public void onStatusChanged(String provider, int status, Bundle extras) {
                        }
                    };

                    // Same threading as the GPS request, on a separate handler thread for the
                    // network listener.
                    try {
                        HandlerThread handlerThread = new HandlerThread("foo");
                        handlerThread.start();
                        networkHandlerThread = handlerThread;
                        Handler handler = new Handler(handlerThread.getLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isGrantedLocationPermission(con)) {
                                    manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                                            2000, 0, networkLocationListener);//2秒毎に位置情報リスナーを起動
                                }
                            }
                        }, 0);
                    } catch (Exception se) {
                        Log.e(TAG, TAG + ": getLocation: network:\n" + se.getStackTrace().toString());
                    }

                }

                // Success means the requests were posted, not that a fix or a permission was
                // obtained.
                result = Result.success();
            }
        } else {
            result = Result.failure();
        }
        return result;
    }

    /**
     * Synchronized because the timer thread and both handler threads can call it. Each part checks
     * for null first, so calls after the first one do nothing. quitSafely lets messages that are
     * already due run before the looper ends.
     */
    private synchronized void cancelGpsUpdate() {
        if (locationTimer != null) {
            locationTimer.cancel();
            locationTimer = null;
            Log.d(TAG, TAG+": cancelGpsUpdate: stopLocationTimer");
        }

        // 位置情報の取得中止
        if (manager != null) {
            if (gpsLocationListener != null) {
                try {
                    manager.removeUpdates(gpsLocationListener);
                    gpsLocationListener = null;
                    gpsHandlerThread.quitSafely();
                    Log.d(TAG, TAG+": cancelGpsUpdate: stopGPSListener");
                } catch (SecurityException se) {
                    Log.e(TAG, TAG + ":cancelGpsUpdate:GPS\n" + se.getStackTrace().toString());
                }
            }
            if (networkLocationListener != null) {
                try {
                    manager.removeUpdates(networkLocationListener);
                    networkLocationListener = null;
                    networkHandlerThread.quitSafely();
                    Log.d(TAG, TAG+": cancelGpsUpdate: stopNetWorkListener");
                } catch (SecurityException se) {
                    Log.e(TAG, TAG + ":cancelGpsUpdate:Network\n" + se.getStackTrace().toString());
                }
            }
        }
    }


    /**
     * スケジュールジョブを開始する
     * @param cont context
     */
    public static void scheduleJob(Context cont) {
        Log.d(TAG, TAG + ":scheduleJob");

        // Exponential backoff applies after a failed run; the base delay is DEFAULT_TIMEOUT in
        // seconds.
        PeriodicWorkRequest request =
                        new PeriodicWorkRequest.Builder(LocationJobService.class,
                                EXECUTION_INTERVAL_MIN, TimeUnit.MINUTES)
                                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, DEFAULT_TIMEOUT, TimeUnit.SECONDS)
                                .addTag(TAG)
                                .build();
        // REPLACE swaps out any existing work with the unique name TAG, so calling this again
        // restarts the schedule instead of adding a second one.
        WorkManager.getInstance(cont)
                .enqueueUniquePeriodicWork(TAG, ExistingPeriodicWorkPolicy.REPLACE, request);
    }

    /**
     * スケジュールジョブを停止する
     * @param cont context
     */
    public static void cancelJob(Context cont){
        Log.d(TAG, TAG + ":cancelJob");
        // Cancels by unique name, the same name scheduleJob enqueues under.
        WorkManager.getInstance(cont).cancelUniqueWork(TAG);
    }

    /**
     * 住所確定，check!!のチェック，設定保存
     * @param reverse 住所チェック結果
     * @return 設定保存の結果
     */
    public int saveSettings(String[] reverse) {
        SettingManager sm = new SettingManager(con);
        // Coordinates are narrowed to float, which keeps about seven significant digits.
        sm.setLatCurrentLocation((float)tmpLat);
        sm.setLngCurrentLocation((float)tmpLng);
        // The returned code is what doInBackground logs and returns as its result.
        return sm.saveSettingByLocation(reverse);
    }

    /**
     * 座標 -> 逆ジオコーディング -> 設定保存
     */
    class AsyncClient extends AsyncTask<Double, String, Integer> {

        Context context;
        public AsyncClient(Context context) {
            this.context = context;
        }
        /**
         * Runs on the AsyncTask background thread: reverse-geocodes the coordinates, extracts the
         * address parts with Utility.sCheckAddress, then saves them together with the coordinates
         * stored in tmpLat and tmpLng.
         */
        @Override
        protected Integer doInBackground(Double... params) {

            // 実行結果
            int result = SettingManager.RESULT_FAILURE;

            //逆ジオコーディング
            try {
                GeoCoder geocoder = new GeoCoder(getApplicationContext());
                // If this returns null, equals throws, the catch below handles it, and the result
                // stays RESULT_FAILURE.
                String strAddr= geocoder.startReverseGeocoding(params[0], params[1]); //取得した座標を住所に変換
                // 住所が取得できた場合，コード取得~設定保存
                if (!strAddr.equals("")) {
                    // 取得住所から郡市区町村部分を抽出
                    String[] reverse = Utility.sCheckAddress(strAddr, con);
                    // 設定保存
                    result = saveSettings(reverse);
                    Log.d(TAG, TAG+":doInBackground:result=" + result);
                }
            } catch (Exception e) {
                // Logs only the tag; the exception itself is not written to the log.
                Log.e(TAG, TAG+":doInBackground");
            }
            // The result is RESULT_FAILURE when the address is empty or geocoding throws. Otherwise
            // it is the value returned by saveSettings.
            return result;
        }

        /**
         * 実行ここまで
         * @param result 実行結果
         */
        @Override
        protected void onPostExecute(Integer result) {
            //終了処理なし
            Log.d(TAG, TAG+":finished");
        }
    }

}
