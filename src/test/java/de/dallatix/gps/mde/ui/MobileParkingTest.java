/*
 * Checks the mobile-parking lookups against a local ParkingServer that knows three plates, both
 * from the plate check on the Vormerkung screen and from the separate search screen. setUp fills
 * that server and points the first provider's preferences at it, and tearDown stops the server
 * after every test. Lookups answer in the background, so check and search click their button and
 * then poll through awaitAnswer until a new dialog or a list adapter appears. server.asked records
 * the requested paths, which lets the tests see whether one provider, two providers or none were
 * asked.
 */
package de.dallatix.gps.mde.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;

import de.dallatix.gps.mde.R;
import de.dallatix.gps.mde.TestApp;
import de.dallatix.gps.mde.mpark.ParkEntry;
import stubs.ParkingServer;

/** The mobile-parking check from the Vormerkung screen and the search screen, against the operators' stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MobileParkingTest {
    /**
     * Built with the same user name and password that setUp stores as the provider credentials.
     */
    private ParkingServer server;

    @Before
    public void setUp() throws Exception {
        TestApp.fresh();
        VormerkungTest.dutyBaseData();
        server = new ParkingServer("kontrolle", "geheim");
        long now = System.currentTimeMillis();
        // W-123AB in zone 1 is valid from an hour ago to an hour ahead, W-999XY in zone 1 ended an
        // hour ago, and S-777CD in zone 7 runs ten minutes either side of now. All times are
        // relative to the current time, so the checks hold whenever the test runs.
        server.add(new ParkingServer.Record("W-123AB", "1", new Date(now - 3600_000), new Date(now + 3600_000), "ticket"));
        server.add(new ParkingServer.Record("W-999XY", "1", new Date(now - 7200_000), new Date(now - 3600_000), "ticket"));
        server.add(new ParkingServer.Record("S-777CD", "7", new Date(now - 600_000), new Date(now + 600_000), "ticket"));
        TestApp.prefs().edit().putBoolean("mode_mpark", true).putString("mpark_provider", "EasyparkProvider")
                .putString("mpark_gateway", server.url("/easypark")).putString("mpark_username", "kontrolle").putString("mpark_password", "geheim").commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Waits for the answer of the background request, shown once the progress is gone. */
    private static void awaitAnswer(MainActivity main, AlertDialog before) throws InterruptedException {
        // Polls up to 1200 times with 50 ms pauses, about a minute, and idles the main looper each
        // time so results delivered there get shown. It returns once the latest dialog is neither
        // the one seen before nor a progress dialog, or once the list view has an adapter.
        for (int i = 0; i < 1200; i++) {
            ShadowLooper.idleMainLooper();
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            ListView list = main.findViewById(R.id.listView);
            if ((latest != before && !(latest instanceof ProgressDialog)) || (list != null && list.getAdapter() != null)) return;
            Thread.sleep(50);
        }
        throw new AssertionError("no answer");
    }

    /**
     * Only the plate digits are typed; the country and region typed earlier complete the plate, so
     * region W and 123AB are checked as W-123AB.
     */
    private String check(MainActivity main, String lp) throws InterruptedException {
        VormerkungTest.type(main, R.id.editLP, lp);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        main.findViewById(R.id.buttonHandypark).performClick();
        awaitAnswer(main, before);
        // The newest dialog's message is the lookup's answer.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void plateCheckFromTheVormerkungAsksEveryActiveProvider() throws Exception {
        TestApp.prefs().edit().putBoolean("ui_mobilepark_rv", true).commit();
        MainActivity main = VormerkungTest.mainIn(0);
        VormerkungTest.type(main, R.id.editLPCountry, "A Österreich");
        VormerkungTest.type(main, R.id.editLPRegion, "W");
        assertTrue(check(main, "123AB").startsWith("W-123AB (gültiges Ticket)"));
        assertTrue(check(main, "999XY").startsWith("W-999XY (kein gültiges Ticket)"));
        // A plate the server does not know gives a message that no valid ticket was found, instead
        // of a plate line.
        assertTrue(check(main, "555ZZ").startsWith("Handyparken für W-555ZZ: kein gültiges Ticket gefunden"));

        // The _2 preferences switch on a second provider with its own gateway path, so one check
        // now asks both.
        TestApp.prefs().edit().putBoolean("mpark_2_active", true).putString("mpark_provider_2", "MobilParkenProvider")
                .putString("mpark_gateway_2", server.url("/mobilparken")).putString("mpark_username_2", "kontrolle")
                .putString("mpark_password_2", "geheim").putString("mpark_stadt_2", "12").commit();
        // Clearing the request log leaves only the paths that this check asks for.
        server.asked.clear();
        String both = check(main, "123AB");
        // With two providers the answer has one section per query, numbered #1 and #2.
        assertTrue(both, both.contains("Abfrage #1 - Handyparken\nW-123AB (gültiges Ticket)"));
        assertTrue(both, both.contains("Abfrage #2 - Handyparken\nW-123AB (gültiges Ticket)"));
        assertTrue(server.asked.contains("/easypark") && server.asked.contains("/mobilparken"));
    }

    private MainActivity searchScreen(String provider, String path) {
        // With the traffic and KPZ modes off, the activity opens on the screen that holds the zone
        // and plate fields and the check button.
        TestApp.prefs().edit().putBoolean("mode_stvo", false).putBoolean("mode_kpz", false)
                .putString("mpark_provider", provider).putString("mpark_gateway", server.url(path)).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private ListAdapter search(MainActivity main, String zone, String plate) throws InterruptedException {
        ((EditText) main.findViewById(R.id.editZone)).setText(zone);
        ((EditText) main.findViewById(R.id.editInput)).setText(plate);
        ((ListView) main.findViewById(R.id.listView)).setAdapter(null);
        main.findViewById(R.id.buttonCheck).performClick();
        awaitAnswer(main, ShadowAlertDialog.getLatestAlertDialog());
        return ((ListView) main.findViewById(R.id.listView)).getAdapter();
    }

    @Test
    public void searchScreenListsPlateWildcardAndZoneResults() throws Exception {
        MainActivity main = searchScreen("ParknowProvider", "/parknow");
        // The plate is typed without the dash and still matches W-123AB, whose status column shows
        // J.
        ListAdapter exact = search(main, "1", "W123AB");
        assertEquals(1, exact.getCount());
        ListView list = main.findViewById(R.id.listView);
        TextView status = exact.getView(0, null, list).findViewById(R.id.textViewStatus);
        assertEquals("J", status.getText().toString());

        // "W12" works as part of a plate and finds only W-123AB, since no other plate contains it.
        ListAdapter part = search(main, "1", "W12");
        assertEquals("W-123AB", ((ParkEntry) part.getItem(0)).getLicensePlate());
        assertEquals(1, part.getCount());

        // An empty plate with zones "1,7" lists every record of both zones, three rows including
        // the expired W-999XY; the third row shows S-777CD with its zone, 7, on a second line.
        ListAdapter zones = search(main, "1,7", "");
        assertEquals(3, zones.getCount());
        TextView plate = zones.getView(2, null, list).findViewById(R.id.textViewKZ);
        assertEquals("S-777CD\n(Z: 7)", plate.getText().toString());
    }

    @Test
    public void searchScreenRefusesAnInvalidZoneAndATooShortPlate() throws Exception {
        MainActivity main = searchScreen("ParknowProvider", "/parknow");
        ((EditText) main.findViewById(R.id.editZone)).setText("1,x");
        ((EditText) main.findViewById(R.id.editInput)).setText("W123AB");
        main.findViewById(R.id.buttonCheck).performClick();
        // A zone list with a non-numeric entry puts an error on the zone field.
        assertNotNull(((EditText) main.findViewById(R.id.editZone)).getError());

        ((EditText) main.findViewById(R.id.editZone)).setText("1");
        ((EditText) main.findViewById(R.id.editInput)).setText("W1");
        main.findViewById(R.id.buttonCheck).performClick();
        assertEquals("Min. 3 Zeichen eingeben!", ((EditText) main.findViewById(R.id.editInput)).getError().toString());
        // The pause gives any request the refused checks might have sent time to reach the server
        // before the log is checked as empty.
        Thread.sleep(200);
        assertTrue(server.asked.isEmpty());
    }
}
