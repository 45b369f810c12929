/*
 * Tests the receipt-number entry screen. open() chooses the checksum provider through the
 * "checksum_provider" preference and passes the number kind as the "type" extra. enter() fills
 * both fields and calls onOkClick directly. An accepted number finishes the screen with RESULT_OK
 * and a "belegnummer" extra. A refused one sets an error on the field at fault and leaves the
 * screen open, so the same activity can be given a second try.
 */
package de.dallatix.gps.mde.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.dallatix.gps.mde.R;
import de.dallatix.gps.mde.tools.Tools;

@RunWith(RobolectricTestRunner.class)
public class BelegnummerActivityTest {

    private BelegnummerActivity open(int type, String checksumProvider) {
        // The provider preference is committed before Tools.init and before the activity is built,
        // so the setup that follows uses the chosen provider.
        RuntimeEnvironment.getApplication().getSharedPreferences("gps", 0).edit().putString("checksum_provider", checksumProvider).commit();
        Tools.init(RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(BelegnummerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BelegnummerActivity.class).putExtra("type", type)).setup().get();
    }

    private void enter(Activity a, String number, String checksum) {
        ((EditText) a.findViewById(R.id.editBelegNr)).setText(number);
        ((EditText) a.findViewById(R.id.editChecksum)).setText(checksum);
        ((BelegnummerActivity) a).onOkClick(null);
    }

    @Test
    public void screenShowsNumberAndChecksumFieldsForADialogProvider() {
        BelegnummerActivity a = open(0, "GrazChecksumProvider");
        assertNotNull(a.findViewById(R.id.editBelegNr));
        assertEquals(View.VISIBLE, a.findViewById(R.id.editChecksum).getVisibility());
        // A provider without a checksum hides the checksum field entirely.
        assertEquals(View.GONE, open(0, "NoChecksumProvider").findViewById(R.id.editChecksum).getVisibility());
    }

    @Test
    public void validNumberWithChecksumIsReturned() {
        BelegnummerActivity a = open(1, "GrazChecksumProvider");
        // 000000000100: (100 % 11) * (100 % 8) + 100 % 7 = 6
        enter(a, "000000000100", "6");
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("000000000100", shadowOf(a).getResultIntent().getStringExtra("belegnummer"));
    }

    @Test
    public void wrongChecksumOrLengthIsRefused() {
        BelegnummerActivity a = open(0, "GrazChecksumProvider");
        // 7 differs from the computed 6, so the error goes onto the checksum field.
        enter(a, "000000000100", "7");
        assertFalse(a.isFinishing());
        assertNotNull(((EditText) a.findViewById(R.id.editChecksum)).getError());
        // "100" carries the right checksum 6 but is too short, so the number field gets the error
        // instead.
        enter(a, "100", "6");
        assertFalse(a.isFinishing());
        assertNotNull(((EditText) a.findViewById(R.id.editBelegNr)).getError());
    }

    @Test
    public void ordnungswacheBlockIsReturnedFormatted() {
        BelegnummerActivity a = open(2, "NoChecksumProvider");
        // "4711.21" is refused and the screen stays open.
        enter(a, "4711.21", "");
        assertFalse(a.isFinishing());
        enter(a, "4711.1", "");
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The part after the dot is padded to two digits: "4711.1" becomes "4711.01".
        assertEquals("4711.01", shadowOf(a).getResultIntent().getStringExtra("belegnummer"));
    }
}
