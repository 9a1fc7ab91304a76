// Stand-in for ksoap2-android's org.ksoap2.SoapEnvelope (the SOAP client library the app was built with).
// Only the members the app calls; a small working SOAP 1.1 client, see transport/HttpTransportSE.
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public int version;
    public Object bodyIn;
    public Object bodyOut;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
