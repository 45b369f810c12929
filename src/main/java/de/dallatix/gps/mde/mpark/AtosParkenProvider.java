/*
 * Looks up parking tickets for a license plate through an HTTP gateway whose calls are chosen by a
 * "func" query parameter. login obtains a session id and caches it in the "gps" shared
 * preferences, and search sends that id with each ticket query. When a query answers with a reply
 * starting with "2", search forces a fresh login and retries. A recognised ticket reply becomes a
 * single ParkEntry, which getDialogMessage turns into German dialog text, and all three checkKFZ
 * methods go through search.
 */
package de.dallatix.gps.mde.mpark;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Pair;

import de.dallatix.gps.mde.tools.Logger;
import de.dallatix.gps.mde.tools.Tools;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.Request;

public class AtosParkenProvider extends BaseParkingProvider {

    private static final String TAG = AtosParkenProvider.class.getSimpleName();

    private String session = null;

    /**
     * Only session handling and exact search are declared here; wildcard, zone and logout are
     * declared unsupported.
     */
    private Features features = new Features.Builder().session(true).findExact(true).findWildcard(false).wildcardLimit(0).findZone(false).logout(false).build();

    public AtosParkenProvider(String gateway, Context context) {
        super(gateway, context);
    }

    public AtosParkenProvider(String gateway, Context context, String user, String password, String stadt) {
        super(gateway, context, user, password, stadt);
    }

    @Override
    public Features getFeatures() {
        return this.features;
    }

    @Override
    public Pair<Integer, String> login(String user, String password) throws ProtocolException, ConnectionException {
        return login(user, password, false);
    }

    /**
     * With force false, a cached session is reused and no request is sent. With force true, the
     * cache is skipped and the gateway is sent ignoreSession=1.
     */
    private Pair<Integer, String> login(String user, String password, boolean force) throws ProtocolException, ConnectionException {
        SharedPreferences prefs = context.getSharedPreferences("gps", Context.MODE_PRIVATE);

        // Hashing tag, user and password into the key keeps the cached sessions for different
        // credentials apart.
        String sessionPrefKey = MD5(TAG + "-session_" + user + ":" + password);

        if (!force) {
            Logger.h(TAG, "login: loading session from " + sessionPrefKey);
            this.session = prefs.getString(sessionPrefKey, null);
            // A cached value that begins with an XML prolog is discarded, so session stays null
            // and the block below logs in again.
            if (!TextUtils.isEmpty(session) && session.startsWith("<?xml")) {
                Logger.h(TAG, "login: recovering from bad session state");
                session = null;
            }
        }

        if (session == null || force) {
            try {
                HttpUrl url = HttpUrl.parse(gateway).newBuilder()
                        .addQueryParameter("func", "login")
                        .addQueryParameter("user", user)
                        .addQueryParameter("pw", password)
                        .addQueryParameter("ignoreSession", force?"1":"0")
                        .build();
                // The password parameter is stripped from the logged URL.
                Logger.h(TAG, "login: " + url.newBuilder().removeAllQueryParameters("pw").build());
                Request request = new Request.Builder().url(url).build();

                // validateResponse turns empty, XML or HTML bodies into null, so TextUtils.isEmpty
                // below reports them as STATE_BAD_LOGIN with "Empty response".
                String body = validateResponse(client.newCall(request).execute().body().string());
                Logger.h(TAG, "login: received \"" + body + "\"");

                if (TextUtils.isEmpty(body)) {
                    return new Pair<>(STATE_BAD_LOGIN, "Empty response");
                } else if (body.startsWith("99;")) {
                    return new Pair<>(STATE_BAD_LOGIN, body);
                } else {
                    // Any other reply counts as success: its first character is dropped and the
                    // rest trimmed, e.g. "0abc " gives the session "abc".
                    this.session = body.substring(1).trim();
                    Logger.h(TAG, "login: session-id=\"" + session + "\"");
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(sessionPrefKey, session);
                    editor.apply();
                }
            } catch (IOException ex) {
                throw new ConnectionException(TAG, gateway, ex);
            }
        }

        return new Pair<>(STATE_OK, null);
    }

    private List<ParkEntry> search(String licensePlate) throws ProtocolException, InvalidSessionException, ConnectionException {
        List<ParkEntry> entries = new ArrayList<>();

        String body;
        try {
            HttpUrl url = HttpUrl.parse(gateway).newBuilder()
                    .addQueryParameter("func", "chTick")
                    .addEncodedQueryParameter("sessionid", this.session)
                    .addQueryParameter("car", licensePlate)
                    .build();
            Logger.h(TAG, "checkKFZ: " + url);
            Request request = new Request.Builder().url(url).build();

            body = validateResponse(client.newCall(request).execute().body().string());
        } catch (IOException ex) {
            throw new ConnectionException(TAG, gateway, ex);
        } catch (Exception ex) {
            ex.printStackTrace();
            return entries;
        }

        // Null means validateResponse rejected the body as empty, XML or HTML.
        if (body == null)
            throw new ProtocolException(TAG, gateway, "Body was null");

        String response = body.trim();
        Logger.h(TAG, "checkKFZ: response=\"" + response + "\"");

        // A reply starting with "2" forces a new login, and the same plate is then searched again
        // with the new session.
        if (response.startsWith("2")) {
            Pair<Integer, String> login = login(user, password, true);

            if (login.first != STATE_OK) {
                throw new InvalidSessionException(TAG, gateway, login.second);
            }

            return this.search(licensePlate);
        } else if (response.equals("32")) {
            entries.clear();
        } else if (response.startsWith("0")) {
            // Only a "0" reply with exactly two semicolon-separated parts produces an entry; any
            // other shape returns an empty list.
            String[] infos = response.split(";"); // Split data
            if (infos.length == 2) {
                ParkEntry parkEntry = new ParkEntry();

                // The first two characters are dropped, e.g. "0x12:30" gives "12:30".
                String dataStr = infos[0].substring(2); // Shorten data part
                String infoStr = infos[1]; // Info part

                parkEntry.setState(1); // Default: valid

                // A seven-character data part, e.g. "12:30ab", sets state 2 and is cut to "12:30".
                if (dataStr.length() == 7) { // Seven characters: ticket is within tolerance
                    parkEntry.setState(2);
                    dataStr = dataStr.substring(0, 5);
                }

                // A dash marks state 3, and the text before the first dash becomes the zone; no
                // end time is set in this case.
                if (dataStr.contains("-")) { // Check if Anrainer ticket is returned
                    parkEntry.setState(3);
                    String[] dt = dataStr.split("-");
                    parkEntry.setZone(dt[0]);
                } else {
                    String[] dt = dataStr.split(":");

                    // The end time uses today's date with the hour and minute from the reply. If
                    // either value is not a number, the end date stays unset.
                    Calendar endDate = Calendar.getInstance();
                    try {
                        endDate.set(Calendar.HOUR_OF_DAY, Integer.valueOf(dt[0]));
                        endDate.set(Calendar.MINUTE, Integer.valueOf(dt[1]));
                        parkEntry.setEndDate(endDate.getTime());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    // The info part is split on spaces, e.g. "60 A" gives zone "A". With only one
                    // token the zone is empty.
                    String[] dts = infoStr.split(" ");
                    if (dts.length >= 2) {
                        parkEntry.setZone(dts[1]);
                    } else
                        parkEntry.setZone("");
                }

                // The duration is the first token of the info part in every state, e.g. "60".
                parkEntry.setDuration(infoStr.split(" ")[0]);
                parkEntry.setLicensePlate(licensePlate);
                entries.add(parkEntry);
            }
        }

        Logger.h(TAG, "search: for " + licensePlate + " will return " + entries);

        return entries;
    }

    /**
     * Returns the text between the first start after offset and the next end, e.g. "a[b]c" with
     * "[" and "]" from offset 0 gives "b".
     */
    private String substring(String str, String start, String end, int offset) {
        int s = str.indexOf(start, offset) + start.length();
        int e = str.indexOf(end, s);
        return str.substring(s, e);
    }

    @Override
    public List<ParkEntry> checkKFZExact(ParkingRequest provider) throws ProtocolException, InvalidSessionException, ConnectionException {
        String kfz = provider.formatKennzeichenWithoutDash();
        List<ParkEntry> entries = new ArrayList<>();
        // Keeps at most one entry: the first whose plate matches kfz according to
        // Tools.equalClean.
        for (ParkEntry tmp : search(kfz)) {
            if (Tools.equalClean(kfz, tmp.getLicensePlate())) {
                entries.add(tmp);
                break;
            }
        }
        return entries;
    }

    @Override
    public List<ParkEntry> checkKFZWildcard(ParkingRequest provider) throws ProtocolException, InvalidSessionException, ConnectionException {
        String kfz = provider.formatKennzeichenWithoutDash();
        return search(kfz);
    }

    @Override
    public List<ParkEntry> checkKFZZone(ParkingRequest provider) throws ProtocolException, InvalidSessionException, ConnectionException {
        // A zone search is a ticket query with an empty plate.
        return search("");
    }

    @Override
    public String getDialogMessage(List<ParkEntry> entries) {
        // Only the first entry is described; an empty list gives an empty message.
        if (entries.size() == 0)
            return "";
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        ParkEntry entry = entries.get(0);
        StringBuilder sb = new StringBuilder("Parkschein gebucht\n");
        if (entry.getState() == 3) {
            // For resident tickets, only the character at index 1 of the zone is shown, e.g. "A3"
            // shows "3".
            sb.append("Anrainer\nZone ").append(entry.getZone().substring(1, 2));
        } else {
            // Duration "G" is shown as all-day, with no duration or end time.
            if (entry.getDuration().equals("G")) {
                sb.append("Ganztägig");
            } else {
                sb.append("Dauer: ").append(entry.getDuration())
                        .append("\nBis: ").append(format.format(entry.getEndDate()));
            }

            if (entry.getState() == 2)
                sb.append("\nNoch in der Toleranz");

            if (!TextUtils.isEmpty(entry.getZone()))
                sb.append("\nZone ").append(entry.getZone());
        }
        return sb.toString();
    }

    /**
     * Maps empty bodies and any body containing an XML prolog or an HTML tag to null; other bodies
     * are returned as they are.
     */
    private String validateResponse(String body) {
        if (TextUtils.isEmpty(body))
            return null;
        if (body.contains("<?xml") || body.contains("<html"))
            return null;
        return body;
    }

    /**
     * Returns true without contacting the gateway; the features field declares logout as
     * unsupported.
     */
    @Override
    public boolean logout() throws ProtocolException, ConnectionException {
        /* Logout not implemented */
        return true;
    }
}
