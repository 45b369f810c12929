/*
 * Checks each parking provider class against a local parking server that speaks each provider's
 * protocol under its own path and holds one record for W-123AB in zone 5. Providers are created by
 * class name through BaseParkingProvider.getInstance with the server URL and credentials, then
 * logged in, asked about plates and logged out. Further tests cover wrong credentials, entries
 * without a start time and malformed answers.
 */
package de.dallatix.gps.mde.mpark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import de.dallatix.gps.mde.TestApp;
import stubs.ParkingServer;

/** Every provider class against the operators' stand-in, each in its own protocol. */
@RunWith(RobolectricTestRunner.class)
public class ParkingProvidersTest {
    /**
     * Pairs of provider class name and the server path that serves its protocol; one test picks
     * entries 2 and 4 by index.
     */
    private static final String[][] PROVIDERS = {
            {"AtosParkenProvider", "/atos"}, {"EasyparkProvider", "/easypark"}, {"PrestoParkingProvider", "/presto"},
            {"BewohnerkarteSalzburgProvider", "/salzburg"}, {"SmarthubRestProvider", "/smarthub"}, {"ParksterProvider", "/parkster"},
            {"MobilParkenProvider", "/mobilparken"}, {"ParknowProvider", "/parknow"}, {"V4uLeonProvider", "/v4u"}, {"DornbirnProvider", "/dornbirn"}};
    private ParkingServer server;

    @Before
    public void setUp() throws Exception {
        TestApp.fresh();
        // Country base data with code A, which every request sends as its country code.
        TestApp.baseData("Laender", "1;Österreich;A;AUT");
        // The server accepts the user kontrolle with password geheim; the wrong-credential test
        // uses falsch.
        server = new ParkingServer("kontrolle", "geheim");
        long now = System.currentTimeMillis();
        // The record runs from one hour before now to one hour after (3600_000 ms), so it is valid
        // whenever the test runs.
        server.add(new ParkingServer.Record("W-123AB", "5", new Date(now - 3600_000), new Date(now + 3600_000), "ticket"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private BaseParkingProvider provider(String[] provider, String password) throws Exception {
        // Each provider gets a freshly reset app as its context; only the password varies between
        // tests.
        return BaseParkingProvider.getInstance(provider[0], server.url(provider[1]), TestApp.fresh(), "kontrolle", password, "12");
    }

    private static ParkingRequest plate(String region, String lp) {
        return new ParkingRequest().zone("5").region(region).lp(lp).behavior(ParkingRequest.Behavior.EXACT).ignoreZone(true).countryCode("A").build();
    }

    @Test
    public void everyProviderFindsTheValidTicketAndNothingForAnotherPlate() throws Exception {
        for (String[] p : PROVIDERS) {
            BaseParkingProvider provider = provider(p, "geheim");
            // A first value of -1 from login is the success case here, and 1 is the login error,
            // as the next test shows. p[0] names the failing provider in each message.
            assertEquals(p[0], -1, (int) provider.login().first);
            List<ParkEntry> found = provider.checkKFZExact(plate("W", "123AB"));
            assertEquals(p[0], 1, found.size());
            // J is the status of a valid ticket and is checked the same way for every protocol.
            assertEquals(p[0], "J", provider.getStatus(found.get(0)));
            // the dialog text formats the times the protocol carried
            assertFalse(p[0], provider.getDialogMessage(found).isEmpty());
            // The other plate has no record, so every provider must return an empty list rather
            // than an error.
            assertTrue(p[0], provider.checkKFZExact(plate("W", "555ZZ")).isEmpty());
            assertTrue(p[0], provider.logout());
        }
        // TestParkingProvider answers without any server or credentials: it knows S-IDS2 and
        // returns nothing for W-123AB.
        BaseParkingProvider test = BaseParkingProvider.getInstance("TestParkingProvider", "none", TestApp.fresh(), null, null, null);
        assertEquals(1, test.checkKFZExact(plate("S", "IDS2")).size());
        assertTrue(test.checkKFZExact(plate("W", "123AB")).isEmpty());
    }

    @Test
    public void wrongCredentialsGiveTheLoginError() throws Exception {
        for (String[] p : PROVIDERS) {
            BaseParkingProvider provider = provider(p, "falsch");
            // This provider makes no login call, so login succeeds even with a wrong password, and
            // the refusal arrives as InvalidSessionException on the first lookup.
            if (p[0].equals("BewohnerkarteSalzburgProvider")) {
                // no login call: the first lookup is refused
                assertEquals(-1, (int) provider.login().first);
                assertThrows(BaseParkingProvider.InvalidSessionException.class, () -> provider.checkKFZExact(plate("W", "123AB")));
            } else {
                assertEquals(p[0], 1, (int) provider.login().first);
            }
        }
    }

    @Test
    public void entryWhoseStartTimeDidNotParseIsStillShown() throws Exception {
        // The entry has a state, zone and plate but no start or end time, as when a time failed to
        // parse.
        ParkEntry entry = new ParkEntry();
        entry.setState(1);
        entry.setZone("5");
        entry.setLicensePlate("W-123AB");
        // Entries 2 and 4 of PROVIDERS are the two providers checked, and each message must still
        // name the zone.
        for (String[] p : new String[][]{PROVIDERS[2], PROVIDERS[4]}) {
            assertTrue(p[0], provider(p, "geheim").getDialogMessage(Collections.singletonList(entry)).contains("in Zone 5"));
        }
    }

    @Test
    public void malformedAnswerIsAnErrorNotAnEmptyResult() throws Exception {
        // Port 0 lets the system choose a free port, read back through getAddress. The server
        // answers every path with Code 0 and a parking that has nothing but its plate.
        HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        broken.createContext("/", exchange -> {
            byte[] body = "{\"Code\":\"0\",\"Parkings\":[{\"License\":\"W-123AB\"}]}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        broken.start();
        try {
            for (String name : new String[]{"V4uLeonProvider", "SmarthubRestProvider"}) {
                BaseParkingProvider provider = BaseParkingProvider.getInstance(name, "http://127.0.0.1:" + broken.getAddress().getPort(), TestApp.fresh(), "kontrolle", "geheim", "12");
                // A parking that lacks its fields must raise ConnectionException, so a broken
                // answer is never reported as no ticket found.
                assertThrows(name, BaseParkingProvider.ConnectionException.class, () -> provider.checkKFZExact(plate("W", "123AB")));
            }
        } finally {
            // stop(0) shuts the server down without waiting, and the finally block runs it even
            // when an assertion failed.
            broken.stop(0);
        }
    }
}
