/*
 * Checks parking tickets against a JSON REST gateway whose credentials are attached through an
 * interceptor on the shared client. login swaps a new AuthorizationInterceptor into client and
 * probes GetVersion; logout takes it out again, so searches run with whatever interceptor the last
 * login installed. The three search methods pick one of six endpoint names from the search kind
 * and ignoreZone, then delegate to search. search derives the zone id, issues the GET and turns
 * the Parkings array into ParkEntry objects. getDialogMessage and getStatus render those entries
 * for display and status codes.
 */
package de.dallatix.gps.mde.mpark;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import de.dallatix.gps.mde.tools.Consts;
import de.dallatix.gps.mde.tools.Logger;
import de.dallatix.gps.mde.tools.Tools;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for handling Smarthub (VCS) REST connections
 */

public class SmarthubRestProvider extends BaseParkingProvider {
    private static final String TAG = SmarthubRestProvider.class.getSimpleName();
    /**
     * Reports session and logout support, since the credentials stay installed on client from
     * login until logout.
     */
    private Features features = new Features.Builder()
            .session(true)
            .findExact(true)
            .findWildcard(true)
            .wildcardLimit(0)
            .findZone(true)
            .logout(true)
            .build();
    /**
     * The interceptor currently installed on client, kept so a later login or logout can remove
     * exactly this instance; null when none is installed.
     */
    private AuthorizationInterceptor authorizationInterceptor;

    public SmarthubRestProvider(String gateway, Context context) {
        super(gateway, context);
    }

    public SmarthubRestProvider(String gateway, Context context, String user, String password, String stadt) {
        super(gateway, context, user, password, stadt);
    }

    @Override
    public Features getFeatures() {
        return features;
    }

    /**
     * Returns (-1, null) for a successful GetVersion call and (1, "HTTP Status 401") when the
     * credentials are rejected. Any other HTTP status gives (4, null), and an I/O failure throws
     * ConnectionException. The new credentials stay installed on client whatever the outcome.
     */
    @Override
    public Pair<Integer, String> login(String u, String p) throws ConnectionException {
        final OkHttpClient.Builder builder = client.newBuilder();
        if (authorizationInterceptor != null) {
            // Removing the previous interceptor first keeps repeated logins from stacking several
            // credential interceptors on the client.
            builder.networkInterceptors().remove(authorizationInterceptor);
        }
        authorizationInterceptor = new AuthorizationInterceptor(u, p);
        // client itself is replaced, so every later search uses the rebuilt client with the new
        // interceptor.
        client = builder.addNetworkInterceptor(authorizationInterceptor).build();
        final String url = gateway + "/api/v1/GetVersion";
        Logger.h(TAG, "login: GET " + url);
        final Request request = new Request.Builder().url(url).build();
        Response response;
        try {
            response = client.newCall(request).execute();
        } catch (IOException e) {
            throw new ConnectionException(TAG, gateway, e);
        }
        // Only the status code is used, so the body is closed right away, which releases the
        // connection.
        response.body().close();
        if (response.isSuccessful()) {
            return new Pair<>(-1, null);
        } else if (response.code() == 401) {
            return new Pair<>(1, "HTTP Status 401");
        }
        return new Pair<>(4, null);
    }

    /**
     * Pads a city id of up to four characters with zeros on the right to four characters; a longer
     * city id is used as it stands. The request's zone id is then left-filled from that padded
     * value. For cityid "12" the zone is "1200"; zoneid "5" becomes "1205" and "34" becomes
     * "1234". A zoneid at least as long as the zone is sent unchanged.
     */
    private List<ParkEntry> search(String cityid, String zoneid, String license, String method) throws ConnectionException, InvalidInputException {
        // Create zone
        final String zone;
        if (cityid.length() <= 4) {
            zone = cityid + "0000".substring(0, 4 - cityid.length());
        } else {
            zone = cityid;
        }

        // Create zone id
        final String zoneId;
        if (zoneid.length() < zone.length()) {
            zoneId = zone.substring(0, zone.length() - zoneid.length()) + zoneid;
        } else {
            zoneId = zoneid;
        }

        // CityId is sent unpadded while ZoneId carries the padded value; DeviceId comes from
        // Consts.getSerial on every request.
        HttpUrl url = HttpUrl.parse(gateway + "/api/v1/" + method)
                .newBuilder()
                .addQueryParameter("ZoneId", zoneId)
                .addQueryParameter("DeviceId", Consts.getSerial(context))
                .addQueryParameter("License", license)
                .addQueryParameter("CityId", cityid)
                .build();
        final Request request = new Request.Builder()
                .url(url)
                .build();
        Logger.h(TAG, "checkKFZ: GET " + url);
        final List<ParkEntry> entries = new ArrayList<>();
        Response response;
        try {
            response = client.newCall(request).execute();
        } catch (IOException e) {
            throw new ConnectionException(TAG, gateway, e);
        }
        // Each element of "Parkings" becomes an entry in state 1. A missing field is passed on
        // from the JSONException catch as ConnectionException.
        if (response.isSuccessful()) {
            try {
                final JSONObject json = new JSONObject(response.body().string());
                final JSONArray parkings = json.getJSONArray("Parkings");
                for (int i = 0; i < parkings.length(); i++) {
                    final JSONObject parking = parkings.getJSONObject(i);
                    ParkEntry entry = new ParkEntry();
                    entry.setState(1);
                    entry.setZone(parking.getString("ZoneId"));
                    entry.setLicensePlate(parking.getString("License"));
                    entry.setDuration(null);

                    // An unreadable TimeStart leaves the start date unset instead of dropping the
                    // entry.
                    try {
                        entry.setStartDate(SmarthubRestProvider.parseDate(parking.getString("TimeStart")));
                    } catch (ParseException ignore) {
                    }

                    // If TimeStop cannot be parsed, the end date stays unset and the entry keeps
                    // state 1. Otherwise a stop time before now moves it to state 2.
                    try {
                        entry.setEndDate(SmarthubRestProvider.parseDate(parking.getString("TimeStop")));
                        if (Calendar.getInstance().getTime().after(entry.getEndDate())) {
                            entry.setState(2);
                        }
                    } catch (ParseException ignored) {
                    }

                    entries.add(entry);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                throw new ConnectionException(TAG, gateway, e);
            } catch (IOException e) {
                throw new ConnectionException(TAG, gateway, e);
            }
        } else {
            // check for 400
            if (response.code() == 400) {
                // Try to extract error message
                try {
                    final JSONObject json = new JSONObject(response.body().string());
                    String message = json.getString("Message");
                    Logger.w(TAG, "Invalid input error - " + message);
                    throw new InvalidInputException(message);
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                    throw new InvalidInputException(response.toString());
                }
            } else {
                // Any other failing status closes the body and throws ConnectionException naming
                // the URL and the status message.
                response.body().close();
                throw new ConnectionException(TAG, gateway, "Request " + url + " not successful! - " + response.message());
            }
        }
        return entries;
    }

    /**
     * Reads timestamps of the form yyyy-MM-ddTHH:mm:ss with an offset, where Z in the pattern
     * takes the colon-free numeric form. An input ending in "+01:00" is parsed as ending in
     * "+0100". A bare 19-character time gains "+00:00" and then becomes "+0000". Empty input
     * throws before any parsing.
     */
    public static Date parseDate(String input) throws java.text.ParseException {
        if (TextUtils.isEmpty(input)) {
            throw new java.text.ParseException("Empty input", 0);
        }
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        // A 19-character input has no offset, as in "yyyy-MM-ddTHH:mm:ss". A colon in a trailing
        // numeric offset is removed before parsing.
        if (input.length() == 19) {
            // Times without an offset are taken as UTC
            input += "+00:00";
        }
        input = input.replaceFirst("([+-]\\d{2}):(\\d{2})$", "$1$2");
        return format.parse(input);
    }

    /**
     * Searches city-wide or by zone depending on ignoreZone. It then keeps only entries whose
     * plate Tools.equalClean matches against the requested plate, so the server's list is checked
     * once more on the device.
     */
    @Override
    public List<ParkEntry> checkKFZExact(ParkingRequest kfz) throws ConnectionException, InvalidInputException {
        final String license = kfz.formatKennzeichenWithoutDash();
        final List<ParkEntry> entries = new ArrayList<>();
        final List<ParkEntry> all = search(stadt, kfz.zone, license, kfz.ignoreZone ? "GetCityLicenseCarListExact" : "GetZoneLicenseCarListExact");
        for (ParkEntry entry : all) {
            if (Tools.equalClean(license, entry.getLicensePlate())) {
                entries.add(entry);
            }
        }
        return entries;
    }

    @Override
    public List<ParkEntry> checkKFZWildcard(ParkingRequest kfz) throws ConnectionException, InvalidInputException {
        final String license = kfz.formatKennzeichenWithoutDash();
        // Returns the server's list unfiltered; the plate is sent exactly as
        // formatKennzeichenWithoutDash returns it, without further stripping.
        return search(stadt, kfz.zone, license, kfz.ignoreZone ? "GetCityLicenseCarList" : "GetZoneLicenseCarList");
    }

    @Override
    public List<ParkEntry> checkKFZZone(ParkingRequest kfz) throws ConnectionException, InvalidInputException {
        // Passes an empty plate, so only the zone or city endpoint selects the cars.
        return search(stadt, kfz.zone, "", kfz.ignoreZone ? "GetCityCarList" : "GetZoneCarList");
    }

    /**
     * Rebuilds client without the stored interceptor, so later requests no longer carry the login
     * credentials. With no login in place it does nothing, and it always returns true.
     */
    @Override
    public boolean logout() {
        if (authorizationInterceptor != null) {
            final OkHttpClient.Builder builder = client.newBuilder();
            builder.networkInterceptors().remove(authorizationInterceptor);
            client = builder.build();
            authorizationInterceptor = null;
        }
        return true;
    }

    @Override
    public String getDialogMessage (List<ParkEntry> entries)
    {
        // Lines after the plate begin with " von" when the start date is set.
        final SimpleDateFormat FORMAT_DATETIME = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        StringBuilder message = new StringBuilder();
        for (ParkEntry entry : entries) {
            message.append(entry.getLicensePlate()).append(" ");
            if (entry.getState() == 1) {
                message.append("(gültiges Ticket)");
            } else {
                message.append("(kein gültiges Ticket)");
            }
            message.append("\n");
            if (entry.getStartDate() != null) {
                message.append(" von ").append(FORMAT_DATETIME.format(entry.getStartDate()));
            }
            if (entry.getEndDate() != null) {
                message.append(" bis ").append(FORMAT_DATETIME.format(entry.getEndDate()));
            }
            message.append(" in Zone ").append(entry.getZone());
            message.append("\n");
        }
        if (message.length() > 0) {
            message = new StringBuilder(message.substring(0, message.length() - 1));
        }
        return message.toString();
    }

    /**
     * Maps states 1 and 3 to "J" and every other state to "N"; the searches in this class only
     * ever set states 1 and 2.
     */
    @Override
    public String getStatus(ParkEntry e) {
        if (e.getState() == 1 || e.getState() == 3) {
            return "J";
        }
        return "N";
    }
}
