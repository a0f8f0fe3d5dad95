/*
 * Checks the cold start from the launcher. A settled user launches SplashActivity, and two seconds
 * of main-looper time must start MenuActivity and finish the splash. The started intent is then
 * built into MenuActivity, whose container must hold SeisMapFragment with the served quake marked
 * on its map.
 */
package jp.co.telvonia.yurekuru.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;


import jp.co.telvonia.yurekuru.android.ui.MenuActivity;
import jp.co.telvonia.yurekuru.android.ui.SeisMapFragment;
import jp.co.telvonia.yurekuru.android.ui.SplashActivity;

public class StartupTest extends AppTest {

    @Test
    public void launcherHandsOverToMenuShowingTheMapTab() {
        settledUser();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app(), SplashActivity.class);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // The splash hands over within this idle, or next is null and the assertion below fails
        // with a NullPointerException.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, next).setup().get();
        settle(1500);
        Fragment shown = menu.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(shown instanceof SeisMapFragment);
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) shown.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        ShadowLooper.idleMainLooper();
        // The epicenter of the served quake, then a mark per observation point.
        assertEquals(new LatLng(38.3, 142.0), map[0].getMarkers().get(0).getPosition());
        // One epicenter plus a mark per point gives three, so the served quake has two observation
        // points.
        assertEquals(3, map[0].getMarkers().size());
    }
}
