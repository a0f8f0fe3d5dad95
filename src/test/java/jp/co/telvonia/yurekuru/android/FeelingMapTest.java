/*
 * Drives the menu through Robolectric to the felt-intensity map and checks what it shows, using
 * AppTest's served data folder, its settled-user preferences and its settle helper. Most tests
 * open the map with openFeltMap, which stores the controller and activity in fields that later
 * steps read. They then get the GoogleMap through map(), find markers by exact position with at(),
 * and compare their icon resource ids. One test rewrites the served points.json and restores it in
 * a finally block, because every test in the class reads the same served folder.
 */
package jp.co.telvonia.yurekuru.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Path;

import jp.co.telvonia.yurekuru.android.ui.FeelingMapFragment;
import jp.co.telvonia.yurekuru.android.ui.MenuActivity;
import jp.co.telvonia.yurekuru.android.ui.PostingFeelingIntensityActivity;
import jp.co.telvonia.yurekuru.android.ui.SeisMapFragment;

/** The felt-intensity map (map tab → felt-map button), its report screen and leaving it. */
public class FeelingMapTest extends AppTest {
    /**
     * Set only by openFeltMap, so a test must call it first; it is kept so that a test can pause
     * and resume the same activity.
     */
    private ActivityController<MenuActivity> controller;
    private MenuActivity menu;

    /** The menu's map tab, then its felt-map button, as the user opens the felt map. */
    private FeelingMapFragment openFeltMap() {
        // setup() takes the activity through create, start and resume, and settle(1000) lets the
        // map tab's requests finish before its button is looked up.
        controller = Robolectric.buildActivity(MenuActivity.class, new Intent(app(), MenuActivity.class)).setup();
        menu = controller.get();
        settle(1000);
        // The felt-map button is found in whichever fragment is shown in R.id.container at that
        // moment.
        menu.getSupportFragmentManager().findFragmentById(R.id.container).getView()
                .findViewById(R.id.rltToFeelingMap).performClick();
        settle(1500);
        // The felt map is found by its tag, the menu_feelingmap string, so this returns null if no
        // fragment carries that tag.
        return (FeelingMapFragment) menu.getSupportFragmentManager()
                .findFragmentByTag(menu.getString(R.string.menu_feelingmap));
    }

    private static GoogleMap map(Fragment fragment) {
        // A one-element array because the lambda cannot assign a local; idling the main looper
        // runs the posted callback, and if it never ran the method returns null.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        ShadowLooper.idleMainLooper();
        return map[0];
    }

    private static Marker at(GoogleMap map, double lat, double lng) {
        for (Marker marker : map.getMarkers()) {
            // LatLng equality is exact, so callers must pass the coordinates exactly as served or
            // stored; for example, 36.0f widens to exactly 36.0.
            if (marker.getPosition().equals(new LatLng(lat, lng))) {
                return marker;
            }
        }
        return null;
    }

    private static int icon(Marker marker) {
        // Markers are told apart by the drawable resource id behind their icon; a null marker from
        // at() fails here.
        return marker.getIcon().getResourceId();
    }

    @Test
    public void feltMapShowsReportsInTheChosenColoursWithHomePinRefreshAndVoicePage() {
        // With universal_color 1 the test expects the _jma drawables; lat and lng place the home
        // pin at 36.0, 140.0.
        settledUser().edit().putInt("universal_color", 1).putFloat("lat", 36.0f).putFloat("lng", 140.0f).commit();
        FeelingMapFragment felt = openFeltMap();
        GoogleMap map = map(felt);

        Marker shake = at(map, 35.6, 139.7);
        assertEquals(R.drawable.taikan_sample04_jma, icon(shake));
        assertEquals("1/1 16:12 the 3rd floor", shake.getTitle());
        assertEquals("Big \"shake\"", shake.getSnippet());
        assertTrue(shake.isInfoWindowShown());
        assertEquals(R.drawable.taikan_sample02_jma, icon(at(map, 34.7, 135.5)));
        assertEquals("1/1 16:13", at(map, 34.7, 135.5).getTitle());
        assertEquals(R.drawable.homepin2_04default, icon(at(map, 36.0, 140.0)));
        ImageView legend = felt.getView().findViewById(R.id.imgLegend05);
        assertEquals(R.drawable.taikan_sample05_jma, shadowOf(legend.getDrawable()).getCreatedFromResId());

        // Equal counts before and after the refresh show that the refresh replaces the markers
        // rather than adding a second set.
        int pins = map.getMarkers().size();
        felt.getView().findViewById(R.id.rltRefresh).performClick();
        // Taken right after the click, the latest dialog is the loading spinner, which must close
        // once the reply arrives within settle(1500).
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        settle(1500);
        assertFalse(loading.isShowing());
        assertEquals(pins, map.getMarkers().size());

        // Clearing first makes getNextStartedActivity return the activity started by this click,
        // not an earlier one.
        shadowOf(menu).clearNextStartedActivities();
        felt.getView().findViewById(R.id.txtReadMore).performClick();
        Intent page = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://s3-ap-northeast-1.amazonaws.com/prod.telvonia.co.jp/voice/yuretaikan.html",
                page.getDataString());
    }

    /** A refresh whose reply fails after the first reply: the spinner closes on the error. Coming back keeps one ad. */
    @Test
    public void failedRefreshClosesItsSpinnerAndComingBackKeepsOneAd() throws Exception {
        settledUser();
        FeelingMapFragment felt = openFeltMap();
        Path points = served.resolve("data.example/sense/points.json");
        byte[] given = Files.readAllBytes(points);
        // An empty JSON object as the reply makes the refresh fail; the original bytes are written
        // back even when an assertion throws.
        Files.write(points, "{}".getBytes());
        try {
            felt.getView().findViewById(R.id.rltRefresh).performClick();
            Dialog loading = ShadowDialog.getLatestDialog();
            settle(1500);
            assertFalse(loading.isShowing());
            assertEquals(menu.getString(R.string.dialog_error_get_quakeinfo),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        } finally {
            Files.write(points, given);
        }

        // Pausing and resuming must not add a second ad view, so the ad layout keeps exactly one
        // child.
        controller.pause().resume();
        settle(1000);
        assertEquals(1, ((ViewGroup) felt.getView().findViewById(R.id.adViewLayout)).getChildCount());
    }

    /** An unset place reads "Not set" in English: it must be skipped, not geocoded, so later places keep their pins. */
    @Test
    public void premiumUserSeesLaterSavedPlacesAndCurrentLocationWhenFirstIsUnset() {
        // Only the second saved place and the current location are set; isPremium and the purchase
        // below together make the user premium.
        settledUser().edit().putBoolean("isPremium", true).putFloat("lat_2", 34.0f).putFloat("lng_2", 135.0f)
                .putInt("isValidCurrentLocation", 0).putFloat("lat_current_location", 43.0f)
                .putFloat("lng_current_location", 141.0f).commit();
        // Registers a purchased premium product, so the billing check agrees with the isPremium
        // flag.
        BillingClient.purchaseForTest(app(), "jp.co.telvonia.yurekuru.premiumservice", Purchase.PurchaseState.PURCHASED);
        GoogleMap map = map(openFeltMap());

        assertEquals(R.drawable.homepin2_02, icon(at(map, 34.0, 135.0)));
        assertEquals(R.drawable.icon_map_preplace, icon(at(map, 43.0, 141.0)));
    }

    @Test
    public void postedReportComesBackWithItsTweetAndShowsAsPin() {
        settledUser();
        FeelingMapFragment felt = openFeltMap();
        shadowOf(menu).clearNextStartedActivities();
        // Robolectric records the started intent instead of starting the screen, so the test
        // builds PostingFeelingIntensityActivity from that intent itself.
        felt.getView().findViewById(R.id.imgPosting).performClick();
        Intent open = shadowOf(menu).getNextStartedActivity();
        assertEquals(PostingFeelingIntensityActivity.class.getName(), open.getComponent().getClassName());

        // Both location permissions are granted before setup, so the screen can use location
        // without asking.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        PostingFeelingIntensityActivity posting =
                Robolectric.buildActivity(PostingFeelingIntensityActivity.class, open).setup().get();
        View post = posting.findViewById(R.id.btnPost);
        // Post stays disabled until an intensity is chosen; choosing 3 shows that image's coloured
        // drawable while the others keep their off drawable.
        assertFalse(post.isEnabled());
        posting.findViewById(R.id.imgFeeling03).performClick();
        assertTrue(post.isEnabled());
        ImageView three = posting.findViewById(R.id.imgFeeling03);
        ImageView one = posting.findViewById(R.id.imgFeeling01);
        assertEquals(R.drawable.taikan_sample03, shadowOf(three.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.taikan_off01, shadowOf(one.getDrawable()).getCreatedFromResId());
        ((EditText) posting.findViewById(R.id.editTextFeelingIntensity)).setText("Swaying");
        ((EditText) posting.findViewById(R.id.editTextFloor)).setText("2");

        post.performClick();
        // This fix, 33.5 and 130.4, is where the posted report's pin is expected after the
        // refresh.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(33.5);
        here.setLongitude(130.4);
        shadowOf((LocationManager) app().getSystemService(Activity.LOCATION_SERVICE)).simulateLocation(here);
        // The screen polls for the fix once a second; then the recorder sends (and deletes) the record.
        for (int i = 0; i < 50 && (!posting.isFinishing() || app().getDir("kinesis", 0).list().length > 0); i++) {
            settle(100);
        }
        // The loop gives up after 50 rounds, so a screen that never finishes fails here and not in
        // the loop.
        assertTrue(posting.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(posting).getResultCode());
        Intent result = shadowOf(posting).getResultIntent();
        assertEquals("Felt intensity 3 Swaying (floor 2)", result.getStringExtra("tweet"));

        // Delivers the result as if the posting screen had returned; the tweet button then shares
        // the tweet text percent-encoded, with spaces as %20, plus the two hashtags.
        shadowOf(menu).receiveResult(open, Activity.RESULT_OK, result);
        felt.getView().findViewById(R.id.btnSuccessPostingTweet).performClick();
        assertEquals("http://twitter.com/share?text=Felt%20intensity%203%20Swaying%20(floor%202)&hashtags=yurekuru,feltshaking",
                shadowOf(menu).getNextStartedActivity().getDataString());

        // After the refresh the report appears at the fix's position, with the intensity-3 icon
        // and its comment as the snippet.
        felt.getView().findViewById(R.id.rltRefresh).performClick();
        settle(1500);
        Marker mine = at(map(felt), 33.5, 130.4);
        assertEquals(R.drawable.taikan_sample03, icon(mine));
        assertEquals("Swaying", mine.getSnippet());
    }

    /** The user allows approximate location only: the fix is looked for all the same. */
    @Test
    public void approximateLocationAloneIsEnoughToLookForTheFix() {
        settledUser();
        // The screen gets id 1; posting asks for location, and allowApproximateLocationOnly
        // answers with coarse location only and asserts that the wait dialog appears.
        PostingFeelingIntensityActivity posting = Robolectric.buildActivity(PostingFeelingIntensityActivity.class,
                new Intent(app(), PostingFeelingIntensityActivity.class).putExtra("id", 1)).setup().get();
        posting.findViewById(R.id.imgFeeling03).performClick();
        posting.findViewById(R.id.btnPost).performClick();
        allowApproximateLocationOnly(posting);
    }

    @Test
    public void backAndHomeFromTheFeltMapReturnToTheMapTab() {
        settledUser();
        openFeltMap();
        // Down and up are sent as a pair, as a real key press delivers them; back must leave the
        // menu running with the map tab in the container.
        menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
        assertFalse(menu.isFinishing());
        assertTrue(menu.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SeisMapFragment);

        menu.getSupportFragmentManager().findFragmentById(R.id.container).getView()
                .findViewById(R.id.rltToFeelingMap).performClick();
        settle(500);
        shadowOf(menu).clearNextStartedActivities();
        // The home menu item must start no activity and return the container to the map tab.
        shadowOf(menu).clickMenuItem(android.R.id.home);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertTrue(menu.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SeisMapFragment);
    }
}
