/*
 * Checks a vehicle's parking permits against a token-protected REST gateway and turns the JSON
 * reply into ParkEntry objects for display. login exchanges the user name and password for a
 * bearer token at /token. It caches the token in SharedPreferences under a hash of the credentials
 * and adds a network interceptor that sends the token with each request on the shared client.
 * checkKFZExact calls search, which maps the country code, GETs /v1/plate/{country}/{plate}, logs
 * in again and retries once on a 401, and drops expired permits. logout removes the interceptor,
 * and getDialogMessage renders the entries that were kept.
 */
package de.dallatix.gps.mde.mpark;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Pair;

import de.dallatix.gps.mde.db.BaseDataResolver;
import de.dallatix.gps.mde.tools.Logger;
import de.dallatix.gps.mde.tools.Tools;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DornbirnProvider extends BaseParkingProvider {

    private static final String TAG = DornbirnProvider.class.getSimpleName();

    /**
     * Content type of the JSON login body that getToken posts.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Maps each upper-case ISO3 country code known to the JVM to its upper-case ISO2 code; search
     * applies it to the value read from the Laender table.
     */
    protected static final HashMap<String, String> isoMap;

    static {
        String[] countries = Locale.getISOCountries();
        isoMap = new HashMap<>(countries.length);
        for (String country : countries) {
            Locale locale = new Locale("", country);
            isoMap.put(locale.getISO3Country().toUpperCase(), locale.getCountry().toUpperCase());
        }
    }

    /**
     * Exact lookups and logout only: checkKFZWildcard falls back to the exact search and
     * checkKFZZone returns nothing.
     */
    private final Features features = new Features.Builder().session(false)
            .findExact(true).findWildcard(false).wildcardLimit(0).findZone(false)
            .logout(true)
            .build();

    @Override
    public Features getFeatures() {
        return features;
    }

    public DornbirnProvider(String name, Context context) {
        super(name, context);
    }

    public DornbirnProvider(String name, Context context, String user, String password, String gateway) {
        super(name, context, user, password, gateway);
    }

    /**
     * The current bearer-token interceptor, kept so that a new login or logout can remove it; null
     * when none is set.
     */
    private HeaderInterceptor authorizationInterceptor;

    /**
     * The token in use, either read from the preference cache or fetched by getToken.
     */
    private String session = null;

    @Override
    public Pair<Integer, String> login(String user, String password) throws ConnectionException {
        return login(user, password, false);
    }

    private Pair<Integer, String> login(String user, String password, boolean force) throws ConnectionException {

        SharedPreferences prefs = context.getSharedPreferences("gps", Context.MODE_PRIVATE);
        // The cache key hashes the credentials together with the class tag, so each user and
        // password pair keeps its own token and the plain password is never used as a key.
        String sessionKey = MD5(TAG + "-session_" + user + ':' + password);

        // Without force, a cached token is reused and no request is made. Force, which search uses
        // after a 401, skips the cache and always fetches and stores a new token.
        if (!force) {
            session = prefs.getString(sessionKey, null);
        }

        if (session == null || force) {
            session = getToken(user, password);
            // A failed token fetch returns (1, "Session empty"); search turns any non-(-1) result
            // into InvalidSessionException.
            if (session == null) {
                return new Pair<>(1, "Session empty");
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(sessionKey, session);
            editor.apply();
        }

        // once requested, always remove and set a fresh interceptor
        if (session != null) {
            OkHttpClient.Builder builder = client.newBuilder();
            if (authorizationInterceptor != null) {
                builder.networkInterceptors().remove(authorizationInterceptor);
            }
            authorizationInterceptor = new HeaderInterceptor();
            authorizationInterceptor.add("Authorization", "Bearer " + session);
            client = builder.addNetworkInterceptor(authorizationInterceptor).build();
        }

        // A first value of -1 with no message is what search checks for as a successful login.
        return new Pair<>(-1, null);
    }

    private String getToken(String user, String password) throws ConnectionException {
        // prepare the json body
        JSONObject json = new JSONObject();
        try {
            json.put("username", user);
            json.put("password", password);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        RequestBody loginBody = RequestBody.create(json.toString(), JSON);

        Request req = new Request.Builder().url(gateway + "/token").post(loginBody).build();

        Logger.h(TAG, "login: POST " + req.url());

        Response response;
        try {
            response = client.newCall(req).execute();
        } catch (IOException e) {
            throw new ConnectionException(TAG, gateway, e);
        }

        if (response.isSuccessful()) {
            // we need to post the user:pw to get a token,
            // for further requests we need to pass that token as "Bearer Authorization"

            try {
                JSONObject obj = new JSONObject(response.body().string());
                String token = obj.optString("token", null);
                // The catch below swallows every failure in this block, including the Empty token
                // exception. An empty or unreadable token therefore ends in a null return, as does
                // a non-2xx reply.
                if (TextUtils.isEmpty(token)) {
                    throw new ConnectionException(TAG, gateway, "Empty token");
                }
                return token;
            } catch (Exception ignore) {
            }
        }
        response.close();
        return null;
    }

    private List<ParkEntry> search(String country, String kfz) throws ConnectionException, InvalidSessionException {

        HttpUrl.Builder pathBuilder = HttpUrl.parse(gateway + "/v1/plate/").newBuilder();

        // map the country's ISO3 code to the ISO2 code expected by the service
        String[] data = BaseDataResolver.getInstance().getData("Laender", "col_2",
                new String[][]{{"col_1", country}});
        // When the Laender row is missing, or its value has no key in isoMap, the request's
        // country code is sent unchanged.
        if (data != null && data.length > 0) {
            String iso = data[0];
            Logger.h(TAG, "search: ISO for " + country + " is " + iso + " - mapped to " + isoMap.get(iso));
            if (isoMap.containsKey(iso)) {
                country = isoMap.get(iso);
            }
        }

        // addPathSegment percent-encodes each value, so a plate containing spaces or slashes stays
        // a single path segment.
        pathBuilder.addPathSegment(country);
        pathBuilder.addPathSegment(kfz);

        HttpUrl url = pathBuilder.build();

        Request req = new Request.Builder().url(url).build();

        Logger.h(TAG, "checkKFZ: GET " + url);

        List<ParkEntry> result = new ArrayList<>();

        Response response;
        try {
            response = client.newCall(req).execute();
        } catch (IOException e) {
            throw new ConnectionException(TAG, gateway, e);
        }

        // Only one retry is made: a second 401 gets no special handling and falls through to the
        // ConnectionException below.
        if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            // if the session is not valid (anymore),
            // log in again to get a fresh session and retry the search
            response.close();
            // user and password are the credential fields held by the base class, not values from
            // the request.
            Pair<Integer, String> login = login(user, password, true);
            if (login.first != -1) {
                throw new InvalidSessionException(TAG, gateway, login.second);
            }
            try {
                response = client.newCall(req).execute();
            } catch (IOException e) {
                throw new ConnectionException(TAG, gateway, e);
            }
        }

        if (!response.isSuccessful()) {
            response.close();
            throw new ConnectionException(TAG, gateway, "Unexpected response code " + response.code());
        }

        try {
            JSONObject jsonObject = new JSONObject(response.body().string());
            Logger.h(TAG, "checkKFZ: RAW " + jsonObject.toString(2));

            /*
            {
              "plate": "1001000001",
              "permits": [
                {
                  "validFrom": "2021-10-29T10:01:01.637Z",
                  "validTo": "2021-10-29T10:01:01.637Z",
                  "permitType": "awz",
                  "zoneName": "string"
                }
              ],
              "success": true
            }
            */

            String responseHandyPk = jsonObject.getString("plate");

            // A null or absent permits list yields an empty result. The plate field must be
            // present, though, or the JSONException path is taken.
            if (!jsonObject.isNull("permits")) {

                JSONArray permits = jsonObject.getJSONArray("permits");

                for (int i = 0; i < permits.length(); i++) {
                    JSONObject permit = permits.getJSONObject(i);

                    ParkEntry pe = new ParkEntry();
                    pe.setLicensePlate(responseHandyPk);
                    pe.setState(1);
                    // Permits of type awz get state 3, which getDialogMessage shows as
                    // Anwohnerkarte, and all others keep state 1. A missing permitType throws
                    // JSONException, which ends the loop and returns the entries already
                    // collected.
                    if ("awz".equals(permit.getString("permitType"))) {
                        pe.setState(3);
                    }
                    // For a JSON null, optString can return the text null, so that text is treated
                    // like an absent zone and shown as keine.
                    String zone = permit.optString("zoneName", null);
                    if (zone == null || "null".equals(zone)) {
                        zone = "keine";
                    }
                    pe.setZone(zone);
                    pe.setDuration(null);
                    // An unparsable validFrom only leaves the start date unset.
                    try {
                        pe.setStartDate(parseDate(permit.getString("validFrom")));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    try {
                        Date validTo = parseDate(permit.getString("validTo"));
                        pe.setEndDate(validTo);
                        // Entries whose validTo lies before the current time are skipped. If
                        // validTo cannot be parsed, this check never runs and the entry is kept
                        // with no end date.
                        if (Calendar.getInstance().getTime().after(validTo)) {
                            // skip expired permits
                            continue;
                        }

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    result.add(pe);
                }
            }

        } catch (JSONException e) {
            // Malformed JSON is only printed, and the entries built so far are returned.
            e.printStackTrace();
        } catch (IOException e) {
            throw new ConnectionException(TAG, gateway, e);
        }
        Logger.h(TAG, "search: for " + kfz + " will return " + result);
        return result;
    }

    private Date parseDate(String date) throws ParseException {
        if (TextUtils.isEmpty(date)) {
            throw new ParseException("Empty input", 0);
        }
/*
        2021-11-04T08:04:03.226Z
        2021-11-04T08:42:13.815Z
        -> cannot match SDF
*/
        if (date.endsWith("Z")) {
            date = date.substring(0, date.length() - 1);
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        if (date.length() == 23) {
            date = date + "+00:00";
        }
        return sdf.parse(date);
    }

    @Override
    public List<ParkEntry> checkKFZExact(ParkingRequest request) throws ConnectionException, InvalidInputException, InvalidSessionException {

        String kfz = request.formatKennzeichenWithoutDash();

        List<ParkEntry> result = new ArrayList<>();

        // The request's country code is passed as it is, because search does the ISO mapping. Only
        // entries where Tools.equalClean matches the dashless request plate are kept.
        for (ParkEntry parkEntry : search(request.countryCode, kfz)) {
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
            // Rebuilding the client drops the bearer header, but the token cached in
            // SharedPreferences stays, so the next login reuses it without a request.
            OkHttpClient.Builder builder = client.newBuilder();
            builder.networkInterceptors().remove(authorizationInterceptor);
            client = builder.build();
            authorizationInterceptor = null;
        }
        return true;
    }

    @Override
    public String getDialogMessage(List<ParkEntry> parkEntries) {
        // kk prints hours 1 to 24, so midnight appears as 24:00; a missing date prints as -.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy, kk:mm");
        StringBuilder sb = new StringBuilder();

        for (ParkEntry parkEntry : parkEntries) {
            sb.append("Kennzeichen: ").append(parkEntry.getLicensePlate())
                    .append("\nKartentyp: ");
            if (parkEntry.getState() == 3) {
                sb.append("Anwohnerkarte");
            } else {
                sb.append("Parkkarte");
            }

            sb.append("\nZone: ").append(parkEntry.getZone())
                    .append("\nGültig von: ").append(parkEntry.getStartDate() != null ? sdf.format(parkEntry.getStartDate()) : "-").append("\n")
                    .append("Gültig bis: ").append(parkEntry.getEndDate() != null ? sdf.format(parkEntry.getEndDate()) : "-").append("\n\n");
        }
        // Drops one of the two newlines that end the last entry; an empty list gives an empty
        // string.
        if (sb.length() > 0) {
            sb = new StringBuilder(sb.substring(0, sb.length() - 1));
        }
        return sb.toString();
    }
}
