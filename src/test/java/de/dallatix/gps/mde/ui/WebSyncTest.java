/*
 * Runs SyncActivity against a BackOffice object from TestApp, made fresh for each test and stopped
 * after it. sync is also used by UsbSyncTest. It builds the activity with base-data and mandate
 * flags and an action for afterwards. It then polls until the activity finishes or an alert dialog
 * appears. ticket stores a printed mandate with a service number, and exported reads its exported
 * flag. The tests cover importing base data and settings, sending a ticket with its photo, and a
 * ticket the server refuses.
 */
package de.dallatix.gps.mde.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;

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
import java.util.Arrays;

import de.dallatix.gps.mde.StartupActivity;
import de.dallatix.gps.mde.TestApp;
import de.dallatix.gps.mde.db.BaseDataResolver;
import de.dallatix.gps.mde.db.DatabaseHelper;
import de.dallatix.gps.mde.db.Mandat;
import de.dallatix.gps.mde.db.MandatDataSource;
import stubs.BackOffice;

/** Sync with sync_method=web against the back-office stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WebSyncTest {
    private BackOffice office;

    @Before
    public void setUp() throws Exception {
        TestApp.fresh();
        office = TestApp.backOffice();
    }

    @After
    public void tearDown() {
        // JUnit runs @After even when the test fails, so the office object is stopped every time.
        office.stop();
    }

    static SyncActivity sync(boolean baseData, boolean mandates, int actionAfter) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SyncActivity.class)
                .putExtra("syncBasedata", baseData).putExtra("syncMandate", mandates).putExtra("actionAfter", actionAfter);
        SyncActivity sync = Robolectric.buildActivity(SyncActivity.class, intent).setup().get();
        // 1200 × 50 ms gives the 60 s named in the assertion. The sleep gives other threads time,
        // and idling runs what they posted to the main looper.
        for (int i = 0; i < 1200 && !sync.isFinishing() && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // Either end state passes here; callers check which one it was.
        assertTrue("the sync did not end within 60 s", sync.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
        return sync;
    }

    static Mandat ticket(String belegnummer, int dienstnummer) {
        Mandat m = TestApp.printed(0, belegnummer);
        // The service number is set before saving so the stored row carries it. The saved object
        // is returned for later exported checks.
        m.setDienstnummer(dienstnummer);
        return MandatDataSource.getInstance().save(m);
    }

    static boolean exported(Mandat m) {
        try (Cursor c = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT exported FROM mandate WHERE _id = " + m.getID(), null)) {
            // Gives false both when the row is missing and when the flag is not 1.
            return c.moveToFirst() && c.getInt(0) == 1;
        }
    }

    @Test
    public void baseDataAndSettingsAreImportedFromTheServer() throws Exception {
        office.baseData.put("Rayone", Arrays.asList("1;12;Zentrum;KPZ"));
        // The server value "J" is expected to become the boolean true under mode_mpark.
        office.settings.put("mode_mpark", "J");
        office.settings.put("print_footer_text", "Magistrat");
        SyncActivity sync = sync(true, false, SyncActivity.ACTION_LOGIN);
        // With ACTION_LOGIN the finished sync starts StartupActivity with no_sync set to true.
        Intent next = shadowOf(sync).getNextStartedActivity();
        assertEquals(StartupActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("no_sync", false));
        assertEquals("Max Muster", BaseDataResolver.getInstance().getData("Wachorgane", 1234, "col_0"));
        assertEquals("Zentrum", BaseDataResolver.getInstance().getData("Rayone", 1, "col_1"));
        assertTrue(TestApp.prefs().getBoolean("mode_mpark", false));
        assertEquals("Magistrat", TestApp.prefs().getString("print_footer_text", null));
    }

    @Test
    public void endOfDutySendsTicketsWithPhotosAndMarksThemExported() throws Exception {
        Mandat m = ticket("000000000042", 1234);
        // The photo name is the ticket number plus "a.jpg", placed in the app's Pictures folder.
        File photo = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "000000000042a.jpg");
        assertTrue(photo.createNewFile());
        // the photo of another ticket whose number begins with this one's
        File other = new File(photo.getParentFile(), "0000000000421a.jpg");
        assertTrue(other.createNewFile());
        sync(false, true, SyncActivity.ACTION_DIALOG);
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(done).getMessage().toString().endsWith("1 von 1 Mandate wurden bei Dienstende übertragen!"));
        assertEquals("000000000042", office.mandates.get(0).get("AnzeigeNummer"));
        // Only the exact ticket's photo is sent, not 0000000000421a.jpg, so the match is not a
        // plain prefix test on the number.
        assertEquals(Arrays.asList("000000000042a.jpg"), office.photos);
        assertTrue(exported(m));
        // The sent photo is deleted on the device, while the other ticket's photo stays.
        assertFalse(photo.exists());
        assertTrue(other.exists());
    }

    @Test
    public void ticketTheServerRefusesIsReportedAndStaysUnexported() throws Exception {
        // The office refuses service number 9999. Its error text ends up in the final dialog,
        // nothing is recorded, and the row stays unexported.
        Mandat m = ticket("000000000043", 9999);
        sync(false, true, SyncActivity.ACTION_DIALOG);
        String shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(shown, shown.contains("ERROR: Ungültige Dienstnummer"));
        assertTrue(office.mandates.isEmpty());
        assertFalse(exported(m));
    }
}
