/*
 * Answers parking queries with fixed local data and no network calls: login and logout always
 * succeed, and every search is answered by mockResult. Exact and wildcard searches both pass the
 * formatted plate. The zone search passes null, which mockResult treats as a match.
 * getDialogMessage renders entries in a layout of its own, with the zone on a separate line.
 */
package de.dallatix.gps.mde.mpark;

import android.content.Context;
import android.util.Pair;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TestParkingProvider extends BaseParkingProvider {

    public TestParkingProvider(String gateway, Context context) {
        super(gateway, context);
    }

    public TestParkingProvider(String gateway, Context context, String user, String password, String stadt) {
        super(gateway, context, user, password, stadt);
    }

    /**
     * Accepts any credentials and reports success as (-1, null), the success value the other
     * providers also return.
     */
    @Override
    public Pair<Integer, String> login(String username, String password) throws ProtocolException, ConnectionException {
        return new Pair<>(-1, null);
    }

    @Override
    public List<ParkEntry> checkKFZExact(ParkingRequest kfz) throws ProtocolException, InvalidSessionException, ConnectionException, InvalidInputException {
        return mockResult(kfz.formatKennzeichenWithoutDash());
    }

    @Override
    public List<ParkEntry> checkKFZWildcard(ParkingRequest kfz) throws ProtocolException, InvalidSessionException, ConnectionException, InvalidInputException {
        return mockResult(kfz.formatKennzeichenWithoutDash());
    }

    @Override
    public List<ParkEntry> checkKFZZone(ParkingRequest kfz) throws ProtocolException, InvalidSessionException, ConnectionException, InvalidInputException {
        return mockResult(null);
    }

    /**
     * Returns one entry for a null plate or for the plates "SIDS2" and "S-IDS2", and an empty list
     * for anything else. The entry is a valid ticket in zone Z1 that starts now and ends 1000 * 60
     * * 30 = 1,800,000 ms, that is 30 minutes, later.
     */
    private List<ParkEntry> mockResult(String licensePlate) {
        List<ParkEntry> entries = new ArrayList<>();
        if (licensePlate == null || "SIDS2".equals(licensePlate) || "S-IDS2".equals(licensePlate)) {
            ParkEntry mock = new ParkEntry();
            mock.setLicensePlate("S-IDS2");
            mock.setZone("Z1");
            mock.setState(1);
            mock.setStartDate(Calendar.getInstance().getTime());
            mock.setEndDate(new Date(Calendar.getInstance().getTime().getTime() + 1000 * 60 * 30));
            entries.add(mock);
        }
        return entries;
    }

    /**
     * Rebuilds the whole message from the previous string for each entry, showing Gültig only for
     * state 1 and Ungültig otherwise. Each entry ends with a Zone line. The final newline is
     * removed, so the text does not end with an empty line.
     */
    @Override
    public String getDialogMessage (List<ParkEntry> entries)
    {
        final SimpleDateFormat FORMAT_DATETIME = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        String message = "";
        for (ParkEntry entry : entries) {
            StringBuilder prebuilt = new StringBuilder(message);
            prebuilt.append(entry.getLicensePlate()).append(" ");
            if (entry.getState() == 1) {
                prebuilt.append("Gültig");
            } else {
                prebuilt.append("Ungültig");
            }
            prebuilt.append("\n");
            if (entry.getStartDate() != null) {
                prebuilt.append("von ").append(FORMAT_DATETIME.format(entry.getStartDate()));
            }
            if (entry.getEndDate() != null) {
                prebuilt.append(" bis ").append(FORMAT_DATETIME.format(entry.getEndDate()));
            }
            prebuilt.append("\nZone: ").append(entry.getZone());
            prebuilt.append("\n");
            message = prebuilt.toString();
        }
        if (message.length() > 0) {
            message = message.substring(0, message.length() - 1);
        }
        return message;
    }

    @Override
    public boolean logout() throws ProtocolException, ConnectionException {
        return true;
    }
}
