/*
 * Handles Firebase Cloud Messaging events. A new token is stored in the "setting" preferences, and
 * every incoming message except the "[生存確認]" liveness check becomes a sound, a vibration and an
 * on-screen notice. onMessageReceived passes the "message" text to handleReceive. handleReceive
 * wakes the screen and picks a sound URI through getMusic, getVoice, getVoiceM or getVoiceW, which
 * rely on getPlaceNum and SettingManager. It then uses the ringer mode and user settings to decide
 * whether to play and vibrate, and finally posts a status-bar notification or opens MenuActivity.
 * Overlapping playback is blocked by the SoundSingleton playing flag, and onCompletion restores
 * the volume saved in mCurrentVolume once a Timer reaches the clip's duration.
 */
package jp.co.telvonia.yurekuru.android;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.telvonia.yurekuru.android.model.SettingManager;
import jp.co.telvonia.yurekuru.android.model.SoundSingleton;
import jp.co.telvonia.yurekuru.android.ui.MenuActivity;
import jp.co.telvonia.yurekuru.android.ui.StatusBarNotification;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Firebase Cloud Messagingから受信した通知を処理します。
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService
        implements MediaPlayer.OnCompletionListener {
    private static final String TAG = "Firebase service";
    /**
     * Player for the current alert clip. It is created in handleReceive and released there on a
     * failure or a zero duration, otherwise by onCompletion when the timer fires. It is only
     * replaced while the SoundSingleton flag says nothing is playing.
     */
    private MediaPlayer mPlayer = null;
    /**
     * Set in onNewToken so the anonymous success listener, which runs later, can build a
     * SettingManager from this service.
     */
    private Context mContext = null;
    /**
     * STREAM_MUSIC volume read just before the alert volume is applied, so that onCompletion can
     * put it back.
     */
    private int mCurrentVolume;
    /**
     * Sound chosen for the current message by the first half of handleReceive and handed to the
     * player setup that follows it.
     */
    private Uri mUri;

    /**
     * トークンが生成された際に呼び出されます。
     *
     * @param token
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Must be assigned before the listener is registered, because the listener reads mContext
        // when it eventually runs.
        mContext = this;
        // The instance ID is fetched asynchronously and only the success case is handled, so a
        // failed fetch stores nothing.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        // 正常に生成された場合、SharedPreferencesにトークンを保存する

                        // トークンを取得
                        String token = instanceIdResult.getToken();
                        Log.v(TAG, "token received");
                        // Preferencesを取得
                        SharedPreferences prefs = getSharedPreferences("setting", MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        // トークンの設定
                        editor.putString("registration_id", token);
                        // apply() writes to disk in the background but updates the in-memory
                        // preferences at once, so the new registration_id is already in place when
                        // saveSetting runs below.
                        editor.apply();
                        // 設定を保存
                        SettingManager manager = new SettingManager(mContext);
                        // Called only after the new token has been written into the preferences.
                        manager.saveSetting();
                    }
                });
    }

    /**
     * メッセージを受信した際に呼び出されます。
     *
     * @param remoteMessage
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // 送信者
        String from = remoteMessage.getFrom();
        // データペイロード
        Map<String, String> data = remoteMessage.getData();

        Log.v(TAG, "from=" + from);
        // Logs the whole data map, message text included, at verbose level.
        Log.v(TAG, "data=" + data.toString());

        // The "message" entry is passed on as a string. Its prefix decides the handling, and
        // getMusic and the voice helpers parse it as JSON for premium, non-drill messages.
        String json = data.get("message");
        assert json != null;
        // Liveness-check messages stop here, so they produce no sound, vibration or notification.
        if (!json.startsWith("[生存確認]")) {
            // 生存確認以外の通知を処理
            handleReceive(json);
        }
    }

    /**
     * 受信した通知を処理します。
     *
     * @param json
     */
    private void handleReceive(String json) {
        // WakeLockを呼び出し、スリープ中の場合はタイムアウトまでスクリーンをオンにする
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        assert pm != null;
        // Full-brightness lock that also switches the screen on when it is acquired.
        PowerManager.WakeLock wakeLock = pm.newWakeLock
                (PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "ScreenLockManager");
        // Acquired with a 15000 ms timeout and never released explicitly, so the system drops it
        // after 15 seconds.
        wakeLock.acquire(15000L);
        // SharedPreferencesからユーザーの設定を呼び出す
        SharedPreferences pref = getSharedPreferences("setting", MODE_PRIVATE);
        // Defaults apply when nothing was saved: volume level 5 of 10, manner 1 (sound stays off
        // in silent mode), vibration 2 (vibrate only in silent or vibrate mode) and notice type 0
        // (full screen before Android 10).
        int volumeLevel = pref.getInt("volume", 5);
        int manner = pref.getInt("manner", 1);
        int vibration = pref.getInt("vibrator", 2);
        int noticeType = pref.getInt("notice_type", 0);
        // 端末の現在のサイレントモードを取得
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        assert audioManager != null;
        // Read once here; it decides below whether the silent-mode rules or the normal rules
        // apply.
        int ringerMode = audioManager.getRingerMode();
        // 通知のフォーマットを取得し、メッセージの再生種類を設定
        if ((json.startsWith("[地震情報]"))) {
            // Earthquake-info, tsunami-info and announcement messages use the device's default
            // notification sound. Every other message, including those starting with "[訓練]", gets
            // an app sound chosen from the user's settings.
            mUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        } else if (json.startsWith("[津波情報]") || json.startsWith("[お知らせ]")) {
            mUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        } else {
            // getMusic returns the user's sound choice for this message's place and intensity.
            // Values 0 to 7 select a chime resource and 8 to 10 a voice clip.
            SettingManager manager = new SettingManager(this);
            int music = getMusic(manager, json);
            Uri uriPrefix = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
                    + "://" + getPackageName() + "/");
            // Each chime choice from 0 to 7 has a drill twin: a message starting with "[訓練]" plays
            // the drill_ variant of the same sound. Choices 8, 9 and 10 take the resource ID from
            // getVoice, getVoiceM and getVoiceW, which pick a clip from the message's intensity.
            if (music == 0) {
                // 緊急地震速報チャイム
                if (!json.startsWith("[訓練]")) {
                    mUri = Uri.parse(uriPrefix + String.valueOf(R.raw.eew));
                } else {
                    mUri = Uri.parse(uriPrefix + String.valueOf(R.raw.drill_eew));
                }
            } else if (music == 1) {
                if (!json.startsWith("[訓練]")) {
                    mUri = Uri.parse(uriPrefix + String.valueOf(R.raw.reic));
                } else {
                    mUri = Uri.parse(uriPrefix + String.valueOf(R.raw.drill_reic));
                }
            } else if (music == 2) {
                // ベルのみ
                if (!json.startsWith("[訓練]")) {
                    mUri = Uri.parse(uriPrefix + String.valueOf(R.raw.bell));
                } else {
                    mUri = Uri.parse(uriPrefix + String.valueOf(R.raw.drill_bell));
                }
            } else if (music == 3) {
                // 木琴のみ
                if (!json.startsWith("[訓練]")) {
                    mUri = Uri.parse(uriPrefix + String.valueOf(R.raw.wood));
                } else {
                    mUri = Uri.parse(uriPrefix + String.valueOf(R.raw.drill_wood));
                }
            } else if (music == 4) {
                if (!json.startsWith("[訓練]")) {
                    mUri = Uri.parse(uriPrefix + String.valueOf(R.raw.koubo1));
                } else {
                    mUri = Uri.parse(uriPrefix + String.valueOf(R.raw.drill_koubo1));
                }
            } else if (music == 5) {
                if (!json.startsWith("[訓練]")) {
                    mUri = Uri.parse(uriPrefix + String.valueOf(R.raw.koubo2));
                } else {
                    mUri = Uri.parse(uriPrefix + String.valueOf(R.raw.drill_koubo2));
                }
            } else if (music == 6) {
                if (!json.startsWith("[訓練]")) {
                    mUri = Uri.parse(uriPrefix + String.valueOf(R.raw.koubo3));
                } else {
                    mUri = Uri.parse(uriPrefix + String.valueOf(R.raw.drill_koubo3));
                }
            } else if (music == 7) {
                if (!json.startsWith("[訓練]")) {
                    mUri = Uri.parse(uriPrefix + String.valueOf(R.raw.koubo4));
                } else {
                    mUri = Uri.parse(uriPrefix + String.valueOf(R.raw.drill_koubo4));
                }
            } else if (music == 8) {
                // 音声
                mUri = Uri.parse(uriPrefix + String.valueOf(getVoice(manager, json)));
            } else if (music == 9) {
                // 音声 男性
                mUri = Uri.parse(uriPrefix + String.valueOf(getVoiceM(manager, json)));
            } else if (music == 10) {
                // 音声 女性
                mUri = Uri.parse(uriPrefix + String.valueOf(getVoiceW(manager, json)));
            }
        }
        //----　通知音と振動の処理をここから

        if (ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
            // サイレントモードまたはバイブモード
            // マナーモードの設定を取得
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // In silent or vibrate mode, sound plays only if all of these hold: the user chose to
            // override silent mode (manner 0), the message is not an announcement, and, from
            // Android 6.0 on, the app has notification policy access. Otherwise control goes
            // straight to the vibration check.
            if (manner == 0
                    && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                    || notificationManager.isNotificationPolicyAccessGranted())
                    && !json.startsWith("[お知らせ]")) {
                // マナーモードを解除する場合
                // 音声が再生中ではない場合
                if (!SoundSingleton.getInstance().isPlaying()) {
                    // 再生中に設定
                    SoundSingleton ss = SoundSingleton.getInstance();
                    // Set before the player is built so that a message arriving in the meantime
                    // cannot start a second clip. The error, zero-duration and completion paths
                    // below clear it again.
                    ss.setIsPlaying(true);

                    // オーディオを再生
                    boolean errorOccurred = false;
                    try {
                        mPlayer = new MediaPlayer();
                        // Uses the music stream so that the volume computed from the user's level
                        // applies to this clip.
                        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        if (json.startsWith("[訓練]")) {
                            mPlayer.setDataSource(this, mUri);
                        } else {
                            mPlayer.setDataSource(this, mUri);
                        }
                        // prepare() is synchronous, so the clip is loaded before getDuration is
                        // read below.
                        mPlayer.prepare();
                    } catch (Exception e) {
                        Log.e("yurekuru", "error at MyFirebaseMessagingService.handleReceive():" + e);
                        errorOccurred = true;
                        // A failure while creating, sourcing or preparing releases the player and
                        // clears the flag, so later messages can still play. This message is still
                        // vibrated and displayed.
                        mPlayer.release();
                        ss.setIsPlaying(false);
                    }
                    if (!errorOccurred) {
                        // Length in milliseconds; it sets the delay of the timer that calls
                        // onCompletion.
                        long duration = mPlayer.getDuration();
                        // getDuration returns -1 when the length is unavailable, so such a clip,
                        // or one of length 0, is released without playing.
                        if (duration > 0) {
                            // 設定されたボリオムに基づいて音量を調整
                            int maxVolume;
                            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                            // The level (0 to 10) is scaled to the stream's range with integer
                            // division, e.g. a maximum of 15 and level 5 give 15 * 5 / 10 = 7.
                            int volume = maxVolume * volumeLevel / 10;
                            // A nonzero level that rounds down to 0 is raised to 1, e.g. a maximum
                            // of 7 and level 1 give 7 / 10 = 0, which becomes 1. Level 0 stays at
                            // volume 0.
                            if (volumeLevel != 0 && volume == 0) {
                                volume = 1;
                            }
                            // Saved before the change so that onCompletion can write it back.
                            mCurrentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                            // Flag 0 changes the volume without showing the volume panel or
                            // playing a feedback sound.
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                            // 再生終了の際にStreamVolumeを元に戻す処理を実行するタイマーをセット
                            Timer timer = new Timer();
                            // Runs on the Timer's own thread and reads the mPlayer field at the
                            // moment it fires.
                            TimerTask task = new TimerTask() {
                                @Override
                                public void run() {
                                    onCompletion(mPlayer);
                                }
                            };
                            // Fires once, after the clip's length in milliseconds, e.g. 4200 ms
                            // for a 4.2-second clip. The delay counts from here, just before
                            // start() is called.
                            timer.schedule(task, duration);
                            // start() returns at once, so the clip plays on while handleReceive
                            // goes on to vibrate and notify.
                            mPlayer.start();
                        } else {
                            mPlayer.release();
                            ss.setIsPlaying(false);
                        }
                    }
                }
            }
            // バイブレーションの設定を取得
            if (vibration == 0 || vibration == 2) {
                // In silent or vibrate mode, vibration settings 0 and 2 give a one-second
                // vibration, whether or not sound was played.
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                assert vibrator != null;
                vibrator.vibrate(1000);  // mSecond
            }
        } else {
            // サイレントモードでもバイブレーションモードでもない場合
            if (!SoundSingleton.getInstance().isPlaying()) {
                // 再生中に設定

                SoundSingleton ss = SoundSingleton.getInstance();
                // Same guard as in the silent-mode branch. If a clip is already playing, this
                // message gets neither sound nor vibration.
                ss.setIsPlaying(true);

                // オーディオを再生
                boolean errorOccurred = false;
                try {
                    mPlayer = new MediaPlayer();
                    mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    // Drill messages and ordinary messages both play mUri, while announcements
                    // play the device's default notification sound.
                    if (json.startsWith("[訓練]")) {
                        mPlayer.setDataSource(this, mUri);
                    } else if (json.startsWith("[お知らせ]")) {
                        // お知らせは端末の通知音を再生する
                        mPlayer.setDataSource(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    } else {
                        mPlayer.setDataSource(this, mUri);
                    }
                    mPlayer.prepare();
                } catch (Exception e) {
                    Log.e("yurekuru", "error at MyFirebaseMessagingService.handleReceive():" + e);
                    errorOccurred = true;
                    // Failure handling matches the silent-mode branch; note that vibration below
                    // is skipped in this case.
                    mPlayer.release();
                    ss.setIsPlaying(false);
                }
                if (!errorOccurred) {
                    long duration = mPlayer.getDuration();
                    if (duration > 0) {
                        // 設定されたボリオムに基づいて音量を調整
                        int maxVolume;
                        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        // Same scaling as above, e.g. a maximum of 15 and level 10 give the full
                        // 15.
                        int volume = maxVolume * volumeLevel / 10;
                        if (volumeLevel != 0 && volume == 0) {
                            volume = 1;
                        }
                        mCurrentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                        // Unlike the silent-mode branch, the player holds a partial wake lock
                        // while playing, so the CPU keeps running until the clip ends.
                        mPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
                        // 再生終了の際にStreamVolumeを元に戻す処理を実行するタイマーをセット
                        Timer timer = new Timer();
                        TimerTask task = new TimerTask() {
                            @Override
                            public void run() {
                                onCompletion(mPlayer);
                            }
                        };
                        // Schedules the volume restore for the clip's length in milliseconds, as
                        // in the silent-mode branch.
                        timer.schedule(task, duration);
                        mPlayer.start();
                    } else {
                        mPlayer.release();
                        ss.setIsPlaying(false);
                    }
                    // バイブレーションの設定を取得
                    if (vibration == 0) {
                        // In normal ringer mode only vibration setting 0 vibrates, and only if the
                        // player was prepared without error. Setting 2 vibrates only in silent or
                        // vibrate mode.
                        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                        assert vibrator != null;
                        vibrator.vibrate(1000);  // mSecond
                    }
                }
            }
        }

        //----　音と振動の処理をここまで
        // ステータスバーに通知を表示
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android10以上の場合、全ての通知をステータスバーに表示
            StatusBarNotification notification = new StatusBarNotification(getApplicationContext());
            // On Android 10 and later, every message goes to the status bar whatever noticeType
            // holds.
            notification.displayNotification(json, false);
        } else {
            // Android10未満の場合
            switch (noticeType) {
                // Before Android 10, notice types 0 and 2 open MenuActivity with the message text
                // and type 1 posts a status-bar notification. Any other value shows nothing.
                case 0: // 0 または 2 の場合、フルスクリーンで表示
                case 2:
                    Intent i = new Intent(getApplication(), MenuActivity.class);
                    // NEW_TASK is required to start an activity from a service. CLEAR_TOP combined
                    // with SINGLE_TOP reuses a MenuActivity already on top, handing it the intent
                    // through onNewIntent instead of stacking a new copy.
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The raw message text travels under the key from R.string.key_push_msg.
                    i.putExtra(getString(R.string.key_push_msg), json);
                    startActivity(i);
                    break;
                case 1:  // 1:ステータスバーで通知 の場合
                    StatusBarNotification notification = new StatusBarNotification(getApplicationContext());
                    notification.displayNotification(json, false);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 音声再生処理が終了した時に呼び出されるメソッド
     * @param mp MediaPlayerのインスタンス
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Called by the Timer task from handleReceive once the clip's length has passed, on the
        // Timer thread. It restores the saved volume, clears the playing flag and releases the
        // player, so it must run only once per player.
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        assert audioManager != null;
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mCurrentVolume, 0);
        // Clearing the flag lets the next alert message play its sound.
        SoundSingleton.getInstance().setIsPlaying(false);
        // mp is the mPlayer value the timer task read when it fired.
        mp.release();
    }

    /**
     * 設定などに基づいて再生する音の設定値を取得する。
     * @return 音の設定値
     */
    private int getMusic(SettingManager manager, String str) {
        // ユーザの設定を取得
        int notice_music = manager.getMusic();
        // Defaults used when no place-specific setting applies: the general normal-intensity and
        // high-intensity choices.
        int notice_music_high = manager.getMusicHigh();
        int intensity = 1;
        // Premium, non-drill messages are parsed as JSON with "intensity" and "place" fields. All
        // others are read as plain text containing "震度" followed by the intensity.
        if (manager.isPremium() && !str.startsWith("[訓練]")) {
            // プレミアムユーザの場合
            try {
                JSONObject jsonObject = new JSONObject(str);
                // Only the first character of the intensity text counts, e.g. "５強" gives 5,
                // because Integer.parseInt accepts full-width digits.
                intensity = Integer.parseInt(jsonObject.getString("intensity").substring(0, 1));
                String place = jsonObject.getString("place");
                // Place numbers 1 to 3 select the settings for addresses 1 to 3 and 4 selects the
                // current-location settings; getPlaceNum returns no other value.
                int placeNumber = getPlaceNum(place);
                switch (placeNumber) {
                    case 1:
                        // 地点に基づいて音を設定
                        notice_music = manager.getMusic1();
                        notice_music_high = manager.getMusicHigh1();
                        break;
                    case 2:
                        // 地点に基づいて音を設定
                        notice_music = manager.getMusic2();
                        notice_music_high = manager.getMusicHigh2();
                        break;
                    case 3:
                        // 地点に基づいて音を設定
                        notice_music = manager.getMusic3();
                        notice_music_high = manager.getMusicHigh3();
                        break;
                    case 4:
                        // 地点に基づいて音を設定
                        notice_music = manager.getMusicCurrentLocation();
                        notice_music_high = manager.getMusicHighCurrentLocation();
                        break;
                }
            } catch (JSONException e) {
                // On a JSON error the default choices are kept, along with any intensity parsed so
                // far. Since intensity starts at 1, a message that failed before parsing uses the
                // normal-intensity sound.
                Log.e("yurekuru", e.getMessage());
            }
        } else {
            // 訓練通知もしくはプレミアム会員ではない場合
            intensity = str.indexOf("震度") + 2;
            // indexOf gives the start of "震度", and adding 2 skips its two characters, so the index
            // points at the intensity digit. For example, "…に震度３" parses to 3.
            int intensity_code = Integer.parseInt(str.substring(intensity, intensity + 1));
            // 地点チェック
            if (manager.isPremium()) {
                // 訓練通知か否かに関わらず
                String rep = str.replace("[訓練] ※※※これは訓練通知です※※※\n\n", "");
                // For premium users the fixed drill header is removed, and the remaining text must
                // be "<place>に震度<intensity>"; group 1 is the place.
                Pattern pattern = Pattern.compile("^(.+)に震度(.+)$");
                Matcher matcher = pattern.matcher(rep);
                matcher.find();
                // matches() needs the whole text to fit the pattern, and "." does not cross line
                // breaks, so a message with extra lines keeps the default choices.
                if (matcher.matches()) {
                    String place = matcher.group(1);
                    int placeNumber = getPlaceNum(place);
                    switch (placeNumber) {
                        case 1:
                            // 地点に基づいて音を設定
                            notice_music = manager.getMusic1();
                            notice_music_high = manager.getMusicHigh1();
                            break;
                        case 2:
                            // 地点に基づいて音を設定
                            notice_music = manager.getMusic2();
                            notice_music_high = manager.getMusicHigh2();
                            break;
                        case 3:
                            // 地点に基づいて音を設定
                            notice_music = manager.getMusic3();
                            notice_music_high = manager.getMusicHigh3();
                            break;
                        case 4:
                            // 地点に基づいて音を設定
                            notice_music = manager.getMusicCurrentLocation();
                            notice_music_high = manager.getMusicHighCurrentLocation();
                            break;
                        default:
                    }
                }
            }
            // The index is replaced by the parsed intensity before the threshold test below.
            intensity = intensity_code;
        }
        int music_resource;
        // Intensity 5 and above (5弱 through 7) uses the high-intensity choice, e.g. 4 selects
        // notice_music and 5 selects notice_music_high.
        if (intensity < 5) {
            music_resource = notice_music;
        } else {
            // 震度5以上の場合
            music_resource = notice_music_high;
        }
        return music_resource;
    }

    /**
     * 設定などに基づいて再生する音を取得し、リソースIDを整数で返す。
     * @return リソースID
     */
    private int getVoice(SettingManager manager,String str) {
        String intensity;
        // Premium, non-drill messages take the full intensity text from JSON. A parse failure
        // returns R.raw.eew, the same clip as sound choice 0.
        if (manager.isPremium() && !str.startsWith("[訓練]")) {
            // プレミアムユーザの場合
            try {
                JSONObject jsonObject = new JSONObject(str);
                intensity = jsonObject.getString("intensity");
            } catch (Exception e) {
                Log.e("yurekuru", e.getMessage());
                return R.raw.eew;
            }
        } else { // 通常ユーザの場合
            // Plain-text messages take the one character after "震度".
            int intensityIndex = str.indexOf("震度") + 2;
            intensity = str.substring(intensityIndex, intensityIndex + 1);
            // For ５ and ６ a second character is added to keep the 弱 or 強 suffix, e.g. "震度６弱" gives
            // "６弱" while "震度３" gives "３".
            if (intensity.equals("５") || intensity.equals("６")) {
                intensity = str.substring(intensityIndex, intensityIndex + 2);
            }
        }
        // ロケールを取得
        boolean isLocaleJapanese;
        Locale locale = Locale.getDefault();
        // Any Japanese-language locale counts, not only ja_JP; every other language gets the
        // English clips.
        if (locale.equals(Locale.JAPAN) || locale.getLanguage().equals(Locale.JAPAN.getLanguage())) {
            isLocaleJapanese = true;
        } else {
            isLocaleJapanese = false;
        }
        int voiceResource;
        if (isLocaleJapanese) {
            // 日本語
            if (str.startsWith("[訓練]")) {
                // Drill messages use one fixed drill clip per language, whatever the intensity.
                voiceResource = R.raw.ja_drill;
            } else {
                // Keys are full-width digits as they appear in the message text. Anything
                // unmatched, such as a half-width "3", falls back to R.raw.eew.
                switch (intensity) {
                    case "０":
                        voiceResource = R.raw.ja_si0;
                        break;
                    case "１":
                        voiceResource = R.raw.ja_si1;
                        break;
                    case "２":
                        voiceResource = R.raw.ja_si2;
                        break;
                    case "３":
                        voiceResource = R.raw.ja_si3;
                        break;
                    case "４":
                        voiceResource = R.raw.ja_si4;
                        break;
                    case "５弱":
                        voiceResource = R.raw.ja_si5m;
                        break;
                    case "５強":
                        voiceResource = R.raw.ja_si5p;
                        break;
                    case "６弱":
                        voiceResource = R.raw.ja_si6m;
                        break;
                    case "６強":
                        voiceResource = R.raw.ja_si6p;
                        break;
                    case "７":
                        voiceResource = R.raw.ja_si7;
                        break;
                    default:
                        voiceResource = R.raw.eew;
                }
            }
        } else {
            // 英語
            if (str.startsWith("[訓練]")) {
                voiceResource = R.raw.en_drill;
            } else {
                switch (intensity) {
                    case "０":
                        voiceResource = R.raw.en_si0;
                        break;
                    case "１":
                        voiceResource = R.raw.en_si1;
                        break;
                    case "２":
                        voiceResource = R.raw.en_si2;
                        break;
                    case "３":
                        voiceResource = R.raw.en_si3;
                        break;
                    case "４":
                        voiceResource = R.raw.en_si4;
                        break;
                    case "５弱":
                        voiceResource = R.raw.en_si5m;
                        break;
                    case "５強":
                        voiceResource = R.raw.en_si5p;
                        break;
                    case "６弱":
                        voiceResource = R.raw.en_si6m;
                        break;
                    case "６強":
                        voiceResource = R.raw.en_si6p;
                        break;
                    case "７":
                        voiceResource = R.raw.en_si7;
                        break;
                    default:
                        voiceResource = R.raw.eew;
                }
            }
        }
        // リソースIDを整数で返す
        return voiceResource;
    }

    /**
     * 設定などに基づいて再生する音を取得し、リソースIDを整数で返す。
     * @return リソースID
     */
    private int getVoiceM(SettingManager manager,String str) {
        // Starts as R.raw.eew, which is also the result for non-premium users and for intensities
        // not listed below.
        int voiceResource = R.raw.eew;
        // Male voice clips are chosen only for premium users.
        if (manager.isPremium()) {
            // ロケールを取得
            boolean isLocaleJapanese;
            Locale locale = Locale.getDefault();
            if (locale.equals(Locale.JAPAN) || locale.getLanguage().equals(Locale.JAPAN.getLanguage())) {
                isLocaleJapanese = true;
            } else {
                isLocaleJapanese = false;
            }
            String intensity;
            // Drill messages get the male drill clip for the locale language without any parsing.
            if (str.startsWith("[訓練]")) {
                if (isLocaleJapanese) {
                    voiceResource = R.raw.m_drill_ja;
                } else {
                    voiceResource = R.raw.m_drill_en;
                }
            } else {
                // Non-drill messages must be JSON with an "intensity" field, so plain text fails
                // here and returns R.raw.eew.
                try {
                    JSONObject jsonObject = new JSONObject(str);
                    intensity = jsonObject.getString("intensity");
                } catch (Exception e) {
                    Log.e("yurekuru", e.getMessage());
                    return R.raw.eew;
                }
                // Keys are full-width digits; an unmatched intensity leaves the initial R.raw.eew.
                if (isLocaleJapanese) {
                    // 日本語
                    switch (intensity) {
                        case "０":
                            voiceResource = R.raw.m_si0_ja;
                            break;
                        case "１":
                            voiceResource = R.raw.m_si1_ja;
                            break;
                        case "２":
                            voiceResource = R.raw.m_si2_ja;
                            break;
                        case "３":
                            voiceResource = R.raw.m_si3_ja;
                            break;
                        case "４":
                            voiceResource = R.raw.m_si4_ja;
                            break;
                        case "５弱":
                            voiceResource = R.raw.m_si5m_ja;
                            break;
                        case "５強":
                            voiceResource = R.raw.m_si5p_ja;
                            break;
                        case "６弱":
                            voiceResource = R.raw.m_si6m_ja;
                            break;
                        case "６強":
                            voiceResource = R.raw.m_si6p_ja;
                            break;
                        case "７":
                            voiceResource = R.raw.m_si7_ja;
                            break;
                        default:
                    }
                } else { // 英語の場合
                    switch (intensity) {
                        case "０":
                            voiceResource = R.raw.m_si0_en;
                            break;
                        case "１":
                            voiceResource = R.raw.m_si1_en;
                            break;
                        case "２":
                            voiceResource = R.raw.m_si2_en;
                            break;
                        case "３":
                            voiceResource = R.raw.m_si3_en;
                            break;
                        case "４":
                            voiceResource = R.raw.m_si4_en;
                            break;
                        case "５弱":
                            voiceResource = R.raw.m_si5m_en;
                            break;
                        case "５強":
                            voiceResource = R.raw.m_si5p_en;
                            break;
                        case "６弱":
                            voiceResource = R.raw.m_si6m_en;
                            break;
                        case "６強":
                            voiceResource = R.raw.m_si6p_en;
                            break;
                        case "７":
                            voiceResource = R.raw.m_si7_en;
                            break;
                        default:
                    }
                }
            }
        }
        // リソースIDを整数で返す
        return voiceResource;
    }

    /**
     * 設定などに基づいて再生する音を取得し、リソースIDを整数で返す。
     * @return リソースID
     */
    private int getVoiceW(SettingManager manager, String str) {
        // Same selection rules as getVoiceM, using the female w_ clips: non-premium users and
        // unknown intensities get R.raw.eew.
        int voiceResource = R.raw.eew;
        if (manager.isPremium()) {
            // ロケールを取得
            boolean isLocaleJapanese;
            Locale locale = Locale.getDefault();
            if (locale.equals(Locale.JAPAN) || locale.getLanguage().equals(Locale.JAPAN.getLanguage())) {
                isLocaleJapanese = true;
            } else {
                isLocaleJapanese = false;
            }
            String intensity;
            // Drill messages get the female drill clip for the locale language without any
            // parsing.
            if (str.startsWith("[訓練]")) {
                if (isLocaleJapanese) {
                    voiceResource = R.raw.w_drill_ja;
                } else {
                    voiceResource = R.raw.w_drill_en;
                }
            } else {
                // Plain text fails to parse here and returns R.raw.eew.
                try {
                    JSONObject jsonObject = new JSONObject(str);
                    intensity = jsonObject.getString("intensity");
                } catch (Exception e) {
                    Log.e("yurekuru", e.getMessage());
                    return R.raw.eew;
                }
                if (isLocaleJapanese) { // 日本語の場合
                    switch (intensity) {
                        case "０":
                            voiceResource = R.raw.w_si0_ja;
                            break;
                        case "１":
                            voiceResource = R.raw.w_si1_ja;
                            break;
                        case "２":
                            voiceResource = R.raw.w_si2_ja;
                            break;
                        case "３":
                            voiceResource = R.raw.w_si3_ja;
                            break;
                        case "４":
                            voiceResource = R.raw.w_si4_ja;
                            break;
                        case "５弱":
                            voiceResource = R.raw.w_si5m_ja;
                            break;
                        case "５強":
                            voiceResource = R.raw.w_si5p_ja;
                            break;
                        case "６弱":
                            voiceResource = R.raw.w_si6m_ja;
                            break;
                        case "６強":
                            voiceResource = R.raw.w_si6p_ja;
                            break;
                        case "７":
                            voiceResource = R.raw.w_si7_ja;
                            break;
                        default:
                    }
                } else { // 英語の場合
                    switch (intensity) {
                        case "０":
                            voiceResource = R.raw.w_si0_en;
                            break;
                        case "１":
                            voiceResource = R.raw.w_si1_en;
                            break;
                        case "２":
                            voiceResource = R.raw.w_si2_en;
                            break;
                        case "３":
                            voiceResource = R.raw.w_si3_en;
                            break;
                        case "４":
                            voiceResource = R.raw.w_si4_en;
                            break;
                        case "５弱":
                            voiceResource = R.raw.w_si5m_en;
                            break;
                        case "５強":
                            voiceResource = R.raw.w_si5p_en;
                            break;
                        case "６弱":
                            voiceResource = R.raw.w_si6m_en;
                            break;
                        case "６強":
                            voiceResource = R.raw.w_si6p_en;
                            break;
                        case "７":
                            voiceResource = R.raw.w_si7_en;
                            break;
                        default:
                    }
                }
            }
        }
        // リソースIDを整数で返す
        return voiceResource;
    }

    /**
     * 受信した通知の内容と一致する場所の番号を取得します
     *
     * @param place 場所
     * @return 場所の番号
     */
    private int getPlaceNum(String place) {
        // SharedPreferencesから設定を取得
        SettingManager manager = new SettingManager(this);
        // Places are compared in this order: current location, then address 1, 2 and 3, and the
        // first exact match wins. A place equal to both the current location and address 1
        // therefore gives 4. The current location is considered only when isValidCurrentLocation()
        // returns 0, and an unmatched place falls back to 1, the address-1 sounds.
        int placeNumber;
        // 設定  座標・住所1・住所2・住所3　のいずれかと受信した通知の内容とを比較し、
        // いずれかと内容がそれぞれ一致した場合、その値を返す。
        if (manager.isValidCurrentLocation() == 0
                && place.equals(manager.getAddressCurrentLocation())) {
            placeNumber = 4;
        } else if (place.equals(manager.getAddress1())) {
            placeNumber = 1;
        } else if (place.equals(manager.getAddress2())) {
            placeNumber = 2;
        } else if (place.equals(manager.getAddress3())) {
            placeNumber = 3;
        } else {
            placeNumber = 1;
        }
        return placeNumber;
    }
}
