/*
 * Launches SplashActivity as the launcher would and checks the dialogs it shows, the preferences
 * it writes and the activities and service it starts. answer checks the latest alert dialog's
 * message and presses one of its buttons. next waits out the splash delay and reads the started
 * activity, so it comes after any dialog has been answered. A nested shadow reports Play services
 * as available for the test that needs the push registration path.
 */
package jp.co.telvonia.yurekuru.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.DialogInterface;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import jp.co.telvonia.yurekuru.android.ui.MannerModeNoticeActivity;
import jp.co.telvonia.yurekuru.android.ui.MenuActivity;
import jp.co.telvonia.yurekuru.android.ui.SettingsActivity;
import jp.co.telvonia.yurekuru.android.ui.SplashActivity;
import jp.co.telvonia.yurekuru.android.ui.WebViewActivity;

/** What the launcher shows before the menu: first-run, update and status-bar messages, migrations, the manner notice. */
public class SplashTest extends AppTest {

    private static SplashActivity launch() {
        // A MAIN intent with the LAUNCHER category matches a start from the home screen; setup
        // runs the activity through create, start and resume.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app(), SplashActivity.class);
        return Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
    }

    /** Checks the message of the dialog on screen and presses one of its buttons. */
    private static void answer(int message, int button) {
        // Only the most recently built alert dialog is checked, so a dialog shown earlier and
        // still open is not seen.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The activity the given one starts next, after the splash's 2 s delay. */
    private static String next(Activity activity) {
        // Advancing the main looper 2 s runs the delayed start; without it no activity has been
        // started yet and getComponent would fail.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void firstRunAsksForAPointAndItsTutorialButtonOpensMenuAndTutorial() {
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        SplashActivity splash = launch();
        SharedPreferences pref = app().getSharedPreferences("setting", 0);
        // The first-run flag is already cleared while the dialog is showing, before any answer is
        // given.
        assertFalse(pref.getBoolean("isFirstRunning", true));

        // On the first-run dialog, the negative button is the one leading to the tutorial.
        answer(R.string.first_message, DialogInterface.BUTTON_NEGATIVE);
        // The tutorial opens over the menu (the latest started comes first).
        Intent tutorial = shadowOf(splash).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), tutorial.getComponent().getClassName());
        assertEquals(app().getString(R.string.url_tutorial), tutorial.getStringExtra("url"));
        assertEquals(MenuActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // After the tutorial button the splash finishes instead of staying behind the menu.
        assertTrue(splash.isFinishing());
    }

    /** Google Play services on the device, answering the splash's check (Robolectric has none). */
    @Implements(GooglePlayServicesUtil.class)
    public static class PlayServicesPresent {
        /**
         * Robolectric calls this in place of the library method only in tests configured with this
         * shadow.
         */
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    @Test
    @Config(shadows = PlayServicesPresent.class)
    public void launchWithPlayServicesStoresThisInstancesPushToken() {
        settledUser();
        launch();
        // With Play services reported present, launching starts the registration service, and the
        // token saved is the one the Firebase instance returns.
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        assertEquals(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken(), pushToken());
    }

    @Test
    public void updateAndStatusBarMessagesEachShowOnceBeforeTheMenu() {
        SharedPreferences pref = settledUser();
        // With isUpdated3_0 false the update message is due; answering it stores true, as the end
        // of the test checks.
        pref.edit().putBoolean("isUpdated3_0", false).commit();
        SplashActivity splash = launch();
        answer(R.string.update_message, DialogInterface.BUTTON_POSITIVE);
        assertEquals(MenuActivity.class.getName(), next(splash));

        // The status-bar flag is set only after the first launch, so the second launch shows the
        // status-bar message alone.
        pref.edit().putBoolean("shouldMessageForStatusBar", true).commit();
        splash = launch();
        answer(R.string.status_bar_message, DialogInterface.BUTTON_POSITIVE);
        assertEquals(MenuActivity.class.getName(), next(splash));

        // Both flags are cleared by the answers, so neither message would appear at a third
        // launch.
        assertFalse(pref.getBoolean("shouldMessageForStatusBar", true));
        assertTrue(pref.getBoolean("isUpdated3_0", false));
    }

    @Test
    public void usualLaunchRenamesMergedTownsInEveryPoint() {
        SharedPreferences pref = settledUser();
        pref.edit().putString("address", "宮城県黒川郡富谷町").putString("send_address", "宮城県黒川郡富谷町")
                .putString("address_2", "福岡県筑紫郡那珂川町")
                .putString("address_current_location", "岩手県岩手郡滝沢村")
                .putString("send_address_current_location", "岩手県岩手郡滝沢村").commit();
        assertEquals(MenuActivity.class.getName(), next(launch()));

        // address keys end up in the English form and send_address keys in the Japanese one;
        // send_address_2 was never set, yet it is written from address_2.
        assertEquals("Tomiya, Miyagi", pref.getString("address", ""));
        assertEquals("宮城県富谷市", pref.getString("send_address", ""));
        assertEquals("Nakagawa, Fukuoka", pref.getString("address_2", ""));
        assertEquals("福岡県那珂川市", pref.getString("send_address_2", ""));
        assertEquals("Takizawa, Iwate", pref.getString("address_current_location", ""));
        assertEquals("岩手県滝沢市", pref.getString("send_address_current_location", ""));
    }

    @Test
    public void silentModeUserWithoutDoNotDisturbAccessIsLedToTheMannerNotice() {
        SharedPreferences pref = settledUser();
        // With LAST_LAUNCHED_VERSION_CODE removed, the first-run message shows again; the answer
        // writes the current code back.
        pref.edit().remove("LAST_LAUNCHED_VERSION_CODE").putInt("manner", 0).commit();
        SplashActivity splash = launch();
        answer(R.string.first_message, DialogInterface.BUTTON_POSITIVE);
        assertEquals(104, pref.getInt("LAST_LAUNCHED_VERSION_CODE", 0));

        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent toMenu = shadowOf(splash).getNextStartedActivity();
        // Robolectric does not start the next activity by itself, so each hop is built by hand
        // from the recorded intent: splash to menu, menu to settings, settings to the notice.
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, toMenu).setup().get();
        Intent toSettings = shadowOf(menu).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), toSettings.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, toSettings).setup().get();
        Intent toNotice = shadowOf(settings).getNextStartedActivity();
        assertEquals(MannerModeNoticeActivity.class.getName(), toNotice.getComponent().getClassName());
        Robolectric.buildActivity(MannerModeNoticeActivity.class, toNotice).setup();
        assertEquals(app().getString(R.string.manner_notice_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
