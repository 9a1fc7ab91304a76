// Stand-in for the GIS master station's SOAP DecodeService (POST <base>/sggis/services/DecodeService) and its
// token address (GET <base>/sggis/serviceaddress/getinitinfo), which the RFID detector screens call. It listens
// on 127.0.0.1 only and computes every answer from the request (keys from the key version and random numbers,
// plain data from the cipher text, sessions from CheckSign). Run: java -cp target/classes sggis.DecodeServiceServer [port] [updateKeyBytes]
package sggis;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class DecodeServiceServer {
    private final HttpServer server;
    /** pasGetUpdateKey answer length: 256 bytes for the soft flow (two frames), 192 for the hard one. */
    public volatile int updateKeyBytes = 256;
    /** Failure answers: ReturnCode and code as sent (null = 1000), or a SOAP Fault (HTTP 500). */
    public volatile String returnCode;
    public volatile String code;
    public volatile boolean fault;
    /** Every request: the operation and its input fields. */
    public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final Map<String, String[]> sessions = Collections.synchronizedMap(new HashMap<String, String[]>());
    private int tokens;
    private static final String NO_SESSION = "<result></result>";

    public DecodeServiceServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/sggis/services/DecodeService", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                soap(ex);
            }
        });
        server.createContext("/sggis/serviceaddress/getinitinfo", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                int n;
                synchronized (DecodeServiceServer.this) {
                    n = ++tokens;
                }
                reply(ex, 200, "application/json", "{\"token\":\"T" + n + "\"}");
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    private void soap(HttpExchange ex) throws IOException {
        String op;
        Map<String, String> in = new HashMap<>();
        try {
            Element body = child(parse(read(ex.getRequestBody())).getDocumentElement(), "Body");
            Element opEl = child(body, null);
            op = local(opEl);
            Element input = child(opEl, "inputXML");
            Element root = parse(input.getTextContent().getBytes(StandardCharsets.UTF_8)).getDocumentElement();
            NodeList fields = root.getChildNodes();
            for (int i = 0; i < fields.getLength(); i++) {
                if (fields.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    in.put(local((Element) fields.item(i)), fields.item(i).getTextContent().trim());
                }
            }
        } catch (Exception e) {
            fault(ex, "bad request: " + e);
            return;
        }
        in.put("op", op);
        requests.add(in);
        System.out.println("DecodeService " + in);
        if (fault) {
            fault(ex, "server error");
            return;
        }
        String value = answer(op, in);
        if (value == null) {
            fault(ex, "unknown operation " + op);
            return;
        }
        String c = value == NO_SESSION ? "9999" : code == null ? "1000" : code;
        String inner = "<" + op + "Output><ReturnCode>" + (returnCode == null ? "1000" : returnCode) + "</ReturnCode><code>"
                + c + "</code>" + value + "</" + op + "Output>";
        reply(ex, 200, "text/xml;charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<" + op + "Response><" + op + "Result>" + escape(inner) + "</" + op + "Result></" + op + "Response>"
                + "</soap:Body></soap:Envelope>");
    }

    private String answer(String op, Map<String, String> in) {
        switch (op) {
            case "pasGetUpdateKey":
                return el("updateKeyData", series(updateKeyBytes, hex(in.get("keyVersion"))));
            case "pasGetUHFEncKeyAndMAC":
                return el("encmkeyandmac", series(100, hex(in.get("szRand"))));
            case "pasGetUHFMFEncKeyAndMAC":
                return el("encmkeyandmac", series(36, hex(in.get("szRand"))));
            case "pasGetUHFEncKey":
                return el("updateKeyData", series(16, hex(in.get("divData") + in.get("sztid"))));
            case "pasDecode":
            case "pasDecodeSoft":
                return el("plainData", digits(in.get("enData"), in.get("divData")));
            case "pasGetUHFDecData":
                return el("szPlaintData", digits(in.get("szEncData"), in.get("szTid")));
            case "pasGetServerTime":
                return el("serverTime", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "00");
            case "pasCheckSign": {
                String key = sha(in.get("CardID") + in.get("EnR1"), 16);
                String rand = sha(key + in.get("T"), 8);
                sessions.put(in.get("CardID"), new String[]{key, rand});
                return el("szserverSignInfor", sha(in.get("Pu") + in.get("SignA1"), 96)) + el("iRand123", rand) + el("szsessionKey", key);
            }
            case "pasCheckRand":
                synchronized (sessions) {
                    for (String[] s : sessions.values()) {
                        if (s[0].equals(in.get("szsessionKey")) && s[1].equals(in.get("iRand123"))) {
                            return el("result", "ok");
                        }
                    }
                }
                return NO_SESSION;
            case "pasGetSecretEnr1":
                return el("Enr1", sha(in.get("divData") + in.get("szRand"), 8));
            case "pasIsSessionExpired":
                return el("result", sessions.containsKey(in.get("divData")) ? "valid" : "");
            default:
                return null;
        }
    }

    /** n bytes as hex, byte i = (seed[i % len] + i) & 0xFF, or i & 0xFF without a seed. */
    private static String series(int n, byte[] seed) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            int s = seed.length == 0 ? 0 : seed[i % seed.length] & 0xFF;
            sb.append(String.format("%02X", (s + i) & 0xFF));
        }
        return sb.toString();
    }

    /** 18 decimal digits: (hex digit i of data + hex digit i of key) mod 10. */
    private static String digits(String data, String key) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 18; i++) {
            int a = data != null && i < data.length() ? Character.digit(data.charAt(i), 16) : 0;
            int b = key != null && i < key.length() ? Character.digit(key.charAt(i), 16) : 0;
            sb.append((Math.max(a, 0) + Math.max(b, 0)) % 10);
        }
        return sb.toString();
    }

    private static String sha(String text, int bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            byte[] d = text.getBytes(StandardCharsets.UTF_8);
            while (sb.length() < bytes * 2) {
                d = MessageDigest.getInstance("SHA-256").digest(d);
                for (byte b : d) {
                    sb.append(String.format("%02X", b & 0xFF));
                }
            }
            return sb.substring(0, bytes * 2);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hex(String s) {
        if (s == null) {
            return new byte[0];
        }
        s = s.replace(" ", "");
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private static String el(String name, String value) {
        return "<" + name + ">" + value + "</" + name + ">";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setExpandEntityReferences(false);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    private static Element child(Element parent, String name) {
        NodeList l = parent.getChildNodes();
        for (int i = 0; i < l.getLength(); i++) {
            if (l.item(i).getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(local((Element) l.item(i))))) {
                return (Element) l.item(i);
            }
        }
        throw new IllegalArgumentException("no element " + name);
    }

    private static String local(Element e) {
        return e.getLocalName() != null ? e.getLocalName() : e.getNodeName();
    }

    private static byte[] read(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = is.read(buf)) != -1) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    private void fault(HttpExchange ex, String text) throws IOException {
        reply(ex, 500, "text/xml;charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><soap:Fault>"
                + "<faultcode>soap:Server</faultcode><faultstring>" + escape(text) + "</faultstring>"
                + "</soap:Fault></soap:Body></soap:Envelope>");
    }

    private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length);
        OutputStream os = ex.getResponseBody();
        os.write(data);
        os.close();
    }

    public static void main(String[] args) throws IOException {
        DecodeServiceServer s = new DecodeServiceServer(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        if (args.length > 1) {
            s.updateKeyBytes = Integer.parseInt(args[1]);
        }
        System.out.println("DecodeService stand-in on " + s.baseUrl() + "/sggis/services/DecodeService");
    }
}
