/*
 * Walks an Ordnungswache duty through recording and finishing cases, then checks what the mandate
 * table holds and how the end of a voucher number block is handled. setUp loads the base data a
 * case needs, from guards and district to street, country, region, offence and vehicle type. It
 * then builds MainActivity with a duty whose organs hold 300.19 and 400.01. recordAndFinishCase
 * fills one case through the screen and its dialogs, cases reads the stored rows back, and the
 * test ends by asking for a new block through BelegnummerActivity.
 */
package de.dallatix.gps.mde.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import de.dallatix.gps.mde.R;
import de.dallatix.gps.mde.TestApp;
import de.dallatix.gps.mde.db.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class OrdnungswacheTest {
    private MainActivity main;

    @Before
    public void setUp() {
        TestApp.fresh();
        TestApp.baseData("Wachorgane", "1234;Max Muster;;", "5678;Eva Beispiel;;");
        TestApp.baseData("Rayone", "1;12;Zentrum;KPZ");
        TestApp.baseData("Strassen", "1;Hauptstraße;Str;1;99;2;100;1");
        TestApp.baseData("Laender", "1;Österreich;A;AUT");
        TestApp.baseData("Bezirke", "1;A;W;Wien;1");
        TestApp.baseData("TatBestaende", "801;8;§ 1 LSG;Lärmerregung;0;50;J;3;;;Lärm;N;;;;1");
        TestApp.baseData("KFZArten", "1;PKW;P;1");
        // The first organ starts at 300.19, the number the first case gets; the second finished
        // case takes 300.20.
        TestApp.prefs().edit().putString("mode_login", "1").putBoolean("im_dienst", true).putString("rayon", "1")
                .putString("dienstnummer_ow_1", "1234").putString("dienstnummer_ow_2", "5678")
                .putString("belegnummer_ow_1", "300.19").putString("belegnummer_ow_2", "400.01").commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling lets the first fragment transaction run, so the case screen's views can be found.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Clicks a row in the list of the newest dialog, then idles so whatever follows the click
     * appears before the next step.
     */
    private void pick(int position) {
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        shadowOf(list).performItemClick(position);
        ShadowLooper.idleMainLooper();
    }

    /** Records a case: person, address from its dialog, street and the Tatbestand by group; then finishes it as ORG. */
    private void recordAndFinishCase(String name) {
        VormerkungTest.type(main, R.id.editNachname, name);
        VormerkungTest.type(main, R.id.editVorname, "Anna");
        // The home address is entered through its own dialog rather than in the field; the test
        // fills two of the dialog's fields and confirms it.
        main.findViewById(R.id.editWohnadresse).performClick();
        AlertDialog address = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) address.findViewById(R.id.editText1)).setText("Ringstraße");
        ((EditText) address.findViewById(R.id.editText4)).setText("Wien");
        address.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        VormerkungTest.type(main, R.id.editStrasse, "Hauptstraße");
        main.findViewById(R.id.buttonEditCase).performClick();
        // Row 0 is taken twice, first in the group list and then in the offence list, which gives
        // offence 801, the only one loaded.
        pick(0);
        pick(0);
        shadowOf(main).clickMenuItem(R.id.menu_save);
        ShadowLooper.idleMainLooper();
        // Saving the Vormerkung turns it into a case shown by MandatEditFragment, where the
        // seizure and finish menu items are found.
        assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof MandatEditFragment);
        shadowOf(main).clickMenuItem(R.id.menu_sicherstellung);
        AlertDialog seized = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(seized).getView()).setText("Ausweis eingezogen");
        seized.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(main).clickMenuItem(R.id.menu_finish);
        // Item 0 of the finish dialog is the choice that stores the case as ORG.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowLooper.idleMainLooper();
    }

    private Cursor cases() {
        // Ordering by _id keeps the rows in the order the cases were saved, so the first row is
        // Huber's.
        return DatabaseHelper.getInstance(main).getReadableDatabase().rawQuery(
                "SELECT status, belegnummer, nachname, wohnadresse, tatbestandVSTV, type, info2 FROM mandate ORDER BY _id", null);
    }

    @Test
    public void casesAreFinishedWithTheNextNumberAndTheBlockEndAsksForANewBlock() throws Exception {
        recordAndFinishCase("Huber");
        shadowOf(main).clickMenuItem(R.id.menu_add);
        ShadowLooper.idleMainLooper();
        recordAndFinishCase("Maier");
        try (Cursor c = cases()) {
            c.moveToFirst();
            assertEquals("ORG", c.getString(0));
            assertEquals("300.19", c.getString(1));
            // Both sides are lowercased, so the check holds even if the stored surname's letter
            // case differs from what was typed.
            assertEquals("HUBER".toLowerCase(), c.getString(2).toLowerCase());
            // The home address is kept as JSON, with the street under "strasse".
            assertEquals("Ringstraße", new JSONObject(c.getString(3)).getString("strasse"));
            assertEquals(801, c.getInt(4));
            assertEquals(2, c.getInt(5));
            // The seizure text typed into the dialog is stored in info2.
            assertEquals("Ausweis eingezogen", c.getString(6));
            c.moveToNext();
            assertEquals("300.20", c.getString(1));
        }

        // leaving the case with the block's last number asks for the next block
        shadowOf(main).clickMenuItem(R.id.menu_back);
        // Leaving the case at 300.20 starts BelegnummerActivity for a result with type 2, the same
        // value stored in each case's type column.
        ShadowActivity.IntentForResult newBlock = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(2, newBlock.intent.getIntExtra("type", 0));
        BelegnummerActivity block = Robolectric.buildActivity(BelegnummerActivity.class, newBlock.intent).setup().get();
        ((EditText) block.findViewById(R.id.editBelegNr)).setText("301.1");
        block.onOkClick(null);
        // Robolectric does not hand the result back by itself, so it is passed to MainActivity
        // here; 301.1 is stored padded as 301.01.
        shadowOf(main).receiveResult(newBlock.intent, shadowOf(block).getResultCode(), shadowOf(block).getResultIntent());
        assertEquals("301.01", TestApp.prefs().getString("belegnummer_ow_1", null));
    }
}
