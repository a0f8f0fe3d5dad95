/*
 * Opens each activity with Robolectric and checks it against its layout XML. opens gives the
 * activity the extras it needs and runs it through setup. It then walks the layout resource and
 * checks that the first child of the content frame is of the root tag's class. It also checks that
 * every element with an android:id can be found in the activity.
 */
package jp.co.telvonia.yurekuru.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;

import jp.co.telvonia.yurekuru.android.model.SafetyConfirmationToSearchJson;
import jp.co.telvonia.yurekuru.android.ui.InAppBillingActivity;
import jp.co.telvonia.yurekuru.android.ui.InformationActivity;
import jp.co.telvonia.yurekuru.android.ui.MannerModeNoticeActivity;
import jp.co.telvonia.yurekuru.android.ui.MenuActivity;
import jp.co.telvonia.yurekuru.android.ui.MunicipalityListActivity;
import jp.co.telvonia.yurekuru.android.ui.NotificationActivity;
import jp.co.telvonia.yurekuru.android.ui.PostingFeelingIntensityActivity;
import jp.co.telvonia.yurekuru.android.ui.PostingSafetyConfirmationActivity;
import jp.co.telvonia.yurekuru.android.ui.SafetyConfirmationRootActivity;
import jp.co.telvonia.yurekuru.android.ui.SafetyConfirmationSearchMapActivity;
import jp.co.telvonia.yurekuru.android.ui.SafetyConfirmationSearchResultsActivity;
import jp.co.telvonia.yurekuru.android.ui.SeismicIntensityScaleActivity;
import jp.co.telvonia.yurekuru.android.ui.SettingPointActivity;
import jp.co.telvonia.yurekuru.android.ui.SettingsActivity;
import jp.co.telvonia.yurekuru.android.ui.SplashActivity;
import jp.co.telvonia.yurekuru.android.ui.WebViewActivity;

/** Each activity of the manifest opens with its own layout. */
public class ActivitiesTest extends AppTest {

    @Test
    public void eachActivityOpensWithItsLayout() throws Exception {
        // The base class's prepared user state must be stored before any activity starts, since
        // screens read it in onCreate.
        settledUser();
        Bundle point = new Bundle(); // as SettingsActivity hands a free user's point over
        point.putBoolean("isCurrentLocation", false);
        point.putString("address", "未設定");
        point.putString("sendAddress", "未設定");
        opens(SplashActivity.class, R.layout.splash_activity, new Intent());
        opens(MenuActivity.class, R.layout.menu_activity, new Intent());
        opens(SettingsActivity.class, R.layout.settinglist, new Intent());
        // SettingPointActivity reads its point bundle from the "tmpSettings" extra.
        opens(SettingPointActivity.class, R.layout.settinglist, new Intent().putExtra("tmpSettings", point));
        opens(MunicipalityListActivity.class, R.layout.municipalitylist, new Intent());
        opens(InformationActivity.class, R.layout.information_dialog, new Intent());
        opens(WebViewActivity.class, R.layout.webview_activity,
                new Intent().putExtra("url", "https://notes.example/").putExtra("title", "t"));
        opens(InAppBillingActivity.class, R.layout.in_app_billing_activity, new Intent());
        opens(SeismicIntensityScaleActivity.class, R.layout.seismicintensityscalelist_activity, new Intent());
        opens(SafetyConfirmationRootActivity.class, R.layout.safety_confirmation_root_activity, new Intent());
        opens(PostingSafetyConfirmationActivity.class, R.layout.posting_safety_confirmation_activity,
                new Intent().putExtra("id", 1));
        opens(SafetyConfirmationSearchResultsActivity.class, R.layout.safety_confirmation_search_results_activity,
                new Intent().putExtra("results", new ArrayList<>()));
        // The result is built through SafetyConfirmationToSearchJson, so the map screen gets the
        // same data object a real search would give it.
        SafetyConfirmationToSearchJson found = new SafetyConfirmationToSearchJson();
        found.addSafetyConfirmation("d", "2024/03/02 10:20:30", "38.26", "140.87", "山田", "太郎", "山田太郎",
                "太郎山田", "", "1", "");
        opens(SafetyConfirmationSearchMapActivity.class, R.layout.safety_confirmation_search_map_activity,
                new Intent().putExtra("result", found.getSafetyConfirmationDataList().get(0)));
        opens(PostingFeelingIntensityActivity.class, R.layout.posting_feeling_intensity_activity,
                new Intent().putExtra("id", 1));
        opens(MannerModeNoticeActivity.class, R.layout.activity_manner_mode_notice, new Intent());
        opens(NotificationActivity.class, R.layout.notice_dialog, new Intent() // as the demonstration row below SDK 29
                .putExtra("TEXT", app().getString(R.string.setting_demonstration_message)).putExtra("DEMO", true)
                .putExtra("NOTICETYPE", "not full").putExtra("HOME_ICON", 0).putExtra("ADDRESS", "")
                .putExtra("UNIVERSAL_COLOR", 0));
    }

    private static void opens(Class<? extends Activity> type, int layout, Intent intent) throws Exception {
        // setIntent's setClass fills in the component, and setup runs the activity through create,
        // start, post-create, resume and its first layout.
        Activity activity = Robolectric.buildActivity(type, intent.setClass(app(), type)).setup().get();
        // The first child of android.R.id.content is the view the activity set as its content.
        View shown = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        XmlResourceParser parser = activity.getResources().getLayout(layout);
        // Only the first START_TAG is the layout's root; later tags are children, checked only for
        // their ids.
        boolean root = true;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            if (root) {
                // A class name ending with the tag name counts as a match: for example, the tag
                // "LinearLayout" matches android.widget.LinearLayout, and a fully qualified custom
                // tag matches its own class.
                assertTrue(type.getSimpleName(), shown.getClass().getName().endsWith(parser.getName()));
                root = false;
            }
            // Reads android:id as a resource id; 0 means the element has none, so it is skipped.
            int id = parser.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "id", 0);
            if (id != 0) {
                // The failure message names the activity and the tag whose view is missing.
                assertNotNull(type.getSimpleName() + " " + parser.getName(), activity.findViewById(id));
            }
        }
    }
}
