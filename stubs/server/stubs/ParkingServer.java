// Stand-in for the mobile-parking operators' servers (outside servers that can't be had here).
// One HTTP server on loopback holds the parking records a run gives it and answers each provider's
// requests in that provider's protocol, computing every answer from its records and the request.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

public class ParkingServer {

    /** A parking record: a ticket, or a resident permit when kind is "resident". */
    public static class Record {
        public final String plate, zone, kind;
        public final Date start, end;

        public Record(String plate, String zone, Date start, Date end, String kind) {
            this.plate = plate;
            this.zone = zone;
            this.start = start;
            this.end = end;
            this.kind = kind;
        }

        boolean valid() {
            Date now = new Date();
            return !start.after(now) && (end == null || end.after(now));
        }
    }

    private final HttpServer server;
    private final String user, password;
    private final List<Record> records = new ArrayList<>();
    private final Set<String> sessions = new HashSet<>();
    /** The context paths asked so far, one per request. */
    public final List<String> asked = new ArrayList<>();

    public ParkingServer(String user, String password) throws IOException {
        this.user = user;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        context("/mobilparken", this::mobilParken);
        context("/atos", this::atos);
        context("/easypark", this::easypark);
        context("/presto", this::presto);
        context("/salzburg", this::salzburg);
        context("/smarthub", this::smarthub);
        context("/parkster", this::parkster);
        context("/parknow", this::parknow);
        context("/v4u", this::v4u);
        context("/dornbirn", this::dornbirn);
        server.start();
    }

    private void context(String path, HttpHandler handler) {
        server.createContext(path, exchange -> {
            synchronized (asked) {
                asked.add(path);
            }
            handler.handle(exchange);
        });
    }

    public void add(Record record) {
        records.add(record);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    static String clean(String plate) {
        return plate == null ? "" : plate.replace("-", "").replace(" ", "").toLowerCase();
    }

    /** Plate pattern: whole plate (cleaned), or a part of it when partial; '*' is a wildcard, empty matches every plate. */
    private static boolean plateMatches(String pattern, String plate, boolean partial) {
        if (pattern == null || pattern.isEmpty()) return true;
        String regex = Pattern.quote(clean(pattern)).replace("*", "\\E.*\\Q");
        return clean(plate).matches(partial ? ".*" + regex + ".*" : regex);
    }

    /** Records of a zone (null or empty: every zone) whose plate matches. */
    private List<Record> find(String zone, String plate, boolean partial) {
        List<Record> found = new ArrayList<>();
        for (Record r : records) {
            if ((zone == null || zone.isEmpty() || zone.equals(r.zone)) && plateMatches(plate, r.plate, partial)) found.add(r);
        }
        return found;
    }

    private static String format(String pattern, Date date, boolean utc) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        if (utc) format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** Answers 401 unless the request carries the user's basic auth. */
    private boolean refused(HttpExchange exchange) throws IOException {
        String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        if (expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) return false;
        json(exchange, 401, "{\"Message\":\"Authorization has been denied for this request.\"}");
        return true;
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void json(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", body);
    }

    private static void text(HttpExchange exchange, String body) throws IOException {
        send(exchange, 200, "text/plain; charset=utf-8", body);
    }

    private String newSession() {
        String session = UUID.randomUUID().toString();
        sessions.add(session);
        return session;
    }

    private static long minutes(Record r) {
        return (r.end.getTime() - r.start.getTime()) / 60_000;
    }

    // ---- MobilParken: SOAP 1.1, namespace http://tempuri.org/, SOAPAction http://tempuri.org/ISoapGateway/<op>

    private static String child(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getLocalName())) return n.getTextContent();
        }
        return null;
    }

    private void mobilParken(HttpExchange exchange) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()));
            Element body = (Element) doc.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0);
            Element call = null;
            for (Node n = body.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) call = (Element) n;
            String op = call.getLocalName();
            if (!("\"http://tempuri.org/ISoapGateway/" + op + "\"").equals(exchange.getRequestHeaders().getFirst("SOAPAction"))) {
                soapFault(exchange, "a:ActionNotSupported", "Unknown SOAPAction");
                return;
            }
            String result;
            switch (op) {
                case "Login":
                    boolean ok = user.equals(child(call, "UserID")) && password.equals(child(call, "Password"));
                    result = ok ? newSession() : null;
                    break;
                case "CheckKFZ":
                    result = sessions.contains(child(call, "SessionID")) ? checkKfz(child(call, "Zone"), child(call, "Kennzeichen")) : null;
                    break;
                case "Logout":
                    result = String.valueOf(sessions.remove(child(call, "SessionID")));
                    break;
                default:
                    soapFault(exchange, "s:Client", "Unknown operation " + op);
                    return;
            }
            String value = result == null ? "<" + op + "Result i:nil=\"true\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\"/>"
                    : "<" + op + "Result>" + result + "</" + op + "Result>";
            send(exchange, 200, "text/xml; charset=utf-8", "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                    + "<" + op + "Response xmlns=\"http://tempuri.org/\">" + value + "</" + op + "Response></s:Body></s:Envelope>");
        } catch (Exception e) {
            soapFault(exchange, "s:Client", String.valueOf(e.getMessage()));
        }
    }

    /** CSV lines plate;Ja|Nein;from;to ("Ja" while valid). */
    private String checkKfz(String zone, String plate) {
        SimpleDateFormat format = new SimpleDateFormat("dd.MM. HH:mm");
        StringBuilder csv = new StringBuilder();
        for (Record r : find(zone, plate, true)) {
            if (csv.length() > 0) csv.append('\n');
            csv.append(r.plate).append(';').append(r.valid() ? "Ja" : "Nein").append(';').append(format.format(r.start))
                    .append(';').append(r.end == null ? "" : format.format(r.end));
        }
        return csv.toString();
    }

    private static void soapFault(HttpExchange exchange, String code, String message) throws IOException {
        send(exchange, 500, "text/xml; charset=utf-8", "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><s:Fault>"
                + "<faultcode>" + code + "</faultcode><faultstring>" + message + "</faultstring></s:Fault></s:Body></s:Envelope>");
    }

    // ---- Atos: text over GET; func=login answers "0<session>" or "99;<text>", func=chTick answers
    // "0 HH:mm;<minutes> <zone>" for a valid ticket, "0 <Z><zone>-;G" for a resident permit, "32" for
    // none and "2" for an unknown session.

    private void atos(HttpExchange exchange) throws IOException {
        FixedHosts.Call call = new FixedHosts.Call(exchange);
        if ("login".equals(call.param("func"))) {
            boolean ok = user.equals(call.param("user")) && password.equals(call.param("pw"));
            text(exchange, ok ? "0" + newSession() : "99;Benutzer oder Passwort falsch");
            return;
        }
        if (!sessions.contains(call.param("sessionid"))) {
            text(exchange, "2");
            return;
        }
        String answer = "32";
        for (Record r : find(null, call.param("car"), false)) {
            if (!r.valid()) continue;
            answer = "resident".equals(r.kind) ? "0 Z" + r.zone + "-;G"
                    : "0 " + format("HH:mm", r.end, false) + ";" + minutes(r) + " " + r.zone;
            break;
        }
        text(exchange, answer);
    }

    // ---- Easypark: basic auth; GET rest/resources/checkparking[?areaNo][&licenseNumber] answers JSON
    // with times in UTC (+0000).

    private void easypark(HttpExchange exchange) throws IOException {
        FixedHosts.Call call = new FixedHosts.Call(exchange);
        if (refused(exchange)) return;
        StringBuilder parkings = new StringBuilder();
        for (Record r : find(call.param("areaNo"), call.param("licenseNumber"), false)) {
            if (parkings.length() > 0) parkings.append(',');
            parkings.append("{\"areaNo\":").append(quote(r.zone)).append(",\"licenseNumber\":").append(quote(r.plate))
                    .append(",\"startDateLocal\":").append(quote(format("yyyy-MM-dd'T'HH:mm:ssZ", r.start, true)))
                    .append(",\"endDateLocal\":").append(quote(format("yyyy-MM-dd'T'HH:mm:ssZ", r.end, true))).append('}');
        }
        json(exchange, 200, "{\"status\":\"SUCCESS_OK\",\"parkings\":[" + parkings + "]}");
    }

    // ---- Presto: GET mobipayparking/check?enc=xml&mandant&pwd&zone (9999: all)&licensenr|licensenrpart
    // answers XML: <error>, <notx/> or <parktx> entries.

    private void presto(HttpExchange exchange) throws IOException {
        FixedHosts.Call call = new FixedHosts.Call(exchange);
        String xml;
        if (!user.equals(call.param("mandant")) || !password.equals(call.param("pwd"))) {
            xml = "<error><code>1</code><description>Mandant oder Passwort falsch</description></error>";
        } else {
            String zone = "9999".equals(call.param("zone")) ? null : call.param("zone");
            boolean partial = call.param("licensenr") == null;
            StringBuilder tx = new StringBuilder();
            for (Record r : find(zone, partial ? call.param("licensenrpart") : call.param("licensenr"), partial)) {
                tx.append("<parktx><licensenr>").append(r.plate).append("</licensenr><begin>").append(format("yyyy-MM-dd HH:mm:ss", r.start, false))
                        .append("</begin><end>").append(format("yyyy-MM-dd HH:mm:ss", r.end, false)).append("</end><zone>").append(r.zone).append("</zone></parktx>");
            }
            xml = tx.length() == 0 ? "<notx/>" : tx.toString();
        }
        send(exchange, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><result>" + xml + "</result>");
    }

    // ---- Salzburg resident cards: basic auth; GET ?l=<country>&k=<plate> answers the valid cards as JSON.

    private void salzburg(HttpExchange exchange) throws IOException {
        FixedHosts.Call call = new FixedHosts.Call(exchange);
        if (refused(exchange)) return;
        StringBuilder zones = new StringBuilder();
        String plate = call.param("k");
        for (Record r : find(null, plate, false)) {
            if (!r.valid()) continue;
            if (zones.length() > 0) zones.append(',');
            plate = r.plate;
            zones.append("{\"name\":").append(quote(r.zone)).append(",\"ausnahmeart\":").append(quote(r.kind))
                    .append(",\"giltvon\":").append(quote(format("yyyy-MM-dd'T'HH:mm:ss", r.start, false)))
                    .append(",\"giltbis\":").append(quote(format("yyyy-MM-dd'T'HH:mm:ss", r.end, false))).append('}');
        }
        json(exchange, 200, "{\"success\":" + (zones.length() > 0) + ",\"options\":{\"text\":" + quote(plate) + ",\"parkzonelist\":[" + zones + "]}}");
    }

    /** Parkings array of the Smarthub and V4u APIs; UTC times (+0000) when utc, else local with milliseconds. */
    private static String parkingsArray(List<Record> found, boolean utc) {
        String pattern = utc ? "yyyy-MM-dd'T'HH:mm:ssZ" : "yyyy-MM-dd'T'HH:mm:ss.SSS";
        StringBuilder parkings = new StringBuilder();
        for (Record r : found) {
            if (parkings.length() > 0) parkings.append(',');
            parkings.append("{\"ZoneId\":").append(quote(r.zone)).append(",\"License\":").append(quote(r.plate))
                    .append(",\"TimeStart\":").append(quote(format(pattern, r.start, utc)))
                    .append(",\"TimeStop\":").append(quote(format(pattern, r.end, utc))).append('}');
        }
        return "[" + parkings + "]";
    }

    // ---- Smarthub: basic auth; GET api/v1/GetVersion and api/v1/Get{Zone,City}{LicenseCarListExact,
    // LicenseCarList,CarList}?ZoneId (city digits, zeros, zone)&DeviceId&License&CityId.

    private void smarthub(HttpExchange exchange) throws IOException {
        FixedHosts.Call call = new FixedHosts.Call(exchange);
        if (refused(exchange)) return;
        String method = call.path.substring(call.path.lastIndexOf('/') + 1);
        Matcher m = Pattern.compile("Get(Zone|City)(LicenseCarListExact|LicenseCarList|CarList)").matcher(method);
        if ("GetVersion".equals(method)) {
            json(exchange, 200, "{\"Version\":\"1.0\"}");
        } else if (!m.matches()) {
            json(exchange, 400, "{\"Message\":\"Unbekannte Methode " + method + "\"}");
        } else {
            String zone = m.group(1).equals("City") ? null : call.param("ZoneId").replaceFirst("^" + Pattern.quote(call.param("CityId")) + "0*", "");
            String plate = m.group(2).equals("CarList") ? null : call.param("License");
            json(exchange, 200, "{\"Parkings\":" + parkingsArray(find(zone, plate, !m.group(2).endsWith("Exact")), true) + "}");
        }
    }

    /** One Parkster parking: zone, plate, start and the expected end (valid) or the end (over). */
    private static String parksterParking(Record r) {
        return "{\"parkingZoneName\":" + quote(r.zone) + ",\"licenseNbr\":" + quote(r.plate)
                + ",\"startTime\":" + quote(format("yyyy-MM-dd'T'HH:mm:ssZ", r.start, true))
                + (r.valid() ? ",\"expectedEndTime\":" : ",\"endTime\":") + quote(format("yyyy-MM-dd'T'HH:mm:ssZ", r.end, true)) + "}";
    }

    // ---- Parkster: basic auth; GET .../parking-zones, .../parking-zones/<zone> and
    // .../parkings/current-and-recent-parkings?licenseNbr=<part of a plate>.

    private void parkster(HttpExchange exchange) throws IOException {
        FixedHosts.Call call = new FixedHosts.Call(exchange);
        if (refused(exchange)) return;
        String path = call.path.substring(call.path.indexOf("/v1/") + 4);
        Set<String> zones = new TreeSet<>();
        for (Record r : records) zones.add(r.zone);
        if (path.equals("parking-zones")) {
            StringBuilder list = new StringBuilder();
            for (String zone : zones) list.append(list.length() > 0 ? "," : "").append("{\"name\":").append(quote(zone)).append('}');
            json(exchange, 200, "[" + list + "]");
        } else if (path.startsWith("parking-zones/") && zones.contains(path.substring(14))) {
            StringBuilder list = new StringBuilder();
            for (Record r : find(path.substring(14), null, false)) list.append(list.length() > 0 ? "," : "").append(parksterParking(r));
            json(exchange, 200, "{\"name\":" + quote(path.substring(14)) + ",\"parkings\":[" + list + "]}");
        } else if (path.equals("parkings/current-and-recent-parkings")) {
            StringBuilder current = new StringBuilder(), recent = new StringBuilder();
            for (Record r : find(null, call.param("licenseNbr"), true)) {
                StringBuilder list = r.valid() ? current : recent;
                list.append(list.length() > 0 ? "," : "").append("{\"licenseNbr\":").append(quote(r.plate)).append(",\"parkings\":[").append(parksterParking(r)).append("]}");
            }
            json(exchange, 200, "{\"currentParkings\":[" + current + "],\"recentParkings\":[" + recent + "]}");
        } else {
            json(exchange, 404, "{}");
        }
    }

    // ---- Parknow: text over GET; S=I login (G, W) answers "90/<session>" or "91", S=K exact, S=W part of
    // a plate, S=T zone (G), each with session T; S=O logout. Lines are
    // status(1 valid, 2 over)/startdate/starttime/enddate/endtime/zone/minutes/plate.

    private void parknow(HttpExchange exchange) throws IOException {
        FixedHosts.Call call = new FixedHosts.Call(exchange);
        String action = String.valueOf(call.param("S"));
        if (action.equals("I")) {
            text(exchange, user.equals(call.param("G")) && password.equals(call.param("W")) ? "90/" + newSession() : "91");
        } else if (action.equals("O")) {
            text(exchange, "90");
        } else if (!sessions.contains(call.param("T"))) {
            text(exchange, "91");
        } else {
            List<Record> found = action.equals("T") ? find(call.param("G"), null, false) : find(null, call.param("K"), action.equals("W"));
            StringBuilder lines = new StringBuilder();
            for (Record r : found) {
                lines.append(r.valid() ? "1/" : "2/").append(format("yyyyMMdd/kkmmss", r.start, false)).append('/').append(format("yyyyMMdd/kkmmss", r.end, false))
                        .append('/').append(r.zone).append('/').append(minutes(r)).append('/').append(r.plate).append('\n');
            }
            text(exchange, lines.length() == 0 && action.equals("K") ? "0//" + call.param("K") : lines.toString());
        }
    }

    // ---- V4u Leon: basic auth; GET api/v1/GetVersion and api/v1/GetCityLicenseCarListExact?License;
    // Code 26 = not parked, 35 = only parkings that are over.

    private void v4u(HttpExchange exchange) throws IOException {
        FixedHosts.Call call = new FixedHosts.Call(exchange);
        if (refused(exchange)) {
            return;
        } else if (call.path.endsWith("/GetVersion")) {
            json(exchange, 200, "{\"Version\":\"1.0\"}");
        } else if (!call.path.endsWith("/GetCityLicenseCarListExact")) {
            json(exchange, 400, "{\"Message\":\"Unbekannte Methode\"}");
        } else {
            List<Record> valid = new ArrayList<>(), over = new ArrayList<>();
            for (Record r : find(null, call.param("License"), false)) (r.valid() ? valid : over).add(r);
            if (valid.isEmpty() && over.isEmpty()) json(exchange, 200, "{\"Code\":\"26\",\"Message\":\"Nicht geparkt\"}");
            else if (valid.isEmpty()) json(exchange, 200, "{\"Code\":\"35\",\"Message\":\"Abgelaufen\",\"Parkings\":" + parkingsArray(over, false) + "}");
            else json(exchange, 200, "{\"Code\":\"0\",\"Message\":\"\",\"Parkings\":" + parkingsArray(valid, false) + "}");
        }
    }

    // ---- Dornbirn: POST token {username, password} answers {token}; GET v1/plate/<country>/<plate> with
    // "Bearer <token>" answers the plate's permits ("awz" for residents), UTC times.

    private void dornbirn(HttpExchange exchange) throws IOException {
        FixedHosts.Call call = new FixedHosts.Call(exchange);
        if (call.path.endsWith("/token")) {
            Matcher u = Pattern.compile("\"username\":\"([^\"]*)\"").matcher(call.body);
            Matcher p = Pattern.compile("\"password\":\"([^\"]*)\"").matcher(call.body);
            boolean ok = u.find() && p.find() && user.equals(u.group(1)) && password.equals(p.group(1));
            json(exchange, ok ? 200 : 401, ok ? "{\"token\":" + quote(newSession()) + "}" : "{}");
            return;
        }
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if (!auth.startsWith("Bearer ") || !sessions.contains(auth.substring(7))) {
            json(exchange, 401, "{}");
            return;
        }
        String plate = call.path.substring(call.path.lastIndexOf('/') + 1);
        StringBuilder permits = new StringBuilder();
        for (Record r : find(null, plate, false)) {
            permits.append(permits.length() > 0 ? "," : "").append("{\"validFrom\":").append(quote(format("yyyy-MM-dd'T'HH:mm:ss.SSSZ", r.start, true)))
                    .append(",\"validTo\":").append(quote(format("yyyy-MM-dd'T'HH:mm:ss.SSSZ", r.end, true)))
                    .append(",\"permitType\":").append(quote("resident".equals(r.kind) ? "awz" : "ticket")).append(",\"zoneName\":").append(quote(r.zone)).append('}');
        }
        json(exchange, 200, "{\"plate\":" + quote(plate) + ",\"permits\":[" + permits + "],\"success\":true}");
    }
}
