/*
 * Tests that change the map and list replies in the served folder before the app starts, then
 * launch through the splash with QuakeInfoTest.openMenu(). Any write or delete has to come before
 * settledUser() and openMenu(), because the first fetch of each tab happens while the menu opens
 * or when its tab is first clicked. All three tests then check the result on MenuActivity's views
 * or in its dialogs.
 */
package jp.co.telvonia.yurekuru.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.telvonia.yurekuru.android.ui.MenuActivity;

/**
 * Map and list replies the shared data files cannot give: the sonae badge counts only a quake under
 * three hours old, a failed fetch needs a reply that is not there, and a list entry may carry tsunami
 * information alone. Each test writes or removes the reply it needs in the served folder.
 */
public class LatestQuakeReplyTest extends AppTest {
    /**
     * Resolves the map tab's reply inside the shared served folder. Tests overwrite it or delete
     * it in place.
     */
    private static Path mapReply() {
        return served.resolve("data.example/json/seis_map.json");
    }

    @Test
    public void aNewQuakeInTheMapReplyPutsTheSonaeBadgeUntilTheSonaeTabIsOpened() throws Exception {
        // The time is taken from the clock at run time and is 3600000 ms (one hour) back, so the
        // test does not age out of the badge window. It uses the same slash format with seconds
        // that the reply carries.
        String anHourAgo = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 3600000));
        // The quake has an empty quakepoints array, so only its date, scale and epicenter matter
        // here.
        Files.write(mapReply(), ("{\"occurrencedate\":\"" + anHourAgo + "\",\"createdtime\":\"20240302102500\",\"maxscale\":\"3\","
                + "\"lat\":38.3,\"lon\":142.0,\"epicenter\":\"287\",\"quakepoints\":[]}").getBytes(StandardCharsets.UTF_8));
        settledUser();
        MenuActivity menu = QuakeInfoTest.openMenu();
        ImageView sonaeTab = menu.findViewById(R.id.btnImage4);
        assertEquals(R.drawable.menu_sonae_badge, shadowOf(sonaeTab.getDrawable()).getCreatedFromResId());

        // btn4 opens the sonae tab and btn1 goes back to the map. Each settle lets the tab switch
        // finish before the next click or check.
        menu.findViewById(R.id.btn4).performClick();
        settle(500);
        menu.findViewById(R.id.btn1).performClick();
        settle(1500);
        // The same ImageView is checked again: once the sonae tab has been viewed, the badge
        // drawable is replaced by the default one.
        assertEquals(R.drawable.menu_sonae_default, shadowOf(sonaeTab.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aMissingReplyShowsTheErrorDialogOnTheMapAndListTabs() throws Exception {
        // Files.delete throws if the file is absent, so this relies on the served folder holding
        // both replies when the test starts.
        Files.delete(mapReply());
        Files.delete(served.resolve("data.example/json/seis_info.json"));
        settledUser();
        MenuActivity menu = QuakeInfoTest.openMenu();
        // The map tab's error is already shown by the time openMenu returns, because the map tab
        // fetches while the menu opens.
        AlertDialog mapError = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(menu.getString(R.string.dialog_error_get_quakeinfo), shadowOf(mapError).getMessage().toString());
        mapError.dismiss();

        menu.findViewById(R.id.btn2).performClick();
        settle(1500);
        AlertDialog listError = ShadowAlertDialog.getLatestAlertDialog();
        // Without assertNotSame, the dismissed map dialog could still be the latest dialog and
        // pass the message check for the list tab.
        assertNotSame(mapError, listError);
        assertEquals(menu.getString(R.string.dialog_error_get_quakeinfo), shadowOf(listError).getMessage().toString());
    }

    @Test
    public void aTsunamiOnlyEntryInTheListReplyLeavesTheQuakesAfterItListed() throws Exception {
        Path listReply = served.resolve("data.example/json/seis_info.json");
        // The list reply is read from the copy under src/test/resources rather than the served
        // file, so the insert always starts from the unmodified text.
        String quakes = new String(Files.readAllBytes(Paths.get("src/test/resources/standin/data.example/json/seis_info.json")), StandardCharsets.UTF_8);
        // The replace puts a new first element at the head of the quakelist array. It holds only
        // an ID and TUNAMI info, with no epicenter or scale.
        Files.write(listReply, quakes.replace("{\"quakelist\":[", "{\"quakelist\":[{\"quake\":{\"ID\":\"20240301120000\","
                + "\"info\":{\"TUNAMI\":{\"type\":\"発表\",\"advisory\":[\"岩手県\"]}}}},").getBytes(StandardCharsets.UTF_8));
        settledUser();
        MenuActivity menu = QuakeInfoTest.openMenu();
        menu.findViewById(R.id.btn2).performClick();
        settle(1500);

        // Both quakes and the read-more row; the tsunami-only entry is no row and lends the next quake no tsunami.
        ListView list = menu.findViewById(R.id.seisInfoList);
        assertEquals(3, list.getAdapter().getCount());
        View second = list.getAdapter().getView(1, null, list);
        // The row at position 1 is still the second served quake, so the inserted entry did not
        // shift the quakes or take a row of its own.
        assertEquals("Off the Coast of Sanriku", ((TextView) second.findViewById(R.id.epicenterText)).getText().toString());
        assertEquals(View.INVISIBLE, second.findViewById(R.id.idWarningIcon).getVisibility());
    }
}
