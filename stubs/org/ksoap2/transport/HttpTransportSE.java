// Stand-in for ksoap2-android's org.ksoap2.transport.HttpTransportSE: posts a SOAP 1.1 envelope over
// HttpURLConnection (so the JVM's http.proxyHost/http.proxyPort apply) and reads the reply into it.
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpTransportSE {
    protected String url;
    protected int timeout = 20000;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
        SoapSerializationEnvelope env = (SoapSerializationEnvelope) envelope;
        byte[] request = env.createRequestData();
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            conn.setRequestProperty("SOAPAction", soapAction == null ? "\"\"" : "\"" + soapAction + "\"");
            conn.setRequestProperty("Content-Length", String.valueOf(request.length));
            OutputStream os = conn.getOutputStream();
            os.write(request);
            os.close();
            int status = conn.getResponseCode();
            InputStream is = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            byte[] reply = is == null ? new byte[0] : readAll(is);
            if (status != 200 && status != 500) {
                throw new IOException("HTTP request failed, HTTP status: " + status);
            }
            if (status == 500 && reply.length == 0) {
                throw new IOException("HTTP request failed, HTTP status: 500");
            }
            env.parseResponse(reply);
        } finally {
            conn.disconnect();
        }
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = is.read(buf)) != -1) {
            bos.write(buf, 0, n);
        }
        is.close();
        return bos.toByteArray();
    }
}
