/*
 * Drives pushes through MyFirebaseMessagingService as FCM would, then checks what the user gets.
 * It checks the sound MediaPlayer was given, the volume, vibration, wake lock and the posted
 * status-bar notification. startedBelowQ and pushBelowQ run the same push with SDK_INT forced to
 * Android 9, where the service opens MenuActivity instead. There the tests inspect the overlays
 * that NotificationDialogManager holds, or the latest AlertDialog. The last tests drive the demo
 * row of SettingsActivity the same way.
 */
package jp.co.telvonia.yurekuru.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.telvonia.yurekuru.android.model.SettingListRowToDemonstrate;
import jp.co.telvonia.yurekuru.android.model.SoundSingleton;
import jp.co.telvonia.yurekuru.android.ui.MenuActivity;
import jp.co.telvonia.yurekuru.android.ui.NotificationActivity;
import jp.co.telvonia.yurekuru.android.ui.SeisMapFragment;
import jp.co.telvonia.yurekuru.android.ui.SettingsActivity;
import jp.co.telvonia.yurekuru.android.ui.StatusBarNotification;
import jp.co.telvonia.yurekuru.android.util.NotificationDialogManager;

/** Pushes as FCM delivers them, and what the user gets from each kind. */
@Config(qualifiers = "ja")
public class AlertsTest extends AppTest {
    /**
     * The plain-text warning form: the headline before the full-width bracket becomes the
     * notification title, and the time, epicenter and maximum intensity inside it become the
     * detail.
     */
    private static final String EEW = "震度３がおよそ90秒後（発生日時：2024/01/01 12:34:56 震源地：宮城県沖 最大震度：４）";
    /**
     * Each source the shadow MediaPlayer is asked to prepare is added in order, so played.get(0)
     * is the first sound the app asked for.
     */
    private final List<DataSource> played = new ArrayList<>();

    @Before
    public void setUp() {
        // The address is what the overlay shows as the setting point.
        settledUser().edit().putString("address", "東京都新宿区").putBoolean("showedAndroid10", true).commit();
        // The sound flag is static and outlives each test, so it is reset to not playing before
        // every test.
        SoundSingleton.setIsPlaying(false);
        // Every clip lasts 5 s; the sounds the app asked for are kept.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(5000, 0);
        });
    }

    /** Delivers a data message to the service as FCM does. */
    private static void push(String message) {
        Bundle data = new Bundle();
        data.putString("message", message);
        // The service is created as Android would create it, and onMessageReceived gets a
        // RemoteMessage whose data holds the text under "message".
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(data));
    }

    /** The same push below Android 10, where the service opens the menu with it: that intent. */
    private static Intent startedBelowQ(String message) {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to Android 9 so the service takes its below-Android-10 path. The
        // finally block restores it, so later code sees the real level even if push throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            push(message);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // The shadow application records the activity the service started, and the push text must
        // come along under key_push_msg.
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(message, started.getStringExtra(app().getString(R.string.key_push_msg)));
        return started;
    }

    /** The menu that push opens. */
    private static MenuActivity pushBelowQ(String message) {
        // The menu is built from the very intent the service started, so it handles the push as it
        // would on the device.
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, startedBelowQ(message)).setup().get();
        settle(300);
        return menu;
    }

    private static NotificationManager notifications() {
        return app().getSystemService(NotificationManager.class);
    }

    /** Title and detail of the posted notification's status-bar layout. */
    private static String[] notified() {
        // Reads the first posted notification, and checks it went to the app's own channel.
        Notification n = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals(StatusBarNotification.CHANNEL_ID, n.getChannelId());
        // The custom RemoteViews is inflated so the title and detail text can be read.
        View shown = n.contentView.apply(app(), null);
        return new String[]{((TextView) shown.findViewById(R.id.titleTextView)).getText().toString(),
                ((TextView) shown.findViewById(R.id.detailTextView)).getText().toString()};
    }

    private DataSource sound(Uri uri) {
        return DataSource.toDataSource(app(), uri);
    }

    private DataSource raw(int id) {
        // The raw sound is named by an android.resource URI with its numeric id; DataSource
        // equality then compares it with what the player got.
        return sound(Uri.parse("android.resource://" + app().getPackageName() + "/" + id));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Lets the clock run until the view shows the text, for up to 3 s. */
    private static void awaitText(View root, int id, String expected) {
        // At most 30 steps of 100 ms, which is 3 s, before the final assert reports any mismatch.
        for (int i = 0; i < 30 && !expected.equals(text(root, id)); i++) settle(100);
        assertEquals(expected, text(root, id));
    }

    @Test
    public void earlyWarningSoundsVibratesNotifiesAndOpensTheCountdownOverlay() {
        // Manner mode, set to sound all the same, at full volume, and to vibrate.
        settledUser().edit().putInt("music", 1).putInt("volume", 10).putInt("manner", 0).putInt("vibrator", 2).commit();
        AudioManager audio = app().getSystemService(AudioManager.class);
        // Vibrate mode with notification policy access granted tests the path where manner mode
        // should still sound.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        shadowOf(notifications()).setNotificationPolicyAccessGranted(true);
        push(EEW);

        assertEquals(raw(R.raw.reic), played.get(0));
        // A stored volume of 10 drives the music stream to its maximum.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(1000, shadowOf(app().getSystemService(Vibrator.class)).getMilliseconds());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The channel exists though MenuActivity never ran.
        assertNotNull(notifications().getNotificationChannel(StatusBarNotification.CHANNEL_ID));
        assertEquals("震度３がおよそ90秒後", notified()[0]);
        // The detail splits the bracket text: a newline replaces the space after the time, and two
        // spaces go before 最大震度.
        assertEquals("発生日時：2024/01/01 12:34:56 \n震源地：宮城県沖  最大震度：４", notified()[1]);
        // The share text is the whole message with "  #ゆれくる" appended, stored under tweetMsg.
        assertEquals(EEW + "  #ゆれくる", app().getSharedPreferences("quake_info", 0).getString("tweetMsg", null));

        pushBelowQ(EEW);
        View eew = NotificationDialogManager.getEEWDialog();
        assertNotNull(eew.getParent());
        // The predicted intensity ３ in the headline selects the level03_l image.
        assertEquals(R.drawable.level03_l, shadowOf(((ImageView) eew.findViewById(R.id.predictScale))
                .getDrawable()).getCreatedFromResId());
        assertEquals("宮城県沖", text(eew, R.id.txtEpicenter));
        assertEquals("４", text(eew, R.id.txtMaxIntensity));
        assertEquals("東京都新宿区", text(eew, R.id.dialogSettingPoint));
        // "2024/01/01 12:34:56" is shortened to month/day hour:minute followed by 発生.
        assertEquals("1/1 12:34 発生", text(eew, R.id.txtIssueDate));
        assertFalse(text(eew, R.id.txtAnnouncement).isEmpty());
        settle(1200);
        // After 1.2 s of clock time the countdown must have dropped below its starting 90 seconds.
        assertTrue(Integer.parseInt(text(eew, R.id.dialogArriveSeconds)) < 90);
        // Close shrinks the overlay to its small form; tapping that opens it again.
        eew.findViewById(R.id.close_button).performClick();
        assertEquals(View.GONE, eew.findViewById(R.id.notice_dialog_ll).getVisibility());
        assertEquals(View.VISIBLE, eew.findViewById(R.id.notice_dialog_small_ll).getVisibility());
        eew.findViewById(R.id.image_notice_dialog_small).performClick();
        assertEquals(View.VISIBLE, eew.findViewById(R.id.notice_dialog_ll).getVisibility());
    }

    @Test
    public void premiumEarlyWarningNamesThePlaceAndPlaysItsHighSound() {
        settledUser().edit().putBoolean("isPremium", true).putString("address_1", "東京都新宿区")
                .putInt("music_1", 2).putInt("music_high_1", 3).commit();
        // The JSON form a premium user receives; its place equals address_1, the first registered
        // point.
        push("{\"occurence_datetime\":\"2024/01/01 12:34:56\",\"intensity\":\"５弱\",\"arrival_time\":\"10\","
                + "\"epicenter\":\"宮城県沖\",\"max_intensity\":\"６弱\",\"place\":\"東京都新宿区\",\"notification_type\":\"eew\"}");

        assertEquals(raw(R.raw.wood), played.get(0));
        // The title names the place without its prefecture: 東京都新宿区 becomes 新宿区.
        assertEquals("新宿区に震度５弱がおよそ10秒後", notified()[0]);
        // Unlike the plain-text form, this detail has no space before the newline and only one
        // space before 最大震度.
        assertEquals("発生日時：2024/01/01 12:34:56\n震源地：宮城県沖 最大震度：６弱", notified()[1]);
    }

    @Test
    public void quakeAndTsunamiInformationNotifyAndShowTheirOverlays() {
        String quake = "[地震情報]宮城県沖で最大震度４の地震が発生（2024/01/01 12:34発生）";
        push(quake);
        assertEquals(sound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), played.get(0));
        assertEquals("地震情報", notified()[0]);
        assertEquals("宮城県沖で最大震度４の地震が発生（2024/01/01 12:34発生）", notified()[1]);

        pushBelowQ(quake);
        View info = NotificationDialogManager.getEarthquakeInfoDialog();
        // The body drops the bracketed time, and the dialog shows that time apart without its 発生.
        assertEquals("宮城県沖で最大震度４の地震が発生", text(info, R.id.dialogBodyText));
        assertEquals("2024/01/01 12:34", text(info, R.id.dialogDateTimeText));

        String tsunami = "[津波情報]津波注意報が発令されました（2024/01/01 12:40発表）";
        push(tsunami);
        assertEquals("津波情報", notified()[0]);
        assertEquals("津波注意報が発令されました（2024/01/01 12:40発表）", notified()[1]);
        pushBelowQ(tsunami);
        info = NotificationDialogManager.getTsunamiInfoDialog();
        // For the tsunami overlay the body ends with 。 in place of the bracket.
        assertEquals("津波注意報が発令されました。", text(info, R.id.dialogBodyText));
        assertEquals("2024/01/01 12:40", text(info, R.id.dialogDateTimeText));
    }

    /** A push to the menu already showing its map tab reaches that map, which shows the overlay. */
    @Test
    public void pushWhileTheMapTabIsShownGoesToThatMap() {
        ActivityController<MenuActivity> menu =
                Robolectric.buildActivity(MenuActivity.class, new Intent(app(), MenuActivity.class)).setup();
        settle(300);
        SeisMapFragment map = (SeisMapFragment) menu.get().getSupportFragmentManager().findFragmentById(R.id.container);
        // newIntent hands the push to the menu that is already running, as when the activity is
        // brought to the front.
        menu.newIntent(startedBelowQ("[地震情報]宮城県沖で最大震度４の地震が発生（2024/01/01 12:34発生）"));
        settle(300);
        // The same fragment instance must remain, so the push is handled without replacing the
        // map.
        assertSame(map, menu.get().getSupportFragmentManager().findFragmentById(R.id.container));
        assertEquals("宮城県沖で最大震度４の地震が発生",
                text(NotificationDialogManager.getEarthquakeInfoDialog(), R.id.dialogBodyText));
    }

    @Test
    public void menuOpenedWithOtherExtrasShowsNoPushDialog() {
        // An intent without the push key must not be taken for a push.
        Robolectric.buildActivity(MenuActivity.class, new Intent(app(), MenuActivity.class).putExtra("from", "link")).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void announcementNotifiesAFreeUserAndShowsTheDialog() {
        push("[お知らせ]メンテナンスのお知らせです");
        assertEquals(sound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), played.get(0));
        assertEquals("お知らせ", notified()[0]);
        assertEquals("メンテナンスのお知らせです", notified()[1]);

        pushBelowQ("[お知らせ]メンテナンスのお知らせです");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("お知らせ", shadowOf(dialog).getTitle().toString());
        assertEquals("メンテナンスのお知らせです", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void trainingShowsItsBannerAndTheWarningUnderIt() {
        // A drill is the banner line, a blank line, then an ordinary warning.
        String drill = "[訓練] ※※※これは訓練通知です※※※\n\n" + EEW;
        push(drill);
        assertEquals(raw(R.raw.drill_eew), played.get(0));
        // In the title the blank line collapses to one newline between the banner and the
        // headline.
        assertEquals("[訓練] ※※※これは訓練通知です※※※\n震度３がおよそ90秒後", notified()[0]);

        pushBelowQ(drill);
        // A drill takes the warning overlay with its training title, not an alert dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        View eew = NotificationDialogManager.getEEWDialog();
        assertEquals("【訓練】緊急地震速報", text(eew, R.id.dialogTitle));
        assertEquals("宮城県沖", text(eew, R.id.txtEpicenter));
    }

    @Test
    public void aSoundThatCannotPlayLeavesTheNextWarningAudible() {
        // The device's notification sound cannot be opened, so the quake information stays silent.
        ShadowMediaPlayer.addException(sound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                new IOException("no notification sound"));
        push("[地震情報]宮城県沖で最大震度４の地震が発生（2024/01/01 12:34発生）");
        push(EEW);
        // The warning that follows must still get its own sound, so the failed sound must not
        // leave playback blocked.
        assertTrue(played.contains(raw(R.raw.eew)));
    }

    @Test
    public void heartbeatDoesNothing() {
        // A heartbeat push must leave no sound, no wake lock and no notification.
        push("[生存確認]");
        assertTrue(played.isEmpty());
        assertNull(ShadowPowerManager.getLatestWakeLock());
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    /** Taps the demo row and answers its confirmation with OK. */
    private static void demonstrate(ListView list, int row) {
        shadowOf(list).performItemClick(row);
        // The confirmation's OK is its negative button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs what the click posted to the main looper before the caller checks the result.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void demoPlaysAfterADemoWhoseSoundHadNoLength() {
        settledUser().edit().putInt("manner", 0).commit();
        shadowOf(notifications()).setNotificationPolicyAccessGranted(true);
        // Silent mode set to sound all the same, then sound mode.
        for (int mode : new int[] {AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_NORMAL}) {
            app().getSystemService(AudioManager.class).setRingerMode(mode);
            ListView list = Robolectric.buildActivity(SettingsActivity.class).setup().get().findViewById(android.R.id.list);
            int row = 0;
            while (!(list.getAdapter().getItem(row) instanceof SettingListRowToDemonstrate)) row++;
            // The first demo gets a clip of zero length, and the second a 5 s clip. The check is
            // that the zero-length clip does not stop the next demo from playing.
            ShadowMediaPlayer.addMediaInfo(raw(R.raw.eew), new ShadowMediaPlayer.MediaInfo(0, 0));
            demonstrate(list, row);
            ShadowMediaPlayer.addMediaInfo(raw(R.raw.eew), new ShadowMediaPlayer.MediaInfo(5000, 0));
            demonstrate(list, row);
            assertTrue(((SettingListRowToDemonstrate) list.getAdapter().getItem(row)).mPlayer.isPlaying());
        }
    }

    @Test
    public void demoFromTheSettingsRow() {
        settledUser().edit().putInt("notice_type", 0).commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = settings.findViewById(android.R.id.list);
        int row = 0;
        while (!(list.getAdapter().getItem(row) instanceof SettingListRowToDemonstrate)) row++;
        demonstrate(list, row);
        assertEquals("[デモ]震度３がおよそ10秒後", notified()[0]);
        // The demo's fixed data gives this title and detail, with the same spacing as the
        // plain-text warning.
        assertEquals("発生日時：2000/01/01 12:00:00 \n震源地：デモ地域  最大震度：３", notified()[1]);
        assertEquals(raw(R.raw.eew), played.get(0));

        // Below Android 10 the demo opens its own screen, counting down from 10 s.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            demonstrate(list, row);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Below Android 10 the demo starts NotificationActivity, and the test opens it with that
        // same intent.
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<NotificationActivity> demo = Robolectric.buildActivity(NotificationActivity.class, started).setup();
        View screen = demo.get().getWindow().getDecorView();
        assertEquals("緊急地震速報（デモ）", text(screen, R.id.dialogTitle));
        awaitText(screen, R.id.dialogArriveSeconds, "10");
        // Seeing 10 and then 9 shows the countdown ticks.
        awaitText(screen, R.id.dialogArriveSeconds, "9");

        // A second demo while it counts: the count goes on by one a second, not two.
        long start = System.nanoTime();
        // The same demo intent arrives while the countdown is already running.
        demo.newIntent(started);
        settle(3500);
        // Wall time plus one second is the margin. For example, at 0.4 s elapsed the bound is 7 -
        // 1 = 6: one tick a second from 9 over 3.5 s ends near 6, while two a second would go well
        // below it.
        long seconds = (System.nanoTime() - start) / 1000000000L + 1;
        assertTrue(Integer.parseInt(text(screen, R.id.dialogArriveSeconds)) >= 7 - seconds);
    }
}
