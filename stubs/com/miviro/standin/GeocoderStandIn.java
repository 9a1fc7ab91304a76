package com.miviro.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the reverse-geocoding web service the app calls (api.map.baidu.com/geocoder/v2/), on 127.0.0.1.
 * The app reaches it as its HTTP proxy (JVM properties http.proxyHost=127.0.0.1, http.proxyPort=<port>), so the
 * request line comes in absolute form: GET http://api.map.baidu.com/geocoder/v2/?output=json&ak=..&location=lat,lng
 * It answers from a list of places (one a line: "lat,lng,address"): the place nearest to the location, as
 * {"status":0,"result":{"formatted_address":"..","location":{"lat":..,"lng":..}}} in UTF-8.
 * Errors as a status: 101 no ak, 2 location missing or not a latitude,longitude pair, 1 no places loaded.
 * Run: java -cp target/classes com.miviro.standin.GeocoderStandIn <port> <places file>
 */
public class GeocoderStandIn {
    private final HttpServer server;
    private final List<double[]> points = new ArrayList<>();
    private final List<String> addresses = new ArrayList<>();

    public GeocoderStandIn(int port, List<String> places) throws IOException {
        for (String line : places) {
            String[] p = line.trim().split(",", 3);
            if (p.length == 3 && !line.trim().startsWith("#")) {
                points.add(new double[]{Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())});
                addresses.add(p[2].trim());
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/geocoder/v2/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String answer = answer(ex.getRequestURI().getRawQuery());
                System.out.println("GeocoderStandIn: " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + answer);
                byte[] body = answer.getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                ex.sendResponseHeaders(200, body.length);
                OutputStream out = ex.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private String answer(String query) {
        String ak = param(query, "ak");
        String location = param(query, "location");
        // Any non-empty ak passes in this stub, while the real service also checks that the key is
        // valid.
        if (ak == null || ak.isEmpty()) {
            return "{\"status\":101,\"message\":\"AK parameter missing\"}";
        }
        double lat;
        double lng;
        try {
            String[] ll = location.split(",");
            lat = Double.parseDouble(ll[0]);
            lng = Double.parseDouble(ll[1]);
        } catch (RuntimeException e) {
            lat = Double.NaN;
            lng = Double.NaN;
        }
        if (Double.isNaN(lat) || Double.isNaN(lng) || Math.abs(lat) > 90 || Math.abs(lng) > 180) {
            return "{\"status\":2,\"message\":\"Parameter Invalid\"}";
        }
        // The address is the nearest loaded place by great-circle distance, however far away it
        // lies, whereas the real service resolves any coordinates to their own address; with no
        // places loaded this stub answers status 1.
        int best = -1;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < points.size(); i++) {
            double d = distance(lat, lng, points.get(i)[0], points.get(i)[1]);
            if (d < bestDistance) {
                bestDistance = d;
                best = i;
            }
        }
        if (best < 0) {
            return "{\"status\":1,\"message\":\"no places loaded\"}";
        }
        return "{\"status\":0,\"result\":{\"formatted_address\":\"" + escape(addresses.get(best))
                + "\",\"location\":{\"lat\":" + lat + ",\"lng\":" + lng + "}}}";
    }

    private static String escape(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 0x20) {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    // great-circle distance in metres
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
                + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    private static String param(String query, String name) {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                try {
                    return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return null;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        List<String> places = args.length > 1
                ? Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8) : new ArrayList<String>();
        GeocoderStandIn s = new GeocoderStandIn(port, places);
        System.out.println("GeocoderStandIn: listening on 127.0.0.1:" + s.getPort() + " with " + s.addresses.size() + " places");
    }
}
