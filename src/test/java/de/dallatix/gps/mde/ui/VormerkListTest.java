/*
 * Tests the list of pending Vormerkungen on the main screen. setUp stores two of them in type 0
 * with 10 and 20 minutes left, writes copy and search options, opens MainActivity and takes the
 * VormerkListFragment from the container. choose fakes a context-menu pick by handing the fragment
 * a RoboMenuItem whose menu info points at one row. The menu ids 0 to 3 are plain numbers; per the
 * tests they mean edit, to mandate, copy and delete. status reads a row's status column straight
 * from the database, so a soft delete can be seen even after the row leaves the list.
 */
package de.dallatix.gps.mde.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.view.ContextMenu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.sql.Timestamp;

import de.dallatix.gps.mde.R;
import de.dallatix.gps.mde.TestApp;
import de.dallatix.gps.mde.db.DatabaseHelper;
import de.dallatix.gps.mde.db.Mandat;
import de.dallatix.gps.mde.db.MandatDataSource;

@RunWith(RobolectricTestRunner.class)
public class VormerkListTest {
    private MainActivity main;
    private VormerkListFragment list;

    /**
     * Saves a Mandat with status VOR, country A, district W, street and Tatbestand 4711. brzBis is
     * now plus minutesLeft·60000 ms, so 10 gives 600000 ms later. It returns whatever save
     * returns.
     */
    public static Mandat vormerkung(int type, String plate, int minutesLeft) {
        Mandat m = new Mandat();
        m.setType(type);
        m.setStatus("VOR");
        m.setLaenderkennzeichen("A");
        m.setPolizeilicherBezirk("W");
        m.setKennzeichen(plate);
        m.setStrasse("Hauptstraße");
        m.setTatbestandVSTVID(4711);
        m.setErstellt(new Timestamp(System.currentTimeMillis()));
        // The L suffix makes the product long; in int arithmetic minutesLeft above 35791 would
        // overflow.
        m.setBrzBis(new Timestamp(System.currentTimeMillis() + minutesLeft * 60_000L));
        return MandatDataSource.getInstance().save(m);
    }

    @Before
    public void setUp() {
        TestApp.fresh();
        VormerkungTest.dutyBaseData();
        vormerkung(0, "111AA", 10);
        vormerkung(0, "222BB", 20);
        // These preferences are written before MainActivity is built so they are in place during
        // its setup.
        TestApp.prefs().edit().putInt("modeRuhend", 0).putBoolean("ui_copy", true).putBoolean("ui_search", true).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs pending main-looper work, such as a committed fragment transaction, before the
        // container is queried.
        ShadowLooper.idleMainLooper();
        list = (VormerkListFragment) main.getFragmentManager().findFragmentById(R.id.container);
    }

    private ListView rows() {
        return list.getListView();
    }

    private void choose(int menuId, int position) {
        // The row view is null; only the position and the row id are given. The id comes from the
        // adapter, so the fragment sees the same id a real long-press would give.
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, rows().getAdapter().getItemId(position));
        // The anonymous subclass supplies the menu info that the fragment reads to find the chosen
        // row.
        list.onContextItemSelected(new RoboMenuItem(menuId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        ShadowLooper.idleMainLooper();
    }

    private String status(long id) {
        // The id is spliced into the SQL and comes from the adapter. moveToFirst is not checked,
        // so a missing row throws at getString.
        try (Cursor c = DatabaseHelper.getInstance(main).getReadableDatabase().rawQuery("SELECT status FROM mandate WHERE _id = " + id, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    @Test
    public void openRowsShowTheirRemainingTime() {
        assertEquals(2, rows().getAdapter().getCount());
        View first = rows().getAdapter().getView(0, null, rows());
        assertEquals("A W111AA", ((TextView) first.findViewById(R.id.textPerson)).getText().toString());
        // The first row is the 10-minute entry. Depending on the seconds elapsed since setUp it
        // shows 00:10:ss or 00:09:ss, and the pattern accepts both.
        assertTrue(((TextView) first.findViewById(R.id.textRestzeit)).getText().toString().matches("00:(09|10):\\d\\d"));
    }

    @Test
    public void deleteCancelsTheVormerkungSoftly() {
        long id = rows().getAdapter().getItemId(0);
        // Menu id 3 opens a confirmation dialog; its positive button confirms the delete.
        choose(3, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The row stays in the table with status VORSTORNO but no longer counts in the list.
        assertEquals("VORSTORNO", status(id));
        assertEquals(1, rows().getAdapter().getCount());
    }

    @Test
    public void editAndToMandatOpenTheirScreens() {
        choose(0, 0);
        assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof VormerkEditFragment);
        // Back plus showListFragment returns to the list, and the idle attaches it before the
        // second pick uses rows().
        main.onBackPressed();
        main.showListFragment();
        ShadowLooper.idleMainLooper();
        choose(1, 1);
        assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof MandatEditFragment);
    }

    @Test
    public void copyMakesANewVormerkungInTheOtherMode() {
        // Copy opens a dialog of target modes; item 0 is picked. The new type 1 row keeps status
        // VOR and plate 111AA, but its Tatbestand is 0, so it is not carried over.
        choose(2, 0);
        AlertDialog targets = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(targets).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        try (Cursor c = DatabaseHelper.getInstance(main).getReadableDatabase().rawQuery("SELECT status, kennzeichen, tatbestandVSTV FROM mandate WHERE type = 1", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("VOR", c.getString(0));
            assertEquals("111AA", c.getString(1));
            assertEquals(0, c.getInt(2));
        }
        assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof VormerkEditFragment);
    }

    @Test
    public void searchFiltersByPlate() {
        shadowOf(main).clickMenuItem(R.id.menu_search);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutSearch).getVisibility());
        EditText search = main.findViewById(R.id.editSearch);
        // Of 111AA and 222BB only 222BB contains "22", hence one row after the IME search action.
        search.setText("22");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ShadowLooper.idleMainLooper();
        assertEquals(1, rows().getAdapter().getCount());
    }
}
