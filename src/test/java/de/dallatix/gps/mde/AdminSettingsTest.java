/*
 * Drives the admin settings screen under Robolectric, starting each test from TestApp.fresh().
 * Results are read from stored preferences, the alarm armed for the auto start, started activities
 * and toasts. Log sending is checked against a BackOffice stub that records the files it receives,
 * and settings import is checked by feeding it a preference-style XML file.
 */
package de.dallatix.gps.mde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import de.dallatix.gps.mde.tools.Logger;

import stubs.BackOffice;

@RunWith(RobolectricTestRunner.class)
public class AdminSettingsTest {

    @Before
    public void setUp() {
        TestApp.fresh();
    }

    /**
     * Opens the screen, answers the password dialog it shows by typing into the dialog's view (an
     * EditText) and confirming, and returns the activity, which is then either unlocked or
     * finishing.
     */
    private AdminSettingsActivity enter(String password) {
        AdminSettingsActivity admin = Robolectric.buildActivity(AdminSettingsActivity.class).setup().get();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText(password);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work the click posted to the main looper before the caller asserts.
        ShadowLooper.idleMainLooper();
        return admin;
    }

    @Test
    public void wrongPasswordIsRefused() {
        // 0000 is rejected: the screen shows the toast and closes itself.
        AdminSettingsActivity admin = enter("0000");
        assertEquals("Falsches Passwort", ShadowToast.getTextOfLatestToast());
        assertTrue(admin.isFinishing());
    }

    @Test
    public void settingChangedOnTheScreenIsStoredAndTheAppRestarts() {
        assertFalse(TestApp.prefs().getBoolean("mode_inventur", false));
        AdminSettingsActivity admin = enter("1234");
        @SuppressWarnings("deprecation") Preference inventur = admin.findPreference("mode_inventur");
        ListAdapter rows = admin.getListView().getAdapter();
        // Finds the preference's row by identity among the adapter's rows and clicks it as a user
        // would; the next assertion shows that the click stored true.
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == inventur) shadowOf(admin.getListView()).performItemClick(i);
        }
        assertTrue(TestApp.prefs().getBoolean("mode_inventur", false));
        // Written straight to the preferences; leaving with back is expected to arm the auto start
        // from this value and relaunch StartupActivity.
        TestApp.prefs().edit().putString("auto_sync_time", "07:10").commit();

        admin.onBackPressed();
        assertEquals("07:10", armedAutoStart());
        Intent restart = shadowOf(admin).getNextStartedActivity();
        assertEquals(StartupActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(admin.isFinishing());
    }

    /** The time of day the auto start's alarm is armed for. */
    private static String armedAutoStart() {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // Formats the trigger time in the JVM's default time zone, so a 07:10 local alarm gives
        // "07:10"; null means no alarm is scheduled.
        return alarm == null ? null : new SimpleDateFormat("HH:mm").format(new Date(alarm.getTriggerAtMs()));
    }

    private static String sendLogs() throws InterruptedException {
        AdminSettingsActivity send = Robolectric.buildActivity(AdminSettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AdminSettingsActivity.class).putExtra("action", "send-logs")).setup().get();
        // Polls at most 1200 times with 50 ms sleeps, about 60 seconds, idling the main looper
        // each round so the activity can finish.
        for (int i = 0; i < 1200 && !send.isFinishing(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("sending the logs did not end", send.isFinishing());
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void logFilesAreSentToTheBackOfficeWithTheirContent() throws Exception {
        File dir = Logger.getCurrentFile().getParentFile();
        Files.write(new File(dir, TestApp.SERIAL + "_010126_080000_log.txt").toPath(), "Dienstbeginn\n".getBytes(StandardCharsets.UTF_8));
        BackOffice office = TestApp.backOffice();
        try {
            // The list is taken before sending, so every file present at that moment is expected;
            // for example, 2 files give "2 Log-Dateien gesendet".
            File[] logs = dir.listFiles();
            assertEquals(logs.length + " Log-Dateien gesendet", sendLogs());
            assertEquals(logs.length, office.files.size());
            for (File log : logs) {
                byte[] content = Files.readAllBytes(log.toPath());
                // Each file must arrive with the same name and byte-for-byte the same content.
                assertTrue(log.getName(), office.files.stream().anyMatch(part -> part.fileName.equals(log.getName())
                        && Arrays.equals(part.bytes, content)));
            }

            // With no registered devices the stub refuses the upload; the screen shows the
            // server's error text, and the stub's log list holds exactly one entry.
            office.devices.clear();
            assertEquals("Fehler beim Senden: ERROR: Gerät nicht freigeschaltet", sendLogs());
            assertEquals(1, office.logs.size());
        } finally {
            office.stop();
        }
    }

    @Test
    public void settingsFileIsReadWithItsTypes() throws Exception {
        File xml = new File(RuntimeEnvironment.getApplication().getCacheDir(), "mobilepark.xml");
        // Uses the XML layout of Android's SharedPreferences files, with string, boolean, int and
        // string-set entries, so the parsing of each type is checked.
        Files.write(xml.toPath(), ("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n"
                + "    <string name=\"sync_server\">http://office.example/api/</string>\n"
                + "    <boolean name=\"mode_mpark\" value=\"true\" />\n"
                + "    <int name=\"selected_navigation_item\" value=\"2\" />\n"
                + "    <set name=\"zones\"><string>5</string><string>7</string></set>\n"
                + "    <string name=\"auto_sync_time\">05:45</string>\n"
                + "</map>\n").getBytes(StandardCharsets.UTF_8));
        // The checks after a successful import read each value back with its own type and find the
        // alarm armed for the imported 05:45.
        assertTrue(AdminSettingsActivity.importSettings(RuntimeEnvironment.getApplication(), xml, true));
        assertEquals("http://office.example/api/", TestApp.prefs().getString("sync_server", null));
        assertTrue(TestApp.prefs().getBoolean("mode_mpark", false));
        assertEquals(2, TestApp.prefs().getInt("selected_navigation_item", 0));
        assertEquals(2, TestApp.prefs().getStringSet("zones", null).size());
        assertEquals("05:45", armedAutoStart());

        // A missing file is reported as false.
        assertFalse(AdminSettingsActivity.importSettings(RuntimeEnvironment.getApplication(), new File(xml.getParent(), "missing.xml"), true));
    }
}
