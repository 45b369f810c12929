// Stand-in for the ksoap2 library (org.ksoap2, not served by Maven Central): SOAP 1.1 calls over HTTP.
package org.ksoap2.transport;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** POSTs the envelope to the service URL with the SOAPAction header and reads the answer into it. */
public class HttpTransportSE {
    private final String url;
    private final int timeout;

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException, XmlPullParserException {
        byte[] body = envelope.write().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
        connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        int code = connection.getResponseCode();
        // a SOAP fault comes with status 500
        InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (in == null || (code >= 400 && code != 500)) throw new IOException("HTTP request failed, HTTP status: " + code);
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            envelope.read(reader);
        } finally {
            connection.disconnect();
        }
    }
}
