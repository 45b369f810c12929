/*
 * Runs the inventory screen of MainActivity in inventory mode for officer 1234. A start and end
 * receipt number plus the storage box or a recipient officer describe a range. Saving splits the
 * range into rows of 50 in the inventur table through InventurDataSource. The save finishes off
 * the main thread, so the tests poll rows() and report completion through a toast. The last test
 * holds the save back with an open transaction while the activity is destroyed.
 */
package de.dallatix.gps.mde.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import de.dallatix.gps.mde.R;
import de.dallatix.gps.mde.TestApp;
import de.dallatix.gps.mde.db.InventurDataSource;

@RunWith(RobolectricTestRunner.class)
public class InventurFragmentTest {
    /**
     * The controller is kept so that a test can take the activity through pause, stop and destroy.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() {
        TestApp.fresh();
        TestApp.prefs().edit().putBoolean("mode_stvo", false).putBoolean("mode_kpz", false).putBoolean("mode_inventur", true)
                .putBoolean("im_dienst", true).putString("dienstnummer", "1234").commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    private EditText field(int id) {
        return main.findViewById(id);
    }

    /**
     * Only the row count is used. The selected columns do not matter here.
     */
    private int rows() {
        try (Cursor c = InventurDataSource.getInstance().getDatabase().rawQuery("SELECT beleg_start, beleg_end, ausgabe_von, ausgabe_an FROM inventur ORDER BY beleg_start", null)) {
            return c.getCount();
        }
    }

    @Test
    public void scannedRangeOfTwoBlocksGivesTwoRows() throws Exception {
        main.findViewById(R.id.buttonScanBelegnummerStart).performClick();
        // The leading text "Block " is dropped and only the twelve digits reach the start field.
        TestApp.scan(main, "Block 100000001000");
        assertEquals("100000001000", field(R.id.editBelegnummerStart).getText().toString());
        // 1000 to 1099 is 100 numbers, which gives two blocks: 1000–1049 and 1050–1099.
        field(R.id.editBelegnummerEnd).setText("100000001099");
        ((CheckBox) main.findViewById(R.id.checkBoxLager)).setChecked(true);
        main.findViewById(R.id.buttonSave).performClick();
        // Waits up to 50 × 100 ms for the background save to write both rows.
        for (int i = 0; i < 50 && rows() < 2; i++) Thread.sleep(100);
        ShadowLooper.idleMainLooper();
        assertEquals(2, rows());
        try (Cursor c = InventurDataSource.getInstance().getDatabase().rawQuery("SELECT beleg_start, beleg_end, ausgabe_von, ausgabe_an FROM inventur ORDER BY beleg_start", null)) {
            c.moveToFirst();
            assertEquals("100000001000", c.getString(0));
            assertEquals("100000001049", c.getString(1));
            assertEquals("1234", c.getString(2));
            assertEquals("", c.getString(3));
        }
    }

    @Test
    public void rangeThatIsNoMultipleOfFiftyIsRefused() {
        // 1000 to 1040 is 41 numbers, not a multiple of 50. A recipient is given so that only the
        // range can be at fault.
        field(R.id.editBelegnummerStart).setText("100000001000");
        field(R.id.editBelegnummerEnd).setText("100000001040");
        field(R.id.editOrganNrAn).setText("4321");
        main.findViewById(R.id.buttonSave).performClick();
        assertNotNull(field(R.id.editBelegnummerEnd).getError());
        assertEquals(0, rows());
    }

    @Test
    public void screenClosedWhileALargeRangeIsSavedKeepsTheAppRunning() throws Exception {
        field(R.id.editBelegnummerStart).setText("100000001000");
        field(R.id.editBelegnummerEnd).setText("100000001099");
        ((CheckBox) main.findViewById(R.id.checkBoxLager)).setChecked(true);
        // Collects exceptions that go uncaught on any thread. The previous handler is put back in
        // the finally block.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        SQLiteDatabase db = InventurDataSource.getInstance().getDatabase();
        try {
            // the open transaction holds the background save back until the screen is gone
            db.beginTransaction();
            main.findViewById(R.id.buttonSave).performClick();
            // The activity is destroyed while the background save is still waiting on the
            // database.
            controller.pause().stop().destroy();
            // Ending the transaction without marking it successful writes nothing and releases the
            // database for the waiting save.
            db.endTransaction();
            // Waits up to 200 × 50 ms for either a crash or the toast that reports both rows.
            for (int i = 0; i < 200 && crashes.isEmpty() && !"2 Einträge wurden gespeichert".equals(ShadowToast.getTextOfLatestToast()); i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // Comparing with "[]" prints any collected exception in the failure message.
        assertEquals("[]", crashes.toString());
        assertEquals("2 Einträge wurden gespeichert", ShadowToast.getTextOfLatestToast());
        assertEquals(2, rows());
    }
}
