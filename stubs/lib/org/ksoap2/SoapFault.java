// Stand-in for the ksoap2 library (org.ksoap2, not served by Maven Central): SOAP 1.1 calls over HTTP.
package org.ksoap2;

import java.io.IOException;

/** A SOAP Fault answer; thrown by SoapSerializationEnvelope.getResponse. */
public class SoapFault extends IOException {
    public final String faultcode;
    public final String faultstring;

    public SoapFault(String faultcode, String faultstring) {
        super(faultcode + ": " + faultstring);
        this.faultcode = faultcode;
        this.faultstring = faultstring;
    }
}
