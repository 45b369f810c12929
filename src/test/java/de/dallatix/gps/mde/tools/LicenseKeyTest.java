/*
 * Checks LicenseKey against a key that the test computes on its own, and checks that getInstance
 * rejects patterns that are not twelve characters long.
 */
package de.dallatix.gps.mde.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenseKeyTest {

    /** A test pattern (not the app's): picks the hex digits 0..11 of the serial's SHA-1, grouped by four. */
    @Test
    public void keyPicksPatternPositionsOfTheSerialHash() throws Exception {
        // SHA-1 gives 20 bytes, which is 40 uppercase hex digits. ':' and ';' follow '9' in ASCII,
        // so the pattern's characters mean positions 0 to 11, and the key is the first twelve
        // digits grouped 4-4-4 with dashes.
        byte[] digest = MessageDigest.getInstance("SHA-1").digest("SERIAL-4711".getBytes("ISO-8859-1"));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) hex.append(String.format("%02X", b));
        String h = hex.substring(0, 12);
        String expected = h.substring(0, 4) + "-" + h.substring(4, 8) + "-" + h.substring(8, 12);

        assertEquals(expected, LicenseKey.getInstance("0123456789:;").createKey("SERIAL-4711"));
    }

    @Test
    public void patternMustHaveTwelveCharacters() {
        // Patterns of four and of zero characters both throw.
        assertThrows(IllegalArgumentException.class, () -> LicenseKey.getInstance("0123"));
        assertThrows(IllegalArgumentException.class, () -> LicenseKey.getInstance(""));
    }
}
