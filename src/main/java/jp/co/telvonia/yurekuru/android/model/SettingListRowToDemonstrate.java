/*
 * Runs a demonstration alert from the settings screen. showDemonstrate reads the user's sound,
 * volume, silent-mode, vibration and notice-type settings from SettingManager. It then plays the
 * chosen sound on the music stream at the configured volume, vibrates when configured, and shows a
 * demo notification or NotificationActivity. Playback state lives in mPlayer, isPlayerPlaying and
 * mCurrentVolume. A Timer set to the clip length calls onCompletion, which restores the saved
 * stream volume, releases the player and clears isPlayerPlaying so the next demo can play.
 */
package jp.co.telvonia.yurekuru.android.model;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.telvonia.yurekuru.android.R;
import jp.co.telvonia.yurekuru.android.ui.NotificationActivity;
import jp.co.telvonia.yurekuru.android.ui.StatusBarNotification;

public class SettingListRowToDemonstrate extends SettingListRow implements MediaPlayer.OnCompletionListener {
    /**
     * The music stream volume saved just before a demo changes it; onCompletion restores it.
     */
    public int mCurrentVolume;
    public Uri mUri;
    public MediaPlayer mPlayer = null;
    /**
     * Set while a demo clip is playing. While it is true, showDemonstrate skips playback, and in
     * normal ringer mode it also skips vibration.
     */
    public boolean isPlayerPlaying = false;

    public SettingListRowToDemonstrate (Context context, String sectionName, String name, int icon) {
        super(context, sectionName, name, icon);
        // Each demo creates its own MediaPlayer, replacing this one.
        mPlayer = new MediaPlayer();
    }

    public void showDemonstrate(SettingManager settingManager){
        // デモ中は端末がスリープしないようにする
        PowerManager pm = ( PowerManager )mContext.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.PARTIAL_WAKE_LOCK, "ScreenLockManager");
        // The 15-second timeout lets the wake lock lapse on its own; this method never calls
        // release.
        wakeLock.acquire(15000);	// １５秒間だけウェイクロックを保持する

        int volume = settingManager.getVolume();
        int mannerMode = settingManager.getMannerMode();
        int vibrator = settingManager.getVibrator();
        int musicDemonstration = settingManager.getMusicDemonstration();
        int noticeType = settingManager.getNoticeType();

        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        int audioMode = am.getRingerMode();

        // musicDemonstration is used as a position in values(). Because each constant's index
        // equals its ordinal, this treats the setting as the stored index, not the display order.
        // Passing false selects the si3 clip for the voice items.
        mUri = SettingItemSound.values()[musicDemonstration].getSoundUri(mContext, false);

        if (audioMode == AudioManager.RINGER_MODE_SILENT || audioMode == AudioManager.RINGER_MODE_VIBRATE){
            // マナーモード中は設定と通知ポリシーへのアクセス許可に応じて再生する
            NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // In silent or vibrate mode, sound plays only if mannerMode is 0 and, from Android M
            // on, notification policy access has been granted.
            if (mannerMode == 0
                    && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || nm.isNotificationPolicyAccessGranted())
                    && !isPlayerPlaying) {
                // Despite its name, the flag records any failure while creating, configuring or
                // preparing the player. A failure therefore means no volume change and no timer.
                boolean isIllegalStateException = false;	// プレイヤーの不正な状態例外
                try {
                    mPlayer = new MediaPlayer();
                    mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mPlayer.setDataSource(mContext, mUri);
                    mPlayer.prepare();
                }
                catch (Exception e){
                    Log.e("yurekuru", "error at MyFirebaseMessagingService.handleReceive()"+e);
                    isIllegalStateException=true;
                }
                if (isIllegalStateException == false){

                    long duration = mPlayer.getDuration();
                    // A non-positive duration, meaning an unknown length, skips playback entirely,
                    // since the completion timer needs a length.
                    if( duration > 0 ){
                        isPlayerPlaying = true;

                        // 現在の音量設定値に基づいて設定値に沿って再生音量を変更
                        int volumeTmp = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * volume;
                        // The setting scales the stream maximum in tenths. With max 15 and setting
                        // 5, 15*5=75 and /10 gives 7. With max 5 and setting 1 the result 0 is
                        // raised to 1, so a nonzero setting is never silent, while setting 0 stays
                        // 0.
                        volumeTmp /= 10;
                        if( volume != 0 && volumeTmp == 0 ){
                            volumeTmp = 1;
                        }
                        // Saved before the change so that onCompletion can put the user's own
                        // volume back.
                        mCurrentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                        am.setStreamVolume(AudioManager.STREAM_MUSIC, volumeTmp, 0);

                        // 再生が終了したら呼ばれるようにする
                        Timer t = new Timer();
                        // onCompletion is called by a Timer after duration milliseconds, on the
                        // Timer's thread. This instance is not registered as the player's
                        // completion listener.
                        t.schedule( new TimerTask(){
                            @Override
                            public void run() {
                                onCompletion(mPlayer);
                            }
                        }, duration);
                        // Starting after the volume change makes the clip begin at the demo
                        // volume.
                        mPlayer.start();
                    }
                }
            }
            // In silent or vibrate mode, vibrator values 0 and 2 give a one-second vibration, even
            // when no sound was played.
            if (vibrator == 0 || vibrator == 2){
                Vibrator vibrator1 = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator1.vibrate(1000);
            }
        }
        else{	// 音が鳴る状態であるなら再生
            // Normal ringer mode plays without the manner-mode or policy-access checks.
            if(!isPlayerPlaying){
                boolean isIllegalStateException = false;	// プレイヤーの不正な状態例外
                try {
                    mPlayer = new MediaPlayer();
                    mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);//setDataSourceよりも上に配置しなきゃならない
                    mPlayer.setDataSource(mContext, mUri);
                    mPlayer.prepare();
                }
                catch (Exception e){
                    Log.e("yurekuru", "error at MyFirebaseMessagingService.handleReceive():"+e);
                    isIllegalStateException=true;
                }
                if (isIllegalStateException == false){

                    long duration = mPlayer.getDuration();
                    if( duration > 0 ){
                        isPlayerPlaying = true;

                        // 現在の音量設定値に基づいて設定値に沿って再生音量を変更
                        int volumeTmp = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * volume;
                        volumeTmp /= 10;
                        if( volume != 0 && volumeTmp == 0 ){
                            volumeTmp = 1;
                        }
                        mCurrentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                        am.setStreamVolume(AudioManager.STREAM_MUSIC, volumeTmp, 0);

                        // 再生が終了したら呼ばれるようにする
                        Timer t = new Timer();
                        t.schedule( new TimerTask(){
                            @Override
                            public void run() {
                                onCompletion(mPlayer);
                            }
                        }, duration);
                        mPlayer.start();
                    }
                    // Here only vibrator value 0 vibrates. It does so only after the player
                    // prepared, whether or not the duration was positive.
                    if (vibrator == 0 ){
                        // バイブ設定が常にする場合は、バイブをならす
                        Vibrator vibrator1 = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
                        vibrator1.vibrate(1000);
                    }
                }
            }
        }
        // From Android Q on, the status-bar notification is always used and noticeType is ignored.
        // Premium users see an address from getSettingAddress in the message.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ){
            //android Q以降の通知処理
            StatusBarNotification statusBarNotification =
                    new StatusBarNotification(mContext.getApplicationContext());
            if(settingManager.isPremium()){//プレミアムフラグが立っているときのみ設定で入力した住所を表示する
                statusBarNotification.displayNotification(mContext.getString(R.string.setting_demonstration_message_premium,
                        getSettingAddress(settingManager)),  true);
            } else {
                statusBarNotification.displayNotification(mContext.getString(R.string.setting_demonstration_message), true);
            }
        }else {
            //android Q未満の通知処理
            if (noticeType == 0) {
                // NotificationActivity で表示
                Intent intent = new Intent(mContext.getApplicationContext(), NotificationActivity.class);
                // noticeType 0 and 2 both launch NotificationActivity and differ only in the
                // NOTICETYPE extra; any value other than 0, 1 or 2 shows nothing before Q.
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context that is not an
                // Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//呼び出し先activity起動時に指定
                // The activity path always passes the plain demo message. The address travels
                // separately as the ADDRESS extra from getAddressDemonstration.
                intent.putExtra("TEXT", mContext.getString(R.string.setting_demonstration_message));
                intent.putExtra("DEMO", true);
                intent.putExtra("NOTICETYPE", "not full");
                intent.putExtra("HOME_ICON", settingManager.getIconDemonstration());
                intent.putExtra("ADDRESS", settingManager.getAddressDemonstration());
                intent.putExtra("UNIVERSAL_COLOR", settingManager.getUniversalColor());
                mContext.startActivity(intent);
            } else if (noticeType == 1) {
                // 画面最上部モードのときだけ StatusBarNotification で表示
                StatusBarNotification statusBarNotification =
                        new StatusBarNotification(mContext.getApplicationContext());
                if (settingManager.isPremium()) {//プレミアムフラグが立っているときのみ設定で入力した住所を表示する
                    statusBarNotification.displayNotification(mContext.getString(R.string.setting_demonstration_message_premium,
                            getSettingAddress(settingManager)), true);
                } else {
                    statusBarNotification.displayNotification(mContext.getString(R.string.setting_demonstration_message), true);
                }
            } else if (noticeType == 2) {
                // 全画面モードのときは NotificationActivity で表示
                Intent intent = new Intent(mContext.getApplicationContext(), NotificationActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//呼び出し先activity起動時に指定
                intent.putExtra("TEXT", mContext.getString(R.string.setting_demonstration_message));
                intent.putExtra("DEMO", true);
                intent.putExtra("NOTICETYPE", "full");
                intent.putExtra("HOME_ICON", settingManager.getIconDemonstration());
                intent.putExtra("ADDRESS", settingManager.getAddressDemonstration());
                intent.putExtra("UNIVERSAL_COLOR", settingManager.getUniversalColor());
                mContext.startActivity(intent);
            }
        }
    }

    // 設定画面のデモ表示にて「設定した住所」を表示させるためのメソッド
    private String getSettingAddress(SettingManager settingManager){
        // Returns the first of addresses 1, 2 and 3 whose value differs from the "none" label,
        // else the default demo address string. For example, with address 1 unset and address 2
        // set, address 2 is shown.
        if(!settingManager.getAddress1().equals(mContext.getString(R.string.setting_value_none))){
            return settingManager.getAddress1();
        }else if(!settingManager.getAddress2().equals(mContext.getString(R.string.setting_value_none))){
            return settingManager.getAddress2();
        }else if(!settingManager.getAddress3().equals(mContext.getString(R.string.setting_value_none))){
            return settingManager.getAddress3();
        }else{
            return mContext.getString(R.string.setting_demonstration_address);
        }
    }

    //デモでの音声再生完了後に音量を戻す処理
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Runs on the Timer thread once the clip length has passed.
        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, mCurrentVolume, 0);
        // A released player cannot be reused; the next demo builds a new one.
        mp.release();
        isPlayerPlaying = false;
    }
}
