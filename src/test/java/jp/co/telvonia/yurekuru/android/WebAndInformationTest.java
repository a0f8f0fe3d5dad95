package jp.co.telvonia.yurekuru.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import jp.co.telvonia.yurekuru.android.ui.InformationActivity;
import jp.co.telvonia.yurekuru.android.ui.MenuActivity;
import jp.co.telvonia.yurekuru.android.ui.NoteFragment;
import jp.co.telvonia.yurekuru.android.ui.WebViewActivity;

/** The note tab, the web page screen and the app information screen. */
public class WebAndInformationTest extends AppTest {

    /**
     * The cast throws ClassCastException if id is not a TextView, and a missing id gives a
     * NullPointerException.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The user follows a link on the page shown, then presses back. */
    private static void followLinkThenBack(Activity activity, WebView webView, String first) {
        ShadowWebView web = shadowOf(webView);
        // With both entries pushed, the link target is the current page, so one back step should
        // land on first.
        web.pushEntryToHistory(first);
        web.pushEntryToHistory(first + "next.html");
        // Back goes to the activity's onKeyDown, not the WebView, so this checks that the activity
        // routes back into web history instead of finishing.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(first, webView.getOriginalUrl());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void noteTabLoadsTheNotePageUnderItsTitleAndBackWalksItsHistory() {
        settledUser();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, new Intent(app(), MenuActivity.class)).setup().get();
        // Fragment transactions are posted to the main looper; the idle lets the tab switch commit
        // before the container is read.
        menu.findViewById(R.id.btn3).performClick();
        ShadowLooper.idleMainLooper();

        NoteFragment note = (NoteFragment) menu.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals(app().getString(R.string.menu_note), text(menu, R.id.action_bar_title));
        String page = "https://notes.example/sample_account/";
        // mWebView is read as a field from another package, so it must stay public for this test
        // to compile.
        assertEquals(page, shadowOf(note.mWebView).getLastLoadedUrl());
        followLinkThenBack(menu, note.mWebView, page);
    }

    @Test
    public void informationRowsOpenTheirPagesAndFreeUsersSeeOnlyTheVersion() {
        settledUser();
        InformationActivity info = Robolectric.buildActivity(InformationActivity.class,
                new Intent(app(), InformationActivity.class)).setup().get();
        // A free user sees only the version; GONE means the inquiry id and voice licence rows take
        // no space at all.
        assertEquals("3.6.51", text(info, R.id.versionNameText));
        assertEquals(View.GONE, info.findViewById(R.id.inquiryIdText).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.informationVoiceLicense).getVisibility());

        ListView rows = info.findViewById(R.id.informationList);
        // Each pair holds the URL string and title string expected for the row at the same index,
        // passed as the url and title extras.
        int[][] pages = {{R.string.url_tutorial, R.string.info_tutorial}, {R.string.url_support, R.string.info_support_site},
                {R.string.url_term, R.string.info_termofuse}, {R.string.url_privacy, R.string.info_privacy_policy}};
        for (int i = 0; i < pages.length; i++) {
            shadowOf(rows).performItemClick(i);
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // start made by its own click.
            Intent opened = shadowOf(info).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals(app().getString(pages[i][0]), opened.getStringExtra("url"));
            assertEquals(app().getString(pages[i][1]), opened.getStringExtra("title"));
        }
        // Row 4 leaves the app: it starts an ACTION_VIEW intent on the url_facebook string instead
        // of the in-app web screen.
        shadowOf(rows).performItemClick(4);
        Intent facebook = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, facebook.getAction());
        assertEquals(Uri.parse(app().getString(R.string.url_facebook)), facebook.getData());
    }

    @Test
    public void webPageShowsItsTitleBackWalksItsHistoryAndHomeCloses() {
        settledUser();
        InformationActivity info = Robolectric.buildActivity(InformationActivity.class,
                new Intent(app(), InformationActivity.class)).setup().get();
        shadowOf((ListView) info.findViewById(R.id.informationList)).performItemClick(0);
        // The intent row 0 started is replayed into a real WebViewActivity, so the screen gets the
        // same url and title extras.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class,
                shadowOf(info).getNextStartedActivity()).setup().get();

        assertEquals(app().getString(R.string.info_tutorial), text(web, R.id.action_bar_title));
        WebView webView = web.findViewById(R.id.webView);
        String page = app().getString(R.string.url_tutorial);
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
        followLinkThenBack(web, webView, page);
        // android.R.id.home is the action bar's up button, which must close the screen.
        shadowOf(web).clickMenuItem(android.R.id.home);
        assertTrue(web.isFinishing());
    }

    @Test
    @Config(qualifiers = "ja")
    public void premiumUsersSeeTheirInquiryIdOrUnsetAndTheVoiceLicence() {
        // The stored id is 12, yet the screen must show 00104001, so the shown id is not the
        // stored string as is.
        settledUser().edit().putBoolean("isPremium", true).putString("INQUIRY_ID", "12").commit();
        // Bought before the activity starts, with no purchase sheet open, so the app can learn of
        // it only by querying purchases.
        BillingClient.purchaseForTest(app(), "jp.co.telvonia.yurekuru.premiumservice", Purchase.PurchaseState.PURCHASED);
        // The controller is kept so the test can pause and resume this same activity later.
        ActivityController<InformationActivity> controller = Robolectric.buildActivity(InformationActivity.class,
                new Intent(app(), InformationActivity.class)).setup();
        InformationActivity info = controller.get();
        assertEquals("00104001", text(info, R.id.inquiryIdText));
        assertEquals(View.VISIBLE, info.findViewById(R.id.informationVoiceLicense).getVisibility());

        // A later free save stores an empty id; the screen shows it as unset when the user returns.
        app().getSharedPreferences("setting", 0).edit().putString("INQUIRY_ID", "").commit();
        // Pause then resume must re-read the saved id; an empty one shows as six dashes.
        controller.pause().resume();
        assertEquals("------", text(info, R.id.inquiryIdText));
    }
}
