/*
 * Periodic background worker that checks a remote JSON list of announcements and alerts the user
 * when the first entry is newer than the one already seen. scheduleJob registers it with
 * WorkManager under TAG, and cancelJob removes it. Each run goes runJob → updated → getInfo, and
 * getInfo fills mInfoList, which updated and runJob then read at index 0, so getInfo must succeed
 * before either touches the list. When an alert is due, pushInformation plays the notification
 * sound or vibrates according to the ringer mode, then posts a status-bar notification.
 * onCompletion later restores the music volume that pushInformation changed.
 */
package jp.co.telvonia.yurekuru.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.PowerManager;
import android.os.Vibrator;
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import jp.co.telvonia.yurekuru.android.model.InformationData;
import jp.co.telvonia.yurekuru.android.ui.StatusBarNotification;
import jp.co.telvonia.yurekuru.android.util.HttpConnect;
import jp.co.telvonia.yurekuru.android.util.Utility;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Registered as its own MediaPlayer completion listener so that the volume saved in mCurrentVolume
 * can be restored once playback ends.
 */
public class YurekuruJobService extends ListenableWorker implements MediaPlayer.OnCompletionListener {
    private static final String TAG = "YurekuruJobService";

    /**
     * Fifteen minutes is WorkManager's smallest allowed periodic interval.
     */
    private static final int EXECUTION_INTERVAL_MIN = 15; // 実行間隔 分

    private static final String YUREKURUINFO_URL = "https://support.vendor.example/contents/yurekuru/information/information.json";

    /**
     * Single-thread executor owned by this worker instance; startWork submits exactly one task to
     * it.
     */
    private ListeningExecutorService lExecService;
    private Context con;
    private HttpConnect mHttpConnect;
    /**
     * Null until getInfo parses successfully; element 0 is the entry compared and announced.
     */
    private ArrayList<InformationData> mInfoList;
    /**
     * True when the last fetch or parse failed, because getInfo returns true on error.
     */
    private boolean errorAtGetInfo;
    /** おしらせメディアプレイヤーの再生フラグ */
    private boolean isplayerPlaying = false;
    /** 通知音 通知の準備、通知音を鳴らし始める、通知音を停止した後、音量を元に戻す */
    private int mCurrentVolume;

    public YurekuruJobService(@NonNull Context appContext, @NonNull WorkerParameters params) {
        super(appContext, params);
        this.con = appContext;
        lExecService = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        // shutdown stops new submissions but lets the queued runJob task finish, after which the
        // executor's thread ends.
        ListenableFuture<Result> futureTask = lExecService.submit(this::runJob);
        lExecService.shutdown();
        Log.d(TAG, "YurekuruJobService:startWork" + futureTask.toString());
        return futureTask;
    }

    /**
     * Holds a partial wake lock while fetching and comparing. Any exception, including an
     * IndexOutOfBoundsException from an empty list in updated, yields failure. A return inside
     * finally also turns a failed release into failure.
     */
    private Result runJob() {
        Log.d(TAG, "YurekuruJobService: onStartJob");

        PowerManager pManager = ((PowerManager)con.getSystemService(Context.POWER_SERVICE));
        PowerManager.WakeLock wakeLock = null;
        try {
            wakeLock = pManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            wakeLock.acquire();
            // Must run before mInfoList is read below, since it is what fills the list.
            boolean updated = updated();

            SharedPreferences pref = con.getSharedPreferences("setting", Context.MODE_PRIVATE);
            int information = pref.getInt("information", 0);
            // The alert fires only if the stored "information" setting is 0, which is also the
            // value when the key is unset.
            if (updated && information == 0) {
                pushInformation(mInfoList.get(0).getMessage());
            }
        } catch (Exception e) {
            Log.e(TAG, "error at :" + this.getClass().getName() + "#" + Thread.currentThread().getStackTrace()[2].getMethodName() + " --- " + e);
            e.printStackTrace();
            return Result.failure();
        } finally {
            try {
                if (wakeLock != null) {
                    wakeLock.release();
                }
            } catch (Exception e) {
                Log.e(TAG, "error at :" + this.getClass().getName() + "#" + Thread.currentThread().getStackTrace()[2].getMethodName() + " --- " + e);
                e.printStackTrace();
                return Result.failure();
            }
        }

        Log.d(TAG, "YurekuruJobService: finished.");
        return Result.success();
    }

    /**
     * Example: the stored time is 0 on first run, so any parsed announceTime is larger; it is
     * saved and true is returned. The next run sees the same time, the comparison fails, and false
     * is returned, so each announcement alerts at most once.
     */
    private boolean updated() {
        errorAtGetInfo = getInfo(YUREKURUINFO_URL);
        if (errorAtGetInfo) {
            return false;
        }
        Calendar announceTime = Utility.toCalendar(mInfoList.get(0).getAnnounceTime());
        SharedPreferences pref = con.getSharedPreferences("setting", Context.MODE_PRIVATE);
        Long lastAnnouncedTime = pref.getLong("lastAnnouncedTime", 0);

        boolean result = false; // 更新有無、呼び出し元に返す値
        // Compares epoch milliseconds; the Long is unboxed for the comparison.
        if (lastAnnouncedTime < announceTime.getTime().getTime()) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putLong("lastAnnouncedTime", announceTime.getTime().getTime());
            // commit writes synchronously, so the new time is stored before the caller sends the
            // alert.
            editor.commit();
            result = true;
        }
        return result;
    }

    /**
     * お知らせを通知する
     *
     * @param messageText (お知らせテキスト)
     */
    public void pushInformation(String messageText) {
        PowerManager pm = (PowerManager) con.getSystemService(Context.POWER_SERVICE);
        int flag = PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP;
        @SuppressWarnings("deprecation")
        PowerManager.WakeLock wakelock = pm.newWakeLock(flag, "ScreenLockManager");
        // Not released explicitly here; the 15000 ms timeout ends the wake lock.
        wakelock.acquire(15000);

        SharedPreferences pref = con.getSharedPreferences("setting", Context.MODE_PRIVATE);
        int manner = pref.getInt("manner", 1);
        int vibrator = pref.getInt("vibrator", 2);
        int volume = pref.getInt("volume", 5);
        int mvolume = pref.getInt("music", 0);

        int noticeType = pref.getInt("notice_type", 0);

        final AudioManager am = (AudioManager) con.getSystemService(Context.AUDIO_SERVICE);

        int ringerMode = am.getRingerMode();
        // Silent mode has no break and falls into the vibrate case, so both modes vibrate for 1000
        // ms when vibrator is 0 or 2 and never play sound.
        switch (ringerMode) {
            case AudioManager.RINGER_MODE_SILENT:
                // サイレントモードの場合。バイブのみ行う
            case AudioManager.RINGER_MODE_VIBRATE:
                // バイブモードの場合。通知音設定によるが、一旦無視し バイブのみ行う
                if (vibrator == 0 || vibrator == 2) {
                    ((Vibrator) con.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(1000);
                }
                break;

            case AudioManager.RINGER_MODE_NORMAL:
            default:
                // Stops a second alert from starting another player while one is playing;
                // onCompletion clears the flag.
                if (!isplayerPlaying) {
                    isplayerPlaying = true;
                    mCurrentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                    final MediaPlayer nm_MediaPlayer = new MediaPlayer();
                    nm_MediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    try {
                        nm_MediaPlayer.setDataSource(con, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                        nm_MediaPlayer.prepare();
                        nm_MediaPlayer.setOnCompletionListener(this);

                        // ボリュームの設定 計算結果が0になる場合は 1にする
                        mvolume = (am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * volume) / 10;
                        if (volume != 0 && mvolume == 0) {
                            mvolume = 1;
                        }

                        // 音量を保存しておく(元に戻す為)
                        mCurrentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                        am.setStreamVolume(AudioManager.STREAM_MUSIC, mvolume, 0);
                        nm_MediaPlayer.start();
                        // In normal ringer mode only a value of 0 vibrates, unlike the silent and
                        // vibrate branches, which also accept 2.
                        if (vibrator == 0) {
                            ((Vibrator) con.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(1000);
                        }
                    } catch (Exception ex) {
                        Log.e("yurekuru", ex.getMessage());
                        // Frees the player when setup or playback start fails, since onCompletion
                        // will never run for it.
                        nm_MediaPlayer.release();
                    }
                }
        }

        // Posted in every ringer mode, including when the sound was skipped because a player was
        // already playing.
        StatusBarNotification notification = new StatusBarNotification(getApplicationContext());
        //通知
        notification.displayNotification("[お知らせ]" + messageText, false);
    }

    /**
     * Returns true on failure. A null response or any parse exception, such as a missing key,
     * leaves mInfoList unchanged. An empty array returns false with an empty list.
     */
    private boolean getInfo(String jsonURI) {
        boolean error = true;
        try {
            mHttpConnect = new HttpConnect();
            String str = mHttpConnect.getStringOnWeb(jsonURI);

            if (str == null) {
                return error;
            }
            JSONTokener tokener = new JSONTokener(str);
            JSONArray jArray = new JSONArray(tokener);
            ArrayList<InformationData> al = new ArrayList<InformationData>();
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jObject = jArray.getJSONObject(i);
                String announceTime = jObject.getString("announceTime");
                String message = jObject.getString("message");
                InformationData info = new InformationData();
                info.setAnnounceTime(announceTime);
                info.setMessage(message);
                al.add(info);
            }

            // Assigned only after the whole array parsed, so a partial parse never replaces the
            // previous list.
            mInfoList = al;
            error = false;
        } catch (Exception e) {
            Log.e("yurekuru", "error at YurekuruJobService.getInfo():" + e);
        }
        return error;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // 音量を元に戻す(最初のボリュームに戻す)
        AudioManager am = (AudioManager) con.getSystemService(Context.AUDIO_SERVICE);
        // Restores the level saved before playback, then clears the busy flag and frees the
        // player.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, mCurrentVolume, 0);
        isplayerPlaying = false;
        mp.release();
    }

    /**
     * Schedule a job using WorkManager
     *
     * @param context
     */
    static public void scheduleJob(Context context) {
        // REPLACE cancels any existing unique work named TAG and enqueues this request. The
        // exponential backoff starting at 30 seconds only applies when a run returns retry.
        PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(YurekuruJobService.class, EXECUTION_INTERVAL_MIN, TimeUnit.MINUTES)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .addTag(TAG)
                .build();
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                TAG,
                ExistingPeriodicWorkPolicy.REPLACE,
                workRequest);
    }

    static public void cancelJob(Context context) {
        // Cancels by tag, which matches the tag added in scheduleJob.
        WorkManager.getInstance(context).cancelAllWorkByTag(TAG);
    }
}
