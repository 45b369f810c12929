/*
 * Checks the checksum providers that ChecksumProvider.getInstance builds from a class name and the
 * Robolectric application context. Each test asks a provider for login and print checksums, block
 * renewals and next receipt numbers, and compares the answers with values worked out by hand. The
 * block-size test writes "checksum_block_size" into the "gps" preferences between two getInstance
 * calls, so the order of requesting a provider and committing the setting matters there.
 */
package de.dallatix.gps.mde.tools.checksum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChecksumProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private ChecksumProvider provider(String name) throws Exception {
        return ChecksumProvider.getInstance(name, context);
    }

    @Test
    public void grazFormulaAndQuarterBlocks() throws Exception {
        ChecksumProvider graz = provider("GrazChecksumProvider");
        // 100: (100 % 11) * (100 % 8) + 100 % 7 = 1 * 4 + 2
        assertEquals(6, graz.getLoginChecksum(100));
        assertEquals(6, graz.getPrintChecksum(100));
        assertEquals(ChecksumProvider.Validate.DIALOG, graz.getLoginValidate());
        // 1225 is expected to require renewal and 1226, one number later, is not.
        assertTrue(graz.requiresRenew("000000001225"));
        assertFalse(graz.requiresRenew("000000001226"));
        // The next number comes back without padding: "1227" from "000000001226".
        assertEquals("1227", graz.getNextBelegnummer("000000001226"));
    }

    @Test
    public void mod1187ValidatesTheLeadingChecksumAndRebuildsIt() throws Exception {
        ChecksumProvider mod = provider("Mod1187ChecksumProvider");
        // 0000000100: 99 - (100 % 11) * (100 % 8) - 100 % 7 = 93
        assertEquals(1, mod.getLoginChecksum(930000000100L));
        // A leading 92 does not match the computed 93, so the check gives 0.
        assertEquals(0, mod.getLoginChecksum(920000000100L));
        // The same 93 and 100, but with only ten digits in all, is also refused.
        assertEquals(0, mod.getLoginChecksum(9300000100L));
        assertEquals(93, mod.getPrintChecksum(930000000100L));
        // After 99 comes 100, and its checksum 93 is put in front: 93 followed by 0000000100.
        assertEquals("930000000100", mod.getNextBelegnummer("000000000099"));
        // The dialog title drops the two checksum digits and keeps the ten-digit number.
        assertEquals("0000000100", mod.getPrintDialogTitle("930000000100"));
    }

    @Test
    public void blockSizeComesFromTheGpsPreferences() throws Exception {
        // This instance is created before any block size is stored, and 50 is not a renewal point
        // for it.
        assertFalse(provider("Mod1187DialogChecksumProvider").requiresRenew("000000000050"));
        context.getSharedPreferences("gps", 0).edit().putString("checksum_block_size", "50").commit();
        // A new instance is requested after the commit, so this one is created with the block size
        // of 50.
        ChecksumProvider dialog = provider("Mod1187DialogChecksumProvider");
        assertTrue(dialog.requiresRenew("000000000050"));
        assertTrue(dialog.requiresRenew("000000000100"));
        assertFalse(dialog.requiresRenew("000000000075"));
        // A non-numeric block size must not make getInstance or requiresRenew fail.
        context.getSharedPreferences("gps", 0).edit().putString("checksum_block_size", "fünfzig").commit();
        assertFalse(provider("NoChecksumProvider").requiresRenew("000000000050"));
    }

    @Test
    public void noChecksumAcceptsAnyNumberPaddedToTwelveDigits() throws Exception {
        ChecksumProvider none = provider("NoChecksumProvider");
        // NoChecksumProvider accepts any number, so the login check gives 1 for 4711.
        assertEquals(1, none.getLoginChecksum(4711));
        assertEquals("000000000042", none.parseLoginValue("42"));
        assertEquals("000000000043", none.getNextBelegnummer("000000000042"));
        // A name that matches no provider raises UnknownChecksumProviderException.
        assertThrows(ChecksumProvider.UnknownChecksumProviderException.class, () -> provider("Luhn"));
    }
}
