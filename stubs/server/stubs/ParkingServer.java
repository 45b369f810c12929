// Stand-in for the mobile-parking operators' servers (outside servers that can't be had here).
// One HTTP server on loopback holds the parking records a run gives it and answers each provider's
// requests in that provider's protocol, computing every answer from its records and the request.
package stubs;

import com.sun.net.httpserver.HttpExchange;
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
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

public class ParkingServer {

    /** A parking record: resident permits are "resident", everything else a ticket. */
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

    public ParkingServer(String user, String password) throws IOException {
        this.user = user;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/mobilparken", this::mobilParken);
        server.start();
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

    /** Plate pattern: exact (cleaned) or with '*' as wildcard; empty matches everything. */
    private static boolean plateMatches(String pattern, String plate) {
        if (pattern == null || pattern.isEmpty()) return true;
        String regex = java.util.regex.Pattern.quote(clean(pattern)).replace("*", "\\E.*\\Q");
        return clean(plate).matches(regex);
    }

    private List<Record> find(String zone, String plate) {
        List<Record> found = new ArrayList<>();
        for (Record r : records) {
            if ((zone == null || zone.equals(r.zone)) && plateMatches(plate, r.plate)) found.add(r);
        }
        return found;
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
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

    private String newSession() {
        String session = UUID.randomUUID().toString();
        sessions.add(session);
        return session;
    }

    /** CSV lines plate;Ja|Nein;from;to ("Ja" while valid). */
    private String checkKfz(String zone, String plate) {
        SimpleDateFormat format = new SimpleDateFormat("dd.MM. HH:mm");
        StringBuilder csv = new StringBuilder();
        for (Record r : find(zone, plate)) {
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
}
