// Stand-in for the HTTPS hosts the app names in its code (licensing.example, update-server.example,
// metrics.example, pause-api.example): one HTTPS server on 127.0.0.1:443 that hands each request to
// the stand-in registered for its Host header. The JVM reaches it through -Djdk.net.hosts.file and
// trusts its certificate through -Djavax.net.ssl.trustStore (both set up by the build, see pom.xml).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class FixedHosts {
    private static HttpsServer server;
    private static final Map<String, HttpHandler> hosts = new HashMap<>();

    /** A request as the stand-ins record it. */
    public static class Call {
        public final String method, path, query, body;
        public final byte[] bytes;

        Call(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            query = exchange.getRequestURI().getRawQuery();
            bytes = exchange.getRequestBody().readAllBytes();
            body = new String(bytes, StandardCharsets.UTF_8);
        }

        /** A parameter of the query or of a form body. */
        public String param(String name) {
            for (String source : new String[]{query, body}) {
                if (source == null) continue;
                for (String pair : source.split("&")) {
                    String[] kv = pair.split("=", 2);
                    if (kv.length == 2 && kv[0].equals(name)) return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
                }
            }
            return null;
        }
    }

    /** Serves host (e.g. "licensing.example") with handler until stop(host). */
    public static synchronized void serve(String host, HttpHandler handler) throws Exception {
        if (server == null) {
            char[] password = "changeit".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(System.getProperty("stubs.keystore"))) {
                keys.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", exchange -> {
                String host2 = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
                HttpHandler h;
                synchronized (FixedHosts.class) {
                    h = hosts.get(host2);
                }
                if (h == null) send(exchange, 404, "unknown host " + host2);
                else h.handle(exchange);
            });
            server.start();
        }
        hosts.put(host, handler);
    }

    public static synchronized void stop(String host) {
        hosts.remove(host);
        if (hosts.isEmpty() && server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
