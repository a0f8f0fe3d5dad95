/*
 * Tests the settings screen against the app's servers and platform services. It covers the rows
 * the screen lists, the dialogs that change them, and what a save sends and stores. It also covers
 * how failures, premium users, deep links and the silent-mode notice are handled. Static helpers
 * shared with the point tests prepare a free user's preferences and read each list position's
 * first text, so rows can be found and clicked by label. They also press dialog buttons and the
 * save item and then wait for the effects, and read the server log for the last request to a path.
 */
package jp.co.telvonia.yurekuru.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowGeocoder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.telvonia.yurekuru.android.model.SettingListRowToDemonstrate;
import jp.co.telvonia.yurekuru.android.model.SettingManager;
import jp.co.telvonia.yurekuru.android.ui.InAppBillingActivity;
import jp.co.telvonia.yurekuru.android.ui.InformationActivity;
import jp.co.telvonia.yurekuru.android.ui.MannerModeNoticeActivity;
import jp.co.telvonia.yurekuru.android.ui.MenuActivity;
import jp.co.telvonia.yurekuru.android.ui.SettingPointActivity;
import jp.co.telvonia.yurekuru.android.ui.SettingsActivity;
import jp.co.telvonia.yurekuru.android.ui.SplashActivity;

/** The settings screen: its rows, the save to the alert servers, the removal alarm, the ATP link, the manner notice. */
public class SettingsTest extends AppTest {

    /**
     * A free user with one point set. The device has no geocoder backend: Robolectric's Geocoder
     * answers a name lookup only after a 60 s timeout.
     */
    static SharedPreferences freeUserWithPoint() {
        // Geocoder.isPresent() answers false from here on, so the save skips the name lookup;
        // NamelessGeocoder below overrides this where a present geocoder is needed.
        ShadowGeocoder.setIsPresent(false);
        SharedPreferences pref = settledUser();
        // commit writes synchronously, so the activities built next read intensity 3 and the
        // address under both its display and send keys.
        pref.edit().putInt("seicmic_intensity", 3).putString("address", "東京都千代田区")
                .putString("send_address", "東京都千代田区").commit();
        return pref;
    }

    static SettingsActivity openSettings(Intent intent) {
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /** The texts the list shows, one per section header or row. */
    static List<String> shown(ListView list) {
        // Positions include section headers, so an index here is the same index the ListView uses
        // for clicks.
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each view is inflated fresh with no recycled view, so its text reflects the
            // adapter's current data.
            texts.add(firstText(list.getAdapter().getView(i, null, list)));
        }
        return texts;
    }

    /**
     * Depth-first search in child order for the first TextView, returning null when the tree holds
     * none.
     */
    private static String firstText(View view) {
        if (view instanceof TextView) {
            // An empty TextView yields "" and ends the search, because only null lets the loop try
            // the next child.
            return ((TextView) view).getText().toString();
        }
        // A view that is neither a TextView nor a ViewGroup skips the loop and yields null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = firstText(((ViewGroup) view).getChildAt(i));
            if (text != null) {
                return text;
            }
        }
        return null;
    }

    /** The row showing this text (a row comes after a header of the same text). */
    static void click(ListView list, String text) {
        // lastIndexOf picks the row when a header shows the same text, as with the "Demo alert"
        // header over its "Demo alert" row.
        clickAt(list, shown(list).lastIndexOf(text));
    }

    /** The row that follows a section header. */
    static void clickRowOf(ListView list, String section) {
        // indexOf finds the header, and its row is one further on: "Volume" sits at 4, so its row
        // at 5 shows "5".
        clickAt(list, shown(list).indexOf(section) + 1);
    }

    private static void clickAt(ListView list, int position) {
        // The row's own inflated view is passed, with position and id both set to the position,
        // and the looper then runs what the click posted.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();
    }

    /** This screen's dialogs have OK as their negative button. */
    static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling after the click lets the row refresh and any follow-up dialog or start appear
        // before the test reads them.
        ShadowLooper.idleMainLooper();
    }

    /** The save icon, then the wait while the save's progress dialog shows. */
    static void save(SettingsActivity settings) {
        // Menu item 0 is the save icon.
        shadowOf(settings).clickMenuItem(0);
        // The wait ends at once if the latest dialog is not a progress dialog; otherwise it ends
        // when that dialog hides or after fifty settle calls.
        for (int i = 0; i < 50 && ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && ShadowDialog.getLatestDialog().isShowing(); i++) {
            settle(100);
        }
    }

    /** The stand-in server's log line of the last request to this path. */
    static String lastRequest(String path) throws Exception {
        // The whole log is read on each call and the last matching line wins; the result is null
        // when no line contains the path.
        String found = null;
        // Each line is expected to end with the answer status after the arrow, as the checks below
        // rely on.
        for (String line : new String(Files.readAllBytes(Paths.get("target/standin.log")), StandardCharsets.UTF_8).split("\n")) {
            if (line.contains(path)) {
                found = line;
            }
        }
        return found;
    }

    @Test
    public void settingsListsItsRowsAndEachRowChangesAndSavesItsChoice() throws Exception {
        // A push token is made after the user is prepared, so the save has one; its value is not
        // needed here.
        SharedPreferences pref = freeUserWithPoint();
        pushToken();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // Menu item 1 starts the settings screen, which is built below from that recorded intent.
        shadowOf(menu).clickMenuItem(1);
        SettingsActivity settings = openSettings(shadowOf(menu).getNextStartedActivity());
        ListView list = settings.findViewById(android.R.id.list);

        // Labels come in the default English configuration, each header followed by its row's
        // current value; the point row shows the preset address.
        assertEquals(String.join("|", "Earthquake Early Warning", "東京都千代田区", "Add a point", "Add current location",
                "Volume", "5", "Sound in silent mode", "Sound OFF", "Vibration", "Only in silent mode",
                "Earthquake Information", "Receive", "Tsunami Information", "Receive", "Drill alerts", "Receive",
                "News", "Receive", "Universal design colors", "Standard colors", "Demo alert", "Demo alert",
                "Hide ads", "Hide ads", "Fast delivery", "Use fast delivery", "Premium plan", "Premium plan",
                "App information", "App information"), String.join("|", shown(list)));

        // Each radio row: its dialog, a choice, OK.
        String[][] choices = {{"Sound in silent mode", "0", "Sound ON"}, {"Vibration", "0", "Always vibrate"},
                {"Earthquake Information", "1", "Do not receive"}, {"Tsunami Information", "1", "Do not receive"},
                {"Drill alerts", "1", "Do not receive"}, {"News", "1", "Do not receive"},
                {"Universal design colors", "1", "Universal design colors"}};
        // Each triple holds a section header, the item position to pick and the text its row must
        // show after OK.
        for (String[] choice : choices) {
            clickRowOf(list, choice[0]);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(choice[0], shadowOf(dialog).getTitle().toString());
            // The picked position is also what the save stores: Vibration's item 0 becomes
            // vibrator 0, and each Receive row's item 1 becomes 1.
            shadowOf(dialog).clickOnItem(Integer.parseInt(choice[1]));
            ok(dialog);
            assertEquals(choice[2], shown(list).get(shown(list).indexOf(choice[0]) + 1));
        }
        // Sound ON without notification-policy access sends the user to the notice.
        assertEquals(MannerModeNoticeActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // The volume dialog holds a SeekBar; setting its progress to 8 and pressing OK makes both
        // the row text and the stored volume 8.
        clickRowOf(list, "Volume");
        AlertDialog volume = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) volume.findViewById(R.id.seekbar_id)).setProgress(8);
        ok(volume);
        assertEquals("8", shown(list).get(shown(list).indexOf("Volume") + 1));

        // Rows that open other screens.
        String[][] opens = {{"東京都千代田区", SettingPointActivity.class.getName()},
                {"Add a point", InAppBillingActivity.class.getName()},
                {"Use fast delivery", InAppBillingActivity.class.getName()},
                {"Premium plan", InAppBillingActivity.class.getName()},
                {"App information", InformationActivity.class.getName()}};
        for (String[] open : opens) {
            // Clearing the started list each round keeps one row's start from being read as the
            // next row's.
            shadowOf(settings).clearNextStartedActivities();
            // click uses lastIndexOf, so "Premium plan" and "App information" hit their rows and
            // not the headers with the same text.
            click(list, open[0]);
            assertEquals(open[1], shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        }

        // The demo: confirm, then the alert sound plays and the demo notice is posted.
        Uri chime = Uri.parse("android.resource://" + app().getPackageName() + "/" + R.raw.eew);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), chime), new ShadowMediaPlayer.MediaInfo(1, 0));
        clickRowOf(list, "Demo alert");
        AlertDialog demo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.setting_demonstration_confirmation), shadowOf(demo).getMessage().toString());
        ok(demo);
        // lastIndexOf again skips the header; the row exposes its MediaPlayer as mPlayer.
        SettingListRowToDemonstrate demoRow = (SettingListRowToDemonstrate) list.getAdapter().getItem(shown(list).lastIndexOf("Demo alert"));
        assertEquals(DataSource.toDataSource(app(), chime), shadowOf(demoRow.mPlayer).getDataSource());
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The demo posts exactly one notification, and nothing earlier in the test posted any.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        // The save succeeds and finishes the screen; each value below is the item position or
        // level chosen above.
        save(settings);
        assertTrue(settings.isFinishing());
        assertEquals(0, pref.getInt("manner", -1));
        assertEquals(0, pref.getInt("vibrator", -1));
        assertEquals(1, pref.getInt("earthquake_info", -1));
        assertEquals(1, pref.getInt("tsunami_info", -1));
        assertEquals(1, pref.getInt("training", -1));
        assertEquals(1, pref.getInt("information", -1));
        assertEquals(1, pref.getInt("universal_color", -1));
        assertEquals(8, pref.getInt("volume", -1));
    }

    @Test
    public void freeSaveRegistersThePointAndKeepsTheDeviceIdTheServerGives() throws Exception {
        SharedPreferences pref = freeUserWithPoint();
        String token = pushToken();
        SettingsActivity settings = openSettings(new Intent(app(), SettingsActivity.class));
        save(settings);
        assertTrue(settings.isFinishing());
        // The line itself is the assertion message, shown on failure. The first save sends
        // device_id=init and scale=2.5 for the stored intensity 3.
        assertTrue(lastRequest("RDW010110"), lastRequest("RDW010110").endsWith("RDW010110.aspx?device_type=2&device_id=init"
                + "&scale=2.5&lat=dummy&lon=dummy&mun=%E6%9D%B1%E4%BA%AC%E9%83%BD%E5%8D%83%E4%BB%A3%E7%94%B0%E5%8C%BA"
                + "&earthquakeInfo=1&tsunamiInfo=1&training=1&ver=3.6.51&registrationId=" + token + " -> 200"));
        // Before any successful save xmpp_id is absent and reads as init; after one, it holds the
        // id from the reply.
        String deviceId = pref.getString("xmpp_id", "init");
        assertFalse(deviceId.equals("init"));

        // The next save sends the device id the server gave, and the server keeps it.
        save(openSettings(new Intent(app(), SettingsActivity.class)));
        assertTrue(lastRequest("RDW010110").contains("&device_id=" + deviceId + "&"));
        // The id is unchanged after the second save, so the server returned the same one.
        assertEquals(deviceId, pref.getString("xmpp_id", null));
    }

    /** A geocoder that knows no place by the point's name: the platform's lookup answers null. */
    @Implements(Geocoder.class)
    public static class NamelessGeocoder {
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        /**
         * The name lookup answers null at once, with no list and no delay.
         */
        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            return null;
        }
    }

    @Test
    @Config(shadows = NamelessGeocoder.class)
    public void freeSaveRegistersThePointThoughTheGeocoderKnowsNoPlaceByItsName() throws Exception {
        SharedPreferences pref = freeUserWithPoint();
        pushToken();
        SettingsActivity settings = openSettings(new Intent(app(), SettingsActivity.class));
        save(settings);
        assertTrue(settings.isFinishing());
        // A null lookup does not stop the registration: the save finishes and the server's device
        // id is stored.
        assertFalse(pref.getString("xmpp_id", "init").equals("init"));
    }

    @Test
    public void saveShowsTheMessageForAnUnsetIntensityAndForAFullServer() throws Exception {
        SharedPreferences pref = freeUserWithPoint();
        pushToken();
        // With no intensity key the save shows the message below instead of finishing.
        pref.edit().remove("seicmic_intensity").commit();
        SettingsActivity settings = openSettings(new Intent(app(), SettingsActivity.class));
        save(settings);
        assertEquals("Intensity to notify is not set.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(settings.isFinishing());

        // The server answers user_max while this file is in its data folder.
        pref.edit().putInt("seicmic_intensity", 3).commit();
        // Only the file's presence matters; it is created empty.
        Path full = served.resolve("alerts.example/user_max");
        Files.createDirectories(full.getParent());
        Files.createFile(full);
        // The finally removes the file even if the save throws, so later tests meet a server that
        // accepts registrations.
        try {
            settings = openSettings(new Intent(app(), SettingsActivity.class));
            save(settings);
        } finally {
            Files.delete(full);
        }
        // dialog_error_save_setting_3 is the message for the full server, and no device id is
        // stored.
        assertEquals(app().getString(R.string.dialog_error_save_setting_3),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(settings.isFinishing());
        assertEquals("init", pref.getString("xmpp_id", "init"));
    }

    @Test
    public void premiumListsItsPointsAndItsSavePostsTheReceiptWhichTheServerRefuses() throws Exception {
        SharedPreferences pref = freeUserWithPoint();
        pushToken();
        // The test's own purchase, and the premium state it led to.
        pref.edit().putBoolean("isPremium", true)
                .putInt("seicmic_intensity_1", 4).putString("address_1", "東京都港区").putString("send_address_1", "東京都港区").commit();
        // A purchased premium product is put into the billing client for the test, matching the
        // isPremium flag written above.
        BillingClient.purchaseForTest(app(), "jp.co.telvonia.yurekuru.premiumservice", Purchase.PurchaseState.PURCHASED);
        SettingsActivity settings = openSettings(new Intent(app(), SettingsActivity.class));
        ListView list = settings.findViewById(android.R.id.list);
        List<String> shown = shown(list);
        // The first five positions are the header, point 1's address, two unset point slots and
        // the current-location row, which is off because isValidCurrentLocation is absent.
        assertEquals("Earthquake Early Warning|東京都港区|Not set|Not set|Current location OFF",
                String.join("|", shown.subList(0, 5)));
        // Premium rows show their purchased state in place of purchase prompts.
        assertTrue(shown.contains("Ads are hidden"));
        assertTrue(shown.contains("Fast delivery is on"));

        save(settings);
        // The receipt POST gets status 200, yet the app shows dialog_error_save_setting_2, so the
        // refusal comes from the reply's content and the screen stays open.
        assertTrue(lastRequest("PremiumDevice"), lastRequest("PremiumDevice").endsWith("POST premium-api.example/prod/PremiumDevice -> 200"));
        assertEquals(app().getString(R.string.dialog_error_save_setting_2),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(settings.isFinishing());
        // No INQUIRY_ID is stored after the refusal.
        assertFalse(pref.contains("INQUIRY_ID"));
    }

    /** A premium save waits for the current location's first fix; leaving before it stops the listening. */
    @Test
    public void leavingWhileTheSaveWaitsForAFixStopsListening() {
        SharedPreferences pref = freeUserWithPoint();
        // isValidCurrentLocation 0 turns the current location on, which makes the save wait for a
        // location.
        pref.edit().putBoolean("isPremium", true).putInt("isValidCurrentLocation", 0)
                .putInt("seicmic_intensity_1", 4).putString("address_1", "東京都港区").putString("send_address_1", "東京都港区").commit();
        BillingClient.purchaseForTest(app(), "jp.co.telvonia.yurekuru.premiumservice", Purchase.PurchaseState.PURCHASED);
        // All three location permissions are granted so the app can register for updates at all.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        ActivityController<SettingsActivity> settings =
                Robolectric.buildActivity(SettingsActivity.class, new Intent(app(), SettingsActivity.class)).setup();
        // The save item is clicked directly rather than through save(), so the test can act while
        // the save still waits.
        shadowOf(settings.get()).clickMenuItem(0);
        LocationManager locations = app().getSystemService(LocationManager.class);
        // A registered listener shows the save is waiting for a location.
        assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());

        // Tearing the activity down mid-wait must unregister every location listener.
        settings.pause().stop().destroy();
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void premiumSavePostsTheCurrentLocationAsTurnedOffOnItsPointScreen() throws Exception {
        SharedPreferences pref = freeUserWithPoint();
        pushToken();
        // A premium user whose current location was saved as on.
        pref.edit().putBoolean("isPremium", true).putInt("seicmic_intensity_1", 4).putString("address_1", "東京都港区")
                .putString("send_address_1", "東京都港区").putInt("isValidCurrentLocation", 0)
                .putInt("seicmic_intensity_current_location", 3).putString("address_current_location", "東京都千代田区")
                .putString("send_address_current_location", "東京都千代田区").commit();
        BillingClient.purchaseForTest(app(), "jp.co.telvonia.yurekuru.premiumservice", Purchase.PurchaseState.PURCHASED);
        SettingsActivity settings = openSettings(new Intent(app(), SettingsActivity.class));
        // The row reads "Current location ON" because isValidCurrentLocation is 0; clicking it
        // opens the point screen for the current location.
        click(settings.findViewById(android.R.id.list), "Current location ON");
        Intent toPoint = shadowOf(settings).getNextStartedActivity();
        SettingPointActivity point = Robolectric.buildActivity(SettingPointActivity.class, toPoint).setup().get();
        clickRowOf(point.findViewById(android.R.id.list), app().getString(R.string.setting_is_valid_current_location_title));
        AlertDialog onOff = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 turns the current location off.
        shadowOf(onOff).clickOnItem(1);
        ok(onOff);
        shadowOf(point).clickMenuItem(android.R.id.home);
        // The point's result is handed back by hand, under the intent that started it.
        shadowOf(settings).receiveResult(toPoint, shadowOf(point).getResultCode(), shadowOf(point).getResultIntent());

        save(settings);
        // The premium registration form is found by that phrase in its log line.
        String form = lastRequest("premium registration");
        // Both GPS parameters go out as -1 while the current location is off, even though its
        // intensity and address keys still hold values.
        assertTrue(form, form.contains("&scale_gps=-1&") && form.contains("&mun_gps=-1&"));
    }

    @Test
    public void failedRemovalArmsAnAlarmThatStartsTheRemovalServiceWhichRetries() throws Exception {
        settledUser();
        // The test's own purchase, made before any push token exists: the removal cannot be sent yet.
        new SettingManager(app()).startPremium();
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // The removal attempt runs in the background, so the test waits at most fifty settle calls
        // for its alarm to appear.
        for (int i = 0; i < 50 && shadowOf(alarms).getScheduledAlarms().isEmpty(); i++) {
            settle(100);
        }
        // The alarm's operation is the PendingIntent that starts RemovalSettingService; sending it
        // records that start on the shadow application.
        PendingIntent retry = shadowOf(alarms).getNextScheduledAlarm().operation;
        retry.send();
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(RemovalSettingService.class.getName(), started.getComponent().getClassName());

        // A push token exists from here on, so the retry has an id to send.
        String token = pushToken();
        // The service is built from the recorded intent and given one start command, with flags 0
        // and start id 1.
        RemovalSettingService service = Robolectric.buildService(RemovalSettingService.class, started)
                .create().startCommand(0, 1).get();
        // The retry ends by stopping itself; the loop waits for that, at most fifty settle calls.
        for (int i = 0; i < 50 && !shadowOf(service).isStoppedBySelf(); i++) {
            settle(100);
        }
        // The retry sends the push token as deviceId.
        assertTrue(lastRequest("RDW040110").endsWith("GET alerts.example/dev/RDW040110.aspx?deviceId=" + token + " -> 200"));
        assertTrue(shadowOf(service).isStoppedBySelf());
        // A successful retry leaves no alarm scheduled.
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void atpLinkOpensSettingsThroughSplashAndMenuAndSetsItsPoint() throws Exception {
        SharedPreferences pref = freeUserWithPoint();
        pushToken();
        // pref and city are percent-encoded with Uri.encode, so the link carries them as plain
        // query parameters.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("yurekuru://atp/setting?pref="
                + Uri.encode("宮城県") + "&city=" + Uri.encode("仙台市青葉区")));
        // The manifest routes this atp link to the splash screen.
        assertEquals(SplashActivity.class.getName(), app().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // setClass keeps the link's action and data while aiming the intent at SplashActivity
        // explicitly.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, link.setClass(app(), SplashActivity.class))
                .setup().get();
        // Two seconds on the main looper let the splash start the menu.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, shadowOf(splash).getNextStartedActivity())
                .setup().get();
        // The menu has already started the settings, which open with the confirmation dialog for
        // the link.
        SettingsActivity settings = openSettings(shadowOf(menu).getNextStartedActivity());

        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.atp_dialog_confirm), shadowOf(ask).getMessage().toString());
        // Accepting sets the first point from the link, and a completion message follows.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(app().getString(R.string.atp_dialog_setting_complete),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ListView list = settings.findViewById(android.R.id.list);
        // Row 1 shows the English display form: ward, city, then prefecture.
        assertEquals("Aoba-ku, Sendai, Miyagi", shown(list).get(1));

        save(settings);
        // The send form joins the link's prefecture and city as given and goes out URL-encoded in
        // mun.
        assertTrue(lastRequest("RDW010110").contains("&mun=" + java.net.URLEncoder.encode("宮城県仙台市青葉区", "UTF-8") + "&"));
        assertEquals("宮城県仙台市青葉区", pref.getString("send_address", null));
        // The display form is stored under address, and the joined Japanese form under
        // send_address.
        assertEquals("Aoba-ku, Sendai, Miyagi", pref.getString("address", null));
    }

    @Test
    public void mannerNoticeOpensWhenSoundIsOnWithoutAccessAndLeadsToTheAccessSettings() {
        // manner 0 is Sound ON, as the choices test shows when it stores item 0.
        settledUser().edit().putInt("manner", 0).commit();
        SettingsActivity settings = openSettings(new Intent(app(), SettingsActivity.class));
        ListView list = settings.findViewById(android.R.id.list);
        // Without notification-policy access the row falls back to OFF.
        assertEquals("Sound OFF", shown(list).get(shown(list).indexOf("Sound in silent mode") + 1));

        // Opening the settings already started the notice, without any click.
        MannerModeNoticeActivity notice = Robolectric.buildActivity(MannerModeNoticeActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.manner_notice_title), shadowOf(dialog).getTitle().toString());
        assertEquals(app().getString(R.string.manner_notice_message), shadowOf(dialog).getMessage().toString());
        // The positive button opens the platform's notification-policy access screen and finishes
        // the notice.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(notice).getNextStartedActivity().getAction());
        assertTrue(notice.isFinishing());
    }
}
