/*
 * Looks up exemption permits at a BackOffice stub that TestApp starts before each test and that is
 * stopped after each one. "sync_whitelist_server" sends lookups to the stub, and the last test
 * turns it off to use the local "WhiteList" base data. Screens and duty data come from
 * VormerkungTest's helpers. Answers from the stub come back asynchronously, so awaitAnswer polls
 * for the result dialog.
 */
package de.dallatix.gps.mde.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import de.dallatix.gps.mde.R;
import de.dallatix.gps.mde.TestApp;
import stubs.BackOffice;

/** Exemption lookups at the back office: by plate on saving, by QR code, by NFC tag. */
@RunWith(RobolectricTestRunner.class)
public class ExemptionTest {
    private BackOffice office;

    @Before
    public void setUp() throws Exception {
        TestApp.fresh();
        VormerkungTest.dutyBaseData();
        office = TestApp.backOffice();
        TestApp.prefs().edit().putBoolean("sync_whitelist_server", true).commit();
    }

    @After
    public void tearDown() {
        office.stop();
    }

    /**
     * Polls up to 1200 times with 50 ms pauses, about 60 seconds, and idles the main looper each
     * round so results posted from other threads get shown. It returns the first dialog that is
     * new compared with before, not null and not a ProgressDialog, so a waiting spinner is
     * skipped.
     */
    private static AlertDialog awaitAnswer(AlertDialog before) throws InterruptedException {
        for (int i = 0; i < 1200; i++) {
            ShadowLooper.idleMainLooper();
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            if (latest != before && latest != null && !(latest instanceof ProgressDialog)) return latest;
            Thread.sleep(50);
        }
        throw new AssertionError("no answer");
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void plateExemptionIsShownOnSavingAndWeiterSaves() throws Exception {
        // Fields are lookup kind, value, permit type, valid-until date and zone. The message below
        // shows how they are put together.
        office.exemptions.add(new String[]{"Kennzeichen", "W-123AB", "Anrainer", "31.12.2027", "12"});
        MainActivity main = VormerkungTest.mainIn(0);
        VormerkungTest.fillVormerkung(main, "W", "123AB");
        shadowOf(main).clickMenuItem(R.id.menu_save);
        AlertDialog exemption = awaitAnswer(null);
        assertEquals("Ausnahmegenehmigung für Anrainer gültig bis 31.12.2027 (Zone: 12)", message(exemption));
        // Confirming the exemption dialog still saves the record, leaving one row in the mandate
        // table.
        exemption.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        try (Cursor c = VormerkungTest.mandate(main)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void qrCodeAndNfcTagAreLookedUp() throws Exception {
        // NFC must exist as hardware, as a declared feature and as an enabled adapter before the
        // activity is built.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        // The tag id bytes 04 A2 3B 7F appear in the stub entry as the lowercase hex string
        // "04a23b7f".
        Tag tag = Tag.createMockTag(new byte[]{0x04, (byte) 0xA2, 0x3B, 0x7F}, new int[0], new Bundle[0], 0L);
        // An empty zone leaves out the "(Zone: …)" part. An empty type in the next entry leaves
        // out the "für …" part.
        office.exemptions.add(new String[]{"QR_Code_ID", "QR-4711", "Lieferant", "30.06.2027", ""});
        office.exemptions.add(new String[]{"NFC_Tag_ID", "04a23b7f", "", "01.01.2028", "5"});
        MainActivity main = VormerkungTest.mainIn(0);

        main.findViewById(R.id.buttonQrCode).performClick();
        TestApp.scan(main, "QR-4711");
        AlertDialog qr = awaitAnswer(null);
        assertEquals("Ausnahmegenehmigung für Lieferant gültig bis 30.06.2027", message(qr));

        shadowOf(NfcAdapter.getDefaultAdapter(main)).dispatchTagDiscovered(tag);
        // The QR dialog is passed as before so that it is not mistaken for the NFC answer.
        assertEquals("Ausnahmegenehmigung gültig bis 01.01.2028 (Zone: 5)", message(awaitAnswer(qr)));
    }

    @Test
    public void localPermitIsShownOnItsLastDay() {
        TestApp.prefs().edit().putBoolean("sync_whitelist_server", false).commit();
        // Today's date is written in the two-digit-year form used by the WhiteList rows. A permit
        // that ends today is still expected to be shown.
        String today = new SimpleDateFormat("dd.MM.yy").format(new Date());
        TestApp.baseData("WhiteList", "W-123AB;01.01.26;" + today + ";12;15");
        MainActivity main = VormerkungTest.mainIn(0);
        VormerkungTest.fillVormerkung(main, "W", "123AB");
        shadowOf(main).clickMenuItem(R.id.menu_save);
        // A local lookup needs no polling. One idle is enough for the dialog to appear.
        ShadowLooper.idleMainLooper();
        assertEquals("Ausnahmegenehmigung für Bewohner, Anrainer gültig bis " + today + " (Zone: 12)", message(ShadowAlertDialog.getLatestAlertDialog()));
    }
}
