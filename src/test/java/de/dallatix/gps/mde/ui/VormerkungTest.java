/*
 * Tests entering and saving a Vormerkung on the main screen. setUp gives every test the same base
 * data and duty preferences through dutyBaseData, which VormerkListTest also calls. mainIn
 * switches one mode off before building MainActivity. fillVormerkung types the form and picks the
 * first entry of the Tatbestand dialog. mandate reads saved rows in a fixed column order that the
 * tests index by number (0 status, 8 type). The tests cover a blacklist message, a KPZ exemption
 * that holds the save until confirmed, the required plate, quick input and OCR results.
 */
package de.dallatix.gps.mde.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.sql.Timestamp;

import de.dallatix.gps.mde.R;
import de.dallatix.gps.mde.TestApp;
import de.dallatix.gps.mde.db.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class VormerkungTest {

    /** Base data a duty starts with, the app's own import. */
    public static void dutyBaseData() {
        // Each call names a base-data table followed by rows as semicolon-separated text.
        TestApp.baseData("Wachorgane", "1234;Max Muster;;");
        TestApp.baseData("Rayone", "1;12;Zentrum;KPZ");
        TestApp.baseData("Strassen", "1;Hauptstraße;Str;1;99;2;100;1");
        TestApp.baseData("Laender", "1;Österreich;A;AUT", "2;Deutschland;D;DEU");
        TestApp.baseData("Bezirke", "1;A;W;Wien;1", "2;A;S;Salzburg;0");
        TestApp.baseData("TatBestaende",
                "4711;5;§ 24;Halten im Halteverbot;15;36;J;;;;;;;;;1",
                "4712;7;§ 25;Kurzparkzone überschritten;0;36;N;;;;;;;;;1");
        TestApp.baseData("KFZArten", "1;PKW;P;1", "2;LKW;L;2");
        TestApp.baseData("Fabrikate", "1;VW", "2;Opel");
        TestApp.baseData("Farben", "1;rot", "2;blau");
        // Service number 1234 is also the key of the Wachorgane row above. The preferences are
        // committed before any activity is built.
        TestApp.prefs().edit().putBoolean("im_dienst", true).putString("dienstnummer", "1234").putString("rayon", "1")
                .putString("belegnummer_ruhend", "000000000100").putString("belegnummer_kurzpark", "000000000500").commit();
    }

    /** The main screen in one mode: StVO (type 0) or KPZ (type 1). */
    public static MainActivity mainIn(int type) {
        // Type 0 sets mode_kpz false and type 1 sets mode_stvo false; the other mode key is left
        // as it was.
        TestApp.prefs().edit().putBoolean(type == 0 ? "mode_kpz" : "mode_stvo", false).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Fills a Vormerkung as the warden does: street, number, plate, Tatbestand from its dialog. */
    public static void fillVormerkung(MainActivity main, String region, String plate) {
        type(main, R.id.editStrasse, "Hauptstraße");
        type(main, R.id.editStrasseNr, "5");
        type(main, R.id.editLPCountry, "A Österreich");
        type(main, R.id.editLPRegion, region);
        type(main, R.id.editLP, plate);
        // The button opens a dialog holding a list, and item 0 is clicked. In these tests that
        // gives Tatbestand 4711 in type 0 and 4712 in type 1, as the asserts show.
        main.findViewById(R.id.buttonEditCase).performClick();
        ShadowLooper.idleMainLooper();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        shadowOf(list).performItemClick(0);
        ShadowLooper.idleMainLooper();
    }

    public static Cursor mandate(Activity a) {
        // Column indices the tests use: 0 status, 1 strasse, 3 polizeilicherbezirk, 4 kennzeichen,
        // 5 tatbestandVSTV, 6 erstellt, 7 brzbis, 8 type. Callers close the cursor.
        return DatabaseHelper.getInstance(a).getReadableDatabase().rawQuery(
                "SELECT status, strasse, hausnummer, polizeilicherbezirk, kennzeichen, tatbestandVSTV, erstellt, brzbis, type FROM mandate", null);
    }

    @Before
    public void setUp() {
        TestApp.fresh();
        dutyBaseData();
    }

    @Test
    public void stvoVormerkungIsSavedWithItsTimesAndTheBlacklistHitShows() {
        // The key W123AB equals district W plus plate 123AB as filled in below.
        TestApp.baseData("BlackList", "W123AB;Fahrzeug als gestohlen gemeldet");
        MainActivity main = mainIn(0);
        fillVormerkung(main, "W", "123AB");
        shadowOf(main).clickMenuItem(R.id.menu_save);
        ShadowLooper.idleMainLooper();
        // The blacklist text is shown in a dialog, yet the row is saved anyway, as the cursor
        // checks below confirm.
        assertEquals("Fahrzeug als gestohlen gemeldet", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        try (Cursor c = mandate(main)) {
            assertTrue(c.moveToFirst());
            assertEquals("VOR", c.getString(0));
            assertEquals("Hauptstraße", c.getString(1));
            assertEquals("W", c.getString(3));
            assertEquals("123AB", c.getString(4));
            assertEquals(4711, c.getInt(5));
            // observation time of the Tatbestand: 15 minutes
            assertEquals(15 * 60_000, Timestamp.valueOf(c.getString(7)).getTime() - Timestamp.valueOf(c.getString(6)).getTime());
            assertEquals(0, c.getInt(8));
        }
        assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof MandatEditFragment);
    }

    @Test
    public void kpzVormerkungWithAnExemptionAsksBeforeSaving() {
        // The key S456CD matches district S plus plate 456CD. The date 31.12.40 and zone 12 from
        // this row reappear in the expected message.
        TestApp.baseData("WhiteListKPZ", "S456CD;01.01.20;31.12.40;12;15");
        MainActivity main = mainIn(1);
        fillVormerkung(main, "S", "456CD");
        shadowOf(main).clickMenuItem(R.id.menu_save);
        ShadowLooper.idleMainLooper();
        AlertDialog exemption = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ausnahmegenehmigung für Bewohner, Anrainer gültig bis 31.12.40 (Zone: 12)", shadowOf(exemption).getMessage().toString());
        try (Cursor c = mandate(main)) {
            // While the exemption dialog is open, nothing has been written yet.
            assertEquals(0, c.getCount());
        }
        // Only the positive button lets the save go through; the row then has type 1 and
        // Tatbestand 4712.
        exemption.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        try (Cursor c = mandate(main)) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(8));
            assertEquals(4712, c.getInt(5));
        }
    }

    @Test
    public void vormerkungWithoutPlateIsNotSaved() {
        MainActivity main = mainIn(0);
        fillVormerkung(main, "W", "");
        // No looper idle follows the click, so the required-field error is already set when the
        // click returns.
        shadowOf(main).clickMenuItem(R.id.menu_save);
        assertEquals("Pflichtfeld", ((EditText) main.findViewById(R.id.editLP)).getError().toString());
        try (Cursor c = mandate(main)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void quickInputFillsCountryDistrictAndPlate() {
        // This is set before the activity is built, so the quick-input dialog is already open
        // after setup.
        TestApp.prefs().edit().putBoolean("ui_quick_input", true).commit();
        MainActivity main = mainIn(0);
        Dialog quick = ShadowDialog.getLatestDialog();
        ((EditText) quick.findViewById(R.id.editLp)).setText("w 789 ef");
        quick.findViewById(R.id.buttonSave).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("W", ((EditText) main.findViewById(R.id.editLPRegion)).getText().toString());
        assertEquals("789EF", ((EditText) main.findViewById(R.id.editLP)).getText().toString());
    }

    @Test
    public void ocrResultFillsThePlateAndACancelledOneLeavesTheForm() {
        MainActivity main = mainIn(0);
        VormerkEditFragment edit = (VormerkEditFragment) main.getFragmentManager().findFragmentById(R.id.container);
        // The fragment's onActivityResult is called directly with the OCR text as the intent data.
        // "CANCELED" leaves the plate empty, and "S456CD&AUT" gives district S and plate 456CD.
        edit.onActivityResult(VormerkEditFragment.OCR_MANUAL_REQUEST_CODE, Activity.RESULT_OK, new Intent().setData(Uri.parse("CANCELED")));
        assertEquals("", ((EditText) main.findViewById(R.id.editLP)).getText().toString());
        edit.onActivityResult(VormerkEditFragment.OCR_MANUAL_REQUEST_CODE, Activity.RESULT_OK, new Intent().setData(Uri.parse("S456CD&AUT")));
        assertEquals("S", ((EditText) main.findViewById(R.id.editLPRegion)).getText().toString());
        assertEquals("456CD", ((EditText) main.findViewById(R.id.editLP)).getText().toString());
    }
}
