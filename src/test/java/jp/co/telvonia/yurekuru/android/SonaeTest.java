/*
 * Drives the preparedness tab and the warning overlay inside a Robolectric MenuActivity. It feeds
 * links to their WebViews the way a page would, then reads back what each WebView loaded, the
 * favourites text in default shared preferences, started intents, toasts and dialogs. Most tests
 * start the menu with startMenu, open the tab with openTab and open a card dialog by following a
 * card link. cardWeb reads the latest dialog, so it is only meaningful once a card is shown. Work
 * that ends later, such as a share or a recommendation, is awaited by polling with until.
 */
package jp.co.telvonia.yurekuru.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import jp.co.telvonia.yurekuru.android.model.SonaeContentManager;
import jp.co.telvonia.yurekuru.android.ui.MenuActivity;
import jp.co.telvonia.yurekuru.android.ui.SonaeFragment;
import jp.co.telvonia.yurekuru.android.util.NotificationDialogManager;

/** The sonae (preparedness) tab, its cards, favourites and share, and the sonae part of the alert overlay. */
@Config(qualifiers = "ja")
public class SonaeTest extends AppTest {
    /**
     * Gives the share tests a fresh directory to use as external storage; JUnit deletes it after
     * each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** FileProvider keeps the storage root it first found in a static, and each test has its own storage. */
    @Before
    public void freshFileProvider() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    private static ActivityController<MenuActivity> startMenu() {
        // The menu starts for the user settledUser prepares, and settle(1000) lets work posted
        // during setup run before the test acts.
        settledUser();
        ActivityController<MenuActivity> menu = Robolectric.buildActivity(MenuActivity.class,
                new Intent(app(), MenuActivity.class)).setup();
        settle(1000);
        return menu;
    }

    private static SonaeFragment openTab(MenuActivity menu) {
        // Clicking btn4 shows the sonae fragment; idling the main looper lets the fragment
        // transaction commit so findFragmentById can find it.
        menu.findViewById(R.id.btn4).performClick();
        ShadowLooper.idleMainLooper();
        // The cast throws ClassCastException if another fragment sits in the container.
        return (SonaeFragment) menu.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Hands the WebView a link as the page would, through the client the app installed. */
    private static boolean follow(WebView web, String url) {
        // True means the app's client handled the URL itself instead of letting the WebView load
        // it. Idling then runs whatever the handler posted, such as showing a dialog or loading a
        // javascript: URL.
        boolean handled = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        ShadowLooper.idleMainLooper();
        return handled;
    }

    private static String loaded(WebView web) {
        // The shadow records each loadUrl, javascript: calls included, so this is the last call
        // made, not what a real page would display.
        return shadowOf(web).getLastLoadedUrl();
    }

    private static WebView cardWeb() {
        // Reads the webView of whichever dialog was shown last, so a dialog opened after the card
        // hides the card from this helper.
        return ShadowDialog.getLatestDialog().findViewById(R.id.webView);
    }

    private static String favourites() {
        // Favourites are kept as array text under importantlist, for example [0,12] after card 12
        // is added; null if nothing was ever written.
        return PreferenceManager.getDefaultSharedPreferences(app()).getString("importantlist", null);
    }

    private static void until(BooleanSupplier done) {
        // At most 150 checks with settle(100) between them, then an assertion, so a condition that
        // is never met fails the test instead of hanging it.
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            settle(100);
        }
        assertTrue(done.getAsBoolean());
    }

    /** A watched place with its coordinates, as the settings screen saves it. */
    private static void watch(String place) {
        // commit writes synchronously, so the place and its coordinates are stored before the
        // warning that reads them is pushed.
        app().getSharedPreferences("setting", 0).edit().putString("send_address", place)
                .putFloat("lat", 35.69f).putFloat("lng", 139.75f).commit();
    }

    /** The push the app hands MenuActivity for an early warning (MyFirebaseMessagingService). */
    private static void pushWarning(ActivityController<MenuActivity> menu, String intensity) {
        // newIntent delivers the push to the running activity; the intensity placed in the message
        // is what the overlay's announcements and recommendation depend on.
        menu.newIntent(new Intent(app(), MenuActivity.class).putExtra(app().getString(R.string.key_push_msg),
                "震度" + intensity + "がおよそ10秒後（発生日時：2024/03/02 10:20:30 震源地：宮城県沖 最大震度：４）"));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void tabShowsIndexOpensCardsKeepsFavouritesAndWalksBack() {
        MenuActivity menu = startMenu().get();
        SonaeFragment tab = openTab(menu);
        String index = menu.getString(R.string.sonae_index_url);
        assertEquals(index, loaded(tab.mWebView));

        // The client takes over the card link (true) and opens a dialog that loads sonae_card_url
        // plus the id, here 12.html.
        assertTrue(follow(tab.mWebView, "https://content.example/sonae/card/card_12.html"));
        Dialog card = ShadowDialog.getLatestDialog();
        assertTrue(card.isShowing());
        assertEquals(menu.getString(R.string.sonae_card_url) + "12.html", loaded(cardWeb()));
        follow(cardWeb(), "sonae://add_important?contentId=12");
        // The kept list already holds 0, so adding 12 gives [0,12].
        assertEquals("[0,12]", favourites());
        follow(cardWeb(), "sonae://isImportant?contentId=12");
        // Because 12 is now kept, isImportant answers by calling the page's sonaeOn.
        assertEquals("javascript:sonaeOn()", loaded(cardWeb()));
        card.findViewById(R.id.close_button).performClick();
        assertFalse(card.isShowing());

        // The tab's page asks for the list and receives it as the argument to getImportantList.
        follow(tab.mWebView, "sonae://get_importantlist");
        assertEquals("javascript:getImportantList([0,12])", loaded(tab.mWebView));
        follow(tab.mWebView, "https://content.example/sonae/card/card_12.html");
        follow(cardWeb(), "sonae://remove_important?contentId=12");
        assertEquals("[0]", favourites());
        // A second tap, on an id no longer kept, changes nothing.
        follow(cardWeb(), "sonae://remove_important?contentId=12");
        assertEquals("[0]", favourites());

        // Tapping the tab again goes back to the index; the back key walks the page history.
        menu.findViewById(R.id.btn4).performClick();
        assertEquals(index, loaded(tab.mWebView));
        // The shadow history holds the index, then a list page, so the back key must step to the
        // index rather than finish the activity.
        shadowOf(tab.mWebView).pushEntryToHistory(index);
        shadowOf(tab.mWebView).pushEntryToHistory("https://content.example/sonae/list.html");
        menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(index, tab.mWebView.getUrl());
        assertFalse(menu.isFinishing());
    }

    @Test
    public void shareFromCardSendsImageAndCatchCopy() {
        Path storage = folder.getRoot().toPath();
        // External storage points at the temporary folder and reports mounted, so the card image
        // can be written under Pictures/content there.
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MenuActivity menu = startMenu().get();
        // Granted before the share, so the share goes ahead without asking;
        // shareAsksForStorageAndStopsWhenRefused covers the refusal.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SonaeFragment tab = openTab(menu);
        follow(tab.mWebView, "https://content.example/sonae/card/card_12.html");

        follow(cardWeb(), "sonae://share?contentId=12");
        Intent[] sent = new Intent[1];
        // The array lets the lambda keep the first started intent. Without the sent[0] != null
        // guard, a later poll would take the next intent, which may be null, and lose it.
        until(() -> sent[0] != null || (sent[0] = shadowOf(menu).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_SEND, sent[0].getAction());
        assertEquals("水は3日分用意しよう#ゆれくる", sent[0].getStringExtra(Intent.EXTRA_TEXT));
        Uri image = sent[0].getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI under the provider authority, not a file path.
        assertEquals("content://jp.co.telvonia.yurekuru.android.provider/content/content12.jpg", image.toString());
        // The image must also have been written into the temporary storage with at least one byte.
        assertTrue(new File(folder.getRoot(), "Pictures/content/content12.jpg").length() > 0);
    }

    /** A card whose image is not served: the error toast, then the worker thread that showed it ends. */
    @Test
    public void failedShareShowsItsErrorAndEndsItsWorker() {
        MenuActivity menu = startMenu().get();
        SonaeFragment tab = openTab(menu);
        follow(tab.mWebView, "https://content.example/sonae/card/card_13.html");

        follow(cardWeb(), "sonae://share?contentId=13");
        until(() -> menu.getString(R.string.dialog_error_get_sonae).equals(ShadowToast.getTextOfLatestToast()));
        // Scans the stack of every live thread for a frame of SonaeFragment or a nested class
        // running shouldShowShareScreen; the test passes only once no such frame is left.
        until(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack).anyMatch(
                f -> f.getClassName().startsWith(SonaeFragment.class.getName()) && f.getMethodName().equals("shouldShowShareScreen"))));
    }

    @Test
    public void recommendedCardSharesItsImageThroughTheAppsProvider() throws Exception {
        // What Android does at process start for an app that targets API 24 or later.
        ReflectionHelpers.callStaticMethod(StrictMode.class, "enableDeathOnFileUriExposure");
        try {
            ShadowEnvironment.setExternalStorageDirectory(folder.getRoot().toPath());
            ShadowEnvironment.setExternalStoragePublicDirectory(folder.getRoot().toPath());
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            ActivityController<MenuActivity> controller = startMenu();
            MenuActivity menu = controller.get();
            shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            watch("東京都千代田区");
            pushWarning(controller, "３");
            // The overlay's sonae button opens the recommended card; for this place and intensity
            // that is card 39.
            NotificationDialogManager.getEEWDialog().findViewById(R.id.sonae_button).performClick();
            String card39 = menu.getString(R.string.sonae_card_url) + "39.html";
            until(() -> cardWeb() != null && card39.equals(loaded(cardWeb())));

            follow(cardWeb(), "sonae://share?contentId=39");
            Intent[] sent = new Intent[1];
            until(() -> sent[0] != null || (sent[0] = shadowOf(menu).getNextStartedActivity()) != null);
            assertEquals(Intent.ACTION_SEND, sent[0].getAction());
            assertTrue(sent[0].getStringExtra(Intent.EXTRA_TEXT).startsWith("家具を固定しよう"));
            Uri image = sent[0].getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("content://jp.co.telvonia.yurekuru.android.provider/content/content39.jpg", image.toString());
            // Reading a byte through the content resolver shows the provider can really open the
            // stored image, not only that the URI has the expected form.
            try (InputStream in = app().getContentResolver().openInputStream(image)) {
                assertTrue(in.read() != -1);
            }
        } finally {
            ReflectionHelpers.callStaticMethod(StrictMode.class, "disableDeathOnFileUriExposure");
        }
    }

    /** Finalizes what is no longer reachable: a cursor left open then reports itself. */
    private static void collectGarbage() {
        // Three rounds of gc and finalization, so objects released by one round's finalizers get
        // collected in the next.
        for (int i = 0; i < 3; i++) {
            System.gc();
            System.runFinalization();
        }
    }

    /** The warning's epicenter lookup and the recommended card's place lookups close their cursors. */
    @Test
    public void warningAndItsRecommendedCardLeaveNoDatabaseCursorOpen() {
        // Collecting first lets cursors left over from earlier tests report before the listener is
        // installed, so they are not counted here.
        collectGarbage();
        List<String> leaks = Collections.synchronizedList(new ArrayList<>());
        StrictMode.VmPolicy policy = StrictMode.getVmPolicy();
        // Runnable::run reports on whichever thread finds the leak, usually the finalizer thread,
        // which is why the list is synchronized.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects()
                .penaltyListener(Runnable::run, leak -> leaks.add(leak.getMessage())).build());
        try {
            ActivityController<MenuActivity> controller = startMenu();
            watch("東京都千代田区");
            pushWarning(controller, "３");
            NotificationDialogManager.getEEWDialog().findViewById(R.id.sonae_button).performClick();
            until(() -> cardWeb() != null);
            collectGarbage();
            // Comparing with "[]" puts any leak messages into the failure text.
            assertEquals("[]", leaks.toString());
        } finally {
            // Restores the previous policy so later tests run without this listener.
            StrictMode.setVmPolicy(policy);
        }
    }

    @Test
    public void shareAsksForStorageAndStopsWhenRefused() {
        MenuActivity menu = startMenu().get();
        SonaeFragment tab = openTab(menu);
        follow(tab.mWebView, "https://content.example/sonae/card/card_12.html");

        follow(cardWeb(), "sonae://share?contentId=12");
        // The request is polled for because it does not appear at the moment the link is followed.
        until(() -> shadowOf(menu).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest asked = shadowOf(menu).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // The refusal is fed back by hand, as the system permission dialog would deliver it.
        menu.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        assertEquals(menu.getString(R.string.storageconnection_not_allowed), ShadowToast.getTextOfLatestToast());
        // The one started activity is the permission request itself; the null that follows shows
        // no share intent was started after the refusal.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(menu).getNextStartedActivity().getAction());
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void sonaeButtonShowsRecommendedCardSharingTheTabsFavourites() {
        ActivityController<MenuActivity> controller = startMenu();
        MenuActivity menu = controller.get();
        SonaeFragment tab = openTab(menu);
        follow(tab.mWebView, "https://content.example/sonae/card/card_39.html");
        // Card 39 is kept from the tab first, so the card opened from the warning must see the
        // same list.
        follow(cardWeb(), "sonae://add_important?contentId=39");
        ShadowDialog.getLatestDialog().dismiss();

        // The watched place reaches 5- in reaching_intensity.json: card 39.
        watch("東京都千代田区");
        pushWarning(controller, "３");
        NotificationDialogManager.getEEWDialog().findViewById(R.id.sonae_button).performClick();
        String card39 = menu.getString(R.string.sonae_card_url) + "39.html";
        until(() -> ShadowDialog.getLatestDialog().isShowing() && card39.equals(loaded(cardWeb())));
        follow(cardWeb(), "sonae://isImportant?contentId=39");
        assertEquals("javascript:sonaeOn()", loaded(cardWeb()));
        follow(cardWeb(), "sonae://get_importantlist");
        assertEquals("javascript:getImportantList([0,39])", loaded(cardWeb()));
        follow(cardWeb(), "sonae://remove_important?contentId=39");
        // A second removal of an id no longer kept must leave the list as it is.
        follow(cardWeb(), "sonae://remove_important?contentId=39");
        ShadowDialog.getLatestDialog().dismiss();

        // A place reaching only 3: a random card of content_number.json's 1.
        watch("宮城県仙台市青葉区");
        // The overlay from the first push is used again; only the watched place has changed.
        NotificationDialogManager.getEEWDialog().findViewById(R.id.sonae_button).performClick();
        String card1 = menu.getString(R.string.sonae_card_url) + "1.html";
        until(() -> ShadowDialog.getLatestDialog().isShowing() && card1.equals(loaded(cardWeb())));

        // The favourite removed in the alert's card is gone from the tab too.
        tab = openTab(menu);
        follow(tab.mWebView, "sonae://get_importantlist");
        assertEquals("javascript:getImportantList([0])", loaded(tab.mWebView));
    }

    @Test
    public void recommendationBeforeTheContentCountArrivesIsCard39WithAMessage() throws Exception {
        MenuActivity menu = startMenu().get();
        // As the alert's and the tab's worker threads ask when 30 s pass without the count.
        int[] card = new int[1];
        // The manager's call blocks, so it runs on its own thread. Making the thread a daemon and
        // bounding the join at 5 s means a stuck call fails the assertion instead of hanging the
        // run.
        Thread worker = new Thread(() -> card[0] = new SonaeContentManager().getRecommendedcontent(menu, menu));
        worker.setDaemon(true);
        worker.start();
        worker.join(5000);
        // The toast is posted to the main looper from the worker, so it only appears after idling.
        ShadowLooper.idleMainLooper();
        assertEquals(39, card[0]);
        assertEquals(menu.getString(R.string.dialog_error_get_sonae), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void warningBelow5ShowsEachAnnouncementWithItsSonaeAnnouncement() {
        ActivityController<MenuActivity> controller = startMenu();
        MenuActivity menu = controller.get();
        int[] announcements = {R.string.announcement1, R.string.announcement2, R.string.announcement3,
                R.string.announcement4, R.string.announcement5};
        int[] sonae = {R.string.sonaeannouncement1, R.string.sonaeannouncement2, R.string.sonaeannouncement3,
                R.string.sonaeannouncement4, R.string.sonaeannouncement5};
        Set<Integer> seen = new HashSet<>();
        // The announcement is picked at random, so up to 100 pushes are made until all five have
        // appeared. Each one seen must show announcement n beside sonae announcement n.
        for (int i = 0; i < 100 && seen.size() < 5; i++) {
            pushWarning(controller, "２");
            View overlay = NotificationDialogManager.getEEWDialog();
            String shown = ((TextView) overlay.findViewById(R.id.txtSonaeAnnouncement)).getText().toString();
            for (int n = 0; n < 5; n++) {
                if (shown.equals(menu.getString(sonae[n]))) {
                    seen.add(n);
                    assertEquals(menu.getString(announcements[n]),
                            ((TextView) overlay.findViewById(R.id.txtAnnouncement)).getText().toString());
                }
            }
        }
        assertEquals(5, seen.size());

        // From 5- on there is no sonae announcement.
        pushWarning(controller, "５弱");
        View overlay = NotificationDialogManager.getEEWDialog();
        assertEquals("", ((TextView) overlay.findViewById(R.id.txtSonaeAnnouncement)).getText().toString());
        assertEquals(menu.getString(R.string.announcement1),
                ((TextView) overlay.findViewById(R.id.txtAnnouncement)).getText().toString());
    }
}
