/*
 * Checks parking tickets against an HTTP gateway that answers in XML, and turns each answer into
 * ParkEntry objects. Every search, and the login probe, builds a GET URL from getBaseUrl, adds a
 * zone and a plate parameter, and hands it to search. search fetches the body and feeds it to
 * praseList. Credentials travel as query parameters on each request, so no session state is kept
 * and logout has nothing to undo. getDialogMessage renders the resulting entries as German text
 * for display.
 */
package de.dallatix.gps.mde.mpark;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import de.dallatix.gps.mde.tools.Logger;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PrestoParkingProvider extends BaseParkingProvider {
    private static final String TAG = PrestoParkingProvider.class.getSimpleName();
    /**
     * Reports no session and no logout, since credentials go out with every request; exact,
     * wildcard and zone searches are all offered.
     */
    private final Features features = new Features.Builder()
            .session(false)
            .findExact(true)
            .findWildcard(true)
            .wildcardLimit(0)
            .findZone(true)
            .logout(false)
            .build();

    public PrestoParkingProvider(String gateway, Context context) {
        super(gateway, context);
    }

    public PrestoParkingProvider(String gateway, Context context, String user, String password, String stadt) {
        super(gateway, context, user, password, stadt);
    }

    @Override
    public Features getFeatures() {
        return features;
    }


    /**
     * Every request starts here: the gateway plus the mobipayparking/check path, enc=xml, and the
     * user field as mandant. The pwd parameter is added only when the password field is non-empty.
     * Callers append zone and a plate parameter afterwards.
     */
    private HttpUrl.Builder getBaseUrl() {
        HttpUrl.Builder builder = HttpUrl.parse(gateway)
                .newBuilder()
                .addPathSegments("mobipayparking/check")
                .addQueryParameter("enc", "xml")
                .addQueryParameter("mandant", user);

        if (!TextUtils.isEmpty(password)) {
            builder.addQueryParameter("pwd", password);
        }

        return builder;
    }

    /**
     * Ignores u and p and tests the credentials already held in user and password by searching for
     * a fixed zone and plate. It returns (-1, null) when the gateway answers without an error
     * element. It returns (1, description) when praseList throws InvalidInputException for an
     * error description. Network and parse failures propagate as exceptions.
     */
    @Override
    public Pair<Integer, String> login(String u, String p) throws ProtocolException, ConnectionException {
        final HttpUrl url = getBaseUrl()
                .addQueryParameter("zone", "9999")
                .addQueryParameter("licensenr", "AUTH-TEST")
                .build();
        // The logged URL has pwd removed, so the password does not reach the log.
        Logger.h(TAG, "login: GET " + url.newBuilder().removeAllQueryParameters("pwd").build());
        try {
            search(url);
            return new Pair<>(-1, null);
        } catch (InvalidInputException e) {
            return new Pair<>(1, e.getMessage());
        }
    }

    @Override
    public List<ParkEntry> checkKFZExact(ParkingRequest kfz) throws ProtocolException, InvalidSessionException, ConnectionException, InvalidInputException {
        // When ignoreZone is set, the request's zone is replaced by the fixed value 9999, the same
        // value the login probe sends.
        final String zone = kfz.ignoreZone ? "9999" : kfz.zone;
        // The plate is upper-cased and stripped of everything outside A-Z and 0-9, so "s ab 123"
        // is sent as "SAB123". Letters such as umlauts are dropped as well.
        final String lnr = kfz.formatKennzeichenWithoutDash().toUpperCase().replaceAll("[^A-Z0-9]", "");
        final HttpUrl url = getBaseUrl()
                .addQueryParameter("zone", zone)
                .addQueryParameter("licensenr", lnr)
                .build();
        return search(url);
    }

    @Override
    public List<ParkEntry> checkKFZWildcard(ParkingRequest kfz) throws ProtocolException, InvalidSessionException, ConnectionException, InvalidInputException {
        final String zone = kfz.ignoreZone ? "9999" : kfz.zone;
        final String lnr = kfz.formatKennzeichenWithoutDash().toUpperCase().replaceAll("[^A-Z0-9]", "");
        // Same as the exact search, except that the plate goes into licensenrpart instead of
        // licensenr.
        final HttpUrl url = getBaseUrl()
                .addQueryParameter("zone", zone)
                .addQueryParameter("licensenrpart", lnr)
                .build();
        return search(url);
    }

    @Override
    public List<ParkEntry> checkKFZZone(ParkingRequest kfz) throws ProtocolException, InvalidSessionException, ConnectionException, InvalidInputException {
        final String zone = kfz.ignoreZone ? "9999" : kfz.zone;
        // Sends an empty licensenrpart, so the query names only the zone and no plate.
        final HttpUrl url = getBaseUrl()
                .addQueryParameter("zone", zone)
                .addQueryParameter("licensenrpart", "")
                .build();
        return search(url);
    }

    /**
     * Runs the GET synchronously and parses the body whatever the HTTP status, so an error page
     * surfaces as a parse failure. I/O failures become ConnectionException, and XML or date
     * failures become ProtocolException. InvalidInputException from an error element passes
     * through unchanged.
     */
    private List<ParkEntry> search(HttpUrl url) throws ConnectionException, ProtocolException, InvalidInputException {
        final Request request = new Request.Builder()
                .url(url)
                .build();
        Logger.h(TAG, "checkKFZ: GET " + url.newBuilder().removeAllQueryParameters("pwd").build());
        try {
            Response response = client.newCall(request).execute();
            return praseList(response.body().string());
        } catch (IOException e) {
            throw new ConnectionException(TAG, gateway, e);
        } catch (XmlPullParserException | ParseException e) {
            throw new ProtocolException(TAG, gateway, "Failed to parse XML Response", e);
        }
    }

    /**
     * Walks the XML with a pull parser as a small state machine. A parktx start tag opens an entry
     * in state 1; its licensenr, begin, end and zone children fill it in at their end tags; the
     * closing parktx adds it to the list. An error element arms isError, so the next description
     * end tag throws InvalidInputException with its text.
     */
    private List<ParkEntry> praseList(String xml) throws XmlPullParserException, InvalidInputException, ParseException, IOException {
        final XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
        xmlFactoryObject.setNamespaceAware(true);
        final XmlPullParser parser = xmlFactoryObject.newPullParser();
        // This parser-level call turns namespace processing off, so tag names are compared exactly
        // as they appear in the document.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(xml));
        int eventType = parser.getEventType();

        final List<ParkEntry> entries = new ArrayList<>();
        // Holds the text of the most recent text event and is read at the following end tag. It is
        // not cleared between elements, so an element with no text reads whatever text came before
        // it.
        String text = "";
        ParkEntry current = null;
        boolean isError = false;
        while (eventType != XmlPullParser.END_DOCUMENT){
            switch (eventType){
                case XmlPullParser.START_TAG:
                    String tag = parser.getName();
                    if (tag.equalsIgnoreCase("error")) {
                        isError = true;
                    } else if (tag.equalsIgnoreCase("notx")) {
                        // A notx element ends parsing at once and returns the entries collected so
                        // far.
                        return entries; // Stop parsing
                    } else if (tag.equalsIgnoreCase("parktx")) {
                        current = new ParkEntry();
                        current.setState(1);
                    }
                    break;
                case XmlPullParser.TEXT:
                    text = parser.getText();
                    break;
                case XmlPullParser.END_TAG:
                    String end = parser.getName();
                    if (isError && end.equalsIgnoreCase("description")) {
                        throw new InvalidInputException(text);
                    } else if (current != null && end.equalsIgnoreCase("licensenr")) {
                        current.setLicensePlate(text);
                    } else if (current != null && end.equalsIgnoreCase("begin")) {
                        current.setStartDate(parseDate(text));
                    } else if (current != null && end.equalsIgnoreCase("end")) {
                        current.setEndDate(parseDate(text));
                    } else if (current != null && end.equalsIgnoreCase("zone")) {
                        current.setZone(text);
                    } else if (end.equalsIgnoreCase("parktx")) {
                        if (current != null) {
                            final Date now = Calendar.getInstance().getTime();
                            // A ticket whose end lies in the past drops to state 2. An end of "0"
                            // parses to null and leaves the entry in state 1.
                            if (current.getEndDate() != null && now.after(current.getEndDate())) {
                                current.setState(2);
                            }
                            entries.add(current);
                            current = null;
                        }
                    }
                    break;
            }
            eventType = parser.next();
        }
        return entries;
    }

    /**
     * Maps the literal "0" to null, which praseList keeps as a missing date, and rejects an empty
     * string. Otherwise the two patterns are tried in order, dash-separated year-first and then
     * dotted day-first, both read in the device's default time zone. The first pattern that parses
     * wins; if neither does, a ParseException names the input.
     */
    private Date parseDate(String input) throws ParseException {
        if (TextUtils.equals("0", input)) {
            return null;
        } else if (TextUtils.isEmpty(input)) {
            throw new ParseException("Empty input", 0);
        }
        SimpleDateFormat[] formats = new SimpleDateFormat[]{
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US),
                new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US),
        };
        for (SimpleDateFormat format : formats) {
            try {
                return format.parse(input);
            } catch (ParseException ignore) {
                // Try the next format
            }
        }
        throw new ParseException(String.format("No format found to parse date \"%s\"", input), 0);
    }

    /**
     * Builds two lines per entry: the plate with a validity note, then the start and end times as
     * dd.MM.yyyy HH:mm followed by the zone. Only state 1 counts as valid. Missing dates are left
     * out, so an entry with neither shows only " in Zone ..." on its second line. An empty list
     * yields an empty string.
     */
    @Override
    public String getDialogMessage (List<ParkEntry> entries)
    {
        final SimpleDateFormat FORMAT_DATETIME = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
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
                message.append("von ").append(FORMAT_DATETIME.format(entry.getStartDate()));
            }
            if (entry.getEndDate() != null) {
                message.append(" bis ").append(FORMAT_DATETIME.format(entry.getEndDate()));
            }
            message.append(" in Zone ").append(entry.getZone());
            message.append("\n");
        }
        // Drops the newline after the last entry, so the message does not end in a blank line.
        if (message.length() > 0) {
            message = new StringBuilder(message.substring(0, message.length() - 1));
        }
        return message.toString();
    }

    /**
     * No session exists, so logout always reports success.
     */
    @Override
    public boolean logout() throws ProtocolException, ConnectionException {
        // Nothing to do
        return true;
    }
}
