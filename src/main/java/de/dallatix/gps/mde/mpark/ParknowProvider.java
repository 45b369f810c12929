/*
 * Talks to a parking gateway through plain HTTP GET requests whose query parameters select the
 * operation, and turns its slash-separated text replies into ParkEntry objects. login obtains a
 * session token and keeps it in the session field. The token is either reused from
 * SharedPreferences after a probe lookup or fetched fresh. Every lookup and logout sends that
 * token, so login has to succeed first. The three lookups share parseEntry, which recognises two
 * field layouts and marks unusable lines with state 0 so that callers can drop them.
 * getDialogMessage renders the resulting entries as German display text.
 */
package de.dallatix.gps.mde.mpark;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Pair;

import de.dallatix.gps.mde.tools.Logger;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

public class ParknowProvider extends BaseParkingProvider {
    private static final String TAG = "ParknowProvider";

    /**
     * Token sent as the T parameter of every lookup and of logout; null until login succeeds, and
     * null again after a successful logout.
     */
    private String session = null;

    private Features features = new Features.Builder()
            .session(true)
            .findExact(true)
            .findWildcard(true).wildcardLimit(3)
            .findZone(true)
            .logout(true)
            .build();

    /**
     * Normalizes the gateway so that query parameters can follow directly; the credential
     * constructor below passes the gateway unchanged.
     */
    public ParknowProvider(String gateway, Context context) {
        super(correctGateWay(gateway), context);
    }

    public ParknowProvider(String gateway, Context context, String username, String password, String authMode) {
        super(gateway, context, username, password, authMode);
    }

    @Override
    public Features getFeatures() {
        return features;
    }

    /**
     * Returns the gateway as it is when it already ends in "?", otherwise with one appended; a
     * null gateway throws NullPointerException.
     */
    private static String correctGateWay(String gateway) {
        if (gateway.endsWith("?")) {
            return gateway;
        }
        return gateway + "?";
    }

    @Override
    public Pair<Integer, String> login(String username, String password) throws ProtocolException, ConnectionException {
        // The preferences key is an MD5 of the tag and the username:password pair, so each
        // credential pair has its own cached token, and changed credentials do not find an old
        // one.
        String _session = MD5(TAG + "-session_" + username + ":" + password);
        SharedPreferences prefs = context.getSharedPreferences("gps", Context.MODE_PRIVATE);

        // A cached token is checked with an exact lookup. Only InvalidSessionException (reply 91
        // or 92) discards it; a protocol or connection error from the probe propagates out of
        // login.
        if (!TextUtils.isEmpty(prefs.getString(_session, null))) {
            session = prefs.getString(_session, null);
            Logger.h(TAG, "login: try to use session from storage");
            try {
                this.checkKFZExact(new ParkingRequest()
                        .zone("0")
                        .region("VALID")
                        .lp("SID")
                        .build());
                Logger.h(TAG, "login: resumed session");
            } catch (InvalidSessionException e) {
                Logger.h(TAG, "login: failed to resume session with " + e.getMessage());
                session = null;
            }
        }

        // Reached when no token was cached or the cached one was rejected. If the field already
        // held a token and nothing was cached, no request is sent and success is returned.
        if (session == null) {
            try {
                HttpUrl.Builder urlBuilder = HttpUrl.parse(gateway).newBuilder();
                urlBuilder.addQueryParameter("S", "I");
                urlBuilder.addQueryParameter("G", username);
                urlBuilder.addQueryParameter("W", password);
                Request request = new Request.Builder().url(urlBuilder.build()).build();
                Response response = client.newCall(request).execute();
                // A non-2xx status returns failure code 1 with the status text instead of
                // throwing.
                if (!response.isSuccessful()) {
                    response.close();
                    return new Pair<>(1, "HTTP Status " + response.code());
                }

                String input = response.body().string();
                Logger.h(TAG, "login: \"" + input + "\"");

                // The reply is split on slashes; on code 90 the second field is the token, which
                // is cached under the per-credential key for later logins.
                String[] split = input.split("/");
                switch (split[0]) {
                    case "90":
                        // Erfolgreiche Anmeldung/Abmeldung
                        session = split[1];
                        Logger.h(TAG, "login: session-id received");
                        prefs.edit().putString(_session, session).apply();
                        // -1 with a null message signals success to the caller; the failure paths
                        // return 1 with a message.
                        return new Pair<>(-1, null);
                    case "91":
                        // Nutzername und/oder Kennwort nicht korrekt
                        return new Pair<>(1, input);
                    case "99":
                        // allgemeiner Fehler
                        throw new ProtocolException(TAG, gateway, split[1]);
                }
                // Any reply code not handled above counts as a failed login and returns the raw
                // reply.
                return new Pair<>(1, input);

            } catch (IOException e) {
                throw new ConnectionException(TAG, gateway, e);
            }
        }

        return new Pair<>(-1, null);
    }


    @Override
    public List<ParkEntry> checkKFZExact(ParkingRequest request) throws ProtocolException, InvalidSessionException, ConnectionException {
        String kennzeichen = request.formatKennzeichenWithoutDash();
        HttpUrl.Builder urlBuilder = HttpUrl.parse(gateway).newBuilder();
        urlBuilder.addQueryParameter("S", "K");
        urlBuilder.addQueryParameter("T", session);
        urlBuilder.addQueryParameter("K", kennzeichen);
        Request httpLogin = new Request.Builder().url(urlBuilder.build()).build();
        Logger.h(TAG, "checkKFZExact: GET " + httpLogin.url().toString());
        try {
            Response response = client.newCall(httpLogin).execute();
            // Returns null rather than an empty list on a non-2xx status, so callers must tell
            // null apart from no result.
            if (!response.isSuccessful()) {
                response.close();
                return null;
            }

            String input = response.body().string();
            // Only the first line of the reply is evaluated; any further lines are ignored.
            if (input.contains("\n")) {
                input = input.substring(0, input.indexOf("\n"));
            }
            Logger.h(TAG, "checkKFZExact: returned \"" + input + "\"");

            String[] split = input.split("/");
            // Codes 91 and 92 mean the token is no longer accepted; login relies on this exception
            // to drop a cached session.
            if (split[0].equals("91") || split[0].equals("92")) {
                throw new InvalidSessionException(TAG, gateway, "Invalid session returned \"" + split[0] + "\" for " + session);
            }

            if (split[0].equals("99")) {
                throw new ProtocolException(TAG, gateway, "Error " + Arrays.toString(split));
            }

            ParkEntry parkEntry = parseEntry(split);

            List<ParkEntry> result = new ArrayList<>();
            // parseEntry marks missing or unparseable data with state 0, so the list holds either
            // nothing or exactly one entry.
            if (parkEntry.getState() != 0) {
                result.add(parkEntry);
            }

            Logger.h(TAG, "checkKFZExact: for " + kennzeichen + " will return " + result);
            return result;

        } catch (IOException e) {
            throw new ConnectionException(TAG, gateway, e);
        }
    }

    @Override
    public List<ParkEntry> checkKFZWildcard(ParkingRequest request) throws ProtocolException, InvalidSessionException, ConnectionException {
        String kennzeichen = request.formatKennzeichenWithoutDash();
        List<ParkEntry> result = new ArrayList<>();

        HttpUrl.Builder urlBuilder = HttpUrl.parse(gateway).newBuilder();
        urlBuilder.addQueryParameter("S", "W");
        urlBuilder.addQueryParameter("T", session);
        urlBuilder.addQueryParameter("K", kennzeichen);
        Request httpLogin = new Request.Builder().url(urlBuilder.build()).build();
        Logger.h(TAG, "checkKFZWildcard: GET " + httpLogin.url().toString());
        try {
            Response response = client.newCall(httpLogin).execute();
            if (!response.isSuccessful()) {
                response.close();
                return null;
            }

            String input = response.body().string();
            Logger.h(TAG, "checkKFZWildcard: returned \"" + input + "\"");

            // Each line is one record. An empty body splits into a single empty string, which
            // parseEntry turns into state 0, so it is skipped. Reply codes are not checked here,
            // unlike in checkKFZExact.
            String[] lines = input.split("\n");
            for (String line : lines) {
                String[] entry = line.trim().split("/");
                ParkEntry parkEntry = parseEntry(entry);

                if (parkEntry.getState() != 0) {
                    result.add(parkEntry);
                }
            }

        } catch (IOException e) {
            throw new ConnectionException(TAG, gateway, e);
        }

        return result;
    }

    @Override
    public List<ParkEntry> checkKFZZone(ParkingRequest request) throws ProtocolException, InvalidSessionException, ConnectionException {
        List<ParkEntry> result = new ArrayList<>();

        HttpUrl.Builder urlBuilder = HttpUrl.parse(gateway).newBuilder();
        urlBuilder.addQueryParameter("S", "T");
        urlBuilder.addQueryParameter("T", session);
        // The zone is sent as the G parameter in place of a plate.
        urlBuilder.addQueryParameter("G", request.zone);
        Request httpLogin = new Request.Builder().url(urlBuilder.build()).build();
        Logger.h(TAG, "checkKFZZone: GET " + httpLogin.url().toString());
        try {
            Response response = client.newCall(httpLogin).execute();
            if (!response.isSuccessful()) {
                response.close();
                return null;
            }

            String input = response.body().string();
            Logger.h(TAG, "checkKFZZone: returned \"" + input + "\"");

            String[] lines = input.split("\n");
            for (String line : lines) {
                String[] entry = line.trim().split("/");
                ParkEntry parkEntry = parseEntry(entry);

                if (parkEntry.getState() != 0) {
                    result.add(parkEntry);
                }
            }

        } catch (IOException e) {
            throw new ConnectionException(TAG, gateway, e);
        }

        return result;
    }

    @Override
    public boolean logout() throws ProtocolException, ConnectionException {
        try {
            HttpUrl.Builder urlBuilder = HttpUrl.parse(gateway).newBuilder();
            urlBuilder.addQueryParameter("S", "O");
            // On code 90 the token is cleared, so later lookups send no valid session until login
            // runs again; the copy stored in preferences is left in place.
            urlBuilder.addQueryParameter("T", session);
            Request httpGetMerchant = new Request.Builder().url(urlBuilder.build()).build();
            Response response = client.newCall(httpGetMerchant).execute();
            if (!response.isSuccessful()) {
                response.close();
                return false;
            }
            String input = response.body().string();
            String[] split = input.split("/");
            switch (split[0]) {
                case "90":
                    // Erfolgreiche Anmeldung/Abmeldung
                    session = null;
                    return true;
                case "91":
                    // Nutzername und/oder Kennwort nicht korrekt
                    return false;
                case "99":
                    // allgemeiner Fehler
                    throw new ProtocolException(TAG, gateway, split[1]);
            }

            // Unknown reply codes report failure without throwing.
            return false;

        } catch (IOException e) {
            throw new ConnectionException(TAG, gateway, e);
        }
    }

    /**
     * Return a result from one line with the content from an array of strings.
     */
    private ParkEntry parseEntry(String[] data) {
        Logger.h(TAG, "parseEntry: length=" + data.length + ", data=" + Arrays.toString(data));

        ParkEntry result = new ParkEntry();
        try {
            // String.split drops trailing empty fields, so an empty line yields one empty element
            // and counts as no result.
            if (data.length == 0 || (data.length == 1 && TextUtils.isEmpty(data[0]))) {
                // no parking result
                result.setState(0);
                return result;
            }

            // State 0 lines carry the plate in the third field; if that field is missing, the
            // outer catch still yields state 0.
            if (TextUtils.equals(data[0], "0")) {
                result.setState(0);
                result.setLicensePlate(data[2]);
                return result;
            }

            // Only "1" and "2" set a state here; any other first field leaves the state ParkEntry
            // starts with.
            if (TextUtils.equals(data[0], "1")) {
                result.setState(1);
            } else if (TextUtils.equals(data[0], "2")) {
                result.setState(2);
            }

            // kk is the 1–24 hour field, so the time field is read with that hour range.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd kkmmss");

            // Eight or more fields select the layout listed below. A date parse failure stops date
            // setting at that point, but the entry keeps its state, zone, duration and plate.
            if (data.length >= 8) {
                Logger.h(TAG, "parseEntry: Normales Format");
                // [0]Status	[1]Startdatum	[2]Startzeit	[3]Enddatum	[4]Endzeit	[5]Zone	[6]Zeitdauer	[7]Kennzeichen
                try {
                    Date start = sdf.parse(data[1] + " " + data[2]);
                    result.setStartDate(start);
                    Date end = sdf.parse(data[3] + " " + data[4]);
                    result.setEndDate(end);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                result.setZone(data[5]);
                result.setDuration(data[6]);
                result.setLicensePlate(data[7]);
            } else if ((data.length == 6 || data.length == 7) && TextUtils.isEmpty(data[1])) {
                Logger.h(TAG, "parseEntry: Bludenz Format");
                // [0]Status	[1]Enddatum		[2]Startdatum	[3]Startzeit	[4]Zone			[5]Kennzeichen
                // [0]Status	[1]Enddatum		[2]Startdatum	[3]Startzeit	[4]Zone			[5]Zeitdauer	[6]Kennzeichen
                try {
                    result.setZone(data[4]);
                    Date start = sdf.parse(data[2] + " " + data[3]);
                    result.setStartDate(start);
                    // State 1 uses the six-field form, with the plate in the sixth field and no
                    // end time.
                    if (result.getState() == 1) {
                        result.setEndDate(null);
                        result.setDuration(null);
                        result.setLicensePlate(data[5]);
                    } else if (result.getState() == 2) {
                        result.setDuration(data[5]);
                        result.setLicensePlate(data[6]);

                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(start);
                        calendar.add(Calendar.MINUTE, Integer.parseInt(data[5]));
                        result.setEndDate(calendar.getTime());
                    }
                } catch (ParseException | NumberFormatException e) {
                    e.printStackTrace();
                }
            } else {
                result.setState(0);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            result.setState(0);
        }

        return result;
    }

    @Override
    public String getDialogMessage(List<ParkEntry> parkEntries) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        String text = "";
        // Each entry gives a plate line with the ticket status (any state other than 1 counts as
        // invalid), an optional from/to range and a zone line.
        for (ParkEntry entry : parkEntries) {
            text += entry.getLicensePlate() + " ";
            if (entry.getState() == 1) {
                text += "(gültiges Ticket)";
            } else {
                text += "(kein gültiges Ticket)";
            }
            text += "\n";
            if (entry.getStartDate() != null) {
                text += "von " + sdf.format(entry.getStartDate());
            }
            if (entry.getEndDate() != null) {
                text += " bis " + sdf.format(entry.getEndDate());
            }
            text += "\nZone: " + entry.getZone();
            text += "\n";
        }
        // Removes the last newline; an empty list yields an empty string.
        if (text.length() > 0) {
            text = text.substring(0, text.length() - 1);
        }
        return text;
    }
}
