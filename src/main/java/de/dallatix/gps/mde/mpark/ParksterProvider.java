/*
 * Queries a JSON REST API for parking records and authenticates each request through a network
 * interceptor built from the credentials. login installs that interceptor on a rebuilt client and
 * probes the parking-zones endpoint to check the credentials; logout removes it again. All lookups
 * go through search. search reads the current, recent and top-level parking lists of the reply and
 * turns each record into a ParkEntry via parseList. getDialogMessage renders the entries as German
 * display text.
 */
package de.dallatix.gps.mde.mpark;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import de.dallatix.gps.mde.tools.Logger;
import de.dallatix.gps.mde.tools.Tools;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParksterProvider extends BaseParkingProvider {
    private static final String TAG = "ParksterProvider";

    /**
     * Reports logout as unsupported; logout() here only detaches the interceptor and sends no
     * request.
     */
    private Features features = new Features.Builder()
            .session(true)
            .findExact(true)
            .findWildcard(true).wildcardLimit(4)
            .findZone(true)
            .logout(false)
            .build();

    /**
     * Interceptor currently attached to client, or null when no credentials are installed; kept so
     * that logout can remove exactly this instance.
     */
    private AuthorizationInterceptor authorizationInterceptor;

    public ParksterProvider(String gateway, Context context) {
        super(gateway, context);
    }

    public ParksterProvider(String gateway, Context context, String username, String password, String authMode) {
        super(gateway, context, username, password, authMode);
    }

    @Override
    public Features getFeatures() {
        return features;
    }

    @Override
    public Pair<Integer, String> login(String username, String password) throws ConnectionException {
        // Removing any earlier interceptor first keeps interceptors for different credentials from
        // stacking on the client.
        logout();
        authorizationInterceptor = new AuthorizationInterceptor(username, password);
        client = client.newBuilder().addNetworkInterceptor(authorizationInterceptor).build();
        Logger.h(TAG, "login: GET " + gateway + "/api/trafficwarden/parkster/v1/parking-zones");
        // The parking-zones list only serves as the credential check; its content is discarded.
        Request request = new Request.Builder().url(gateway + "/api/trafficwarden/parkster/v1/parking-zones").build();
        Response response = null;
        try {
            response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                // Success is -1 with no message, rejected credentials give 1, and any other status
                // gives 4.
                return new Pair<>(-1, null);
            } else if (response.code() == 401) {
                return new Pair<>(1, "HTTP Status 401");
            } else {
                return new Pair<>(4, null);
            }
        } catch (IOException e) {
            throw new ConnectionException(TAG, gateway, e);
        } finally {
            // The response is closed on every path, including the early returns.
            if (response != null) {
                response.close();
            }
        }
    }

    private List<ParkEntry> search(String path, String kennzeichen) throws ConnectionException, InvalidInputException {
        HttpUrl.Builder urlBuilder = HttpUrl.parse(gateway + path).newBuilder();
        // The plate parameter is added only when a plate is given, so zone searches hit the path
        // without query parameters.
        if (!TextUtils.isEmpty(kennzeichen)) {
            urlBuilder.addQueryParameter("licenseNbr", kennzeichen);
        }
        HttpUrl url = urlBuilder.build();
        Request httpLogin = new Request.Builder().url(url).build();
        Logger.h(TAG, "checkKFZ: GET " + url);

        List<ParkEntry> result = new ArrayList<>();
        Response response;
        try {
            response = client.newCall(httpLogin).execute();
        } catch (IOException e) {
            throw new ConnectionException(TAG, gateway, e);
        }

        try {
            if (response.isSuccessful()) {
                JSONObject object = new JSONObject(response.body().string());

                // Current parkings are read first without a filter. Recent parkings are then
                // filtered against plates already collected, so a plate with a current parking
                // shows no older records. Last, a top-level parkings array is read. The filter is
                // result itself, and recent records are added only after parsing, so they do not
                // filter each other.
                result.addAll(parseSubList(object, "currentParkings", null));
                result.addAll(parseSubList(object, "recentParkings", result));
                result.addAll(parseList(object, null));
            } else {
                // A non-2xx status becomes InvalidInputException carrying the HTTP message; the
                // public lookups replace it with a German message naming the input.
                response.close();
                throw new InvalidInputException(response.message());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            // body could not be read
            throw new ConnectionException(TAG, gateway, e);
        }

        return result;
    }

    /**
     * Reads the array under key and parses each element's own parkings array; a missing key yields
     * an empty list.
     */
    private List<ParkEntry> parseSubList(JSONObject object, String key, List<ParkEntry> filter) throws JSONException {
        List<ParkEntry> result = new ArrayList<>();
        if (object.has(key)) {
            JSONArray array = object.getJSONArray(key);
            for (int index = 0; index < array.length(); index++) {
                result.addAll(parseList(array.getJSONObject(index), filter));
            }
        }
        return result;
    }

    /**
     * Each record starts as state 1. Zone and plate come from the record, or else from the
     * enclosing object's name and licenseNbr; JSONException is thrown if both are missing.
     */
    private List<ParkEntry> parseList(JSONObject object, List<ParkEntry> filter) throws JSONException {
        List<ParkEntry> result = new ArrayList<>();
        if (object.has("parkings")) {
            JSONArray array = object.getJSONArray("parkings");
            for (int index = 0; index < array.length(); index++) {
                JSONObject record = array.getJSONObject(index);

                ParkEntry entry = new ParkEntry();
                entry.setState(1);
                String zone;
                if (record.has("parkingZoneName")) {
                    zone = record.getString("parkingZoneName");
                } else {
                    zone = object.getString("name");
                }
                entry.setZone(zone);

                String kennzeichen;
                if (record.has("licenseNbr")) {
                    kennzeichen = record.getString("licenseNbr");
                } else {
                    kennzeichen = object.getString("licenseNbr");
                }
                entry.setLicensePlate(kennzeichen);

                // Records whose plate already appears in filter are skipped before any date
                // parsing.
                if (filter != null) {
                    boolean block = false;
                    for (ParkEntry parkEntry : filter) {
                        if (parkEntry.getLicensePlate().equals(entry.getLicensePlate())) {
                            block = true;
                            break;
                        }
                    }
                    if (block) {
                        // leave current entry out of result list
                        continue;
                    }
                }

                entry.setDuration(null);

                try {
                    Date start = parseDate(record.getString("startTime"));
                    entry.setStartDate(start);
                } catch (ParseException e) {
                    // ignore possible parsing exception
                }

                // expectedEndTime keeps state 1 with a planned end. endTime, checked afterwards,
                // replaces that end and sets state 2, so a record with both ends up as state 2
                // with the actual end. A date that fails to parse is skipped and leaves the state
                // as set so far.
                if (record.has("expectedEndTime")) {
                    try {
                        Date end = parseDate(record.getString("expectedEndTime"));
                        entry.setEndDate(end);
                        entry.setState(1);
                    } catch (ParseException e) {
                        // ignore possible parsing exception
                    }
                }
                if (record.has("endTime")) {
                    try {
                        Date end = parseDate(record.getString("endTime"));
                        entry.setEndDate(end);
                        entry.setState(2);
                    } catch (ParseException e) {
                        // ignore possible parsing exception
                    }
                }

                result.add(entry);
            }
        }

        return result;
    }

    /**
     * Empty strings are rejected explicitly, so callers handle them like any other unparseable
     * date. The Z pattern letter reads an RFC 822 numeric offset such as +0100 after the seconds.
     */
    private Date parseDate(String date) throws ParseException {
        if (TextUtils.isEmpty(date)) {
            throw new ParseException("Empty input", 0);
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        return sdf.parse(date);
    }

    @Override
    public List<ParkEntry> checkKFZExact(ParkingRequest request) throws ConnectionException, InvalidInputException {
        String kennzeichen = request.formatKennzeichenWithoutDash();
        List<ParkEntry> result = new ArrayList<>();

        List<ParkEntry> entries;
        try {
            entries = search("/api/trafficwarden/parkster/v1/parkings/current-and-recent-parkings", kennzeichen);
        } catch (InvalidInputException e) {
            throw new InvalidInputException("Kennzeichen " + kennzeichen + " ist ungültig");
        }

        // Results are narrowed to entries whose plate matches the query under Tools.equalClean.
        for (ParkEntry entry : entries) {
            if (Tools.equalClean(kennzeichen, entry.getLicensePlate())) {
                result.add(entry);
            }
        }
        return result;
    }

    @Override
    public List<ParkEntry> checkKFZWildcard(ParkingRequest request) throws ConnectionException, InvalidInputException {
        String kennzeichen = request.formatKennzeichenWithoutDash();
        try {
            // Returns all entries the endpoint gives for the partial plate, with no local
            // filtering.
            return search("/api/trafficwarden/parkster/v1/parkings/current-and-recent-parkings", kennzeichen);
        } catch (InvalidInputException e) {
            throw new InvalidInputException("Kennzeichen " + kennzeichen + " ist ungültig");
        }
    }

    @Override
    public List<ParkEntry> checkKFZZone(ParkingRequest request) throws ConnectionException, InvalidInputException {
        try {
            // The zone becomes part of the path, and no plate parameter is sent.
            return search("/api/trafficwarden/parkster/v1/parking-zones/" + request.zone, null);
        } catch (InvalidInputException e) {
            throw new InvalidInputException("Zone " + request.zone + " ist ungültig");
        }
    }

    @Override
    public boolean logout() {
        // OkHttpClient is immutable, so the client is rebuilt from a builder whose
        // networkInterceptors list is modifiable. Removing this instance there drops it. The
        // method always returns true.
        if (authorizationInterceptor != null) {
            OkHttpClient.Builder builder = client.newBuilder();
            builder.networkInterceptors().remove(authorizationInterceptor);
            client = builder.build();
            authorizationInterceptor = null;
        }
        return true;
    }

    @Override
    public String getDialogMessage(List<ParkEntry> parkEntries) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        StringBuilder text = new StringBuilder();
        // Each entry gives a plate line with the ticket status (any state other than 1 counts as
        // invalid), then one line with the optional from/to range and the zone.
        for (ParkEntry entry : parkEntries) {
            text.append(entry.getLicensePlate());
            text.append(" ");
            if (entry.getState() == 1) {
                text.append("(gültiges Ticket)");
            } else {
                text.append("(kein gültiges Ticket)");
            }
            text.append("\n");
            if (entry.getStartDate() != null) {
                text.append(" von ").append(sdf.format(entry.getStartDate()));
            }
            if (entry.getEndDate() != null) {
                text.append(" bis ").append(sdf.format(entry.getEndDate()));
            }
            text.append(" in Zone ").append(entry.getZone());
            text.append("\n");
        }
        // Removes the last newline; an empty list yields an empty string.
        if (text.length() > 0) {
            text = new StringBuilder(text.substring(0, text.length() - 1));
        }
        return text.toString();
    }
}
