/*
 * Checks break handling for an Ordnungswache duty: a login with breaks switched on schedules a
 * break alarm, the break screen records break rows, a backup file holds them, and a connectivity
 * broadcast sends them to a break-time service. NATIVE graphics mode draws the break button's icon
 * into real pixels, which the test inspects. Background work is awaited by polling with short
 * sleeps, and ServiceHosts receives the uploaded entries.
 */
package de.dallatix.gps.mde.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import de.dallatix.gps.mde.R;
import de.dallatix.gps.mde.TestApp;
import de.dallatix.gps.mde.db.DatabaseHelper;
import de.dallatix.gps.mde.db.PausenDataSource;
import de.dallatix.gps.mde.tools.Consts;
import de.dallatix.gps.mde.widget.StatusBarView;
import stubs.ServiceHosts;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PausenTest {

    @Before
    public void setUp() {
        TestApp.fresh();
        TestApp.baseData("Wachorgane", "1234;Max Muster;;", "5678;Eva Beispiel;;");
        TestApp.baseData("Rayone", "1;12;Zentrum;KPZ");
        // warn_pause_start and warn_pause_ende cover the whole day, 00:00 to 23:59, so the test
        // does not depend on the time of day it runs.
        TestApp.prefs().edit().putString("mode_login", "1").putBoolean("mode_pause", true)
                .putString("warn_pause_start", "00:00").putString("warn_pause_ende", "23:59").commit();
    }

    /**
     * Each pass sets the value and then fires the focus-loss listener, so each value is entered
     * twice, as the login demands.
     */
    private static void enterTwice(LoginActivityOrdnungswache login, int id, String value) {
        EditText field = login.findViewById(id);
        for (int i = 0; i < 2; i++) {
            field.setText(value);
            field.getOnFocusChangeListener().onFocusChange(field, false);
        }
    }

    /**
     * Rows come back in insert order; column 2 is the end time and column 3 the done flag.
     */
    private static Cursor pausen(Context c) {
        return DatabaseHelper.getInstance(c).getReadableDatabase().rawQuery("SELECT dienstnummer, zeit_begin, zeit_ende, done FROM pausen ORDER BY _id", null);
    }

    @Test
    public void loginWithBreakTimesArmsTheBreakWarningAndBreaksAreRecorded() throws Exception {
        // Before any break is stored, the last entry has time 0.
        assertEquals("no entry yet: the last one lies long past", 0, PausenDataSource.getInstance().getLastEntry().getTime());
        LoginActivityOrdnungswache login = Robolectric.buildActivity(LoginActivityOrdnungswache.class).setup().get();
        enterTwice(login, R.id.editTextDN1, "1234");
        enterTwice(login, R.id.editTextDN2, "5678");
        enterTwice(login, R.id.editTextRayon, "12");
        enterTwice(login, R.id.editTextBelegnummerOrgan1, "300.1");
        enterTwice(login, R.id.editTextBelegnummerOrgan2, "400.1");
        login.findViewById(R.id.radioDienstG).performClick();
        shadowOf(login).clickMenuItem(R.id.menu_login);
        assertTrue(TestApp.prefs().getBoolean("im_dienst", false));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) login.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(StatusBarView.PauseAlertReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // The alarm is due exactly six hours, 21,600,000 ms, after the stored duty start.
        long sixHours = alarm.getTriggerAtMs() - TestApp.prefs().getLong("dienstbegin", 0);
        assertEquals(6 * 3600_000L, sixHours);

        // the break screen (the main screen does not offer it: the code switches it off there)
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PauseFragment pause = PauseFragment.newInstance();
        // commitNow shows the fragment at once, so its button can be used without idling.
        main.getFragmentManager().beginTransaction().replace(R.id.container, pause).commitNow();
        // The first click starts a break and the second ends it; the button stays disabled while a
        // click's work runs, so awaitEnabled waits in between.
        pause.onButtonClick();
        awaitEnabled(main);
        pause.onButtonClick();
        awaitEnabled(main);
        Bitmap icon = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.btnPause)).getDrawable()).getBitmap();
        // An icon that is wider on the left than on the right has more opaque pixels at a quarter
        // of the width than at three quarters, and the idle icon must show that shape.
        assertTrue("the idle play icon points right", inked(icon, icon.getWidth() / 4) > inked(icon, icon.getWidth() * 3 / 4));
        int done = 0, ended = 0;
        try (Cursor c = pausen(main)) {
            while (c.moveToNext()) {
                done += c.getInt(3);
                if (!c.getString(2).startsWith("1970")) ended++;
            }
        }
        // login entry, the open and the finished rows of both organs
        assertEquals(2, ended);
        File backup = new File(Consts.EXTERNAL_BACKUP, "pausenzeiten/" + android.text.format.DateFormat.format("yyyy.MM.dd", new java.util.Date())
                + "/" + Consts.getSerial(main) + "-pausenzeiten.txt");
        // The break backup sits in a folder named after today's date, under the device serial, and
        // is read as windows-1252; it must contain the first organ's Dienstnummer.
        assertTrue(new String(Files.readAllBytes(backup.toPath()), "windows-1252").contains("1234"));

        // a connection coming up sends the entries to the break-time API
        ServiceHosts hosts = new ServiceHosts();
        try {
            // the login's own break sync may still be in its request: its end is awaited first
            for (int i = 0; i < 1200 && PausenDataSource.isSyncing; i++) Thread.sleep(50);
            assertFalse("the login's break sync did not end", PausenDataSource.isSyncing);
            main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // the status bar posts its sync 10 s after the broadcast
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            // The upload finishes off the main thread, so the test polls until no row has synced =
            // 0.
            for (int i = 0; i < 1200 && unsynced(main) > 0; i++) Thread.sleep(50);
            assertEquals(0, unsynced(main));
            // At least three entries reach the service, and one of them holds 1234 in its fourth
            // field and 1 in its fifth.
            assertTrue(hosts.pauses.size() >= 3);
            assertTrue(hosts.pauses.stream().anyMatch(entry -> entry.get(3).equals("1234") && entry.get(4).equals("1")));
        } finally {
            hosts.stop();
        }
    }

    /**
     * Polls up to 600 times at 100 ms, about a minute, and idles the main looper each time so the
     * work that enables the button again can finish.
     */
    private static void awaitEnabled(MainActivity main) throws InterruptedException {
        for (int i = 0; i < 600 && !main.findViewById(R.id.btnPause).isEnabled(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("the break button is enabled again", main.findViewById(R.id.btnPause).isEnabled());
    }

    /** The opaque pixels in column x of the icon. */
    private static int inked(Bitmap icon, int x) {
        int n = 0;
        for (int y = 0; y < icon.getHeight(); y++) if (Color.alpha(icon.getPixel(x, y)) > 0) n++;
        return n;
    }

    /**
     * Counts the break rows still marked synced = 0, which drops to 0 once the upload has marked
     * them all.
     */
    private static int unsynced(Context c) {
        try (Cursor cursor = DatabaseHelper.getInstance(c).getReadableDatabase().rawQuery("SELECT _id FROM pausen WHERE synced = 0", null)) {
            return cursor.getCount();
        }
    }
}
