package de.dallatix.gps.mde.printer;

import static org.junit.Assert.assertTrue;

import com.dallatix.btprint.printer.Dummy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.StandardCharsets;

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
        Mandat m = VormerkListTest.vormerkung(0, "123AB", 0);
        m.setStatus("ORG");
        m.setBelegnummer("000000000100");
        m.setDienstnummer(1234);
        m.setAutotyp("PKW");
        for (String layout : new String[]{"DefaultPrinterFormatter", "TemplatePrinterFormatter", "VerticalPrinterFormatter",
                "WnPrinterFormatter", "G4SPrinterFormatter", "KlagenfurtPrinterFormatter", "KremsPrinterFormatter", "GrazPrinterFormatter"}) {
            byte[] document = BasePrinterFormatter.getInstance(layout, new Dummy()).printMandat(m, "Organstrafverfügung", "Wien", BaseDataResolver.getInstance(), app);
            String cpcl = new String(document, StandardCharsets.ISO_8859_1);
            String raster = cpcl.substring(cpcl.indexOf(" 0 0 ") + 5, cpcl.lastIndexOf("\r\nPRINT"));
            assertTrue(layout + " drew nothing", raster.chars().anyMatch(b -> b != 0));
        }
    }
}
