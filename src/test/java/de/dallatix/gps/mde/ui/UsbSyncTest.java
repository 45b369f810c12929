/*
 * Runs a USB sync end to end while a background thread plays the office PC on the app's external
 * files folder. The test seeds import/ with a base-data text file and a settings XML, then runs a
 * mandate sync twice. Each PC thread is started before its sync and joined after it, so the two
 * overlap and the sync's wait on export/transfer.dat gets answered. Between the runs the login
 * screen's count of untransferred mandates is checked. The end state checked is the file text read
 * by the first run, the export file gone, the mandate flagged exported, and the imported base data
 * and preference.
 */
package de.dallatix.gps.mde.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import de.dallatix.gps.mde.R;
import de.dallatix.gps.mde.TestApp;
import de.dallatix.gps.mde.db.BaseDataResolver;
import de.dallatix.gps.mde.db.Mandat;

/** USB sync: the test plays the office PC on the device's export/ and import/ folders. */
@RunWith(RobolectricTestRunner.class)
public class UsbSyncTest {

    /** The office PC: waits for transfer.dat, takes the merged mandate file, may leave cleanup.dat, releases the device. */
    private static Thread pc(File files, boolean cleanup, AtomicReference<String> taken) {
        // The thread polls for export/transfer.dat every 25 ms, at most 400 times (about 10 s),
        // then reads the merged file whether or not the marker came. Any exception text is stored
        // in taken, so the final assertion message shows it.
        Thread pc = new Thread(() -> {
            File marker = new File(files, "export/transfer.dat");
            try {
                for (int i = 0; i < 400 && !marker.exists(); i++) Thread.sleep(25);
                taken.set(new String(Files.readAllBytes(new File(files, "export/ExampleMandate.txt").toPath()), "windows-1252"));
                // cleanup.dat is created before the marker is deleted below, so it already exists
                // once transfer.dat is gone.
                if (cleanup) new File(files, "export/cleanup.dat").createNewFile();
            } catch (Exception e) {
                taken.set(e.toString());
            }
            // Deleting the marker sits outside the try, so it is attempted on success and on
            // failure alike.
            marker.delete();
        });
        pc.start();
        return pc;
    }

    @Test
    public void exportWaitsForThePcWhichTakesTheFilesAndLeavesBaseData() throws Exception {
        TestApp.fresh();
        TestApp.prefs().edit().putString("sync_method", "usb").commit();
        Mandat m = WebSyncTest.ticket("000000000042", 1234);
        File files = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        File imports = new File(files, "import");
        imports.mkdirs();
        // The base-data line is written in ISO-8859-1 with CRLF. Its first field 1234 is the key
        // the final assertion looks up, and its second field comes back as col_0.
        Files.write(new File(imports, "Wachorgane.txt").toPath(), "1234;Max Muster;;\r\n".getBytes(StandardCharsets.ISO_8859_1));
        // This settings XML sets mode_inventur to true, which the last assertion expects to find
        // in the preferences after the sync.
        Files.write(new File(imports, "mobilepark.xml").toPath(),
                "<map>\n    <boolean name=\"mode_inventur\" value=\"true\" />\n</map>\n".getBytes(StandardCharsets.UTF_8));

        // first the office PC only copies the merged mandate file: the login screen counts it as not yet taken
        AtomicReference<String> taken = new AtomicReference<>();
        // First PC run: no cleanup request, and taken keeps the file text for the check at the
        // end.
        Thread pc = pc(files, false, taken);
        // This syncs base data and mandates and polls up to 60 s (see WebSyncTest.sync). The 10 s
        // join below matches the thread's own 400 × 25 ms wait.
        WebSyncTest.sync(true, true, SyncActivity.ACTION_LOGIN);
        pc.join(10_000);
        // The preference is written before LoginActivity is built so that its setup already sees
        // it.
        TestApp.prefs().edit().putBoolean("ui_export_count", true).commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("1 Mandat noch nicht übertragen!", ((TextView) login.findViewById(R.id.textExportCount)).getText().toString());
        // then it asks for the clean-up
        pc = pc(files, true, new AtomicReference<>());
        // Base data was imported by the first run, so only mandates are synced now.
        WebSyncTest.sync(false, true, SyncActivity.ACTION_LOGIN);
        pc.join(10_000);

        // The value itself is the failure message, so an exception text stored by the thread shows
        // up directly.
        assertTrue(String.valueOf(taken.get()), taken.get().startsWith("000000000042;"));
        assertFalse(new File(files, "export/ExampleMandate.txt").exists());
        assertTrue(WebSyncTest.exported(m));
        assertEquals("Max Muster", BaseDataResolver.getInstance().getData("Wachorgane", 1234, "col_0"));
        assertTrue(TestApp.prefs().getBoolean("mode_inventur", false));
    }
}
