/*
 * Queries a parking-ticket web service for cars by licence plate and turns the JSON answers into
 * ParkEntry objects for the app. login attaches a credentials interceptor to the shared OkHttp
 * client and probes the server with a version request. Every later lookup then runs through that
 * client until logout rebuilds it without the interceptor. All three lookup kinds (exact, wildcard
 * and zone) funnel into one private search call, whose results are filtered by plate. The entries
 * are then rendered as dialog text or reduced to a "J"/"N" status.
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

public class V4uLeonProvider extends BaseParkingProvider {
    private static final String TAG = "V4uLeonProvider";

    private AuthorizationInterceptor authorizationInterceptor;

    /**
     * Only exact lookup, session login and logout are switched on; wildcard and zone lookups are
     * off with a wildcard limit of 0, although their methods still answer by delegating to the
     * exact lookup.
     */
    private V4uLeonProvider.Features features = new Features.Builder().session(true)
            .findExact(true)
            .findWildcard(false).wildcardLimit(0)
            .findZone(false)
            .logout(true)
            .build();

    public V4uLeonProvider(String gateway, Context context) {
        super(gateway, context);
    }

    public V4uLeonProvider(String gateway, Context context, String username, String password, String city) {
        super(gateway, context, username, password, city);
    }

    /**
     * Accepts server timestamps with extra fraction digits or a trailing suffix by cutting them
     * down to the 23 characters of the pattern yyyy-MM-dd'T'HH:mm:ss.SSS. An empty or null input
     * throws ParseException at offset 0 rather than being passed to the formatter.
     */
    public static Date parseDate(String date) throws ParseException {
        if (TextUtils.isEmpty(date)) {
            throw new ParseException("Empty input", 0);
        }

        // A six-digit fraction keeps only its first three digits, so ".123456" becomes ".123";
        // with seven digits, ".1234567" becomes ".1237", and the loop below cuts anything past 23
        // characters, such as a zone suffix.
        date = date.replaceAll("(\\.\\d{3})\\d{3}", "$1");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);

        while (date.length() > 23) {
            date = date.substring(0, date.length()-1);
        }

        return sdf.parse(date);
    }

    @Override
    public V4uLeonProvider.Features getFeatures() {
        return features;
    }

    @Override
    public Pair<Integer, String> login(String username, String password) throws ConnectionException {
        // Each login builds the client anew from the current one, with the interceptor for these
        // credentials added as a network interceptor. The field keeps that interceptor so logout
        // can find and remove the same instance.
        authorizationInterceptor = new AuthorizationInterceptor(username, password);
        client = client.newBuilder().addNetworkInterceptor(authorizationInterceptor).build();
        Logger.h(TAG, "login: GET " + gateway + "/api/v1/GetVersion");
        Request request = new Request.Builder().url(gateway + "/api/v1/GetVersion").build();
        Response response;
        try {
            response = client.newCall(request).execute();
        }
        catch (IOException e) {
            throw new ConnectionException(TAG, gateway, e);
        }

        // Only the status code is used, which stays readable after the response is closed, so the
        // body is released straight away.
        response.close();

        // Success gives (-1, null), an HTTP 401 gives (1, "HTTP Status 401"), and any other status
        // gives (4, null). Network failures throw instead of returning a pair.
        if (response.isSuccessful()) {
            return new Pair<>(-1, null);
        }
        else if (response.code() == 401) {
            return new Pair<>(1, "HTTP Status 401");
        }
        else {
            return new Pair<>(4, null);
        }
    }

    /**
     * search is the endpoint name appended to /api/v1/. A server code "26" gives an empty list.
     * Malformed JSON or a failed body read throws ConnectionException.
     */
    private List<ParkEntry> search(String city, String zone, String licensePlate, String search) throws ConnectionException, InvalidInputException {
        // The device serial from Consts and the given zone, plate and city are sent as query
        // parameters on a GET to the named endpoint.
        HttpUrl.Builder builder = HttpUrl.parse(gateway + "/api/v1/" + search).newBuilder()
                .addQueryParameter("ZoneId", zone)
                .addQueryParameter("DeviceId", Consts.getSerial(context))
                .addQueryParameter("License", licensePlate)
                .addQueryParameter("CityId", city);

        HttpUrl url = builder.build();
        Request request = new Request.Builder().url(url).build();

        Logger.h(TAG, "checkKFZ: GET " + url);
        Response response;
        List<ParkEntry> parkings = new ArrayList<>();

        try {
            response = client.newCall(request).execute();
        }
        catch (IOException e) {
            throw new ConnectionException(TAG, gateway, e);
        }

        // An HTTP 400 body is read for its "Message" field and rethrown as InvalidInputException.
        // If that body cannot be parsed, the response's own text is used instead. Every other
        // failing status closes the response and becomes a ConnectionException.
        if (!response.isSuccessful()) {
            if (response.code() == 400) {
                try {
                    JSONObject error = new JSONObject(response.body().string());
                    String errorMessage = error.getString("Message");
                    Logger.w(TAG, "Invalid input error - " + errorMessage);
                    throw new InvalidInputException(errorMessage);

                }
                catch (JSONException | IOException e) {
                    e.printStackTrace();
                    throw new InvalidInputException(response.toString());
                }

            }

            response.close();
            throw new ConnectionException(TAG, gateway, "Request " + url + " not successful! - " + response.message());
        }

        try {
            JSONObject json = new JSONObject(response.body().string());
            // A missing "Code" counts as "0", so a response without a code goes straight on to
            // reading the parkings.
            String errorCode = json.optString("Code", "0");
            String errorMessage = json.optString("Message", "");

            if ("26".equals(errorCode)) { // not parked
                return parkings;
            }
            else if ("37".equals(errorCode)) { // server error
                throw new ConnectionException(TAG, gateway, "Serverfehler! - " + errorMessage);
            }

            // A response without "Parkings" throws JSONException, which is passed on below as
            // ConnectionException.
            JSONArray array = json.getJSONArray("Parkings");

            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);

                ParkEntry entry = new ParkEntry();
                // Entries start in state 1 with no duration; the "35" check below moves every
                // entry of that response to state 2.
                entry.setState(1);
                entry.setZone(obj.getString("ZoneId"));
                entry.setLicensePlate(obj.getString("License"));
                entry.setDuration(null);

                // A missing TimeStart or TimeStop field throws JSONException, which aborts the
                // whole search, while a present but unparsable value only leaves that single date
                // null.
                try {
                    entry.setStartDate(V4uLeonProvider.parseDate(obj.getString("TimeStart")));
                }
                catch (ParseException e) {
                    // start date stays unset
                }

                try {
                    entry.setEndDate(V4uLeonProvider.parseDate(obj.getString("TimeStop")));
                }
                catch (ParseException e) {
                    // end date stays unset
                }

                if ("35".equals(errorCode)) {
                    entry.setState(2);
                }

                parkings.add(entry);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
            throw new ConnectionException(TAG, gateway, e);
        } catch (IOException e) {
            throw new ConnectionException(TAG, gateway, e);
        }
        return parkings;
    }

    @Override
    public List<ParkEntry> checkKFZExact(ParkingRequest parkingRequest) throws ConnectionException, InvalidInputException {
        // The plate is sent without its dash, and the server's answer is filtered again so that
        // only entries whose plate Tools.equalClean matches with the requested one are returned.
        String licensePlate = parkingRequest.formatKennzeichenWithoutDash();
        List<ParkEntry> matches = new ArrayList<>();

        for (ParkEntry entry : search(stadt, parkingRequest.zone, licensePlate, "GetCityLicenseCarListExact")) {
            if (Tools.equalClean(licensePlate, entry.getLicensePlate())) {
                matches.add(entry);
            }
        }

        return matches;
    }

    @Override
    public List<ParkEntry> checkKFZWildcard(ParkingRequest parkingRequest) throws ConnectionException, InvalidInputException {
        // Wildcard lookup is declared off in the features, so it runs the exact lookup on the same
        // request.
        return checkKFZExact(parkingRequest);
    }

    @Override
    public List<ParkEntry> checkKFZZone(ParkingRequest parkingRequest) throws ConnectionException, InvalidInputException {
        // Zone lookup is declared off too, so it is answered by the exact lookup as well.
        return checkKFZExact(parkingRequest);
    }

    @Override
    public boolean logout() {
        // Removing the stored interceptor from a fresh builder and rebuilding drops the
        // credentials from later calls. Calling this without a prior login changes nothing, and
        // the method returns true in both cases.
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
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        StringBuilder message = new StringBuilder();
        for (ParkEntry entry : parkEntries) {
            message.append(entry.getLicensePlate()).append(" ");

            // State 1 is shown as a valid ticket; every other state, including 2, is shown as no
            // valid ticket.
            if (entry.getState() == 1) {
                message.append("(gültiges Ticket)");
            }
            else {
                message.append("(kein gültiges Ticket)");
            }

            message.append("\n von ");
            // A null start date leaves "von" with nothing after it, and the " bis" part is skipped
            // entirely when there is no end date.
            message.append(entry.getStartDate() != null ? dateFormat.format(entry.getStartDate()) : "");

            if (entry.getEndDate() != null) {
                message.append(" bis ").append(dateFormat.format(entry.getEndDate()));
            }

            message.append(" in Zone ").append(entry.getZone());
            message.append("\n");
        }

        // Drops the final newline that the loop appends after each entry; an empty list yields an
        // empty string.
        return (message.length() > 0 ? new StringBuilder(message.substring(0, message.length() - 1)) : message).toString();
    }

    @Override
    public String getStatus(ParkEntry entry) {
        // States 1 and 3 map to "J", and every other state, including 2, maps to "N".
        if (entry.getState() == 1 || entry.getState() == 3) {
            return "J";
        }

        return "N";
    }
}
