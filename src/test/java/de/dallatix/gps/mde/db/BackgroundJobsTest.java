/*
 * Runs the app's background upload jobs the way the job scheduler would, against a local back
 * office that setUp configures for web sync. A test lets the app schedule a job; run then finds
 * its pending entry, starts the service and waits for it to finish. The test then checks what
 * reached the back office and what changed in the database or on disk. tearDown stops the back
 * office after every test.
 */
package de.dallatix.gps.mde.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import de.dallatix.gps.mde.TestApp;
import de.dallatix.gps.mde.tools.MetricJobService;
import de.dallatix.gps.mde.tools.Tools;
import de.dallatix.gps.mde.ui.LoginActivity;
import de.dallatix.gps.mde.ui.MainActivity;
import de.dallatix.gps.mde.ui.VormerkungTest;
import stubs.BackOffice;
import stubs.ServiceHosts;

/** The background uploads, run as the job scheduler runs the jobs the app scheduled. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    private BackOffice office;

    @Before
    public void setUp() throws Exception {
        TestApp.fresh();
        // backOffice registers TestApp.SERIAL as a known device and stores sync_method and
        // sync_server in the preferences, which the jobs read.
        office = TestApp.backOffice();
    }

    @After
    public void tearDown() {
        office.stop();
    }

    /** Runs the pending job of the service to its end; false if it asks to be rescheduled. */
    private static boolean run(Class<? extends JobService> service) throws InterruptedException {
        // Finds the app's pending job for this service class. get throws if the app scheduled
        // none, so each test must cause the scheduling first. The parameters carry only the job's
        // own ID and extras.
        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo info = scheduler.getAllPendingJobs().stream().filter(j -> j.getService().getClassName().equals(service.getName())).findFirst().get();
        JobService job = Robolectric.setupService(service);
        job.onStartJob(new JobParameters(null, null, info.getId(), info.getExtras(), null, null, 0, false, false, false, null, null, null));
        // Polls for up to 60 s (1200 × 50 ms), idling the main looper so work the job posts there
        // can run; the shadow records when the job reports itself finished.
        for (int i = 0; i < 1200 && !shadowOf(job).getIsJobFinished(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(shadowOf(job).getIsJobFinished());
        // true means the job finished without asking to be rescheduled.
        return !shadowOf(job).getIsRescheduleNeeded();
    }

    private static int count(String sql) {
        // try-with-resources closes the cursor once it has been counted.
        try (Cursor c = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(sql, null)) {
            return c.getCount();
        }
    }

    @Test
    public void ticketLeftForTheListIsUploadedInTheBackground() throws Exception {
        // Officer base data and a main screen in mode 0 are set up before the ticket is handed to
        // the list.
        VormerkungTest.dutyBaseData();
        MainActivity main = VormerkungTest.mainIn(0);
        Mandat m = TestApp.printed(0, "000000000042");
        m.setDienstnummer(1234);
        File pictures = main.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // Both photo names start with the ticket number 000000000042, but only own follows it
        // directly with A. The other name belongs to ticket 0000000000421, so the test separates
        // an exact match from a prefix match.
        File own = new File(pictures, "000000000042A.jpg"), other = new File(pictures, "0000000000421A.jpg");
        assertTrue(own.createNewFile() && other.createNewFile());
        // By this point the upload job must be pending, or run fails.
        main.showListFragment(MandatDataSource.getInstance().save(m));
        assertTrue(run(ErfassungSyncJobService.class));
        assertEquals("000000000042", office.mandates.get(0).get("AnzeigeNummer"));
        // After the upload the ticket is marked exported and its own photo is deleted.
        assertEquals(1, count("SELECT _id FROM mandate WHERE exported = 1"));
        assertFalse(own.exists());
        assertTrue("the photo of another ticket stays", other.exists());
    }

    @Test
    public void trackingEntriesAreUploadedAndSkippedWithoutServer() throws Exception {
        // With an empty sync_server the job still finishes successfully and marks the entry synced
        // without sending it, so the back office later holds only data_on.
        TestApp.prefs().edit().putString("sync_server", "").commit();
        TrackingDataSource.getInstance().createEventEntry("data_off");
        Tools.scheduleSyncJob(RuntimeEnvironment.getApplication(), TrackingSyncJobService.class);
        assertTrue(run(TrackingSyncJobService.class));
        assertEquals(0, count("SELECT _id FROM tracking WHERE synced = 0"));

        // Nothing is scheduled again before this second run, so the job must still be pending.
        TestApp.prefs().edit().putString("sync_server", office.url()).commit();
        TrackingDataSource.getInstance().createEventEntry("data_on");
        assertTrue(run(TrackingSyncJobService.class));
        assertEquals(1, office.tracking.size());
        assertEquals("data_on", office.tracking.get(0).get("Wert"));
        assertEquals(0, count("SELECT _id FROM tracking WHERE synced = 0"));
    }

    @Test
    public void loginScreenChecksInAtTheMetricsServer() throws Exception {
        // ServiceHosts answers for the metrics server and records each check-in.
        ServiceHosts hosts = new ServiceHosts();
        try {
            Robolectric.buildActivity(LoginActivity.class).setup();
            // The check-in carries the serial and the sync method web set in setUp.
            assertTrue(run(MetricJobService.class));
            assertEquals(TestApp.SERIAL, hosts.checkins.get(0).param("Seriennummer"));
            assertEquals("web", hosts.checkins.get(0).param("sync_method"));
        } finally {
            // Stopping in finally frees the hosts even when an assertion fails.
            hosts.stop();
        }
    }
}
