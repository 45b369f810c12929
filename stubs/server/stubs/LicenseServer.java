// Stand-in for the licence server licensing.example (outside server). It always refuses: the
// licence lookup gives no key, and activation answers an error code. It records the requests.
package stubs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LicenseServer {
    public static final String HOST = "licensing.example";
    public final List<FixedHosts.Call> calls = Collections.synchronizedList(new ArrayList<>());

    public LicenseServer() throws Exception {
        FixedHosts.serve(HOST, exchange -> {
            FixedHosts.Call call = new FixedHosts.Call(exchange);
            calls.add(call);
            switch (call.path) {
                case "/api/license":
                    // known serial or not: no key, no OCR module
                    FixedHosts.send(exchange, 200, "{\"Seriennummer\":\"" + call.param("Seriennummer") + "\",\"OCR_Modul_Aktiv\":false,\"Carrida_LPR\":null}");
                    break;
                case "/api/activate":
                    FixedHosts.send(exchange, 400, "{\"code\":\"invalid_key\"}");
                    break;
                default:
                    FixedHosts.send(exchange, 404, "{\"code\":\"not_found\"}");
            }
        });
    }

    public void stop() {
        FixedHosts.stop(HOST);
    }
}
