package jp.co.telvonia.yurekuru.android;

import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import jp.co.telvonia.yurekuru.android.model.GeoCoder;
import standin.StandInServer;

/** Base of the app's tests: the stand-in server on this machine, serving a copy of src/test/resources/standin. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private static Process server;
    /** The folder the server serves, a copy of src/test/resources/standin that a test may change. */
    protected static Path served;

    /** The server runs in its own JVM, out of Robolectric's sandbox (whose security providers it does not use). */
    @BeforeClass
    public static void startServer() throws Exception {
        Path data = Paths.get("src/test/resources/standin");
        served = Files.createTempDirectory("standin");
        try (Stream<Path> files = Files.walk(data)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, served.resolve(data.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        server = startServer(served.toString());
    }

    static Process startServer(String dataDir) throws Exception {
        Process server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dstandin.keystore=" + System.getProperty("standin.keystore"),
                "-Dstandin.address=" + System.getProperty("standin.address"),
                "-cp", "target/test-classes", StandInServer.class.getName(), dataDir)
                .redirectErrorStream(true).redirectOutput(new File("target/standin.log")).start();
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket(System.getProperty("standin.address"), 443)) {
                return server;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("stand-in server did not start: see target/standin.log");
    }

    @AfterClass
    public static void stopServer() throws InterruptedException {
        server.destroy();
        server.waitFor();
    }

    /** Each test starts the app anew: the Geocoder the app keeps in a static is made again, with this test's shadows. */
    @Before
    public void freshGeocoder() {
        ReflectionHelpers.setStaticField(GeoCoder.class, "sGeocoder", null);
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The "setting" preferences of a user past the first-run and update dialogs. */
    protected static SharedPreferences settledUser() {
        Shadows.shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        SharedPreferences pref = app().getSharedPreferences("setting", Context.MODE_PRIVATE);
        pref.edit().putBoolean("isFirstRunning", false).putBoolean("shouldMessageForStatusBar", false)
                .putBoolean("isUpdated3_0", true).putInt("LAST_LAUNCHED_VERSION_CODE", 104).commit();
        return pref;
    }

    /** The push token as the app stores it at launch: RegistrationIntentService, run as a device runs a started service. */
    protected static String pushToken() {
        Robolectric.buildService(RegistrationIntentService.class,
                new Intent(app(), RegistrationIntentService.class)).create().startCommand(0, 1);
        SharedPreferences pref = app().getSharedPreferences("setting", Context.MODE_PRIVATE);
        for (int i = 0; i < 50 && !pref.contains("registration_id"); i++) {
            settle(100);
        }
        return pref.getString("registration_id", null);
    }

    /** Answers the screen's location request with approximate location only, then cancels the wait for a fix it starts. */
    protected static void allowApproximateLocationOnly(Activity posting) {
        ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(posting).getLastRequestedPermission();
        Shadows.shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        posting.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});

        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting instanceof ProgressDialog);
        // Cancel ends the wait within its next second.
        ((ProgressDialog) waiting).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle(1500);
    }

    /** Lets the app's background requests finish and their results reach the main thread. */
    protected static void settle(long millis) {
        for (long waited = 0; waited < millis; waited += 100) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        ShadowLooper.idleMainLooper();
    }
}
