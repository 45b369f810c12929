/*
 * Runs MainActivity in parking-machine mode from the scan button to the stored record. The scan
 * button starts CustomScannerActivity for a result, and the returned "SCAN_RESULT" fills the input
 * field. Saving writes one row into the tracking table, schedules TrackingSyncJobService and
 * clears the field.
 */
package de.dallatix.gps.mde.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import de.dallatix.gps.mde.R;
import de.dallatix.gps.mde.TestApp;
import de.dallatix.gps.mde.db.DatabaseHelper;
import de.dallatix.gps.mde.db.TrackingSyncJobService;

@RunWith(RobolectricTestRunner.class)
public class AutomatenTest {

    @Test
    public void scannedMachineIsRecordedAndItsUploadScheduled() {
        TestApp.fresh();
        // Turns off the traffic and kpz modes and turns on only the parking-machine mode, on duty
        // as 1234, which is later read back as the row's dienstnummer.
        TestApp.prefs().edit().putBoolean("mode_stvo", false).putBoolean("mode_kpz", false).putBoolean("mode_parkautomat", true)
                .putBoolean("im_dienst", true).putString("dienstnummer", "1234").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Work posted during activity setup has to run before the first click.
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.buttonScanCode).performClick();
        ShadowActivity.IntentForResult scanner = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CustomScannerActivity.class.getName(), scanner.intent.getComponent().getClassName());
        // the camera reads the machine's code; the scanner screen returns it
        shadowOf(main).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "AUTOMAT-17"));
        assertEquals("AUTOMAT-17", ((EditText) main.findViewById(R.id.editInput)).getText().toString());
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.buttonSave).performClick();

        // type "S", the scanned text and the officer number make up the row, and synced is still 0
        // because the upload was only scheduled.
        try (Cursor c = DatabaseHelper.getInstance(main).getReadableDatabase().rawQuery("SELECT type, wert, dienstnummer, synced FROM tracking", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("S", c.getString(0));
            assertEquals("AUTOMAT-17", c.getString(1));
            assertEquals(1234, c.getInt(2));
            assertEquals(0, c.getInt(3));
        }
        // Sets the flag if any pending job targets TrackingSyncJobService. Other pending jobs do
        // not matter.
        boolean scheduled = false;
        for (JobInfo job : ((JobScheduler) main.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
            scheduled |= job.getService().getClassName().equals(TrackingSyncJobService.class.getName());
        }
        assertTrue(scheduled);
        // After a successful save the input field is expected to be empty again.
        assertEquals("", ((EditText) main.findViewById(R.id.editInput)).getText().toString());
    }
}
