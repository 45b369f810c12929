// Stand-in for the ksoap2 library (org.ksoap2, not served by Maven Central): SOAP 1.1 calls over HTTP.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/** A complex SOAP element: the operation of a request, or a structured part of an answer. */
public class SoapObject {
    final String namespace;
    final String name;
    final List<String> names = new ArrayList<>();
    final List<Object> values = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value) {
        names.add(name);
        values.add(value);
        return this;
    }

    public Object getProperty(String name) {
        int i = names.indexOf(name);
        return i < 0 ? null : values.get(i);
    }

    public int getPropertyCount() {
        return values.size();
    }
}
