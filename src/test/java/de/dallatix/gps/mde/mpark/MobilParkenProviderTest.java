package de.dallatix.gps.mde.mpark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;

import de.dallatix.gps.mde.TestApp;
import stubs.ParkingServer;

/** The ksoap2 stand-in carries MobilParken's SOAP calls to a SOAP endpoint on loopback. */
@RunWith(RobolectricTestRunner.class)
public class MobilParkenProviderTest {
    private ParkingServer server;

    @Before
    public void setUp() throws Exception {
        TestApp.fresh();
        server = new ParkingServer("kontrolle", "geheim");
        long now = System.currentTimeMillis();
        server.add(new ParkingServer.Record("W-123AB", "5", new Date(now - 3600_000), new Date(now + 3600_000), "ticket"));
        server.add(new ParkingServer.Record("W-999XY", "5", new Date(now - 7200_000), new Date(now - 3600_000), "ticket"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private BaseParkingProvider provider(String password) throws Exception {
        return BaseParkingProvider.getInstance("MobilParkenProvider", server.url("/mobilparken"), TestApp.fresh(), "kontrolle", password, "1");
    }

    private static ParkingRequest plate(String region, String lp) {
        return new ParkingRequest().zone("5").region(region).lp(lp).behavior(ParkingRequest.Behavior.EXACT).ignoreZone(true).build();
    }

    @Test
    public void loginCheckAndLogoutOverSoap() throws Exception {
        BaseParkingProvider provider = provider("geheim");
        assertEquals(-1, (int) provider.login().first);
        List<ParkEntry> valid = provider.checkKFZExact(plate("W", "123AB"));
        assertEquals(1, valid.get(0).getState());
        assertEquals("W-123AB", valid.get(0).getLicensePlate());
        List<ParkEntry> expired = provider.checkKFZExact(plate("W", "999XY"));
        assertEquals(2, expired.get(0).getState());
        assertTrue(provider.logout());
        assertThrows(BaseParkingProvider.InvalidSessionException.class, () -> provider.checkKFZExact(plate("W", "123AB")));
    }

    @Test
    public void wrongPasswordGivesALoginError() throws Exception {
        assertEquals(1, (int) provider("falsch").login().first);
    }
}
