/*
 * Tests the safety confirmation screens, starting from MenuActivity. A legend icon on the root
 * starts the posting screen for a result. The test fills it in, controls the location providers
 * and the location the shadow LocationManager reports, and hands the result back to the root by
 * hand. It then waits for the upload before searching and reading the maps. Every controller
 * opened through open() or openRoot() is kept in a newest-first list, and the @After method
 * destroys them in that order.
 */
package jp.co.telvonia.yurekuru.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.telvonia.yurekuru.android.model.DeviceIdManager;
import jp.co.telvonia.yurekuru.android.model.SafetyConfirmationToSearchJson;
import jp.co.telvonia.yurekuru.android.ui.MenuActivity;
import jp.co.telvonia.yurekuru.android.ui.PostingSafetyConfirmationActivity;
import jp.co.telvonia.yurekuru.android.ui.SafetyConfirmationRootActivity;
import jp.co.telvonia.yurekuru.android.ui.SafetyConfirmationSearchMapActivity;
import jp.co.telvonia.yurekuru.android.ui.SafetyConfirmationSearchResultsActivity;

/** Safety confirmation: post through KinesisRecorder, the map of posts, and the search by name. */
public class SafetyConfirmationTest extends AppTest {
    /**
     * Newest first, because each controller is added at index 0. closeScreens therefore destroys
     * later screens before the ones that opened them.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** The root screens register on the app-wide bus: destroy them so no later test's events reach them. */
    @After
    public void closeScreens() {
        for (ActivityController<?> c : opened) {
            // Stepping through pause and stop before destroy runs the same teardown the screens
            // get when they close normally.
            c.pause().stop().destroy();
        }
    }

    @Test
    public void postFromTheLegendShowsOnTheRefreshedRootMap() {
        SafetyConfirmationRootActivity root = openRoot();
        assertEquals(app().getString(R.string.safety_confirmation_root_title), title(root));

        // A post with a safety icon, no phone and the comment "fine", at 35.1, 135.2.
        Intent result = post(root, R.id.imgLegendSafety, "Sato", "Ichiro", "", "fine", fix(35.1, 135.2));
        // The "tweet" extra is the safety phrase plus a space plus the comment.
        assertEquals(app().getString(R.string.safety_confirmation_tweet_safety) + " fine", result.getStringExtra("tweet"));
        assertEquals(View.VISIBLE, root.findViewById(R.id.rltSuccessPosting).getVisibility());

        // Refresh fetches the posts again. markerAt throws an AssertionError if no marker sits at
        // the posted position.
        root.findViewById(R.id.rltRefresh).performClick();
        settle(1000);
        Marker marker = markerAt(map(root), new LatLng(35.1, 135.2));
        assertEquals(R.drawable.safety_map, marker.getIcon().getResourceId());
    }

    @Test
    public void postIsFoundByTheNameSearchAndShownOnItsOwnMap() {
        SafetyConfirmationRootActivity root = openRoot();
        post(root, R.id.imgLegendDamaged, "Yamada", "Hanako", "09012345678", "roof fell", fix(34.7, 135.5));

        EditText search = root.findViewById(R.id.editSearch);
        // The search text joins last and first name with no space, while the result row shows them
        // with a space.
        search.setText("YamadaHanako");
        // onEditorAction with IME_ACTION_SEARCH acts as the keyboard's search key, starting the
        // search without a button.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle(1000);
        Intent toResults = shadowOf(root).getNextStartedActivity();
        assertEquals(SafetyConfirmationSearchResultsActivity.class.getName(), toResults.getComponent().getClassName());

        SafetyConfirmationSearchResultsActivity results = open(SafetyConfirmationSearchResultsActivity.class, toResults);
        // The title is the results string formatted with the hit count, here 1.
        assertEquals(app().getString(R.string.safety_confirmation_results_title, 1), title(results));
        ListView list = results.findViewById(R.id.safetyConfirmationList);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Yamada Hanako", ((TextView) row.findViewById(R.id.txtName)).getText().toString());
        // Only the last four digits are shown: the 11-digit 09012345678 becomes seven x characters
        // followed by 5678.
        assertEquals("xxxxxxx5678", ((TextView) row.findViewById(R.id.txtPhoneNumber)).getText().toString());
        // The item's device token must match this device's ID, which ties the hit to the post just
        // made.
        assertEquals(new DeviceIdManager(app()).getDeviceId(),
                ((SafetyConfirmationToSearchJson.SafetyConfirmationData) list.getAdapter().getItem(0)).getDeviceToken());

        shadowOf(list).performItemClick(0);
        SafetyConfirmationSearchMapActivity detail =
                open(SafetyConfirmationSearchMapActivity.class, shadowOf(results).getNextStartedActivity());
        assertEquals("roof fell", ((TextView) detail.findViewById(R.id.txtComment)).getText().toString());
        Marker marker = markerAt(map(detail), new LatLng(34.7, 135.5));
        assertEquals(R.drawable.damaged_map, marker.getIcon().getResourceId());
    }

    @Test
    public void emptyFirstNameShowsTheNameMessageAndSendsNothing() {
        // The posting screen is opened directly with an "id" extra of 1 instead of through a
        // legend icon.
        PostingSafetyConfirmationActivity posting = open(PostingSafetyConfirmationActivity.class,
                new Intent(app(), PostingSafetyConfirmationActivity.class).putExtra("id", 1));
        ((EditText) posting.findViewById(R.id.editTextLastName)).setText("Sato");
        // Only the last name is filled in before posting.
        posting.findViewById(R.id.btnPost).performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.safety_confirmation_input_error_message),
                shadowOf(dialog).getMessage().toString());
        // The screen stays open because an empty first name means no post is made.
        assertFalse(posting.isFinishing());
    }

    /** With both location providers off, the code offers to post without a place, and the result map says so. */
    @Test
    public void withoutAFixThePostGoesWithoutPlaceAndItsMapSaysSo() {
        SafetyConfirmationRootActivity root = openRoot();
        // A null location turns both providers off inside post(), which then accepts the
        // no-location dialog.
        post(root, R.id.imgLegendSafety, "Kato", "Jiro", "", "", null);

        EditText search = root.findViewById(R.id.editSearch);
        search.setText("Kato");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle(1000);
        SafetyConfirmationSearchResultsActivity results =
                open(SafetyConfirmationSearchResultsActivity.class, shadowOf(root).getNextStartedActivity());
        ListView list = results.findViewById(R.id.safetyConfirmationList);
        shadowOf(list).performItemClick(0);
        SafetyConfirmationSearchMapActivity detail =
                open(SafetyConfirmationSearchMapActivity.class, shadowOf(results).getNextStartedActivity());
        // A post without a place puts no marker on its result map.
        assertTrue(map(detail).getMarkers().isEmpty());
        assertEquals(app().getString(R.string.safety_confirmation_result_map_location_error_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** Refresh tapped before the map is ready waits for the first fetch; a screen closed that early closes quietly. */
    @Test
    public void refreshOrCloseBeforeTheMapIsReady() {
        settledUser();
        // Stopping at start() leaves the root without resume, so its map is not ready when refresh
        // is tapped.
        ActivityController<SafetyConfirmationRootActivity> early =
                Robolectric.buildActivity(SafetyConfirmationRootActivity.class).create().start();
        early.get().findViewById(R.id.rltRefresh).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        // Added to opened so the @After method destroys it. resume().visible() then lets the map
        // get ready and the first fetch run.
        opened.add(0, early.resume().visible());
        // Polls up to 50 rounds of 100 ms, stopping as soon as the loading dialog closes.
        for (int i = 0; i < 50 && loading.isShowing(); i++) {
            settle(100);
        }
        assertFalse(loading.isShowing());

        // A root that is created and destroyed at once must close without failing.
        Robolectric.buildActivity(SafetyConfirmationRootActivity.class).create().destroy();
    }

    /** The user allows approximate location only: the fix is looked for all the same. */
    @Test
    public void approximateLocationAloneIsEnoughToLookForTheFix() {
        settledUser();
        PostingSafetyConfirmationActivity posting = open(PostingSafetyConfirmationActivity.class,
                new Intent(app(), PostingSafetyConfirmationActivity.class).putExtra("id", 1));
        ((EditText) posting.findViewById(R.id.editTextLastName)).setText("Sato");
        ((EditText) posting.findViewById(R.id.editTextFirstName)).setText("Ichiro");
        posting.findViewById(R.id.btnPost).performClick();
        allowApproximateLocationOnly(posting);
    }

    /** The heart button of the menu screen, as the user opens the safety map. */
    private SafetyConfirmationRootActivity openRoot() {
        // A settled user is needed before MenuActivity opens, or the menu would not reach the
        // safety button.
        settledUser();
        MenuActivity menu = open(MenuActivity.class, new Intent(app(), MenuActivity.class));
        shadowOf(menu).clickMenuItem(android.R.id.home);
        Intent started = shadowOf(menu).getNextStartedActivity();
        // The home item must start the safety root, not some other screen.
        assertEquals(SafetyConfirmationRootActivity.class.getName(), started.getComponent().getClassName());
        SafetyConfirmationRootActivity root = open(SafetyConfirmationRootActivity.class, started);
        // The wait lets the root's map and first fetch finish before the caller asserts.
        settle(1000);
        return root;
    }

    /**
     * Taps the legend icon, fills in the posting screen, posts at the given fix (null: providers off,
     * then OK on the no-location question), hands the result back to the root and waits for the upload.
     */
    private Intent post(SafetyConfirmationRootActivity root, int legendIcon, String last, String first,
                        String phone, String comment, Location fix) {
        root.findViewById(legendIcon).performClick();
        // The request keeps the intent that was used, so the result can later be delivered against
        // it.
        ShadowActivity.IntentForResult request = shadowOf(root).getNextStartedActivityForResult();
        PostingSafetyConfirmationActivity posting = open(PostingSafetyConfirmationActivity.class, request.intent);
        ((EditText) posting.findViewById(R.id.editTextLastName)).setText(last);
        ((EditText) posting.findViewById(R.id.editTextFirstName)).setText(first);
        ((EditText) posting.findViewById(R.id.editTextPhoneNumber)).setText(phone);
        ((EditText) posting.findViewById(R.id.editTextComment)).setText(comment);
        // Both location permissions are granted, so only the provider switches decide whether a
        // location is found.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) posting.getSystemService(Context.LOCATION_SERVICE);
        // Both providers are on only when a location is given. With both off, the screen asks
        // about posting without a place.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, fix != null);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, fix != null);

        assertTrue(posting.findViewById(R.id.btnPost).isEnabled());
        // The location is reported after the click, so it reaches what the click set up to receive
        // updates.
        posting.findViewById(R.id.btnPost).performClick();
        if (fix != null) {
            shadowOf(locations).simulateLocation(fix);
        }
        settle(1500);
        if (fix == null) {
            // The positive button of the no-location question accepts posting without a place.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
        assertTrue(posting.isFinishing());
        Intent result = shadowOf(posting).getResultIntent();
        // receiveResult passes the posting screen's result code and intent to the root, the way
        // returning to it would.
        shadowOf(root).receiveResult(request.intent, shadowOf(posting).getResultCode(), result);
        // The loop polls up to 50 rounds of 100 ms until the private "kinesis" directory lists no
        // files, so the post has been sent before any search runs.
        File records = app().getDir("kinesis", Context.MODE_PRIVATE);
        for (int i = 0; i < 50 && records.list().length > 0; i++) {
            settle(100);
        }
        return result;
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // Every screen opened here is recorded, so the @After method also destroys it.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(0, controller);
        return controller.get();
    }

    private static Location fix(double lat, double lon) {
        // A GPS-provider location stamped with the current time, so it is taken as a fresh
        // reading.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private static GoogleMap map(Activity activity) {
        // A one-element array holds the map from the callback. It stays null if idling the looper
        // does not deliver it.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        ShadowLooper.idleMainLooper();
        return map[0];
    }

    /**
     * Finds the marker at exactly the given LatLng. Its AssertionError reports how many markers
     * the map held.
     */
    private static Marker markerAt(GoogleMap map, LatLng position) {
        for (Marker marker : map.getMarkers()) {
            if (marker.getPosition().equals(position)) {
                return marker;
            }
        }
        throw new AssertionError("no marker at " + position + " among " + map.getMarkers().size());
    }

    /**
     * Reads the custom action bar title view that these screens set.
     */
    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.action_bar_title)).getText().toString();
    }
}
