/*
 * Walks from the settings list into the free user's point, opens that point's intensity dialog and
 * follows its link to the intensity scale screen. It then checks both ends of the scale list and
 * that Up closes the screen. Each activity is built from the intent the previous one recorded as
 * started, so the steps only work in this order.
 */
package jp.co.telvonia.yurekuru.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.telvonia.yurekuru.android.ui.SeismicIntensityScaleActivity;
import jp.co.telvonia.yurekuru.android.ui.SettingPointActivity;
import jp.co.telvonia.yurekuru.android.ui.SettingsActivity;

public class SeismicIntensityScaleTest extends AppTest {

    @Test
    public void thePointsIntensityDialogLinksToTheScaleListFromSevenDownToZero() {
        settledUser();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((ListView) settings.findViewById(android.R.id.list)).performItemClick(null, 1, 1); // the free user's point
        SettingPointActivity point = Robolectric.buildActivity(SettingPointActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        ((ListView) point.findViewById(android.R.id.list)).performItemClick(null, 1, 1); // its intensity row
        // The dialog's own view is the link to the scale screen; clicking it records that screen's
        // start on the point activity.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().performClick(); // "About Seismic intensity Scale"
        SeismicIntensityScaleActivity scale = Robolectric.buildActivity(SeismicIntensityScaleActivity.class,
                shadowOf(point).getNextStartedActivity()).setup().get();

        ListView list = scale.findViewById(R.id.seisScaleList);
        // Ten rows in all: position 0 is intensity seven and position 9 is intensity zero, and
        // each end is checked below.
        assertEquals(10, list.getAdapter().getCount());
        View seven = list.getAdapter().getView(0, null, list);
        assertEquals(scale.getString(R.string.seisScale7), ((TextView) seven.findViewById(R.id.seisScaleText)).getText().toString());
        ImageView picture = seven.findViewById(R.id.explainImage);
        // getCreatedFromResId names the resource the drawable was loaded from, so the top row must
        // carry the seis7 picture itself.
        assertEquals(R.drawable.seis7, shadowOf(picture.getDrawable()).getCreatedFromResId());
        View zero = list.getAdapter().getView(9, null, list);
        assertEquals(scale.getString(R.string.seisScale0), ((TextView) zero.findViewById(R.id.seisScaleText)).getText().toString());
        // The zero row shows text but no picture: its ImageView holds no drawable.
        assertNull(((ImageView) zero.findViewById(R.id.explainImage)).getDrawable());

        // The home item is the action bar's Up; handling it must finish the scale screen.
        shadowOf(scale).clickMenuItem(android.R.id.home);
        assertTrue(scale.isFinishing());
    }
}
