/*
 * Checks that parking vouchers entered in ParkscheinListActivity are refused while fields are
 * empty, kept with the saved Vormerkung and written to the KPZ backup file. The voucher screen is
 * started for a result from the main screen and driven through its click handlers. Its result is
 * fed back by hand before the Vormerkung is saved, and Tools.backup then writes the export that is
 * read back as CSV.
 */
package de.dallatix.gps.mde.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.view.ViewGroup;
import android.widget.EditText;

import com.opencsv.CSVReader;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

import de.dallatix.gps.mde.R;
import de.dallatix.gps.mde.TestApp;
import de.dallatix.gps.mde.db.DatabaseHelper;
import de.dallatix.gps.mde.tools.Consts;
import de.dallatix.gps.mde.tools.Tools;

@RunWith(RobolectricTestRunner.class)
public class ParkscheinListTest {

    @Before
    public void setUp() {
        TestApp.fresh();
        VormerkungTest.dutyBaseData();
        TestApp.prefs().edit().putBoolean("ui_parkscheine", true).putString("export_format", "ParkscheinExportFormat").commit();
    }

    @Test
    public void checkedVouchersAreStoredAndExported() throws Exception {
        MainActivity main = VormerkungTest.mainIn(1);
        main.findViewById(R.id.buttonParkscheine).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        ParkscheinListActivity vouchers = Robolectric.buildActivity(ParkscheinListActivity.class, started.intent).setup().get();
        vouchers.onAddClick(null);
        // onAddClick adds a row to scrollContainer, and the test keeps that first row to fill in
        // later.
        ViewGroup row = (ViewGroup) ((ViewGroup) vouchers.findViewById(R.id.scrollContainer)).getChildAt(0);
        vouchers.onSaveClick(null);
        // Saving with empty fields is refused with a toast, and the screen stays open.
        assertEquals("Leere Pflichtfelder", ShadowToast.getTextOfLatestToast());
        assertFalse(vouchers.isFinishing());

        ((EditText) row.findViewById(R.id.editNummer)).setText("4711");
        ((EditText) row.findViewById(R.id.editVon)).setText("0930");
        ((EditText) row.findViewById(R.id.editBis)).setText("1030");
        ((EditText) row.findViewById(R.id.editBeanstandung)).setText("abgelaufen");
        vouchers.onSaveClick(null);
        assertTrue(vouchers.isFinishing());
        // The result is handed back to MainActivity by hand, since Robolectric does not deliver
        // it.
        shadowOf(main).receiveResult(started.intent, shadowOf(vouchers).getResultCode(), shadowOf(vouchers).getResultIntent());

        VormerkungTest.fillVormerkung(main, "W", "123AB");
        shadowOf(main).clickMenuItem(R.id.menu_save);
        ShadowLooper.idleMainLooper();
        try (Cursor c = DatabaseHelper.getInstance(main).getReadableDatabase().rawQuery("SELECT parkscheine FROM mandate", null)) {
            assertTrue(c.moveToFirst());
            // Von 0930 is stored as beginn 09:30, with the colon added.
            assertEquals("09:30", new JSONArray(c.getString(0)).getJSONObject(0).getString("beginn"));
        }

        Tools.backup();
        // The backup path is made from a folder named after today's date, the device serial and
        // the suffix -kpz.txt.
        File backup = new File(Consts.EXTERNAL_BACKUP, "mandate/" + android.text.format.DateFormat.format("yyyy.MM.dd", new java.util.Date()) + "/" + Consts.getSerial(main) + "-kpz.txt");
        // The file is read as windows-1252 with ';' between fields, '\0' as the quote character
        // and '"' as the escape character.
        try (CSVReader reader = new CSVReader(new InputStreamReader(new FileInputStream(backup), "windows-1252"), ';', '\0', '"')) {
            List<String> row0 = Arrays.asList(reader.readNext());
            int slot = row0.indexOf("4711");
            // The voucher's fields sit together in the row: 1 comes just before the number, then
            // 4711, 09:30, 10:30 and the complaint, so the sublist runs from one field before the
            // number to three after it.
            assertEquals(Arrays.asList("1", "4711", "09:30", "10:30", "abgelaufen"), row0.subList(slot - 1, slot + 4));
        }
    }
}
