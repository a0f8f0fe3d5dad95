package jp.co.telvonia.yurekuru.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import androidx.work.impl.WorkManagerImpl;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import jp.co.telvonia.yurekuru.android.ui.MenuActivity;

/** The background jobs: the notice worker, the current-location worker and the push token services. */
public class BackgroundWorkTest extends AppTest {

    /**
     * WorkManager is a process-wide singleton, so one made for an earlier test's application would
     * run this test's work against that one: forget it, so that the app starts its own on demand
     * (model.Analytics is its Configuration.Provider), in the app's main process; and forget this
     * test's one afterwards.
     */
    @Before
    public void freshWorkManager() throws Exception {
        // Android names the main process after the package when the manifest names none; Robolectric leaves it null.
        app().getApplicationInfo().processName = app().getPackageName();
        forgetWorkManager();
    }

    @After
    public void forgetWorkManager() throws Exception {
        for (String name : new String[] {"sDelegatedInstance", "sDefaultInstance"}) {
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @Test
    public void menuSchedulesTheNoticeWorkerWhichPostsTheNewestNotice() throws Exception {
        SharedPreferences pref = settledUser();
        Robolectric.buildActivity(MenuActivity.class, new Intent(app(), MenuActivity.class)).setup();

        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 100 && shadowOf(nm).getAllNotifications().isEmpty(); i++) {
            settle(100);
        }
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("[お知らせ]Drill on May 1", posted.get(0).tickerText.toString());
        long announced = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).parse("2024/05/01 10:00:00").getTime();
        assertEquals(announced, pref.getLong("lastAnnouncedTime", 0));
    }

    /** The platform geocoder, placing the fix in Minato ward (Robolectric's answers a name lookup only after 60 s). */
    @Implements(Geocoder.class)
    public static class MinatoGeocoder {
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address minato = new Address(Locale.JAPANESE);
            minato.setAdminArea("東京都");
            minato.setLocality("港区");
            return Collections.singletonList(minato);
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            return Collections.emptyList();
        }
    }

    @Test
    @Config(shadows = MinatoGeocoder.class)
    public void locationWorkerRegistersTheAddressOfTheFixAsTheCurrentLocation() {
        registersTheFixFrom(LocationManager.NETWORK_PROVIDER);
    }

    @Test
    @Config(shadows = MinatoGeocoder.class)
    public void locationWorkerTakesTheFixFromGpsWhenOnlyGpsIsOn() {
        registersTheFixFrom(LocationManager.GPS_PROVIDER);
    }

    /** Runs the current-location worker with only the given provider on, and checks the registration of its fix. */
    private void registersTheFixFrom(String provider) {
        // A premium user (the flag and purchase data as the billing check stores them) whose current
        // location was Shinjuku.
        settledUser().edit().putBoolean("isPremium", true).putString("INAPP_PURCHASE_DATA", "{\"orderId\":\"GPA.1\"}")
                .putInt("isValidCurrentLocation", 0)
                .putInt("seicmic_intensity_current_location", 3)
                .putString("address_current_location", "東京都新宿区")
                .putString("send_address_current_location", "東京都新宿区").commit();
        pushToken();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager shadowLm = shadowOf(lm);
        shadowLm.setProviderEnabled(LocationManager.GPS_PROVIDER, provider.equals(LocationManager.GPS_PROVIDER));
        shadowLm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, provider.equals(LocationManager.NETWORK_PROVIDER));
        int logged = standInLog().length();
        LocationJobService.scheduleJob(app());
        Location fix = new Location(provider);
        fix.setLatitude(35.658);
        fix.setLongitude(139.751);
        String sent = null;
        for (int i = 0; i < 100 && sent == null; i++) {
            shadowLm.simulateLocation(fix);
            settle(100);
            sent = premiumRegistration(logged);
        }
        // Sent with Minato's municipality id (13103) as the current-location point.
        assertTrue(sent, sent != null && sent.contains("scale_gps=2.5&mun_1=-1&mun_2=-1&mun_3=-1&mun_gps=13103&"));
    }

    @Test
    public void newTokenFromFcmIsStoredAndRegistersTheUsersPoint() throws Exception {
        SharedPreferences pref = SettingsTest.freeUserWithPoint();
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "fcm-token"));
        for (int i = 0; i < 50 && !pref.contains("xmpp_id"); i++) {
            settle(100);
        }
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        assertEquals(token, pref.getString("registration_id", null));
        assertTrue(SettingsTest.lastRequest("RDW010110").endsWith("&registrationId=" + token + " -> 200"));
        assertFalse(pref.getString("xmpp_id", "init").equals("init"));
    }

    private static String standInLog() {
        try {
            return new String(Files.readAllBytes(Paths.get("target/standin.log")), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The form of the last premium registration the stand-in server logged after the first {@code from} characters, or null. */
    private static String premiumRegistration(int from) {
        String found = null;
        for (String line : standInLog().substring(from).split("\n")) {
            if (line.startsWith("standin: premium registration ")) {
                found = line;
            }
        }
        return found;
    }
}
