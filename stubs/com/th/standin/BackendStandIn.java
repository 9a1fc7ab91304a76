package com.th.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Stand-in for the app's back-end HTTP service (the HTTPURL given by INIT_NOTIFICATION_AGAIN).
 * Listens on 127.0.0.1; takes a form or JSON body and dispatches on the query's method:
 * - getWaitTaskCountMsg {BIZC_TYPE,USERACCOUNT,SIMID,ISAPPOPENMERGE,session_id}: the pending and
 *   in-progress counts of the stand-in's task table, grouped by menu; no USERACCOUNT -> successful:false.
 * - uploadXYData {PHONE_NUM,MAC,X,Y,GPS_STATUS}: stores the point; no PHONE_NUM or bad X/Y -> successful:false.
 * Every request is kept in requests() and printed.
 * Run (after a build): java -cp target/classes:target/test-classes:<android-all jar> com.th.standin.BackendStandIn 13001 [task table JSON]
 */
public class BackendStandIn {

    /** the task table: menu -> [{FAULT_TYPE, WAIT_COUNT, DOING_COUNT}] */
    public volatile JSONObject tasks;

    /** points stored by uploadXYData */
    public final List<JSONObject> points = Collections.synchronizedList(new ArrayList<JSONObject>());

    private final HttpServer server;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public BackendStandIn(int port) throws Exception {
        tasks = new JSONObject("{\"GZBX\":[{\"FAULT_TYPE\":\"95598\",\"WAIT_COUNT\":1,\"DOING_COUNT\":0}],"
                + "\"ZDQX\":[{\"FAULT_TYPE\":\"10\",\"WAIT_COUNT\":2,\"DOING_COUNT\":1}],"
                + "\"ZDYJ\":[],\"PWJHDB\":[],\"ZDFW\":[],\"FQXFW\":[],\"ZZBD\":[]}");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    String body = new String(PushStandIn.readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
                    requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + body);
                    String method = PushStandIn.query(ex.getRequestURI().getRawQuery()).get("method");
                    JSONObject p = params(body);
                    String reply;
                    if ("getWaitTaskCountMsg".equals(method)) {
                        reply = waitTaskCount(p).toString();
                    } else if ("uploadXYData".equals(method)) {
                        reply = uploadXY(p).toString();
                    } else {
                        reply = PushStandIn.obj("successful", false, "resultHint", "unknown method " + method).toString();
                    }
                    PushStandIn.reply(ex, 200, "application/json; charset=UTF-8", reply);
                } catch (Exception e) {
                    PushStandIn.reply(ex, 500, "text/plain", String.valueOf(e));
                }
            }
        });
    }

    private JSONObject waitTaskCount(JSONObject p) throws Exception {
        if (p.optString("USERACCOUNT").length() == 0) {
            return PushStandIn.obj("successful", false, "resultHint", "USERACCOUNT required");
        }
        return PushStandIn.obj("successful", true, "resultValue", new JSONObject(tasks.toString()));
    }

    private JSONObject uploadXY(JSONObject p) {
        double x = p.optDouble("X"), y = p.optDouble("Y");
        if (p.optString("PHONE_NUM").length() == 0 || Double.isNaN(x) || Double.isNaN(y)) {
            return PushStandIn.obj("successful", false, "resultHint", "PHONE_NUM, X and Y required");
        }
        points.add(p);
        return PushStandIn.obj("successful", true);
    }

    /** form fields (a=b&c=d) or a JSON object body */
    static JSONObject params(String body) throws Exception {
        String t = body.trim();
        if (t.startsWith("{")) return new JSONObject(t);
        JSONObject o = new JSONObject();
        for (Map.Entry<String, String> e : PushStandIn.query(t).entrySet()) o.put(e.getKey(), e.getValue());
        return o;
    }

    public BackendStandIn start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + "/app";
    }

    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public static void main(String[] args) throws Exception {
        BackendStandIn s = new BackendStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 13001).start();
        if (args.length > 1) s.tasks = new JSONObject(args[1]);
        System.out.println("back-end stand-in on " + s.url());
        int seen = 0;
        while (true) {
            Thread.sleep(500);
            List<String> r = s.requests();
            for (; seen < r.size(); seen++) System.out.println(r.get(seen));
        }
    }
}
