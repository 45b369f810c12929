/*
 * Looks up a vehicle's parking permits with one authenticated GET to the gateway and turns the
 * JSON reply into ParkEntry objects for display. login sends no request: it only adds an OkHttp
 * network interceptor built from the credentials to the shared client, so it must run before a
 * check for the credentials to reach the server. logout removes that interceptor again.
 * checkKFZExact calls search, which queries by country code and formatted plate, and then keeps
 * only the entries whose returned plate matches the request. getDialogMessage and getThemeOverride
 * then format and style the result dialog.
 */
package de.dallatix.gps.mde.mpark;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import de.dallatix.gps.mde.R;
import de.dallatix.gps.mde.tools.Logger;
import de.dallatix.gps.mde.tools.Tools;

import java.io.IOException;
import java.net.HttpURLConnection;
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

public class BewohnerkarteSalzburgProvider extends BaseParkingProvider {

    private static final String TAG = BewohnerkarteSalzburgProvider.class.getSimpleName();

    /**
     * Only exact lookups and logout are advertised, with a wildcard limit of 0. This matches
     * checkKFZWildcard falling back to the exact search and checkKFZZone returning nothing.
     */
    private final Features features = new Features.Builder().session(false)
            .findExact(true).findWildcard(false).wildcardLimit(0).findZone(false)
            .logout(true)
            .build();

    @Override
    public Features getFeatures() {
        return features;
    }

    public BewohnerkarteSalzburgProvider(String name, Context context) {
        super(name, context);
    }

    public BewohnerkarteSalzburgProvider(String name, Context context, String user, String password, String gateway) {
        super(name, context, user, password, gateway);
    }

    /**
     * Kept so that logout can remove exactly this interceptor from the client. It is null while
     * logged out.
     */
    private BaseParkingProvider.AuthorizationInterceptor authorizationInterceptor;

    @Override
    public Pair<Integer, String> login(String user, String password) throws ConnectionException {

        // The credentials are only attached to later calls through the interceptor, and the result
        // is (-1, null) whatever they are.
        authorizationInterceptor = new BaseParkingProvider.AuthorizationInterceptor(user, password);

        // OkHttp clients are immutable, so the client field is replaced with a rebuilt copy that
        // carries the interceptor.
        client = client.newBuilder().addNetworkInterceptor(authorizationInterceptor).build();

        return new Pair<>(-1, null);
    }

    private List<ParkEntry> search(ParkingRequest request) throws ConnectionException, InvalidSessionException {

        // Tools.formatKennzeichen builds the plate from the request's region and number; it is
        // sent as query parameter k, with the country code as l.
        String kfz = Tools.formatKennzeichen(request.region, request.lp);

        HttpUrl url = HttpUrl.parse(gateway).newBuilder()
                .addQueryParameter("l", request.countryCode)
                .addQueryParameter("k", kfz)
                .build();

        Request req = new Request.Builder().url(url).build();

        Logger.h(TAG, "checkKFZ: GET " + url);

        List<ParkEntry> result = new ArrayList<>();

        Response response;
        try {
            response = client.newCall(req).execute();
        } catch (IOException e) {
            throw new ConnectionException(TAG, gateway, e);
        }

        // A 401 becomes InvalidSessionException, so callers can tell rejected credentials apart
        // from other failures; every other non-2xx code becomes ConnectionException.
        if (!response.isSuccessful()) {
            response.close();
            if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new InvalidSessionException(TAG, gateway, "Invalid Authorization " + response.code());
            }
            throw new ConnectionException(TAG, gateway, "Unexpected response code " + response.code());
        }

        try {
            JSONObject jsonObject = new JSONObject(response.body().string());

            // A reply with success false yields an empty list. Each item of options.parkzonelist
            // becomes one entry with state 1, and its plate comes from options.text in the reply,
            // not from the request.
            if (jsonObject.getBoolean("success")) {
                String kfz1 = jsonObject.getJSONObject("options").getString("text");
                JSONArray zonen = jsonObject.getJSONObject("options").getJSONArray("parkzonelist");
                for (int i = 0; i < zonen.length(); i++) {
                    JSONObject zone = zonen.getJSONObject(i);
                    ParkEntry pe = new ParkEntry();
                    pe.setState(1);
                    pe.setLicensePlate(kfz1);
                    // A blank or absent name or ausnahmeart leaves the zone or duration unset
                    // instead of storing an empty string.
                    String name = zone.optString("name", "");
                    if (!name.isEmpty()) {
                        pe.setZone(name);
                    }
                    String art = zone.optString("ausnahmeart", "");
                    if (!art.isEmpty()) {
                        pe.setDuration(art);
                    }
                    // A missing or unparsable giltvon or giltbis only leaves that date null; the
                    // entry is still added.
                    try {
                        pe.setStartDate(parseDate(zone.getString("giltvon")));
                    } catch (Exception ignore) {
                    }
                    try {
                        pe.setEndDate(parseDate(zone.getString("giltbis")));
                    } catch (Exception ignore) {
                    }
                    result.add(pe);
                }
            }

        } catch (JSONException e) {
            // Malformed JSON is only printed, and the method returns the entries built before the
            // error, possibly none.
            e.printStackTrace();
        } catch (IOException e) {
            throw new ConnectionException(TAG, gateway, e);
        }
        Logger.h(TAG, "search: for " + kfz + " will return " + result);
        return result;
    }

    @Override
    public List<ParkEntry> checkKFZExact(ParkingRequest request) throws ConnectionException, InvalidInputException, InvalidSessionException {

        String kfz = request.formatKennzeichenWithoutDash();

        List<ParkEntry> result = new ArrayList<>();

        // Only entries where Tools.equalClean matches the dashless request plate against the
        // returned plate are kept.
        for (ParkEntry parkEntry : search(request)) {
            if (Tools.equalClean(kfz, parkEntry.getLicensePlate())) {
                result.add(parkEntry);
            }
        }

        return result;
    }

    @Override
    public List<ParkEntry> checkKFZWildcard(ParkingRequest request) throws ConnectionException, InvalidInputException, InvalidSessionException {
        return checkKFZExact(request);
    }

    @Override
    public List<ParkEntry> checkKFZZone(ParkingRequest request) throws ConnectionException, InvalidInputException {
        return new ArrayList<>();
    }

    @Override
    public boolean logout() {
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
        // Dates are shown as day.month.year; a missing date prints as an empty value.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        StringBuilder sb = new StringBuilder();

        for (ParkEntry parkEntry : parkEntries) {
            sb.append("Kennzeichen: ").append(parkEntry.getLicensePlate())
                    .append("\nKartentyp: Parkkarte\n")
                    .append("<strong><big>Zone: ").append(parkEntry.getZone()).append("</big></strong>\n")
                    .append("Ausnahmeart: ").append(parkEntry.getDuration()).append("\n")
                    .append("Gültig von: ").append(parkEntry.getStartDate() != null ? sdf.format(parkEntry.getStartDate()) : "").append("\n")
                    .append("Gültig bis: ").append(parkEntry.getEndDate() != null ? sdf.format(parkEntry.getEndDate()) : "").append("\n\n");
        }
        // Each entry ends with two newlines, and dropping the last character leaves a single
        // trailing newline. An empty list skips this step and gives an empty string.
        if (sb.length() > 0) {
            sb = new StringBuilder(sb.substring(0, sb.length() - 1));
        }
        return sb.toString();
    }

    @Override
    public int getThemeOverride(List<ParkEntry> parkEntries, int theme, int typeOfRequest) {
        if (theme == R.style.HandypakenDialog_Valid) {
            return -1; // everything fine, no need to change theme
        }
        // For any other theme, entries that isAnyValid accepts switch the dialog to the warning
        // style; -1 means no override.
        if (isAnyValid(parkEntries)) {
            return R.style.HandypakenDialog_Warning;
        }
        return -1;
    }

    private static Date parseDate(String str) throws ParseException {
        // Empty or null input becomes a ParseException, which search swallows, so the date stays
        // unset.
        if (TextUtils.isEmpty(str)) {
            throw new ParseException("Empty input", 0);
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        // Only the first 19 characters (yyyy-MM-ddTHH:mm:ss) are parsed. Any fractional seconds or
        // offset after them are dropped, and the time is read in the device's default zone.
        str = str.length() > 19 ? str.substring(0, 19) : str;
        return sdf.parse(str);
    }

    @Override
    public String getRequestTypeText() {
        return "Bewohnerkarte";
    }
}
