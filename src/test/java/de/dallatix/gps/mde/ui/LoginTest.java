/*
 * Drives the login screens under Robolectric and checks what a login leaves in the shared
 * preferences, which screen it starts next and how it refuses bad input. setUp resets the app
 * through TestApp.fresh and loads two guards and two districts as base data, which every login
 * check looks up. The traffic login goes through stvoLogin and the Ordnungswache login through
 * enterTwice, and both end with a click on the login menu item. Further tests cover leaving the
 * login with the admin password and paging notices in InfoActivity before the main screen opens.
 */
package de.dallatix.gps.mde.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;

import de.dallatix.gps.mde.R;
import de.dallatix.gps.mde.TestApp;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() {
        TestApp.fresh();
        // The first field of each row is the Dienstnummer a login accepts, so 1234 and 5678 pass
        // and 999 is refused.
        TestApp.baseData("Wachorgane", "1234;Max Muster;;", "5678;Eva Beispiel;;");
        // The login takes the number typed into the Rayon field and stores the first field of the
        // matching row, so 12 becomes "1" and 14 becomes "2" in the preferences.
        TestApp.baseData("Rayone", "1;12;Zentrum;KPZ", "2;14;Nord;PZ");
    }

    private static void type(android.app.Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private LoginActivity stvoLogin(String dn, String beleg) {
        // setup() runs the activity through create, start and resume, so its views and menu exist
        // before any field is typed.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.editTextDN, dn);
        type(login, R.id.editTextRayon, "12");
        type(login, R.id.editTextBelegRuhend, beleg);
        type(login, R.id.editTextBelegKurzpark, "500");
        // The assertions read the preferences right after this click, so the login's checking and
        // storing must finish within it.
        shadowOf(login).clickMenuItem(R.id.menu_login);
        return login;
    }

    @Test
    public void stvoLoginStoresTheDutyAndShowsTheNotices() {
        LoginActivity login = stvoLogin("1234", "42");
        assertEquals("1234", TestApp.prefs().getString("dienstnummer", null));
        assertEquals("1", TestApp.prefs().getString("rayon", null));
        // Voucher numbers are stored left-padded with zeros to twelve digits: 42 becomes
        // 000000000042 and 500 becomes 000000000500.
        assertEquals("000000000042", TestApp.prefs().getString("belegnummer_ruhend", null));
        assertEquals("000000000500", TestApp.prefs().getString("belegnummer_kurzpark", null));
        assertTrue(TestApp.prefs().getBoolean("im_dienst", false));
        assertEquals(InfoActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void unknownDienstnummerOrUsedBelegnummerStopsTheLogin() {
        LoginActivity login = stvoLogin("999", "42");
        assertEquals(getString(login, R.string.invalid_dienstnummer), ((EditText) login.findViewById(R.id.editTextDN)).getError().toString());
        assertFalse(TestApp.prefs().getBoolean("im_dienst", false));

        // Marking 000000000042 as printed makes the next login, with a known Dienstnummer, fail on
        // the voucher number alone; the field then offers the next free number, 43, and the dialog
        // names it.
        TestApp.printed(0, "000000000042");
        login = stvoLogin("1234", "42");
        assertFalse(TestApp.prefs().getBoolean("im_dienst", false));
        assertEquals("000000000043", ((EditText) login.findViewById(R.id.editTextBelegRuhend)).getText().toString());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Neu: 000000000043"));
    }

    private static String getString(android.app.Activity a, int id) {
        return a.getString(id);
    }

    /**
     * Each pass sets the value and then fires the field's focus-loss listener; the first pass
     * empties the field and sets the "Zweifache Eingabe" error, and the second pass, with the same
     * value, clears it.
     */
    private static void enterTwice(LoginActivityOrdnungswache login, int id, String value) {
        EditText field = login.findViewById(id);
        for (int i = 0; i < 2; i++) {
            field.setText(value);
            field.getOnFocusChangeListener().onFocusChange(field, false);
        }
    }

    @Test
    public void ordnungswacheLoginNeedsEveryValueEnteredTwice() {
        // mode_login "1" selects the Ordnungswache login, which takes two Dienstnummern and two
        // voucher numbers.
        TestApp.prefs().edit().putString("mode_login", "1").commit();
        LoginActivityOrdnungswache login = Robolectric.buildActivity(LoginActivityOrdnungswache.class).setup().get();
        EditText dn1 = login.findViewById(R.id.editTextDN1);
        dn1.setText("1234");
        dn1.getOnFocusChangeListener().onFocusChange(dn1, false);
        assertEquals("", dn1.getText().toString());
        assertEquals("Zweifache Eingabe", dn1.getError().toString());
        enterTwice(login, R.id.editTextDN1, "1234");
        assertNull(dn1.getError());
        enterTwice(login, R.id.editTextDN2, "5678");
        enterTwice(login, R.id.editTextRayon, "14");
        // "300.1" is stored as "300.01" because the part after the dot is padded to two digits,
        // while "400.05" stays as it is.
        enterTwice(login, R.id.editTextBelegnummerOrgan1, "300.1");
        // The second organ's voucher number is not confirmed yet, so the login is refused and the
        // error stays on that field.
        shadowOf(login).clickMenuItem(R.id.menu_login);
        assertFalse(TestApp.prefs().getBoolean("im_dienst", false));
        assertEquals("Zweifache Eingabe", ((EditText) login.findViewById(R.id.editTextBelegnummerOrgan2)).getError().toString());

        enterTwice(login, R.id.editTextBelegnummerOrgan2, "400.05");
        shadowOf(login).clickMenuItem(R.id.menu_login);
        assertTrue(TestApp.prefs().getBoolean("im_dienst", false));
        assertEquals("1234", TestApp.prefs().getString("dienstnummer_ow_1", null));
        assertEquals("5678", TestApp.prefs().getString("dienstnummer_ow_2", null));
        assertEquals("2", TestApp.prefs().getString("rayon", null));
        assertEquals("300.01", TestApp.prefs().getString("belegnummer_ow_1", null));
        assertEquals("400.05", TestApp.prefs().getString("belegnummer_ow_2", null));
        assertEquals(InfoActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingWithExitPasswordNeedsTheAdminPassword() {
        TestApp.prefs().edit().putBoolean("ui_exit_password", true).putString("admin_password", "4711").commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The wrong password comes first and the right one second, so the activity may finish only
        // after 4711 is accepted.
        for (String password : new String[]{"1234", "4711"}) {
            shadowOf(login).clickMenuItem(R.id.menu_exit);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(dialog).getView()).setText(password);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Idling the main looper runs what the click queued there, such as the toast, before
            // the checks.
            ShadowLooper.idleMainLooper();
            if (password.equals("1234")) {
                assertFalse(login.isFinishing());
                assertEquals("Passwort war nicht richtig", ShadowToast.getTextOfLatestToast());
            }
        }
        assertTrue(login.isFinishing());
    }

    @Test
    public void noticesArePagedThenTheMainScreenFollows() throws Exception {
        File importDir = new File(TestApp.fresh().getFilesDir(), "import");
        importDir.mkdirs();
        // Aktionen.txt in the import folder adds one notice per line; the trailing ## is dropped
        // from the shown text and the empty line gives no page, as the assertions below expect.
        try (FileWriter out = new FileWriter(new File(importDir, "Aktionen.txt"))) {
            out.write("Baustelle Hauptplatz##\n\nSchwerpunkt Ladezonen\n");
        }
        // The "messages" extra holds notices handed in by the caller, and these are shown before
        // the ones from the file.
        Intent intent = new Intent().putStringArrayListExtra("messages", new ArrayList<>(Arrays.asList("Willkommen")));
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, intent.setClass(TestApp.fresh(), InfoActivity.class)).setup().get();
        TextView text = info.findViewById(R.id.textInfo);
        Button next = info.findViewById(R.id.buttonNext);
        assertEquals("Willkommen", text.getText().toString());
        next.performClick();
        assertEquals("Baustelle Hauptplatz", text.getText().toString());
        next.performClick();
        assertEquals("Schwerpunkt Ladezonen", text.getText().toString());
        // On the last page the button shows the exit label, and its next click starts
        // MainActivity.
        assertEquals(info.getString(R.string.button_exit), next.getText().toString());
        next.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
    }
}
