/*
 * Checks parking tickets against a REST endpoint through the OkHttp client inherited from the base
 * class, with credentials supplied by an AuthorizationInterceptor added as a network interceptor.
 * login first calls logout to drop any earlier interceptor, then installs a new one and probes the
 * endpoint. Both methods replace the shared client field. Every lookup goes through search, which
 * turns the JSON parkings array into ParkEntry objects marked 1 while valid and 2 once their end
 * time has passed, and getDialogMessage renders such lists as two text lines per entry.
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
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EasyparkProvider extends BaseParkingProvider {

	private final static String TAG = "EasyparkProvider";
	/**
	 * Set only between login and logout; logout uses this reference to find the interceptor and
	 * remove it from the client.
	 */
	private AuthorizationInterceptor authorizationInterceptor;

	public EasyparkProvider(String gateway, Context context) {
		super(gateway, context);
	}

	public EasyparkProvider(String gateway, Context context, String stadt, String zone, String region) {
		super(gateway, context, stadt, zone, region);
	}

	public BaseParkingProvider.Features getFeatures() {
		return features;
	}

	/**
	 * Exact and zone lookups are supported; wildcard is off, and checkKFZWildcard falls back to an
	 * exact lookup.
	 */
	private BaseParkingProvider.Features features = new BaseParkingProvider.Features.Builder()
		.session(true)
		.findExact(true)
		.findWildcard(false)
		.wildcardLimit(0)
		.findZone(true)
		.logout(true)
		.build();

	@Override
	public Pair<Integer, String> login(String username, String password) throws ConnectionException {
		logout();
		authorizationInterceptor = new AuthorizationInterceptor(username, password);
		// OkHttpClient is immutable, so adding the interceptor means building a new client and
		// replacing the field; later calls in search use this client.
		client = client.newBuilder().addNetworkInterceptor(authorizationInterceptor).build();
		Request request;

		Response response;

		Logger.h(TAG, "login: " + "GET " + gateway + "/rest/resources/checkparking");
		request = new Request.Builder()
			.url(gateway + "/rest/resources/checkparking")
			.build();
		try {
			response = client.newCall(request).execute();
		}
		catch (IOException e) {
			throw new ConnectionException(TAG, gateway, e);
		}

		// Only the status code is used, so the body is closed right away; the status stays
		// readable after close.
		response.close();

		// Result codes: -1 for any 2xx, 1 with a message for 401, and 4 for every other status.
		if (response.isSuccessful()) {
			return new Pair<Integer, String>(-1, null);
		}

		// FIXME what other return codes are possible?
		else if (response.code() == 401)
			return new Pair<Integer, String>(1, "HTTP Status 401");
		else
			return new Pair<Integer, String>(4, null);
	}

	private List<ParkEntry> search(String zone, String kennzeichen) throws ConnectionException, InvalidInputException {
		HttpUrl.Builder httpUrlBuilder = HttpUrl.parse(gateway + "/rest/resources/checkparking")
			.newBuilder();

		// An empty or null zone leaves out areaNo, which is how ignoreZone and a zone-only search
		// drop a filter.
		if (! TextUtils.isEmpty(zone)) {
			httpUrlBuilder.addQueryParameter("areaNo", zone);
		}
		if (! TextUtils.isEmpty(kennzeichen)) {
			httpUrlBuilder.addQueryParameter("licenseNumber", kennzeichen);
		}

		HttpUrl url = httpUrlBuilder.build();
		Request request = new Request.Builder()
			.url(url)
			.build();

		Logger.h(TAG, "checkKFZ: " + "GET " + url);

		ArrayList<ParkEntry> entries = new ArrayList<>();
		Response response;
		try {
			response = client.newCall(request).execute();
		}
		catch (IOException e) {
			throw new ConnectionException(TAG, gateway, e);
		}

		try {
			JSONObject json = new JSONObject(response.body().string());
			String status = json.getString("status");
			// Any status other than SUCCESS_OK is reported as invalid input, together with the
			// server's userErrorString.
			if (! "SUCCESS_OK".equals(status)) {
				String msg = json.getString("userErrorString");
				Logger.w("SmarthubRestProvider", "Invalid input error - " + msg);
				throw new BaseParkingProvider.InvalidInputException(status + " - " + msg);
			}

			JSONArray parkings = json.getJSONArray("parkings");

			for (int i = 0; i < parkings.length(); i++) {
				JSONObject parking = parkings.getJSONObject(i);

				ParkEntry entry = new ParkEntry();
				// Entries start as valid (1); only an end date that parses and lies before the
				// current time moves them to 2.
				entry.setState(1);
				entry.setZone(parking.getString("areaNo"));
				entry.setLicensePlate(parking.getString("licenseNumber"));
				entry.setDuration(null);

				// A start or end value that parseDate rejects leaves that date unset, but a
				// missing key raises JSONException and fails the whole search.
				try {
					entry.setStartDate(parseDate(parking.getString("startDateLocal")));
				} catch (ParseException ignored) { }

				try {
					entry.setEndDate(parseDate(parking.getString("endDateLocal")));

					if (Calendar.getInstance().getTime().after(entry.getEndDate()))
							entry.setState(2);
				} catch (ParseException ignored) { }
				entries.add(entry);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			throw new ConnectionException(TAG, gateway, e);
		} catch (IOException e) {
			throw new ConnectionException(TAG, gateway, e);
		}

		Logger.h(TAG, "search: for " + kennzeichen + " will return " + entries);
		return entries;
	}

	/**
	 * Pattern Z needs an offset without a colon. A 19-character local value (yyyy-MM-ddTHH:mm:ss)
	 * is first given +00:00, and then a trailing offset such as +02:00 is rewritten to +0200
	 * before parsing.
	 */
	private Date parseDate(String input) throws ParseException {
		if (TextUtils.isEmpty(input))
			throw new ParseException("Empty input", 0);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

		if (input.length() == 19)
			input += "+00:00";
		input = input.replaceFirst("([+-]\\d{2}):(\\d{2})$", "$1$2");
		return sdf.parse(input);
	}

	@Override
	public List<ParkEntry> checkKFZExact(ParkingRequest request) throws ConnectionException, InvalidInputException {
		String sv = request.formatKennzeichenWithoutDash();

		List<ParkEntry> result = new ArrayList<>();

		// With ignoreZone set, the zone is passed as null and the search spans all areas.
		List<ParkEntry> entries = search(request.ignoreZone ? null : request.zone, sv);
		for (ParkEntry entry : entries) {
			// A row from search is kept only when Tools.equalClean matches its plate to the
			// formatted request plate.
			if (Tools.equalClean(sv, entry.getLicensePlate()))
				result.add(entry);
		}

		return result;
	}

	@Override
	public List<ParkEntry> checkKFZWildcard(ParkingRequest request) throws ConnectionException, InvalidInputException {
		return checkKFZExact(request);
	}

	@Override
	public List<ParkEntry> checkKFZZone(ParkingRequest request) throws ConnectionException, InvalidInputException {
		return search(request.zone, null);
	}

	@Override
	public boolean logout() {
		// Always returns true; without an interceptor, the client is left unchanged.
		if (authorizationInterceptor != null) {
			OkHttpClient.Builder builder = client.newBuilder();
			builder.networkInterceptors().remove(authorizationInterceptor);
			client = builder.build();

			authorizationInterceptor = null;
		}
		return true;
	}

	@Override
	public String getDialogMessage(List<ParkEntry> entries) {
		StringBuilder msg = new StringBuilder();
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");

		for (ParkEntry e : entries) {
			msg.append(e.getLicensePlate());
			msg.append(" ");
			// State 1 gets the valid-ticket label; 2 and any other state get the invalid one.
			if (e.getState() == 1)
				msg.append("(gültiges Ticket)");
			else
				msg.append("(kein gültiges Ticket)");
			msg.append("\n");
			msg.append("von ");

			if (e.getStartDate() != null)
				msg.append(sdf.format(e.getStartDate()));
			if (e.getEndDate() != null) {
				msg.append(" bis ");
				msg.append(sdf.format(e.getEndDate()));
			}
			msg.append(" in Zone ");
			msg.append(e.getZone());
			msg.append("\n");
		}

		// Drops the final newline; an empty list gives an empty string.
		if (msg.length() > 0)
			msg = new StringBuilder(msg.substring(0, msg.length() - 1));
		return msg.toString();
	}
}
