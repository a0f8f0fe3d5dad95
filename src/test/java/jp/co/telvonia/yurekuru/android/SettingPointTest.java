/*
 * Exercises one alert point's screen end to end: the intensity and sound dialogs, and the
 * municipality picker that narrows region, prefecture, city and ward. The result then travels back
 * to the settings and out in the save request. Results between activities are passed by hand with
 * receiveResult, using the intent each screen was started with. A second test checks the music
 * volume after a tap in vibrate mode. A third drives the English picker's current-location path
 * through the permission explanation, the permission request and a simulated location.
 */
package jp.co.telvonia.yurekuru.android;

import static jp.co.telvonia.yurekuru.android.SettingsTest.click;
import static jp.co.telvonia.yurekuru.android.SettingsTest.clickRowOf;
import static jp.co.telvonia.yurekuru.android.SettingsTest.lastRequest;
import static jp.co.telvonia.yurekuru.android.SettingsTest.ok;
import static jp.co.telvonia.yurekuru.android.SettingsTest.openSettings;
import static jp.co.telvonia.yurekuru.android.SettingsTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.view.Menu;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowGeocoder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import jp.co.telvonia.yurekuru.android.model.GeoCoder;
import jp.co.telvonia.yurekuru.android.model.SettingListRowToShowSoundDialog;
import jp.co.telvonia.yurekuru.android.ui.MunicipalityListActivity;
import jp.co.telvonia.yurekuru.android.ui.SeismicIntensityScaleActivity;
import jp.co.telvonia.yurekuru.android.ui.SettingPointActivity;
import jp.co.telvonia.yurekuru.android.ui.SettingsActivity;
import jp.co.telvonia.yurekuru.android.ui.WebViewActivity;

/** One alert point: its screen, the address picker over the asset database, and the way back to the settings. */
public class SettingPointTest extends AppTest {

    /**
     * Resolves a string resource in the locale the test's configuration sets, so row labels match
     * in both the Japanese and the English runs.
     */
    private static String text(int id) {
        return app().getString(id);
    }

    @Test
    @Config(qualifiers = "ja")
    public void pointPicksAMunicipalityFromTheAssetDbAndTheChoiceReachesTheSettings() throws Exception {
        SharedPreferences pref = SettingsTest.freeUserWithPoint();
        pushToken();
        // Removing all three keys leaves the point unset, so the stored values checked at the end
        // can only come from this test's dialog and picker choices.
        pref.edit().remove("seicmic_intensity").remove("address").remove("send_address").commit();
        SettingsActivity settings = openSettings(new Intent(app(), SettingsActivity.class));
        ListView settingRows = settings.findViewById(android.R.id.list);
        clickRowOf(settingRows, text(R.string.setting_eew_title));
        // The settings screen recorded the point's start; building the point from that intent
        // gives it whatever the settings put in it.
        Intent toPoint = shadowOf(settings).getNextStartedActivity();
        SettingPointActivity point = Robolectric.buildActivity(SettingPointActivity.class, toPoint).setup().get();
        ListView rows = point.findViewById(android.R.id.list);

        // Intensity: the dialog links to the scale screen; pick "4 or more".
        clickRowOf(rows, text(R.string.setting_seismic_intensity_title));
        AlertDialog intensity = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(intensity).getView().performClick();
        assertEquals(SeismicIntensityScaleActivity.class.getName(),
                shadowOf(point).getNextStartedActivity().getComponent().getClassName());
        // Item 4 is stored as 4 and goes out at the save as scale=3.5; the settings tests' free
        // save pairs a stored 3 with 2.5.
        shadowOf(intensity).clickOnItem(4);
        ok(intensity);

        // Sound: a tap plays it; the male voice is for premium only; then the bell.
        AudioManager audio = app().getSystemService(AudioManager.class);
        // The music volume is set to 3 so the checks after playback can tell whether it is back at
        // the user's level.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        Uri bell = Uri.parse("android.resource://" + app().getPackageName() + "/" + R.raw.bell);
        // Registering a 1000 ms length for the bell's resource URI lets the shadow player prepare
        // and play it; the one-second idle below then carries playback past its end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), bell), new ShadowMediaPlayer.MediaInfo(1000, 0));
        clickRowOf(rows, text(R.string.setting_music_title));
        AlertDialog sound = ShadowAlertDialog.getLatestAlertDialog();
        // Item 3 is refused for this free user: OK brings the premium-only toast, and the row
        // keeps the text under setting_music_nhk.
        shadowOf(sound).clickOnItem(3);
        ok(sound);
        assertEquals(text(R.string.setting_music_toast_premium_only), ShadowToast.getTextOfLatestToast());
        assertEquals(text(R.string.setting_music_nhk), shown(rows).get(shown(rows).indexOf(text(R.string.setting_music_title)) + 1));
        clickRowOf(rows, text(R.string.setting_music_title));
        sound = ShadowAlertDialog.getLatestAlertDialog();
        // Item 5 is the bell, which plays on the tap itself, before any OK; its stored index is 2,
        // not its list position.
        shadowOf(sound).clickOnItem(5);
        SettingListRowToShowSoundDialog soundRow = (SettingListRowToShowSoundDialog)
                rows.getAdapter().getItem(shown(rows).indexOf(text(R.string.setting_music_title)) + 1);
        assertEquals(DataSource.toDataSource(app(), bell), shadowOf(soundRow.mPlayer).getDataSource());
        assertTrue(soundRow.mPlayer.isPlaying());
        // A tap while it plays starts it again; at its end the music volume is the user's again.
        shadowOf(sound).clickOnItem(5);
        // Advancing the main looper by one second passes the end of the 1000 ms clip, so work done
        // on completion has run before the volume check.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        ok(sound);

        // Municipality: region, prefecture, city, ward from the asset database.
        shadowOf(point).clearNextStartedActivities();
        clickRowOf(rows, text(R.string.setting_address_title));
        // The started list was cleared just before, so this is the picker's intent and not the
        // scale screen's intent left over from the intensity dialog.
        Intent toPicker = shadowOf(point).getNextStartedActivity();
        MunicipalityListActivity picker = Robolectric.buildActivity(MunicipalityListActivity.class, toPicker).setup().get();
        ListView places = picker.findViewById(android.R.id.list);
        // The Japanese configuration lists regions first; each click below narrows the same
        // ListView in place.
        assertEquals("北海道|東北|関東|甲信越|北陸|東海|近畿|中国|四国|九州|沖縄", String.join("|", shown(places)));
        click(places, "東北");
        // Only the prefectures the database holds for this region appear, here two.
        assertEquals("岩手県|宮城県", String.join("|", shown(places)));
        click(places, "宮城県");
        assertEquals("仙台市|石巻市|富谷市|黒川郡", String.join("|", shown(places)));
        click(places, "仙台市");
        assertEquals("青葉区|宮城野区|若林区|太白区|泉区", String.join("|", shown(places)));
        click(places, "青葉区");
        // A ward is the last level, so picking one finishes the picker with its result.
        assertTrue(picker.isFinishing());
        // Robolectric does not pass results between activities built separately, so the picker's
        // code and intent are delivered to the point by hand, under the intent that started it.
        shadowOf(point).receiveResult(toPicker, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The row shows prefecture, city and ward joined without spaces, the same text that is
        // later stored and sent.
        assertEquals("宮城県仙台市青葉区", shown(rows).get(shown(rows).indexOf(text(R.string.setting_address_title)) + 1));

        // Up takes the point back to the settings, which save it.
        shadowOf(point).clickMenuItem(android.R.id.home);
        assertTrue(point.isFinishing());
        // The point's result goes back to the settings in the same hand-delivered way.
        shadowOf(settings).receiveResult(toPoint, shadowOf(point).getResultCode(), shadowOf(point).getResultIntent());
        // Position 1 is the row under the first header, the first point's address.
        assertEquals("宮城県仙台市青葉区", shown(settingRows).get(1));
        SettingsTest.save(settings);
        // The municipality travels URL-encoded as UTF-8 in mun; the ampersands around it make the
        // match cover the whole parameter value.
        assertTrue(lastRequest("RDW010110").contains("&scale=3.5&lat=dummy&lon=dummy&mun="
                + URLEncoder.encode("宮城県仙台市青葉区", "UTF-8") + "&"));
        // The intensity is kept as the chosen item 4, while the request carries 3.5.
        assertEquals(4, pref.getInt("seicmic_intensity", -1));
        assertEquals("宮城県仙台市青葉区", pref.getString("address", null));
        assertEquals("宮城県仙台市青葉区", pref.getString("send_address", null));
        assertEquals(2, pref.getInt("music", -1)); // the bell's stored index
    }

    @Test
    public void soundTappedInVibrateModeLeavesTheMusicVolumeAsItWas() {
        SettingsTest.freeUserWithPoint();
        AudioManager audio = app().getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        // Vibrate ringer mode is set before the screens open; the bell tapped below must leave the
        // music stream at the user's 3 once the screen is gone.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        SettingsActivity settings = openSettings(new Intent(app(), SettingsActivity.class));
        clickRowOf(settings.findViewById(android.R.id.list), text(R.string.setting_eew_title));
        ActivityController<SettingPointActivity> point = Robolectric.buildActivity(SettingPointActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup();
        clickRowOf(point.get().findViewById(android.R.id.list), text(R.string.setting_music_title));
        // Item 5, the bell, is tapped, and the screen is torn down without idling the looper, so
        // playback never reaches its end.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        point.pause().stop().destroy();
        // The volume is checked after the destroy, without the clip having finished.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void inEnglishThePickerListsAllPrefecturesByNameAndTakesTheCurrentLocation() {
        // No locale qualifier is set, so the picker runs in the default English configuration.
        settledUser();
        MunicipalityListActivity picker = Robolectric.buildActivity(MunicipalityListActivity.class,
                new Intent(app(), MunicipalityListActivity.class)).setup().get();
        ListView places = picker.findViewById(android.R.id.list);
        // In English the top level lists prefectures in alphabetical order with no region step,
        // just the seven the database holds.
        assertEquals("Fukuoka|Hokkaido|Iwate|Miyagi|Okinawa|Shizuoka|Tokyo", String.join("|", shown(places)));

        // The device's geocoder turns the location into this address.
        Address here = new Address(Locale.JAPAN);
        here.setAdminArea("東京都");
        here.setLocality("千代田区");
        // Constructing a GeoCoder leaves its static sGeocoder set, which the reflection read below
        // depends on.
        new GeoCoder(app());
        // The platform Geocoder held in that field is shadowed, and its reverse lookup is
        // programmed to answer with the prepared address.
        Geocoder geocoder = ReflectionHelpers.getStaticField(GeoCoder.class, "sGeocoder");
        ((ShadowGeocoder) Shadow.extract(geocoder)).setFromLocation(Collections.singletonList(here));

        // Without location access: the explanation, its privacy-policy page, then the system request.
        shadowOf(picker).clickMenuItem(Menu.NONE);
        AlertDialog explain = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.setting_permission_location_msg), shadowOf(explain).getMessage().toString());
        // The neutral button opens the privacy policy in WebViewActivity, with the page passed in
        // the url extra.
        explain.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Intent page = shadowOf(picker).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(text(R.string.url_privacy), page.getStringExtra("url"));
        // The positive button asks for the permissions; Robolectric records the request and shows
        // no system dialog.
        explain.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(picker).getLastRequestedPermission();
        // The test grants what was asked in the shadow application, then reports the result to the
        // activity itself under the recorded request code.
        shadowOf(app()).grantPermissions(asked.requestedPermissions);
        picker.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Idling lets the picker show the confirmation dialog that follows the granted request.
        ShadowLooper.idleMainLooper();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.dialog_confirm_get_location), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling after the confirmation lets the picker start listening before the location is
        // simulated.
        ShadowLooper.idleMainLooper();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.694);
        fix.setLongitude(139.754);
        // The simulated location reaches the picker, whose reverse lookup then answers with the
        // address prepared above.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // A bounded wait of at most fifty settle calls that ends as soon as the picker finishes.
        for (int i = 0; i < 50 && !picker.isFinishing(); i++) {
            settle(100);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // SEND_ADDRESS joins prefecture and city in Japanese, the form the settings send as mun.
        assertEquals("東京都千代田区", shadowOf(picker).getResultIntent().getStringExtra("SEND_ADDRESS"));
        // ADDRESS is the display form for the English locale, city first.
        assertEquals("Chiyoda-ku, Tokyo", shadowOf(picker).getResultIntent().getStringExtra("ADDRESS"));
    }
}
