/*
 * Runs the MipPlugin ydmhAuth bridge call end to end under Robolectric, with a local OAuth server
 * stub, a fake VPN provider and a registered launcher for the MAM client package playing the
 * outside parties. Each test calls exec, then reads the request Intent the plugin started or plays
 * the MAM app's reply by launching YDMHEntryActivity with the auth extras, and then polls the
 * bridge for the callback result. setUp keeps a fixed order: the server and its grants come first
 * because args carries the server's port, then the provider, the bridge, the draining of the
 * bridge's own starts, and last the MAM launcher. A result with status 1 carries the user JSON and
 * status 9 carries an error message.
 */
package com.peltarex.mam.Internal.vote.ydmhapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.peltarex.mam.Internal.sdk.OauthManager;
import com.th.peiwang.BridgeClient;
import com.th.peiwang.ydmhapi.YDMHEntryActivity;

import mam.OAuthServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Sign-on through the bridge; the run plays the MAM client app, its VPN provider and the OAuth server. */
@RunWith(RobolectricTestRunner.class)
public class MipPluginTest {

    /**
     * Package that the sign-on request Intent must target; installMamApp gives it a launcher
     * activity and noMamAppIsAnError removes it.
     */
    static final String MAM_APP = "com.peltarex.mam.Internal";
    /**
     * Expected verbatim as the success message and as the cached userResponse value, so the
     * user-info reply for M1 must produce exactly this string.
     */
    static final String USER = "{\"code\":\"000000\",\"msg\":\"ok\",\"data\":{\"mamid\":\"M1\",\"userName\":\"zhang\"}}";

    /** The VPN client app's provider: answers checkvpnnetwork. */
    public static class VpnProvider extends ContentProvider {
        /**
         * Static because Robolectric builds the provider instance itself; setUp resets it to true
         * on every run, which stops the false left by the VPN-down test from leaking into later
         * tests.
         */
        static boolean up;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle b = new Bundle();
            b.putBoolean("checkvpnnetwork", up);
            return b;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    Application app;
    OAuthServerStub server;
    BridgeClient b;
    /**
     * JSON array of four strings: host and port, OAuth path, app id and secret, matching what the
     * stub was built with.
     */
    String args;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new OAuthServerStub("/oauth", "app1", "s1");
        server.addUser("M1", "zhang");
        // AC1 maps to the known user M1, AC2 maps to M2, which has no user entry, and any other
        // code, such as AC9, is unknown to the server.
        server.grant("AC1", "M1");
        server.grant("AC2", "M2"); // M2: no such user
        args = "[\"127.0.0.1:" + server.start(0) + "\",\"/oauth\",\"app1\",\"s1\"]";
        Robolectric.setupContentProvider(VpnProvider.class, "com.evtevia.vpn_client.provider");
        VpnProvider.up = true;
        b = BridgeClient.start();
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the launcher's own starts (permission prompt)
        }
        installMamApp();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Without a MAIN/LAUNCHER activity the package manager cannot resolve the MAM package, and
     * exec then answers the start error at once.
     */
    void installMamApp() {
        ComponentName launcher = new ComponentName(MAM_APP, MAM_APP + ".Launcher");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        try {
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        } catch (Exception e) {
            // addIntentFilterForActivity declares a checked exception, so it is rethrown unchecked
            // to fail setUp loudly.
            throw new RuntimeException(e);
        }
    }

    /** The MAM client app's answer: it starts YDMHEntryActivity with the auth result. */
    Activity answer(int errCode, String authCode) {
        // The state extra matches the ydmh_login state the plugin sends, so the entry screen
        // accepts this as the reply to its own request.
        Intent i = new Intent(app, YDMHEntryActivity.class)
                .putExtra("_ydmhapi_sendauth_req_errcode", errCode)
                .putExtra("_ydmhapi_sendauth_req_authcode", authCode)
                .putExtra("_ydmhapi_sendauth_req_state", "ydmh_login");
        // setup() runs create, start and resume, so the entry screen handles the extras before
        // this returns and the caller can check isFinishing.
        return Robolectric.buildActivity(YDMHEntryActivity.class, i).setup().get();
    }

    List<BridgeClient.Result> results() {
        List<BridgeClient.Result> r = new ArrayList<BridgeClient.Result>();
        // Up to 40 polls of 100 ms, about four seconds, stopping at the first non-empty batch; an
        // empty list after that means no answer arrived.
        for (int n = 0; n < 40 && r.isEmpty(); n++) {
            r.addAll(b.poll(100));
        }
        return r;
    }

    void assertAnswer(int status, String message, List<BridgeClient.Result> r) {
        // Checks the callback id "MipPlugin1" only, so it suits the first call of a test and the
        // synchronous result in noMamAppIsAnError.
        assertEquals(1, r.size());
        assertEquals("MipPlugin1", r.get(0).callbackId);
        assertEquals(status, r.get(0).status);
        assertEquals(message, r.get(0).message);
    }

    @Test
    public void signOnStartsMamAppThenAnswersUserInfo() {
        // An empty list means exec gave no immediate result; the answer arrives only after the MAM
        // app replies through the entry screen.
        assertTrue(b.exec("MipPlugin", "ydmhAuth", args, "MipPlugin1").isEmpty());

        Intent req = shadowOf(app).getNextStartedActivity();
        assertEquals(MAM_APP, req.getComponent().getPackageName());
        assertEquals("snsapi_userinfo", req.getStringExtra("_ydmhapi_sendauth_req_scope"));
        assertEquals("ydmh_login", req.getStringExtra("_ydmhapi_sendauth_req_state"));
        assertEquals("app1", req.getStringExtra("_ydmhapi_sendauth_req_appId"));
        assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP,
                req.getFlags());

        Activity entry = answer(0, "AC1");
        assertAnswer(1, USER, results());
        assertTrue(entry.isFinishing());
        assertEquals("GET /oauth/access_token?app_id=app1&secret=s1&auth_code=AC1&grant_type=authorization_code",
                server.requests().get(0));
        // The stored response is what the VPN-down path later answers from without asking the MAM
        // app.
        assertEquals(USER, app.getSharedPreferences("userIdentity", Context.MODE_PRIVATE).getString("userResponse", null));
    }

    @Test
    public void tokenFailures() {
        b.exec("MipPlugin", "ydmhAuth", args, "MipPlugin1");
        Activity entry = answer(0, "AC9"); // a code the server never gave out
        assertAnswer(9, "获取token信息失败", results());
        assertEquals("获取token信息失败", ShadowToast.getTextOfLatestToast());
        assertTrue(entry.isFinishing());

        b.exec("MipPlugin", "ydmhAuth", args, "MipPlugin1");
        int asked = server.requests().size();
        // An empty auth code must not reach the server, so the request count stays where it was
        // before this answer.
        answer(0, ""); // no code: no request
        assertAnswer(9, "获取token信息失败", results());
        assertEquals(asked, server.requests().size());

        YDMHEntryActivity.setOAuthListener(null); // a new process: no plugin call has set the listener yet
        entry = answer(0, "AC9");
        // With no listener the entry screen must still finish; polling drives the bridge while
        // waiting up to about four seconds.
        for (int n = 0; n < 40 && !entry.isFinishing(); n++) {
            b.poll(100);
        }
        assertTrue(entry.isFinishing());
    }

    @Test
    public void userInfoFailure() {
        b.exec("MipPlugin", "ydmhAuth", args, "MipPlugin1");
        Activity entry = answer(0, "AC2");
        assertAnswer(9, "用户信息获取失败", results());
        assertEquals("用户信息获取失败", ShadowToast.getTextOfLatestToast());
        assertTrue(entry.isFinishing());
        // Two requests, the token exchange and the user-info lookup; the token step succeeds for
        // AC2 and the lookup fails for M2.
        assertEquals(2, server.requests().size());
    }

    @Test
    public void cancelOrDenyFinishesWithoutRequestOrAnswer() {
        b.exec("MipPlugin", "ydmhAuth", args, "MipPlugin1");
        // Error codes -2 and -4 both finish the screen, make no server request, and post no result
        // within a 300 ms poll.
        assertTrue(answer(-2, "AC1").isFinishing());
        assertTrue(answer(-4, "AC1").isFinishing());
        assertTrue(b.poll(300).isEmpty());
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void vpnDownAnswersCachedUserElseAsksMamApp() {
        VpnProvider.up = false;
        new OauthManager("").clearHandler(); // a fresh process: no handler left by an earlier entry screen
        app.getSharedPreferences("userIdentity", Context.MODE_PRIVATE).edit().putString("userResponse", USER).commit();
        b.exec("MipPlugin", "ydmhAuth", args, "MipPlugin1");
        // With the VPN down and a cached user, no activity is started and the cached JSON is
        // answered.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertAnswer(1, USER, results());

        app.getSharedPreferences("userIdentity", Context.MODE_PRIVATE).edit().clear().commit();
        // With the cache cleared, the same VPN-down state falls back to starting the MAM app
        // instead of answering.
        assertTrue(b.exec("MipPlugin", "ydmhAuth", args, "MipPlugin2").isEmpty());
        assertEquals(MAM_APP, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        ShadowContentResolver.registerProviderInternal("com.evtevia.vpn_client.provider", null); // no VPN client app
        // With the provider unregistered, the call still starts the MAM app rather than failing.
        assertTrue(b.exec("MipPlugin", "ydmhAuth", args, "MipPlugin3").isEmpty());
        assertEquals(MAM_APP, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void noMamAppIsAnError() {
        shadowOf(app.getPackageManager()).removePackage(MAM_APP);
        // With the package removed, exec returns the status 9 start error synchronously, and
        // nothing is launched.
        assertAnswer(9, "启动授权失败", b.exec("MipPlugin", "ydmhAuth", args, "MipPlugin1"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
