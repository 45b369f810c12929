// Stand-in for the ksoap2 library (org.ksoap2, not served by Maven Central): SOAP 1.1 calls over HTTP.
package org.ksoap2.serialization;

import android.util.Xml;

import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.Reader;

/**
 * Writes the request as a SOAP 1.1 envelope (request parameters in the operation's namespace, as
 * .NET services read them) and reads the answer: the first element inside the operation's
 * response element becomes a SoapPrimitive (text), a SoapObject (child elements, or none) or null
 * (nil or no result element); a Fault in the body is thrown by getResponse.
 */
public class SoapSerializationEnvelope {
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public boolean dotNet;
    public boolean implicitTypes;
    private final int version;
    private SoapObject request;
    private Object response;
    private SoapFault fault;

    public SoapSerializationEnvelope(int version) {
        this.version = version;
    }

    public void setOutputSoapObject(SoapObject request) {
        this.request = request;
    }

    public Object getResponse() throws SoapFault {
        if (fault != null) throw fault;
        return response;
    }

    public String write() {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<v:Envelope xmlns:v=\"").append(ENV).append("\"><v:Header /><v:Body>")
                .append('<').append(request.name).append(" xmlns=\"").append(request.namespace).append("\">");
        for (int i = 0; i < request.names.size(); i++) {
            String name = request.names.get(i);
            Object value = request.values.get(i);
            b.append('<').append(name).append('>').append(value == null ? "" : escape(value.toString())).append("</").append(name).append('>');
        }
        return b.append("</").append(request.name).append("></v:Body></v:Envelope>").toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public void read(Reader in) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in);
        // move to the first element inside Body
        while (!(parser.next() == XmlPullParser.START_TAG && "Body".equals(parser.getName()) && ENV.equals(parser.getNamespace()))) {
            if (parser.getEventType() == XmlPullParser.END_DOCUMENT) throw new XmlPullParserException("No SOAP body");
        }
        if (parser.nextTag() != XmlPullParser.START_TAG) throw new XmlPullParserException("Empty SOAP body");
        if ("Fault".equals(parser.getName())) {
            SoapObject f = (SoapObject) readElement(parser);
            fault = new SoapFault(String.valueOf(f.getProperty("faultcode")), String.valueOf(f.getProperty("faultstring")));
            return;
        }
        // the operation's response element; its first child is the result
        response = parser.nextTag() == XmlPullParser.START_TAG ? readElement(parser) : null;
    }

    private static Object readElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        String name = parser.getName(), namespace = parser.getNamespace();
        boolean nil = "true".equals(parser.getAttributeValue("http://www.w3.org/2001/XMLSchema-instance", "nil"));
        SoapObject object = null;
        StringBuilder text = new StringBuilder();
        for (int event = parser.next(); event != XmlPullParser.END_TAG; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                if (object == null) object = new SoapObject(namespace, name);
                String child = parser.getName();
                object.addProperty(child, readElement(parser));
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            }
        }
        if (nil) return null;
        if (object != null) return object;
        return text.length() == 0 ? new SoapObject(namespace, name) : new SoapPrimitive(name, text.toString());
    }
}
