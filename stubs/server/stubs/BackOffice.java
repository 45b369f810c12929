// Stand-in for the back-office server of sync_method=web (an outside server that can't be had here);
// sync_server points at url(). One HTTP server on loopback: it holds the base data, the device
// settings, the exemptions and the devices it knows, keeps what the app sends (tickets with their
// photos, tracking entries, log files; each file part with its bytes) and computes every answer
// from what it holds and received.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackOffice {
    /** The keys of the base-data answer; the first ones are always sent, the last four only when held. */
    private static final String[] BASE_DATA = {"AdressenBH", "Aktionen", "Bemerkungen", "BlackList", "Fabrikate", "Farben", "HotList",
            "KFZArten", "Laender", "Rayone", "Strassen", "TatBestaende", "Wachorgane", "WhiteList", "Widmung",
            "EinsatzOrt", "WhiteListKPZ", "EinsatzOrte", "Parkplaetze"};

    /** Base-data rows per answer key, fields separated by ';'. */
    public final Map<String, List<String>> baseData = new LinkedHashMap<>();
    /** Device settings (PDAEinstellungen); "J"/"N" for switches. */
    public final Map<String, String> settings = new LinkedHashMap<>();
    /** Exemptions: {id kind (Kennzeichen, QR_Code_ID, NFC_Tag_ID), id, kind of permit, valid until, zone}. */
    public final List<String[]> exemptions = Collections.synchronizedList(new ArrayList<>());
    public final Set<String> devices = Collections.synchronizedSet(new HashSet<>());
    /** What was received: the form fields of each request, a file part as its file name. */
    public final List<Map<String, String>> mandates = Collections.synchronizedList(new ArrayList<>());
    public final List<Map<String, String>> tracking = Collections.synchronizedList(new ArrayList<>());
    public final List<Map<String, String>> logs = Collections.synchronizedList(new ArrayList<>());
    /** The names of the files sent with each ticket, in order. */
    public final List<String> photos = Collections.synchronizedList(new ArrayList<>());
    /** Every file part of the requests it took (tickets' photos, log files), in order. */
    public final List<Part> files = Collections.synchronizedList(new ArrayList<>());

    /** A part of a multipart/form-data body: its field name, its file name (null for a form field), its bytes. */
    public static class Part {
        public final String name, fileName;
        public final byte[] bytes;

        Part(String name, String fileName, byte[] bytes) {
            this.name = name;
            this.fileName = fileName;
            this.bytes = bytes;
        }
    }

    private final HttpServer server;

    public BackOffice() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The sync_server value: the server's root with a trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        FixedHosts.Call call = new FixedHosts.Call(exchange);
        String path = call.path;
        try {
            JSONObject answer;
            if (path.contains("/stammdaten/") || path.endsWith("/GetStammdaten.aspx")) {
                answer = baseData(path.contains("/stammdaten/") ? path.substring(path.lastIndexOf('/') + 1) : call.param("SeriennummerPDA"));
            } else if (path.endsWith("/WhiteList") || path.endsWith("/WhiteList.aspx")) {
                answer = whiteList(call);
            } else {
                List<Part> parts = multipart(exchange, call.bytes);
                if (path.endsWith("/mandate") || path.endsWith("/SendeMandat.aspx")) answer = mandate(parts);
                else if (path.endsWith("/tracking")) answer = tracking(parts);
                else if (path.endsWith("/logs")) answer = received(logs, parts);
                else {
                    FixedHosts.send(exchange, 404, "{}");
                    return;
                }
            }
            FixedHosts.send(exchange, 200, answer.toString());
        } catch (JSONException e) {
            FixedHosts.send(exchange, 500, "{}");
        }
    }

    private static JSONObject status(String errStatus) throws JSONException {
        return new JSONObject().put("errStatus", errStatus);
    }

    private JSONObject received(List<Map<String, String>> into, List<Part> parts) throws JSONException {
        Map<String, String> fields = fields(parts);
        if (!devices.contains(fields.get("Seriennummer"))) return status("ERROR: Gerät nicht freigeschaltet");
        into.add(fields);
        for (Part part : parts) {
            if (part.fileName != null) files.add(part);
        }
        return status("OK: gespeichert");
    }

    /** Next transaction id of a device: one above the highest it used. */
    private long nextTransId(String serial) {
        long next = 1;
        for (Map<String, String> m : mandates) {
            if (serial.equals(m.get("Seriennummer"))) next = Math.max(next, Long.parseLong(m.get("TransaktionsID")) + 1);
        }
        return next;
    }

    private JSONObject baseData(String serial) throws JSONException {
        if (!devices.contains(serial)) return status("ERROR: Gerät " + serial + " nicht freigeschaltet");
        JSONObject json = status("OK").put("strTrennzeichen", "~").put("strCRLF", "\r\n").put("NextTransID", nextTransId(serial));
        for (int i = 0; i < BASE_DATA.length; i++) {
            List<String> rows = baseData.get(BASE_DATA[i]);
            if (rows != null || i < 15) json.put(BASE_DATA[i], rows == null ? "" : String.join("\r\n", rows).replace(";", "~"));
        }
        List<String> lines = new ArrayList<>();
        for (Map.Entry<String, String> setting : settings.entrySet()) lines.add(setting.getKey() + "~" + setting.getValue());
        return json.put("PDAEinstellungen", String.join("\r\n", lines));
    }

    private JSONObject mandate(List<Part> parts) throws JSONException {
        Map<String, String> fields = fields(parts);
        String serial = fields.get("Seriennummer"), number = fields.get("AnzeigeNummer");
        boolean knownOfficer = false;
        for (String row : baseData.getOrDefault("Wachorgane", Collections.emptyList())) {
            knownOfficer |= row.split(";")[0].equals(fields.get("Dienstnummer"));
        }
        for (Map<String, String> m : mandates) {
            if (serial.equals(m.get("Seriennummer")) && m.get("TransaktionsID").equals(fields.get("TransaktionsID"))) {
                return status("ERROR: TransaktionsID: " + fields.get("TransaktionsID") + " wurde mit dieser GeräteGUID [" + serial + "] bereits verwendet.");
            }
            if (!"0".equals(number) && number.equals(m.get("AnzeigeNummer"))) return status("ERROR: Mandat/Aktenzahl bereits in der Datenbank");
        }
        if (!knownOfficer) return status("ERROR: Ungültige Dienstnummer");
        for (Map.Entry<String, String> part : fields.entrySet()) {
            if (part.getKey().startsWith("file")) photos.add(part.getValue());
        }
        return received(mandates, parts);
    }

    private JSONObject tracking(List<Part> parts) throws JSONException {
        Map<String, String> fields = fields(parts);
        for (Map<String, String> t : tracking) {
            if (t.get("Zeitpunkt").equals(fields.get("Zeitpunkt")) && t.get("Type").equals(fields.get("Type"))
                    && t.get("Seriennummer").equals(fields.get("Seriennummer"))) {
                return status("ERROR: Tracking Eintrag existiert bereits in DB!");
            }
        }
        return received(tracking, parts);
    }

    /** Exemptions for the one id the form names; ErrorID is their count, -1 for a device it does not know. */
    private JSONObject whiteList(FixedHosts.Call call) throws JSONException {
        if (!devices.contains(call.param("Seriennummer"))) return new JSONObject().put("ErrorID", -1).put("ErrorText", "Gerät nicht freigeschaltet");
        JSONArray found = new JSONArray();
        for (String[] e : exemptions) {
            String asked = call.param(e[0]);
            if (asked != null && ParkingServer.clean(asked).equals(ParkingServer.clean(e[1]))) {
                found.put(new JSONObject().put("Art", e[2]).put("GueltigBis", e[3]).put("Zone", e[4]));
            }
        }
        return new JSONObject().put("ErrorID", found.length()).put("lstWhiteListResponse", found);
    }

    /** The parts of a multipart/form-data body. */
    private static List<Part> multipart(HttpExchange exchange, byte[] body) {
        List<Part> parts = new ArrayList<>();
        Matcher boundary = Pattern.compile("boundary=(\\S+)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
        if (!boundary.find()) return parts;
        // one char per byte, so that each part's bytes come back unchanged
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split("--" + Pattern.quote(boundary.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String headers = new String(part.substring(0, split).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?").matcher(headers);
            if (!name.find()) continue;
            byte[] value = part.substring(split + 4, Math.max(split + 4, part.length() - 2)).getBytes(StandardCharsets.ISO_8859_1);
            parts.add(new Part(name.group(1), name.group(3), value));
        }
        return parts;
    }

    /** The form fields of the parts; a file part gives its file name. */
    private static Map<String, String> fields(List<Part> parts) {
        Map<String, String> fields = new HashMap<>();
        for (Part part : parts) fields.put(part.name, part.fileName != null ? part.fileName : new String(part.bytes, StandardCharsets.UTF_8));
        return fields;
    }
}
