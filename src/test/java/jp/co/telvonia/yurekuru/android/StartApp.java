package jp.co.telvonia.yurekuru.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import jp.co.telvonia.yurekuru.android.ui.SplashActivity;

/**
 * The README's start: the host's part only. Android starts the launcher activity, the clock runs through the
 * splash, the activity it hands over to is started; then the screen is printed and saved as a PNG. The user has
 * been through the first start (permission granted, first-run dialog answered). The stand-in
 * server serves stubs/sample-data. Run by name: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Process server = AppTest.startServer("stubs/sample-data");
        try {
            AppTest.settledUser(); // a user who has answered the notification permission and the first-run dialog
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(AppTest.app(), SplashActivity.class);
            Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            Intent next = shadowOf(splash).getNextStartedActivity();
            Activity shown = next == null ? splash : Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            AppTest.settle(3000);

            System.out.println("activity: " + shown.getClass().getName());
            if (shown instanceof FragmentActivity) {
                for (Fragment f : ((FragmentActivity) shown).getSupportFragmentManager().getFragments()) {
                    System.out.println("fragment: " + f.getClass().getName() + (f.isVisible() ? "" : " (hidden)"));
                }
            }
            View root = shown.getWindow().getDecorView();
            printTexts(root);
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start-screen.png").getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen: " + png);
        } finally {
            server.destroy();
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
