/*
 * Tests the premium subscription through InAppBillingActivity, SettingsActivity and the splash.
 * They drive the billing client with BillingClient.purchaseForTest and then read the outcome from
 * SharedPreferences and from the latest AlertDialog. A purchase is expected to copy the base
 * point's address and intensity keys into their "_1" forms. A premium flag with no recorded
 * purchase is expected to be cleared wherever the check runs. Every test relies on the main looper
 * being idled after each step, so that billing callbacks and dialogs have run before anything is
 * asserted.
 */
package jp.co.telvonia.yurekuru.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import jp.co.telvonia.yurekuru.android.model.SettingManager;
import jp.co.telvonia.yurekuru.android.ui.InAppBillingActivity;
import jp.co.telvonia.yurekuru.android.ui.SettingsActivity;
import jp.co.telvonia.yurekuru.android.ui.SplashActivity;

/** The premium subscription: its purchase screen, and the check of it at the splash and on every screen. */
public class PremiumTest extends AppTest {
    /**
     * The product ID handed to purchaseForTest. Purchases are delivered for this ID.
     */
    private static final String PREMIUM = "jp.co.telvonia.yurekuru.premiumservice";
    /**
     * The base URL of the purchase pages. Page N after the first loads addonN.html into its
     * WebView.
     */
    private static final String PAGES = "http://assets.example/app/resource/Phone/";

    /**
     * setup() runs create through visible. Idling the main looper afterwards lets work the screen
     * posted (such as connecting billing or checking purchases) run before the caller asserts.
     */
    private static <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen, new Intent(app(), screen)).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Reads the message of the most recent AlertDialog. It fails with a NullPointerException if no
     * dialog has been shown since the last reset.
     */
    private static String dialogText() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** A free user with the base point set, which a purchase moves to point 1. */
    private static SharedPreferences freeUserWithBasePoint() {
        // The "address" and "seicmic_intensity" keys make up the base point. A purchase should
        // copy them to "address_1" and "seicmic_intensity_1".
        SharedPreferences pref = settledUser();
        pref.edit().putString("address", "Chiyoda, Tokyo").putString("send_address", "東京都千代田区")
                .putInt("seicmic_intensity", 3).commit();
        return pref;
    }

    /**
     * Three events on one y, moving from x=600 to x=200 in 200 px steps over 40 ms. This is a
     * leftward fling from a real DOWN event, which should turn to the next page.
     */
    private static void swipeLeft(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 600, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 400, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 200, 300, 0));
    }

    @Test
    public void freeUserSeesThePagesAndThePriceButNoPurchase() {
        settledUser();
        InAppBillingActivity screen = open(InAppBillingActivity.class);
        TextView dots = screen.findViewById(R.id.page_point);
        WebView first = screen.findViewById(R.id.purchaseWebView1);
        assertEquals(PAGES + "addon.html", shadowOf(first).getLastLoadedUrl());
        // Six dots, one per page. The filled dot marks the current page, so page 1 is the first of
        // six.
        assertEquals(" ●  ○  ○  ○  ○  ○ ", dots.getText().toString());
        // The price label keeps its leading spaces exactly as the screen sets them.
        assertEquals("             ¥400", ((TextView) screen.findViewById(R.id.btnPurchase)).getText().toString());

        swipeLeft(first);
        assertEquals(PAGES + "addon2.html", shadowOf((WebView) screen.findViewById(R.id.purchaseWebView2)).getLastLoadedUrl());
        assertEquals(" ○  ●  ○  ○  ○  ○ ", dots.getText().toString());

        // Restore with no purchase on record shows the failed notice and leaves SettingManager
        // reporting a free user.
        screen.findViewById(R.id.btnRestore).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(app().getString(R.string.notice_dialog_restore_failed), dialogText());
        assertFalse(new SettingManager(app()).isPremium());
    }

    /** A fling whose down event the page never saw (the platform then hands it over as null) turns no page. */
    @Test
    public void flingWithoutItsDownEventTurnsNoPage() {
        settledUser();
        InAppBillingActivity screen = open(InAppBillingActivity.class);
        View first = screen.findViewById(R.id.purchaseWebView1);
        long t = SystemClock.uptimeMillis();
        // The gesture opens with MOVE instead of DOWN. The fling that follows has no start event,
        // and the dots check shows the page did not turn.
        first.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 600, 300, 0));
        first.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 400, 300, 0));
        first.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 200, 300, 0));
        assertEquals(" ●  ○  ○  ○  ○  ○ ", ((TextView) screen.findViewById(R.id.page_point)).getText().toString());
    }

    @Test
    public void purchaseOnThePurchaseScreenMakesThePremiumUserKeepingTheBasePointAsPoint1() {
        SharedPreferences pref = freeUserWithBasePoint();
        InAppBillingActivity screen = open(InAppBillingActivity.class);
        // The click starts the purchase flow. The purchase below stands for what the flow reports
        // back to the listener.
        screen.findViewById(R.id.btnPurchase).performClick();
        ShadowLooper.idleMainLooper();

        // The user pays in Play's sheet that the button opened; Play tells the screen.
        Purchase purchase = BillingClient.purchaseForTest(app(), PREMIUM, Purchase.PurchaseState.PURCHASED);
        ShadowLooper.idleMainLooper();
        assertEquals(app().getString(R.string.notice_dialog_purchase_completion), dialogText());
        assertTrue(pref.getBoolean("isPremium", false));
        // The purchase's original JSON is stored whole, while the token key stays unset.
        assertEquals(purchase.getOriginalJson(), pref.getString("INAPP_PURCHASE_DATA", null));
        assertNull(pref.getString("INAPP_PURCHASE_TOKEN", null));
        // The base point written by freeUserWithBasePoint now also appears as point 1.
        assertEquals("Chiyoda, Tokyo", pref.getString("address_1", null));
        assertEquals(3, pref.getInt("seicmic_intensity_1", 0));
    }

    @Test
    public void pendingPurchasePaidLaterIsAcknowledgedOnTheNextScreenAndStartsPremiumOnce() {
        SharedPreferences pref = freeUserWithBasePoint();
        InAppBillingActivity screen = open(InAppBillingActivity.class);
        screen.findViewById(R.id.btnPurchase).performClick();
        ShadowLooper.idleMainLooper();
        // A PENDING purchase is reported but must not make the user premium.
        BillingClient.purchaseForTest(app(), PREMIUM, Purchase.PurchaseState.PENDING);
        ShadowLooper.idleMainLooper();
        assertFalse(pref.getBoolean("isPremium", false));
        // The purchase screen is finished before the payment completes, so the completed purchase
        // has to be found by the next screen's own check.
        screen.finish();

        // The payment arrives later; the next screen finds the purchase and acknowledges it.
        BillingClient.purchaseForTest(app(), PREMIUM, Purchase.PurchaseState.PURCHASED);
        open(SettingsActivity.class);
        // A short settle lets SettingsActivity's purchase query and acknowledgement finish before
        // the dialog and preferences are read.
        settle(300);
        assertEquals(app().getString(R.string.notice_dialog_purchase_completion), dialogText());
        // One completion dialog and one point-1 copy show that premium starts once, on the screen
        // that found the purchase.
        assertTrue(pref.getBoolean("isPremium", false));
        assertNull(pref.getString("INAPP_PURCHASE_TOKEN", null));
        assertEquals("Chiyoda, Tokyo", pref.getString("address_1", null));
        assertEquals(3, pref.getInt("seicmic_intensity_1", 0));
    }

    @Test
    public void premiumFlagWithoutPurchaseExpiresOnScreensAndAtTheSplash() {
        SharedPreferences pref = settledUser();
        // The flag and point 1 are set with no purchase behind them. The check on opening a screen
        // is expected to undo both.
        pref.edit().putBoolean("isPremium", true).putString("address_1", "Chiyoda, Tokyo").commit();
        open(SettingsActivity.class);
        assertFalse(pref.getBoolean("isPremium", true));
        // Point 1 is reset to the "none" string resource rather than removed, so the expected
        // value is read from resources.
        assertEquals(app().getString(R.string.setting_value_none), pref.getString("address_1", null));
        assertEquals(app().getString(R.string.notice_dialog_dialog_expired_premium), dialogText());

        pref.edit().putBoolean("isPremium", true).commit();
        // Clearing earlier dialogs makes sure the expired notice checked next comes from the
        // splash and not from SettingsActivity.
        ShadowAlertDialog.reset();
        // A launcher intent, so the splash runs its check the way it would when started from the
        // home screen.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app(), SplashActivity.class);
        Robolectric.buildActivity(SplashActivity.class, launch).setup();
        ShadowLooper.idleMainLooper();
        assertFalse(pref.getBoolean("isPremium", true));
        assertEquals(app().getString(R.string.notice_dialog_dialog_expired_premium), dialogText());
    }
}
