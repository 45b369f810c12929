/*
 * Robolectric tests of ticket printing from MainActivity over a simulated Bluetooth printer.
 * printer() names a device at MAC and points its socket at a Paper that records every byte.
 * awaitPrint() polls that record until the document's end marker arrives, and setUp stores the
 * same MAC as printer_mac. The tests check that a due ticket prints, gets status ORG and the next
 * receipt number, is backed up and reprints byte for byte, and that a ticket still under
 * observation prints nothing. MAC, Paper and printer() are also used by PrinterSetupTest.
 */
package de.dallatix.gps.mde.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.database.Cursor;
import android.text.format.DateFormat;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;
import java.util.UUID;

import de.dallatix.gps.mde.R;
import de.dallatix.gps.mde.TestApp;
import de.dallatix.gps.mde.db.DatabaseHelper;
import de.dallatix.gps.mde.db.Mandat;
import de.dallatix.gps.mde.tools.Consts;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintTest {
    /**
     * Address of the simulated printer; setUp stores it as printer_mac and printer() creates the
     * device at it.
     */
    public static final String MAC = "00:11:22:33:44:55";

    /** What a Bluetooth printer receives on its SPP socket. */
    public static class Paper extends PipedOutputStream {
        /**
         * Everything written to the socket is kept here in memory; the pipe itself is never used.
         */
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        /**
         * Overridden because PipedOutputStream refuses writes without a connected reader.
         * Synchronized because the app may write from another thread while the test thread reads
         * bytes().
         */
        @Override
        public synchronized void write(int b) {
            bytes.write(b);
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) {
            bytes.write(b, off, len);
        }

        /**
         * Both are no-ops, so the recorded bytes stay readable after the app flushes and closes
         * its socket.
         */
        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }

        public synchronized byte[] bytes() {
            return bytes.toByteArray();
        }

        /**
         * ISO-8859-1 maps each byte to exactly one char, so printer commands and control bytes
         * compare as text unchanged.
         */
        public String text() {
            return new String(bytes(), StandardCharsets.ISO_8859_1);
        }
    }

    /** A paired printer with the given Bluetooth name; its socket's output lands on the returned paper. */
    public static Paper printer(String name) throws Exception {
        // The reprint test calls this a second time and expects its second document on the second
        // Paper.
        ShadowBluetoothDevice.reset();
        BluetoothAdapter.getDefaultAdapter().enable();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        shadowOf(device).setName(name);
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        Paper paper = new Paper();
        shadowOf(socket).setOutputStream(paper);
        return paper;
    }

    /** Waits for the printer connection and the document, then lets the print progress run out. */
    static void awaitPrint(Paper paper, String end) throws InterruptedException {
        // Polls at most 1200 times at 50 ms, about 60 s. Sleeping lets the connection work on, and
        // idling runs what it posts to the main thread. A timeout does not fail here; the caller's
        // asserts report it.
        for (int i = 0; i < 1200 && !paper.text().endsWith(end); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // Moves the main looper's clock 9 s forward without waiting that long in real time.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
    }

    private MainActivity main;

    @Before
    public void setUp() {
        TestApp.fresh();
        VormerkungTest.dutyBaseData();
        TestApp.prefs().edit().putString("printer_mac", MAC).commit();
        main = VormerkungTest.mainIn(0);
    }

    private Mandat open(int minutesLeft) {
        // minutesLeft sets the observation time: -1 makes the ticket due for printing, 10 leaves
        // it still under observation, as the two tests show.
        Mandat m = VormerkListTest.vormerkung(0, "123AB", minutesLeft);
        main.showMandatFragment(m.getID());
        ShadowLooper.idleMainLooper();
        VormerkungTest.type(main, R.id.editFzMarke, "VW");
        VormerkungTest.type(main, R.id.editFzFarbe, "rot");
        return m;
    }

    private Cursor ticket(long id) {
        // Reads status and receipt number straight from the mandate table; the caller closes the
        // cursor.
        return DatabaseHelper.getInstance(main).getReadableDatabase().rawQuery("SELECT status, belegnummer FROM mandate WHERE _id = " + id, null);
    }

    @Test
    public void dueTicketIsPrintedAndNumberedAndReprintsTheSameDocument() throws Exception {
        Paper paper = printer("XXRA4711");
        Mandat m = open(-1);
        shadowOf(main).clickMenuItem(R.id.menu_print);
        // "PRINT\r\n" ends the label, so seeing it means the whole document arrived.
        awaitPrint(paper, "PRINT\r\n");
        // Zebra ZQ510: CPCL label with one CG graphic
        assertTrue(paper.text().startsWith("! 88 200 200 "));
        assertTrue(paper.text().contains("\r\nCG 50 "));
        try (Cursor c = ticket(m.getID())) {
            c.moveToFirst();
            // Printing moves the ticket to status ORG and assigns the first receipt number,
            // 000000000100.
            assertEquals("ORG", c.getString(0));
            assertEquals("000000000100", c.getString(1));
        }
        // The device named XXRA4711 is remembered under this printer key.
        assertEquals("zebrazq510", TestApp.prefs().getString("last_used_printer", null));
        // the day's backup is written after the print
        File backup = new File(Consts.EXTERNAL_BACKUP, "mandate/" + DateFormat.format("yyyy.MM.dd", new Date()) + "/" + TestApp.SERIAL + "-stvo.txt");
        assertTrue(new String(Files.readAllBytes(backup.toPath()), "windows-1252").startsWith("000000000100;"));

        // A fresh Paper for the reprint, so the comparison covers only the second document.
        Paper again = printer("XXRA4711");
        main.showMandatFragment(m.getID());
        ShadowLooper.idleMainLooper();
        shadowOf(main).clickMenuItem(R.id.menu_print);
        awaitPrint(again, "PRINT\r\n");
        // The reprint is byte-identical and takes no new number: the next ticket below gets 101,
        // not 102.
        assertArrayEquals(paper.bytes(), again.bytes());

        // the next ticket takes the next number
        open(-1);
        assertEquals("000000000101", ((TextView) main.findViewById(R.id.textBelegNr)).getText().toString());
    }

    @Test
    public void ticketIsNotPrintedBeforeTheObservationTimeHasPassed() throws Exception {
        Paper paper = printer("XXRA4711");
        open(10);
        shadowOf(main).clickMenuItem(R.id.menu_print);
        ShadowLooper.idleMainLooper();
        // Printing is refused with this toast while ten minutes of observation remain.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Mandat kann noch nicht gedruckt werden"));
        // Gives any print thread 300 ms to write before checking that the paper stayed empty.
        Thread.sleep(300);
        assertEquals(0, paper.bytes().length);
    }
}
