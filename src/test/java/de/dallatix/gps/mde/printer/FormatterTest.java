/*
 * Prints one ticket through each printer layout into a Dummy printer and checks that the CPCL
 * raster holds ink. It also checks the raw row data that the Extech and ZebraZQ110 drivers
 * produce. Native graphics mode makes Robolectric draw real pixels, without which every raster
 * would be blank.
 */
package de.dallatix.gps.mde.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.dallatix.btprint.printer.Dummy;
import com.dallatix.btprint.printer.Extech;
import com.dallatix.btprint.printer.ZebraZQ110;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import de.dallatix.gps.mde.AcraApplication;
import de.dallatix.gps.mde.TestApp;
import de.dallatix.gps.mde.db.BaseDataResolver;
import de.dallatix.gps.mde.db.Mandat;
import de.dallatix.gps.mde.ui.VormerkListTest;
import de.dallatix.gps.mde.ui.VormerkungTest;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FormatterTest {

    @Test
    public void everyLayoutDrawsATicket() throws Exception {
        AcraApplication app = TestApp.fresh();
        VormerkungTest.dutyBaseData();
        // A vormerkung turned into a printed ticket with a number, officer 1234 from the duty base
        // data and a vehicle type, so the layouts have these fields to draw.
        Mandat m = VormerkListTest.vormerkung(0, "123AB", 0);
        m.setStatus("ORG");
        m.setBelegnummer("000000000100");
        m.setDienstnummer(1234);
        m.setAutotyp("PKW");
        for (String layout : new String[]{"DefaultPrinterFormatter", "TemplatePrinterFormatter", "VerticalPrinterFormatter",
                "WnPrinterFormatter", "G4SPrinterFormatter", "KlagenfurtPrinterFormatter", "KremsPrinterFormatter", "GrazPrinterFormatter"}) {
            // getInstance picks the layout by class name and gives it the Dummy printer; the
            // document bytes come back from printMandat.
            byte[] document = BasePrinterFormatter.getInstance(layout, new Dummy()).printMandat(m, "Organstrafverfügung", "Wien", BaseDataResolver.getInstance(), app);
            String cpcl = new String(document, StandardCharsets.ISO_8859_1);
            // ISO-8859-1 maps each byte to one char, so string positions equal byte positions. The
            // raster is the bytes after the first " 0 0 " (5 chars) up to the final PRINT line,
            // and any nonzero byte means something was drawn.
            String raster = cpcl.substring(cpcl.indexOf(" 0 0 ") + 5, cpcl.lastIndexOf("\r\nPRINT"));
            assertTrue(layout + " drew nothing", raster.chars().anyMatch(b -> b != 0));
        }
    }

    @Test
    public void printersGetEveryRowOfTheImage() {
        // a blank Extech row is ESC 'v', the width of 384 dots, then its 48 bytes as one run
        byte[] extech = new Extech().getDocumentData();
        assertArrayEquals(new byte[]{0x1B, 'v', 1, (byte) 0x80, (byte) (257 - 48), 0}, Arrays.copyOfRange(extech, 3, 9));
        // Bytes 3 to 8 are the six row bytes asserted above, and the total of 3 + 6 + 9 = 18 bytes
        // fixes the length of the whole blank document.
        assertEquals(3 + 6 + 9, extech.length);

        ZebraZQ110 zq110 = new ZebraZQ110();
        // 384 dots wide is 48 bytes per row, so 2000 all-black rows need more than 2000 × 48 =
        // 96,000 bytes; a longer output shows that no row is cut off.
        Bitmap receipt = Bitmap.createBitmap(384, 2000, Bitmap.Config.ARGB_8888);
        receipt.eraseColor(Color.BLACK);
        zq110.drawBitmap(receipt, 0, 0);
        assertTrue("the rows past 1662 are sent too", zq110.getDocumentData().length > 2000 * 48);
    }
}
