/*
 * Drives the first start of a freshly installed device. The start screen forwards to the licence
 * screen, which asks a local licence server about the device serial. The tests then refuse a wrong
 * key, switch the serial source and try activation codes, and one test checks the database tables
 * and a ticket round trip. setUp gives every test a fresh app and server, tearDown stops the
 * server, and await connects background work with the main looper.
 */
package de.dallatix.gps.mde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.sql.Timestamp;
import java.util.function.BooleanSupplier;

import de.dallatix.gps.mde.db.Mandat;
import de.dallatix.gps.mde.db.MandatDataSource;
import de.dallatix.gps.mde.ui.LicenseActivity;
import stubs.LicenseServer;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    private LicenseServer licensing;
    private AcraApplication app;

    @Before
    public void setUp() throws Exception {
        // TestApp.fresh resets the process-wide database helper and sets the device ID to
        // TestApp.SERIAL, which the licence tests expect as the serial.
        app = TestApp.fresh();
        licensing = new LicenseServer();
    }

    @After
    public void tearDown() {
        // Stopping the server here frees it even when a test failed.
        licensing.stop();
    }

    /** Waits up to 60 s for the condition, ending as soon as it holds; fails when it does not. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // 1200 rounds of 50 ms give the 60 s limit. Idling the main looper on each round lets
        // callbacks posted by background threads run, since the awaited state is often set by
        // them.
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // The condition is checked once more, so a limit reached without it fails with the
        // message; the last idle runs anything posted just as the condition turned true.
        assertTrue("the awaited condition did not hold within 60 s", done.getAsBoolean());
        ShadowLooper.idleMainLooper();
    }

    /**
     * Shared opening of the licence tests: returns the licence screen once it has made its first
     * server call and its key field is enabled, which is the point from which it accepts input.
     */
    private LicenseActivity licenceScreen() throws InterruptedException {
        StartupActivity start = Robolectric.buildActivity(StartupActivity.class).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        // With no licence stored, the start screen must hand over to the licence screen and finish
        // itself; the licence screen is then built from the very intent it sent, so it gets the
        // same extras.
        assertEquals(LicenseActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(start.isFinishing());
        LicenseActivity licence = Robolectric.buildActivity(LicenseActivity.class, next).setup().get();
        await(() -> licensing.calls.size() >= 1 && licence.findViewById(R.id.editTextKey).isEnabled());
        return licence;
    }

    @Test
    public void freshDeviceShowsTheLicenceScreenAndAWrongKeyIsRefused() throws Exception {
        LicenseActivity licence = licenceScreen();
        assertEquals("Lizenz", licence.getTitle());
        // The serial field shows the device ID set by TestApp.fresh.
        assertEquals(TestApp.SERIAL, ((EditText) licence.findViewById(R.id.editTextSN)).getText().toString());
        ((EditText) licence.findViewById(R.id.editTextKey)).setText("0000-0000-0000");
        // The click is triggered directly. A refused key shows the toast and leaves license_key
        // unstored, which reads as the empty default.
        licence.onOkClick(null);
        assertEquals("Lizenz ungültig!", ShadowToast.getTextOfLatestToast());
        assertTrue(TestApp.prefs().getString("license_key", "").isEmpty());
    }

    @Test
    public void switchingTheSerialTypeAsksTheLicenceServerWhichGivesNoKey() throws Exception {
        // A managed configuration carrying deviceSerialNumber gives the screen a second serial
        // source besides the device ID.
        Bundle restrictions = new Bundle();
        restrictions.putString("deviceSerialNumber", "MDM-4711");
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(restrictions);
        LicenseActivity licence = licenceScreen();
        // Each checkbox click makes one more server call, so the awaited counts rise to 2 and then
        // 3; the key field being enabled again marks the end of each call.
        licence.findViewById(R.id.checkboxSnV1).performClick();
        await(() -> licensing.calls.size() >= 2 && licence.findViewById(R.id.editTextKey).isEnabled());
        licence.findViewById(R.id.checkboxSnV2).performClick();
        await(() -> licensing.calls.size() >= 3 && licence.findViewById(R.id.editTextKey).isEnabled());
        // The last call, after V2, carried the configured serial, and the one before it, after V1,
        // carried the device ID. The server has no key for either, so the key field stays empty.
        assertEquals("MDM-4711", licensing.calls.get(licensing.calls.size() - 1).param("Seriennummer"));
        assertEquals(TestApp.SERIAL, licensing.calls.get(licensing.calls.size() - 2).param("Seriennummer"));
        assertEquals("", ((EditText) licence.findViewById(R.id.editTextKey)).getText().toString());
        assertEquals("Geräte S/N", ((TextView) licence.findViewById(R.id.textSN)).getText().toString());
    }

    /**
     * Opens the activation dialog, enters the code, confirms it and waits until an error dialog is
     * the latest one, then returns its message. Each call makes a new input dialog the latest, so
     * an error dialog from an earlier call cannot end the wait; String.valueOf turns a missing
     * title into text instead of failing.
     */
    private String activate(LicenseActivity licence, String code) throws InterruptedException {
        licence.onActivationCodeClick(licence.findViewById(R.id.buttonActivationCode));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> "Fehler".contentEquals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void activationCodeIsRequiredAndRefusedByTheServer() throws Exception {
        LicenseActivity licence = licenceScreen();
        // The empty code gets its own message. The second code reaches the server at /api/activate
        // with the device serial and is refused.
        assertEquals("Aktivierungscode kann nicht leer sein!", activate(licence, ""));
        assertEquals("Fehler bei der Aktivierung: Aktivierungscode ist ungültig", activate(licence, "ABC-123"));
        assertEquals("/api/activate", licensing.calls.get(licensing.calls.size() - 1).path);
        assertEquals(TestApp.SERIAL, licensing.calls.get(licensing.calls.size() - 1).param("serial"));
    }

    @Test
    public void databaseHoldsTheAppTables() {
        // sqlite_master lists each table once by name, so five rows mean all five app tables
        // exist.
        try (Cursor c = de.dallatix.gps.mde.db.DatabaseHelper.getInstance(app).getReadableDatabase().rawQuery(
                "SELECT name FROM sqlite_master WHERE type = 'table' AND name IN ('mandate', 'checkpoint', 'pausen', 'tracking', 'inventur')", null)) {
            assertEquals(5, c.getCount());
        }
        Mandat m = new Mandat();
        m.setType(1);
        m.setStatus("VOR");
        m.setKennzeichen("123AB");
        m.setErstellt(new Timestamp(System.currentTimeMillis()));
        m.setBrzBis(new Timestamp(System.currentTimeMillis()));
        // save returns the stored ticket with its new row ID. SQLite insert returns -1 on failure,
        // so a real ID plus reading the plate back shows the row was written.
        long id = MandatDataSource.getInstance().save(m).getID();
        assertNotEquals(-1, id);
        assertEquals("123AB", MandatDataSource.getInstance().get(id, de.dallatix.gps.mde.db.BaseDataResolver.getInstance()).getKennzeichen());
    }
}
