package de.dallatix.gps.mde.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.stream.Stream;

import de.dallatix.gps.mde.TestApp;
import de.dallatix.gps.mde.db.BaseDataResolver;
import de.dallatix.gps.mde.db.Mandat;

/** WiFi sync with the office's Windows share: the Samba share of stubs/samba on 127.0.0.1:445. */
@RunWith(RobolectricTestRunner.class)
public class ShareSyncTest {
    /**
     * Directory served as the share, taken from the stubs.share property; if the property is
     * missing, new File(null) throws and the class fails to load.
     */
    private static final File SHARE = new File(System.getProperty("stubs.share"));

    @Before
    public void setUp() throws IOException {
        // only the folders this test uses are emptied; the rest of the share stays
        for (String dir : new String[]{"stammdaten", "export/stvo", "fotos/checkpoint", "software"}) {
            if (new File(SHARE, dir).exists()) {
                // Files.walk yields a folder before its contents; reverse order deletes files
                // first, since File.delete fails on a folder that is not empty.
                try (Stream<java.nio.file.Path> old = Files.walk(new File(SHARE, dir).toPath())) {
                    old.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
                }
            }
            // Recreated so each test starts with the folder present and empty.
            new File(SHARE, dir).mkdirs();
        }
        TestApp.fresh();
        // The four folder preferences are the same paths emptied above, taken relative to the
        // share.
        TestApp.prefs().edit().putString("sync_method", "wifi").putString("wifi_ssid", "Buero")
                .putString("sync_server", "127.0.0.1/mobilepark").putString("sync_domain", "")
                .putString("sync_username", "sync").putString("sync_password", "geheim")
                .putString("sync_folder_stammdaten", "stammdaten").putString("sync_folder_export_stvo", "export/stvo")
                .putString("sync_folder_export_foto_checkpoint", "fotos/checkpoint").putString("sync_folder_software", "software").commit();
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // Reports the device as connected to Buero, the SSID set in wifi_ssid.
        WifiInfo connected = ShadowWifiInfo.newInstance();
        shadowOf(connected).setSSID("Buero");
        shadowOf(wifi).setConnectionInfo(connected);
    }

    private static String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(SHARE, path).toPath()), "windows-1252");
    }

    @Test
    public void endOfDutyPutsRecordsAndPhotosOnTheShareAndFetchesTheUpdate() throws Exception {
        // One pending ticket, receipt number 000000000042; the dialog later counts it as 1 of 1.
        Mandat m = WebSyncTest.ticket("000000000042", 1234);
        // Checkpoint photo in the local pictures folder: sync must copy it to fotos/checkpoint and
        // remove the local file.
        File photo = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "checkpoint_CP-0815_1.jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        byte[] apk = "PK update 11800".getBytes(StandardCharsets.ISO_8859_1);
        // The version number 11800 is carried only in the file name; the bytes must arrive
        // unchanged as update.apk.
        Files.write(new File(SHARE, "software/gps.mde_v11800.apk").toPath(), apk);

        WebSyncTest.sync(false, true, SyncActivity.ACTION_DIALOG);
        String shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(shown, shown.endsWith("1 von 1 Mandate wurden bei Dienstende übertragen!"));
        // Records land in ExampleMandate.txt next to a .dat file, and the first record starts with
        // the receipt number.
        assertTrue(read("export/stvo/ExampleMandate.txt").startsWith("000000000042;"));
        assertTrue(new File(SHARE, "export/stvo/ExampleMandate.dat").exists());
        assertTrue(new File(SHARE, "fotos/checkpoint/checkpoint_CP-0815_1.jpg").exists());
        assertFalse(photo.exists());
        // After a successful transfer the ticket counts as exported; the wrong-password test
        // checks the opposite.
        assertTrue(WebSyncTest.exported(m));
        File update = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk");
        assertArrayEquals(apk, Files.readAllBytes(update.toPath()));
    }

    @Test
    public void baseDataSettingsAndNoticesComeFromTheShare() throws Exception {
        // Lines are semicolon-separated with CRLF endings. The fields after key 1234 become
        // columns, so col_0 is the name.
        Files.write(new File(SHARE, "stammdaten/Wachorgane.txt").toPath(), "1234;Max Muster;;\r\n".getBytes(StandardCharsets.ISO_8859_1));
        // The first line becomes admin_password without its line ending.
        Files.write(new File(SHARE, "stammdaten/Passwort.txt").toPath(), "4711\r\n".getBytes(StandardCharsets.ISO_8859_1));
        Files.write(new File(SHARE, "stammdaten/Aktionen.txt").toPath(), "Heute Markt am Rathausplatz\r\n".getBytes(StandardCharsets.ISO_8859_1));
        // Written in the SharedPreferences XML layout; its boolean mode_mpark is expected in the
        // app's preferences after sync.
        Files.write(new File(SHARE, "stammdaten/mobilepark.xml").toPath(),
                "<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n    <boolean name=\"mode_mpark\" value=\"true\" />\n</map>\n".getBytes(StandardCharsets.UTF_8));

        WebSyncTest.sync(true, false, SyncActivity.ACTION_LOGIN);
        assertEquals("Max Muster", BaseDataResolver.getInstance().getData("Wachorgane", 1234, "col_0"));
        assertEquals("4711", TestApp.prefs().getString("admin_password", null));
        assertTrue(TestApp.prefs().getBoolean("mode_mpark", false));
        // where InfoActivity reads the notices
        File notices = new File(RuntimeEnvironment.getApplication().getFilesDir(), "import/Aktionen.txt");
        assertTrue(new String(Files.readAllBytes(notices.toPath()), StandardCharsets.ISO_8859_1).startsWith("Heute Markt"));
    }

    @Test
    public void wrongSharePasswordIsReportedAndNothingIsMarkedExported() throws Exception {
        // Only the password differs from setUp, so the failure comes from the share login.
        TestApp.prefs().edit().putString("sync_password", "falsch").commit();
        Mandat m = WebSyncTest.ticket("000000000043", 1234);
        WebSyncTest.sync(false, true, SyncActivity.ACTION_DIALOG);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().startsWith("Fehler beim Synchronisieren"));
        // A failed login leaves neither an export file nor an exported mark.
        assertFalse(new File(SHARE, "export/stvo/ExampleMandate.txt").exists());
        assertFalse(WebSyncTest.exported(m));
    }
}
