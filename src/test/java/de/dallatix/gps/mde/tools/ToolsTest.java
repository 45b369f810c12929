/*
 * Checks helpers in Tools: Belegnummer values kept per mode in the preferences and shared when
 * mode_same is on, Ordnungswache numbers per organ, the daily backup export with pruning, and how
 * a parking result sets the dialog theme. setUp gives each test a fresh app and the app's
 * preferences.
 */
package de.dallatix.gps.mde.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.opencsv.CSVReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.List;

import de.dallatix.gps.mde.R;
import de.dallatix.gps.mde.TestApp;
import de.dallatix.gps.mde.db.Mandat;
import de.dallatix.gps.mde.db.MandatDataSource;
import de.dallatix.gps.mde.mpark.BaseParkingProvider;
import de.dallatix.gps.mde.mpark.ParkEntry;
import de.dallatix.gps.mde.mpark.ParkingRequest;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        context = TestApp.fresh();
        prefs = TestApp.prefs();
    }

    @Test
    public void belegnummerSkipsUsedNumbersAndSharesTheRangeInSameMode() {
        // Mode 0 reads belegnummer_ruhend and mode 1 reads belegnummer_kurzpark.
        prefs.edit().putString("belegnummer_ruhend", "000000000010").putString("belegnummer_kurzpark", "000000000500").commit();
        TestApp.printed(0, "000000000010");
        TestApp.printed(0, "000000000011");
        // 10 and 11 are already on printed tickets, so the search from 10 skips both and gives 12
        // without changing the stored start.
        assertEquals("000000000012", Tools.findNextBelegnummer(0, "000000000010"));
        assertEquals("000000000010", prefs.getString("belegnummer_ruhend", null));

        // nextBelegnummer only adds one, from 10 to 11, without skipping used numbers, and changes
        // mode 0 alone.
        Tools.nextBelegnummer(0, 1);
        assertEquals("000000000011", Tools.getBelegnummer(0, 1));
        assertEquals("000000000500", Tools.getBelegnummer(1, 1));

        // With mode_same on, mode 1 reads the mode 0 number. Setting mode 1 to 700 is then seen by
        // mode 0 as well and is stored under belegnummer_ui_kurzpark.
        prefs.edit().putBoolean("mode_same", true).commit();
        assertEquals("000000000011", Tools.getBelegnummer(1, 1));
        Tools.setBelegnummer(1, "000000000700");
        assertEquals("000000000700", Tools.getBelegnummer(0, 1));
        assertEquals("000000000700", prefs.getString("belegnummer_ui_kurzpark", null));
    }

    @Test
    public void ordnungswacheNumbersCountTheirIndexPerOrgan() {
        // The input is trimmed and its index padded to two digits; index 21, or no index at all,
        // gives null.
        assertEquals("4711.03", Tools.formatOwBelegnummer(" 4711.3 "));
        assertNull(Tools.formatOwBelegnummer("4711.21"));
        assertNull(Tools.formatOwBelegnummer("4711"));
        // Organ slots 1 and 2 hold the officer numbers 11 and 22, each with its own Belegnummer.
        // Officer 22 maps to slot 2, whose 200.19 advances to 200.20, while slot 1 keeps 100.01.
        prefs.edit().putString("dienstnummer_ow_1", "11").putString("dienstnummer_ow_2", "22")
                .putString("belegnummer_ow_1", "100.01").putString("belegnummer_ow_2", "200.19").commit();
        assertEquals(2, Tools.getOrdnungswachenIndex(22));
        Tools.nextBelegnummer(2, Tools.getOrdnungswachenIndex(22));
        assertEquals("200.20", Tools.getBelegnummer(2, 2));
        assertEquals("100.01", Tools.getBelegnummer(2, 1));
    }

    @Test
    public void backupExportsTheDayWithFieldsKeptOnOneLineAndDropsWhatIsOlderThan90Days() throws Exception {
        Mandat m = TestApp.printed(0, "000000000042");
        // A semicolon and a newline inside the info would each split a semicolon-separated line.
        m.setInfo("Reifen; links\nabgefahren");
        MandatDataSource.getInstance().save(m);
        Mandat old = TestApp.printed(0, "000000000007");
        // 100 days back is past the 90-day limit. 100L keeps the product in long, since
        // 8,640,000,000 ms exceeds the int range.
        old.setErstellt(new java.sql.Timestamp(System.currentTimeMillis() - 100L * 24 * 3600_000));
        MandatDataSource.getInstance().save(old);
        // An old day folder under the backup directory, which the backup must delete.
        File oldDay = new File(Consts.EXTERNAL_BACKUP, "mandate/2000.01.01");
        oldDay.mkdirs();
        new File(oldDay, "old.txt").createNewFile();

        Tools.backup();

        // Only the recent ticket remains in the database.
        assertEquals(1, de.dallatix.gps.mde.db.DatabaseHelper.getInstance(context).getReadableDatabase().rawQuery("SELECT _id FROM mandate", null).getCount());
        assertFalse(oldDay.exists());
        File dir = new File(Consts.EXTERNAL_BACKUP, "mandate/" + android.text.format.DateFormat.format("yyyy.MM.dd", new java.util.Date()));
        File file = new File(dir, Consts.getSerial(context) + "-stvo.txt");
        // With \0 as the quote character, each line splits purely on ';'. One row with the info
        // read as "Reifen, links abgefahren" shows that ';' became ',' and the newline a space,
        // and that the old ticket was not exported.
        try (CSVReader reader = new CSVReader(new InputStreamReader(new FileInputStream(file), "windows-1252"), ';', '\0', '"')) {
            List<String[]> rows = reader.readAll();
            assertEquals(1, rows.size());
            assertEquals("000000000042", rows.get(0)[0]);
            assertTrue(java.util.Arrays.asList(rows.get(0)).contains("Reifen, links abgefahren"));
        }
    }

    @Test
    public void parkingResultStateDecidesValidity() throws Exception {
        // TestParkingProvider needs no server: S-IDS2 yields one entry with status J.
        BaseParkingProvider provider = BaseParkingProvider.getInstance("TestParkingProvider", "http://127.0.0.1", context, "u", "p", "1");
        List<ParkEntry> found = provider.checkKFZExact(new ParkingRequest().region("S").lp("IDS2").behavior(ParkingRequest.Behavior.EXACT).build());
        assertEquals("J", provider.getStatus(found.get(0)));
        // A valid entry replaces the given error theme with the valid one, while an empty result
        // leaves the default that was passed in.
        assertEquals(R.style.HandypakenDialog_Valid, provider.getThemeOverride(found, R.style.HandypakenDialog_Error, 0));
        List<ParkEntry> none = provider.checkKFZExact(new ParkingRequest().region("W").lp("1").behavior(ParkingRequest.Behavior.EXACT).build());
        assertEquals(R.style.HandypakenDialog_Error, provider.getThemeOverride(none, R.style.HandypakenDialog_Error, 0));
    }
}
