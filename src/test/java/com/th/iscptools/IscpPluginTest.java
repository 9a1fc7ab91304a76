/*
 * Checks IscpPlugin's status, connect, port query and disconnect through the bridge client, backed
 * by the tunnel library's ProxySocketImplFactory. The iscp.acl system property maps both remote
 * endpoints to a local echo server, so traffic through the tunnel's local port can be checked end
 * to end. connect answers later and await polls for it; the other actions answer during the call.
 * The factory is one shared instance, so tearDown resets the region, the property and any tunnel
 * still open before the next test.
 */
package com.th.iscptools;

import com.evtevia.epri.iscp.ProxySocketImplFactory;
import com.th.peiwang.BridgeClient;
import com.th.utils.Config;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * IscpPlugin through Cordova's bridge, over the native tunnel stand-in (target/native). All in one class: the
 * native libraries bind to one sandbox class loader.
 */
@RunWith(RobolectricTestRunner.class)
public class IscpPluginTest {

    @After
    public void tearDown() {
        Config.REGION = "qinghai";
        System.clearProperty("iscp.acl");
        // An open or connecting tunnel is shut down; one that never connected is left as it is.
        if (ProxySocketImplFactory.getInstance().getStatus() != ProxySocketImplFactory.kNotConnected) {
            ProxySocketImplFactory.getInstance().disconnectIscpServer();
        }
    }

    @Test
    public void connectOpensTheTunnelThenQueryportAndDisconenct() throws Exception {
        ServerSocket echo = echoServer();
        // Both endpoints map to the same echo server, so either local port echoes.
        System.setProperty("iscp.acl", "192.168.0.11:19002=127.0.0.1:" + echo.getLocalPort()
                + ";192.168.0.11:19001=127.0.0.1:" + echo.getLocalPort());
        BridgeClient b = BridgeClient.start();
        // Before any connect, the status text is no create.
        assertEquals("no create", one(b.exec("IscpPlugin", "getStatus", "[]", "Iscp1")).message);

        assertTrue(b.exec("IscpPlugin", "connect", "[]", "Iscp2").isEmpty());
        BridgeClient.Result r = await(b);
        // The delayed answer carries connect's own callback id.
        assertEquals("Iscp2", r.callbackId);
        assertEquals(1, r.status);
        assertEquals("203.0.113.1:26000 connect successfully", r.message);
        assertEquals("建立安全连接成功", ShadowToast.getTextOfLatestToast());
        assertEquals("connected", one(b.exec("IscpPlugin", "getStatus", "[]", "Iscp3")).message);

        JSONObject ports = new JSONObject(one(b.exec("IscpPlugin", "queryport", "[]", "Iscp4")).message);
        int app = ports.getInt("applocalport");
        // queryport gives two different local ports, one for the app endpoint and one for the
        // message endpoint.
        assertTrue(app > 0 && ports.getInt("messagelocalport") > 0 && app != ports.getInt("messagelocalport"));
        // Bytes written to the app port come back from the echo server, so the tunnel forwards
        // both ways.
        try (Socket s = new Socket("127.0.0.1", app)) {
            s.getOutputStream().write("ping".getBytes("UTF-8"));
            byte[] back = new byte[4];
            assertEquals(4, s.getInputStream().read(back));
            assertEquals("ping", new String(back, "UTF-8"));
        }
        // the proxy was started and holds the ACL as getmAcl builds it (no leading "null")
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8123/polipo/config?").openConnection();
        // Each ACL entry is a slash, the remote host and port, a bar and the local port, then a
        // semicolon; 19002 pairs with applocalport and 19001 with messagelocalport.
        assertEquals("/192.168.0.11:19002|" + app + ";/192.168.0.11:19001|" + ports.getInt("messagelocalport") + ";",
                new Scanner(c.getInputStream(), "UTF-8").nextLine());

        assertEquals("OK", one(b.exec("IscpPlugin", "disconenct", "[]", "Iscp5")).message);
        // disconenct answers OK at once; the poll gives the tunnel time to wind down before the
        // status reads notconnected.
        b.poll(1000);
        assertEquals("notconnected", one(b.exec("IscpPlugin", "getStatus", "[]", "Iscp6")).message);
        echo.close();
    }

    @Test
    public void actionsBeforeConnectAndUnknownActionAreErrors() {
        BridgeClient b = BridgeClient.start();
        // Before connect, queryport answers the error noconnect and disconenct answers error.
        BridgeClient.Result r = one(b.exec("IscpPlugin", "queryport", "[]", "Iscp1"));
        assertEquals(9, r.status);
        assertEquals("noconnect", r.message);
        assertEquals("error", one(b.exec("IscpPlugin", "disconenct", "[]", "Iscp2")).message);
        // An action name the plugin does not know gets status 9 with action is null.
        r = b.exec("IscpPlugin", "disconnect", "[]", "Iscp3").get(0);
        assertEquals(9, r.status);
        assertEquals("action is null", r.message);
    }

    @Test
    public void regionWithNoEndpointsFailsToConnect() throws Exception {
        // Region none has no server endpoint, so connect fails with a bad-address answer and the
        // failure toast.
        Config.REGION = "none";
        BridgeClient b = BridgeClient.start();
        b.exec("IscpPlugin", "connect", "[]", "Iscp1");
        BridgeClient.Result r = await(b);
        assertEquals(9, r.status);
        assertEquals("127.0.0.1:-1 connect stopped: bad server address", r.message);
        assertEquals("建立安全连接失败", ShadowToast.getTextOfLatestToast());
        assertEquals("notconnected", one(b.exec("IscpPlugin", "getStatus", "[]", "Iscp2")).message);
        // After a failed connect, queryport's message is error rather than noconnect.
        r = one(b.exec("IscpPlugin", "queryport", "[]", "Iscp3"));
        assertEquals(9, r.status);
        assertEquals("error", r.message);
    }

    private static BridgeClient.Result one(List<BridgeClient.Result> results) {
        assertEquals(1, results.size());
        return results.get(0);
    }

    /** polls until the connect's answer arrives (the dexmaker step and two connect threads take a few seconds) */
    private static BridgeClient.Result await(BridgeClient b) {
        // Up to 60 polls of 250 ms, about 15 seconds; after the first answer, one more 1.5 s poll
        // lets the connect threads finish.
        for (int i = 0; i < 60; i++) {
            List<BridgeClient.Result> results = b.poll(250);
            if (!results.isEmpty()) {
                b.poll(1500);
                return results.get(0);
            }
        }
        throw new AssertionError("no answer to connect");
    }

    private static ServerSocket echoServer() throws Exception {
        // Port 0 picks any free port; the backlog is 5 and it is bound to loopback only.
        final ServerSocket server = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    InputStream in = s.getInputStream();
                    OutputStream out = s.getOutputStream();
                    byte[] buf = new byte[256];
                    // Echoes each chunk until the client closes its side, then waits for the next
                    // client.
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                    s.close();
                }
            } catch (Exception closed) {
                // the test closed the server
            }
        });
        // A daemon thread, so the blocked accept never keeps the JVM alive.
        t.setDaemon(true);
        t.start();
        return server;
    }
}
