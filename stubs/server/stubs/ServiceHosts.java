// Stand-ins for the fixed service hosts the code names (outside servers that can't be had here),
// served through FixedHosts: the update server (update-server.example) reports the version of the
// APK it serves and serves it; the metrics server (metrics.example) records check-ins; the
// break-time API (pause-api.example) records one break entry per request.
package stubs;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ServiceHosts {
    public static final String UPDATE = "update-server.example", METRICS = "metrics.example", PAUSE = "pause-api.example";
    public final List<FixedHosts.Call> checkins = Collections.synchronizedList(new ArrayList<>());
    /** Each break entry as its six path values: begin, end, duty time, officer, rayon, date. */
    public final List<List<String>> pauses = Collections.synchronizedList(new ArrayList<>());
    private volatile int versionCode;
    private volatile String versionName;
    private volatile byte[] apk;

    public ServiceHosts() throws Exception {
        FixedHosts.serve(UPDATE, exchange -> {
            FixedHosts.Call call = new FixedHosts.Call(exchange);
            if (call.path.equals("/api/update") && apk != null) {
                FixedHosts.send(exchange, 200, "{\"version_code\":" + versionCode + ",\"version_name\":\"" + versionName
                        + "\",\"vendor\":\"stand-in\",\"url\":\"https://" + UPDATE + "/apk/mobilepark-" + versionName + ".apk\"}");
            } else if (call.path.equals("/apk/mobilepark-" + versionName + ".apk") && apk != null) {
                exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                exchange.sendResponseHeaders(200, apk.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(apk);
                }
            } else {
                FixedHosts.send(exchange, 404, "{}");
            }
        });
        FixedHosts.serve(METRICS, exchange -> {
            FixedHosts.Call call = new FixedHosts.Call(exchange);
            boolean ok = call.path.equals("/api/checkin") && call.param("Seriennummer") != null;
            if (ok) checkins.add(call);
            FixedHosts.send(exchange, ok ? 200 : 400, ok ? "{\"errStatus\":\"OK: " + call.param("Seriennummer") + "\"}" : "{\"errStatus\":\"ERROR: Seriennummer fehlt\"}");
        });
        FixedHosts.serve(PAUSE, exchange -> {
            FixedHosts.Call call = new FixedHosts.Call(exchange);
            String[] parts = call.path.split("/api/pause/");
            List<String> values = parts.length == 2 ? Arrays.asList(parts[1].split("/")) : Collections.emptyList();
            if (values.size() == 6) pauses.add(values);
            FixedHosts.send(exchange, values.size() == 6 ? 200 : 400, "{}");
        });
    }

    /** The APK the update server offers from now on, with its version. */
    public void publish(int versionCode, String versionName, byte[] apk) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.apk = apk;
    }

    public void stop() {
        for (String host : new String[]{UPDATE, METRICS, PAUSE}) FixedHosts.stop(host);
    }
}
