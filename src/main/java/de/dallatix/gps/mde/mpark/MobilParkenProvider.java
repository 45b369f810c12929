/*
 * Checks parking tickets through a SOAP gateway using ksoap2. Each call builds a request object,
 * wraps it through createEnvelope and posts it with a fresh HttpTransportSE using the inherited
 * timeout. login stores the session ID the gateway returns, and every CheckKFZ and Logout call
 * sends it, so search needs a successful login first; logout clears it. search parses the
 * semicolon-separated text reply into ParkEntry objects, and the three lookup methods differ only
 * in the plate they pass and how they filter the result. Reply dates carry no year, so fixDate
 * puts in the current one.
 */
package de.dallatix.gps.mde.mpark;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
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

import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class MobilParkenProvider extends BaseParkingProvider {

	private final static String TAG = "MobilParkenProvider";

	/**
	 * Null before login and after a logout reply; sent unchanged as SessionID.
	 */
	private String session;

	public MobilParkenProvider(String gateway, Context context) {
		super(gateway, context);
	}

	public MobilParkenProvider(String gateway, Context context, String stadt, String zone, String region) {
		super(gateway, context, stadt, zone, region);
	}

	public BaseParkingProvider.Features getFeatures() {
		return features;
	}

	/**
	 * Wildcard search is offered; checkKFZWildcard returns the gateway's rows without filtering.
	 */
	private BaseParkingProvider.Features features = new BaseParkingProvider.Features.Builder()
		.session(true)
		.findExact(true)
		.findWildcard(true)
		.wildcardLimit(0)
		.findZone(true)
		.logout(true)
		.build();


	@Override
	public Pair<Integer, String> login(String username, String password) throws ProtocolException, ConnectionException {
		SoapObject soapRequest = new SoapObject("http://tempuri.org/", "Login");
		soapRequest.addProperty("UserID", username);
		soapRequest.addProperty("Password", password);

		SoapSerializationEnvelope envelope = createEnvelope(soapRequest);

		HttpTransportSE transport = new HttpTransportSE(gateway, timeout);

		Logger.h(TAG, "Login at " + gateway);

		try {
			transport.call("http://tempuri.org/ISoapGateway/Login", envelope);
			SoapPrimitive sessionIdPrimitiv = (SoapPrimitive) envelope.getResponse();
			// A null reply gives result 1 with a message, and session keeps its previous value.
			if (sessionIdPrimitiv == null)
				return new Pair<Integer, String>(1, "empty response");

			session = sessionIdPrimitiv.toString();
			Log.i("MobilParkenProvider", "Login successfull.");
		}
		catch (IOException e) {
			throw new ConnectionException(TAG, gateway, e);
		} catch (XmlPullParserException e) {
			throw new ProtocolException("XmlPullParserException in " + TAG, gateway, e);
		}

		// -1 means success, as in the REST provider's login.
		return new Pair<Integer, String>(-1, null);
	}

	private List<ParkEntry> search(String zone, String kennzeichen) throws ProtocolException, InvalidSessionException, ConnectionException {
		Logger.h(TAG, "search: stadt=" + this.stadt + ", zone=" + zone + ", kennzeichen=" + kennzeichen);

		SoapObject soapRequest = new SoapObject("http://tempuri.org/", "CheckKFZ");
		soapRequest.addProperty("SessionID", session);
		// Stadt and Zone are sent as integers, so both must be decimal strings; a null or
		// non-numeric value throws NumberFormatException before any request is sent.
		soapRequest.addProperty("Stadt", Integer.valueOf(this.stadt));
		soapRequest.addProperty("Zone", Integer.valueOf(zone));
		soapRequest.addProperty("Kennzeichen", kennzeichen);

		SoapSerializationEnvelope envelope = createEnvelope(soapRequest);
		HttpTransportSE transport = new HttpTransportSE(gateway, timeout);

		try {
			transport.call("http://tempuri.org/ISoapGateway/CheckKFZ", envelope);
		}
		catch (IOException e) {
			throw new ConnectionException(TAG, gateway, e);
		} catch (XmlPullParserException e) {
			throw new ProtocolException("XmlPullParserException in " + TAG, gateway, e);
		}

		// Reply times look like dd.MM. kk:mm, where kk counts hours 1 to 24; with no year in the
		// pattern, the parsed Date falls in 1970 until fixDate corrects it.
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM. kk:mm");
		List<ParkEntry> entries = new ArrayList<>();

		try {
			if (envelope.getResponse() instanceof SoapPrimitive) {
				SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
				String csv = response.toString();
				// Each non-blank line is one record of the form plate;flag;start;end. With flag
				// Nein the entry gets state 2 and both dates, with Ja it gets state 1 and no end
				// date, and any other flag leaves state 0.
				for (String line : csv.split("\n")) {
					line = line.trim();
					if (line.isEmpty())
						continue;
					// A line with fewer columns than its flag needs throws
					// ArrayIndexOutOfBoundsException, which is not caught here.
					String[] cols = line.split(";");

					ParkEntry e = new ParkEntry();
					e.setLicensePlate(cols[0]);
					// The zone comes from the request, not from the reply.
					e.setZone(String.valueOf(zone));
					e.setDuration(null);
					e.setStartDate(fixDate(sdf.parse(cols[2])));
					e.setState(0);

					if (TextUtils.equals(cols[1], "Ja")) {
						e.setState(1);
						e.setEndDate(null);
					}
					else if (TextUtils.equals(cols[1], "Nein")) {
						e.setState(2);
						e.setEndDate(fixDate(sdf.parse(cols[3])));
					}
					entries.add(e);
				}

				Logger.h(TAG, "search: stadt=" + this.stadt + ", zone=" + zone + ", kennzeichen=" + kennzeichen + " - " + entries.size() + " found");
			}
			else {
				// A null non-text reply is raised as InvalidSessionException; any other object
				// yields an empty list.
				Object response = (SoapObject) envelope.getResponse();
				if (response == null)
					throw new InvalidSessionException(TAG, gateway, "Invalid session");
			}
		} catch (SoapFault f) {
			throw new ProtocolException("SoapFault in " + TAG, gateway, f);
		} catch (ParseException e) {
			throw new ProtocolException("ParseException in " + TAG + " for " + e.getMessage(), gateway, e);
		}

		return entries;
	}

	@Override
	public List<ParkEntry> checkKFZExact(ParkingRequest request) throws ProtocolException, InvalidSessionException, ConnectionException {
		String sv = request.formatKennzeichenWithoutDash();

		List<ParkEntry> rv = new ArrayList<>();

		// The zone is always passed here, even when ignoreZone is set.
		List<ParkEntry> entries = search(request.zone, sv);
		for (ParkEntry entry : entries) {
			Logger.h(TAG, "checkKFZExact: " + sv + "?=" + entry.getLicensePlate());
			if (Tools.equalClean(sv, entry.getLicensePlate())) {
				rv.add(entry);
				// Stops at the first match, so at most one entry is returned.
				break;
			}
		}

		return rv;
	}

	@Override
	public List<ParkEntry> checkKFZWildcard(ParkingRequest request) throws ProtocolException, InvalidSessionException, ConnectionException {
		String sv = request.formatKennzeichenWithoutDash();
		return search(request.zone, sv);
	}

	@Override
	public List<ParkEntry> checkKFZZone(ParkingRequest request) throws ProtocolException, InvalidSessionException, ConnectionException {
		// An empty plate asks for every record in the zone.
		return search(request.zone, "");
	}

	@Override
	public boolean logout() throws ProtocolException, ConnectionException {
		SoapObject soapRequest = new SoapObject("http://tempuri.org/", "Logout");
		soapRequest.addProperty("SessionID", session);

		SoapSerializationEnvelope envelope = createEnvelope(soapRequest);
		HttpTransportSE transport = new HttpTransportSE(gateway, timeout);

		Boolean success;
		try {
			transport.call("http://tempuri.org/ISoapGateway/Logout", envelope);
			SoapPrimitive logoutResult = (SoapPrimitive) envelope.getResponse();
			// session is cleared once a reply arrives, before its value is read; on IOException or
			// a parser error it stays set.
			session = null;
			// Only a reply reading true, in any letter case, gives true.
			success = Boolean.parseBoolean(logoutResult.toString());
		}
		catch (IOException e) {
			throw new ConnectionException(TAG, gateway, e);
		} catch (XmlPullParserException e) {
			throw new ProtocolException("XmlPullParserException in " + TAG, gateway, e);
		}

		return success;
	}

	@Override
	public String getDialogMessage(List<ParkEntry> entries) {
		String msg = "";
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM. kk:mm");

		for (ParkEntry e : entries) {
			msg = msg + e.getLicensePlate() + " ";
			if (e.getState() == 1)
				msg = msg + ("(gültiges Ticket)");
			else
				msg = msg + ("(kein gültiges Ticket)");
			msg = msg + "\n";

			// Expired entries show their start and end; valid ones, which have no end date, show
			// only their start time.
			if (e.getEndDate() != null) {
				msg = msg + (" von " + sdf.format(e.getStartDate()));

				msg = msg + (" bis " + sdf.format(e.getEndDate()));
			}
			else
				msg = msg + (" seit " + sdf.format(e.getStartDate()));
			msg = msg+ "\n";
		}

		if (msg.length() > 0)
			msg = msg.substring(0, msg.length() - 1);
		return msg;
	}


	// Helper

	private SoapSerializationEnvelope createEnvelope(SoapObject outObject) {
		// 110 is ksoap2's SOAP 1.1 version constant; dotNet adjusts serialization for .NET
		// services, and implicitTypes leaves out xsi:type attributes.
		SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(110);
		soapEnvelope.setOutputSoapObject(outObject);
		soapEnvelope.dotNet = true;
		soapEnvelope.implicitTypes = true;
		return soapEnvelope;
	}

	// Ticket hat immer Textdatum der Form "16.05. 00:00".
	// Diese Funktion setzt das heutige Jahr ein
	private Date fixDate(Date dateWithCurrentYear) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(dateWithCurrentYear);
		// Only the year is replaced; day, month and time from the parsed value are kept.
		calendar.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR));
		return calendar.getTime();
	}
}
