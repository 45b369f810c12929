package de.dallatix.gps.mde.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.dallatix.btprint.printer.Printer;

import de.dallatix.gps.mde.R;
import de.dallatix.gps.mde.StartupTest;
import de.dallatix.gps.mde.TestApp;
import de.dallatix.gps.mde.tools.Tools;

@RunWith(RobolectricTestRunner.class)
public class PrinterSetupTest {
    private LoginActivity login;

    @Before
    public void setUp() {
        TestApp.fresh();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void enterMac(String mac) {
        shadowOf(login).clickMenuItem(R.id.menu_print);
        AlertDialog entry = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(entry).getView()).setText(mac);
        entry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void typedMacIsCheckedStoredAndTestPrinted() throws Exception {
        enterMac("00:11:22:33");
        assertEquals("Ungültige Mac-Adresse", ShadowToast.getTextOfLatestToast());
        assertNull(Tools.getLastKnowPrinter(login));
        enterMac("00-11-22-33-44-55");
        assertEquals(PrintTest.MAC, Tools.getLastKnowPrinter(login));

        PrintTest.Paper paper = PrintTest.printer("XXZN0815");
        shadowOf(login).clickMenuItem(R.id.menu_print);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        StartupTest.await(() -> paper.bytes().length >= 9);
        // Zebra ZQ110: status query and track sentinels first
        assertTrue(paper.text().startsWith("\u001dIC\bMS\u0002\u00004"));
        // the test page's text as the printer lays it out (as HTML): one line each
        String page = Printer.fromHtml(login.getString(R.string.printer_testprint, "1.17.8", "Zebra", "ZQ110", "B1", TestApp.SERIAL)).toString();
        assertEquals(5, page.trim().split("\n").length);
    }

    @Test
    public void searchListsTheFoundPrinterAndStoresItAfterItsTestPrint() throws Exception {
        PrintTest.Paper paper = PrintTest.printer("XXRA4711");
        shadowOf(login).clickMenuItem(R.id.menu_print);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
        BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PrintTest.MAC);
        login.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        ShadowLooper.idleMainLooper();
        ListView devices = (ListView) shadowOf(search).getView();
        assertEquals("XXRA4711\n" + PrintTest.MAC + "\nZebra ZQ510/ZQ511", devices.getAdapter().getItem(0));
        shadowOf(devices).performItemClick(0);
        for (int i = 0; i < 1200 && Tools.getLastKnowPrinter(login) == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(PrintTest.MAC, Tools.getLastKnowPrinter(login));
        assertTrue(paper.text().endsWith("PRINT\r\n"));
    }
}
