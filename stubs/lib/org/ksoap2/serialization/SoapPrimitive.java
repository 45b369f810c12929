// Stand-in for the ksoap2 library (org.ksoap2, not served by Maven Central): SOAP 1.1 calls over HTTP.
package org.ksoap2.serialization;

/** A simple-typed value of a SOAP message. */
public class SoapPrimitive {
    private final String name;
    private final String value;

    public SoapPrimitive(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return value;
    }
}
