/*
 * Robolectric tests of the update check, with app_update enabled and a ServiceHosts instance
 * serving the published version. The login screen's status text either announces a newer version
 * or reports the current one. For a newer version, UpdateActivity asks, downloads after
 * confirmation, finishes and starts an install view intent for the downloaded file. awaitStatus
 * polls the textUpdate view, which both screens have.
 */
package de.dallatix.gps.mde.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import de.dallatix.gps.mde.R;
import de.dallatix.gps.mde.TestApp;
import stubs.ServiceHosts;

/** The update check against the update server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Starts with the ZIP header bytes PK\3\4 and is compared byte for byte after the download.
     */
    private static final byte[] APK = "PK\3\4 mobilepark 1.18.0".getBytes(StandardCharsets.ISO_8859_1);
    private ServiceHosts hosts;

    @Before
    public void setUp() throws Exception {
        TestApp.fresh();
        TestApp.prefs().edit().putBoolean("app_update", true).commit();
        // Created for each test and stopped in tearDown, so each test publishes to its own hosts.
        hosts = new ServiceHosts();
    }

    @After
    public void tearDown() {
        hosts.stop();
    }

    /**
     * Polls up to 1200 times at 50 ms, about 60 s, and returns the text even on timeout, so the
     * caller's assertEquals shows what was displayed.
     */
    private static String awaitStatus(Activity screen, String done) throws InterruptedException {
        TextView status = screen.findViewById(R.id.textUpdate);
        for (int i = 0; i < 1200 && !status.getText().toString().contains(done); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return status.getText().toString();
    }

    @Test
    public void newerVersionIsAnnouncedThenDownloadedAndInstalled() throws Exception {
        // Version code 11800 goes with name 1.18.0, just as 11708 goes with 1.17.8 in the other
        // test.
        hosts.publish(11800, "1.18.0", APK);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("Neue Version 1.18.0 verfügbar!", awaitStatus(login, "verfügbar"));

        // Allows install requests, so the update screen can go on to the install step.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        awaitStatus(update, "verfügbar");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The screen finishes after handing off the install, so waiting for isFinishing also
        // covers the download.
        for (int i = 0; i < 1200 && !update.isFinishing(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        Intent install = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The apk is handed over as a content uri under the app's FileProvider authority.
        assertTrue(install.getData().toString().startsWith("content://de.dallatix.mobilepark.mde.provider/"));
        File[] downloaded = update.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).listFiles();
        assertEquals(1, downloaded.length);
        assertArrayEquals(APK, Files.readAllBytes(downloaded[0].toPath()));
    }

    @Test
    public void sameVersionIsNoUpdate() throws Exception {
        // 1.17.8 with code 11708 matches the installed version, so no update is announced.
        hosts.publish(11708, "1.17.8", APK);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("Aktuelle Version installiert", awaitStatus(login, "installiert"));
    }
}
