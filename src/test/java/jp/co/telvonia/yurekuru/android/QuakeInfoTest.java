/*
 * Tests MenuActivity's quake tabs end to end, starting from the launcher intent through the
 * splash. Screens are reached by clicking tab buttons, refresh, the tsunami badge, list rows, home
 * and back. Each step is followed by settle() or a looper idle so fetches and fragment
 * transactions finish. Fragments are read from R.id.container, and maps are read through
 * getMapAsync on the child SupportMapFragment. openMenu and startMenu are package-visible and are
 * reused by other test classes to get a menu whose map tab has already loaded.
 */
package jp.co.telvonia.yurekuru.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.telvonia.yurekuru.android.ui.InAppBillingActivity;
import jp.co.telvonia.yurekuru.android.ui.MenuActivity;
import jp.co.telvonia.yurekuru.android.ui.SeisInfoDetailFragment;
import jp.co.telvonia.yurekuru.android.ui.SeisInfoListFragment;
import jp.co.telvonia.yurekuru.android.ui.SeisMapFragment;
import jp.co.telvonia.yurekuru.android.ui.SplashActivity;
import jp.co.telvonia.yurekuru.android.ui.TsunamiMapFragment;

/**
 * The quake tabs of MenuActivity against data.example/json: the map tab (seis_map.json,
 * seis_map_tsunami.json), the tsunami map, the list (seis_info.json, two quakes) and a quake's
 * detail (detail/20240302102030.json).
 */
public class QuakeInfoTest extends AppTest {

    /**
     * The "ja" qualifier picks Japanese resources, so labels such as 震源地 and 最大震度 come from the
     * app's Japanese strings.
     */
    @Test
    @Config(qualifiers = "ja")
    public void mapTabDrawsTheLatestQuakeItsTextsTsunamiBadgeAndTheSavedPoint() {
        // The saved point is stored as floats. The expected LatLng below is built from the same
        // float literals, so it widens to the same double (35.69f becomes about 35.689998) and the
        // equals check holds.
        settledUser().edit().putString("send_address", "東京都千代田区").putFloat("lat", 35.69f)
                .putFloat("lng", 139.75f).commit();
        MenuActivity menu = openMenu();

        List<Marker> markers = map(current(menu), R.id.map).getMarkers();
        assertEquals(4, markers.size());
        // The free user's point 0, then the epicenter pin and one intensity icon per quake point.
        assertEquals(new LatLng(35.69f, 139.75f), markers.get(0).getPosition());
        assertEquals(R.drawable.homepin2_04default, markers.get(0).getIcon().getResourceId());
        assertEquals(R.drawable.homepin1, markers.get(1).getIcon().getResourceId());
        assertEquals(R.drawable.levels05p, markers.get(2).getIcon().getResourceId());
        assertEquals(R.drawable.levels01, markers.get(3).getIcon().getResourceId());
        assertEquals("震源地 宮城県沖", text(menu, R.id.textEpicenter));
        assertEquals("最大震度 5強", text(menu, R.id.textMaxscale));
        // textIsCanceled is shown for this quake, while the list row's isCanceledText for the same
        // quake is expected to be GONE.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.textIsCanceled).getVisibility());
        // The title is the occurrence time as month/day and hour:minute without leading zeros, so
        // 2024/03/02 10:20 becomes 3/2 10:20.
        assertEquals("3/2 10:20発生", text(menu, R.id.action_bar_title));
        ImageView tsunami = menu.findViewById(R.id.tsunamiIcon);
        assertEquals(View.VISIBLE, tsunami.getVisibility());
        assertEquals(R.drawable.major_tsunami_warning, shadowOf(tsunami.getDrawable()).getCreatedFromResId());

        // Refresh fetches again under a progress dialog, which the reply closes.
        menu.findViewById(R.id.rltRefresh).performClick();
        // The progress dialog is read straight after the click, before any idling, while it is
        // still open.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        settle(1500);
        assertFalse(progress.isShowing());
    }

    @Test
    @Config(qualifiers = "ja")
    public void tsunamiBadgeOpensTheTsunamiMapAndHomeOrBackReturnToTheMapTab() {
        settledUser();
        MenuActivity menu = openMenu();
        // The same checks run twice: home (true) on the first pass and the back key (false) on the
        // second. This shows both ways out leave the map tab usable, and the tsunami badge can be
        // opened again.
        for (boolean home : new boolean[] {true, false}) {
            menu.findViewById(R.id.tsunamiIcon).performClick();
            ShadowLooper.idleMainLooper();
            Fragment tsunamiMap = current(menu);
            assertTrue(tsunamiMap instanceof TsunamiMapFragment);
            assertEquals("津波情報", text(menu, R.id.action_bar_title));
            assertEquals("宮城県", text(menu, R.id.major_tsunami_warning_info));
            assertEquals("なし", text(menu, R.id.tsunami_warning_info));
            assertEquals("岩手県", text(menu, R.id.tsunami_advisory_info));
            GoogleMap map = map(tsunamiMap, R.id.tsunamiMap);
            // The first marker on the tsunami map is the epicenter, at the lat and lon from the
            // map reply.
            assertEquals(new LatLng(38.3, 142.0), map.getMarkers().get(0).getPosition());
            // 宮城県's coast from the asset DB: the mainland line and Kinkasan, in the major warning colour.
            List<Polyline> coasts = map.getPolylines();
            assertEquals(2, coasts.size());
            assertEquals(menu.getColor(R.color.majorTsunamiWarning), coasts.get(0).getColor());

            if (home) {
                // Home is sent as the options item android.R.id.home, the way the action bar's up
                // button arrives.
                shadowOf(menu).clickMenuItem(android.R.id.home);
            } else {
                // Back needs both the DOWN and UP events to be handled as a press.
                menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }
            settle(1000);
            assertTrue(current(menu) instanceof SeisMapFragment);
            assertTrue(current(menu).isVisible());
            // Back from the tsunami map must return to the map tab and must not finish
            // MenuActivity.
            assertFalse(menu.isFinishing());
            assertEquals("3/2 10:20発生", text(menu, R.id.action_bar_title));
        }
    }

    /** Also the crash a free user had with fewer than 10 quakes: the read-more row drawn as a quake. */
    @Test
    public void listTabListsTheServedQuakesAndTheReadMoreRowOpensBilling() {
        settledUser();
        ListView list = openList(openMenu());

        // Three rows: the two served quakes and the read-more row.
        assertEquals(3, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("3/2", text(first, R.id.infoOccurenceDayText));
        assertEquals("10:20", text(first, R.id.infoOccurenceTimeText));
        assertEquals("Off the Coast of Miyagi Prefecture", text(first, R.id.epicenterText));
        assertEquals("5+", text(first, R.id.maxInt));
        ImageView warning = first.findViewById(R.id.idWarningIcon);
        assertEquals(R.drawable.major_tsunami_warning, shadowOf(warning.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, first.findViewById(R.id.isCanceledText).getVisibility());
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("Off the Coast of Sanriku", text(second, R.id.epicenterText));
        assertEquals(View.INVISIBLE, second.findViewById(R.id.idWarningIcon).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.isCanceledText).getVisibility());
        View readMore = list.getAdapter().getView(2, null, list);
        // The read-more row has no epicenterText view, which shows it was built from its own
        // layout rather than a quake row.
        assertNull(readMore.findViewById(R.id.epicenterText));

        // Position and id are both 2, the read-more row.
        list.performItemClick(readMore, 2, 2);
        // The list's context is MenuActivity, so the started billing intent is read from it.
        Intent billing = shadowOf((Activity) list.getContext()).getNextStartedActivity();
        assertEquals(InAppBillingActivity.class.getName(), billing.getComponent().getClassName());
    }

    @Test
    public void rowTapShowsTheQuakeDetailWithTsunamiCoastsAndItsIntensityMapThenBackReturns() {
        settledUser();
        MenuActivity menu = openMenu();
        ListView list = openList(menu);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        settle(1500);

        Fragment detail = current(menu);
        assertTrue(detail instanceof SeisInfoDetailFragment);
        assertEquals("Off the Coast of Miyagi Prefecture", text(menu, R.id.epiCenterInfo));
        // The detail shows the full date and time, while the list row splits it into 3/2 and
        // 10:20.
        assertEquals("2024/03/02 10:20", text(menu, R.id.occurenceInfo));
        assertEquals("5+", text(menu, R.id.maxShakingInfo));
        assertEquals("6.1", text(menu, R.id.magnitudeInfo));
        assertEquals("20km", text(menu, R.id.epiDepthInfo));
        assertEquals("Miyagi Prefecture", text(menu, R.id.major_tsunami_warning_info));
        assertEquals("None", text(menu, R.id.tsunami_warning_info));
        assertEquals("岩手県", text(menu, R.id.tsunami_advisory_info));
        GoogleMap map = map(detail, R.id.seisInfoDetailMap);
        assertEquals(2, map.getPolylines().size());
        // Both coast polylines exist, and the one at index 1 carries the major warning colour.
        assertEquals(menu.getColor(R.color.majorTsunamiWarning), map.getPolylines().get(1).getColor());
        // The epicenter, then detail/20240302102030.json's points.
        List<Marker> markers = map.getMarkers();
        assertEquals(3, markers.size());
        assertEquals(R.drawable.homepin1, markers.get(0).getIcon().getResourceId());
        // The point at index 2 comes from the detail reply, and its icon is the intensity-4 image.
        assertEquals(new LatLng(39.70, 141.15), markers.get(2).getPosition());
        assertEquals(R.drawable.levels04, markers.get(2).getIcon().getResourceId());

        menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle(1500);
        assertTrue(current(menu) instanceof SeisInfoListFragment);
        // Back restores the list with its three rows, not an empty or refetched state.
        assertEquals(3, ((ListView) menu.findViewById(R.id.seisInfoList)).getAdapter().getCount());
    }

    /** Leaving and coming back (home, billing) with a request pending: one ad per tab, no spinner left. */
    @Test
    public void comingBackKeepsOneAdOnEachTabAndLeavesNoSpinner() {
        settledUser();
        // The controller is kept so the test can pause and resume MenuActivity itself.
        ActivityController<MenuActivity> controller = startMenu();
        MenuActivity menu = controller.get();
        // A pause and resume with nothing pending must not add a second ad to the map tab.
        controller.pause().resume();
        settle(1500);
        assertEquals(1, ((ViewGroup) current(menu).getView().findViewById(R.id.adViewLayout)).getChildCount());

        menu.findViewById(R.id.btn2).performClick();
        // Running the pending transaction makes the list fragment start its fetch and show its
        // progress dialog before the pause.
        menu.getSupportFragmentManager().executePendingTransactions();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The reply comes while the screen is left, and is dropped.
        controller.pause();
        settle(1500);
        controller.resume();
        settle(1500);
        // After the dropped reply and the resume, the progress dialog opened before the pause must
        // be closed.
        assertFalse(progress.isShowing());
        assertEquals(1, ((ViewGroup) current(menu).getView().findViewById(R.id.adViewLayout)).getChildCount());
    }

    /**
     * Package-visible so LatestQuakeReplyTest can open the menu the same way.
     */
    static MenuActivity openMenu() {
        return startMenu().get();
    }

    /** The launcher's path: the splash hands over to MenuActivity, which shows the map tab. */
    static ActivityController<MenuActivity> startMenu() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app(), SplashActivity.class);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // Two seconds of main looper time let the splash run its delayed work and start the next
        // activity.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // MenuActivity is built from the intent the splash started, so any extras the splash put
        // in reach it.
        ActivityController<MenuActivity> menu = Robolectric.buildActivity(MenuActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup();
        // settle(1500) lets the map tab's first fetch reply before the caller asserts.
        settle(1500);
        return menu;
    }

    /**
     * Clicks the list tab, waits for its fetch, and returns the list view it filled.
     */
    private static ListView openList(MenuActivity menu) {
        menu.findViewById(R.id.btn2).performClick();
        settle(1500);
        return menu.findViewById(R.id.seisInfoList);
    }

    /**
     * The fragment in R.id.container is the screen currently shown: map, list, detail or tsunami
     * map.
     */
    private static Fragment current(MenuActivity menu) {
        return menu.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static GoogleMap map(Fragment host, int id) {
        // A one-element array lets the lambda store the map. Idling the looper delivers the
        // callback, and the method returns null if it never runs.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) host.getChildFragmentManager().findFragmentById(id)).getMapAsync(m -> map[0] = m);
        ShadowLooper.idleMainLooper();
        return map[0];
    }

    /**
     * Reads a TextView found anywhere in the activity.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads a TextView inside a single list row view.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
