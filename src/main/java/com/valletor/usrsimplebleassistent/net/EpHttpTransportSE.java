/*
 * ksoap2 HttpTransportSE subclass that passes the endpoint URL to the parent constructor and adds
 * nothing else.
 */
package com.valletor.usrsimplebleassistent.net;

import org.ksoap2.transport.HttpTransportSE;

/**
 * DecodeService 的 SOAP 传输。
 */
public class EpHttpTransportSE extends HttpTransportSE {

    public EpHttpTransportSE(String url) {
        super(url);
    }
}
