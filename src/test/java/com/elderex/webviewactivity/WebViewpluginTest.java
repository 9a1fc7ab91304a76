/*
 * Checks WebViewplugin through a BridgeClient. openApp starts a WebviewActivity that shows the
 * given title and loads the given URL. setLoginInfo keeps a string that getLoginInfo later
 * returns.
 */
package com.elderex.webviewactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.th.peiwang.BridgeClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewpluginTest {

    @Test
    public void openAppShowsTheUrlUnderTheTitle() {
        BridgeClient b = BridgeClient.start();
        String url = "http://127.0.0.1:8080/index.html";
        // The arguments are the URL, then the title; openApp answers nothing itself.
        assertTrue(b.exec("WebViewplugin", "openApp", "[\"" + url + "\",\"Work order\"]", "open").isEmpty());

        Intent intent = shadowOf(b.activity).getNextStartedActivity();
        // Robolectric only records the start, so the screen is built from that intent.
        WebviewActivity screen = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
        assertEquals("Work order", screen.getTitle().toString());
        // CordovaActivity gives its web view the id 100
        WebView webView = screen.findViewById(100);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void getLoginInfoGivesWhatSetLoginInfoKept() {
        BridgeClient b = BridgeClient.start();
        // The argument is a JSON object escaped as one string, and getLoginInfo returns that same
        // string with status 1.
        assertTrue(b.exec("WebViewplugin", "setLoginInfo", "[\"{\\\"user\\\":\\\"u1\\\"}\"]", "set").isEmpty());
        BridgeClient.Result r = b.exec("WebViewplugin", "getLoginInfo", "[]", "get").get(0);
        assertEquals(1, r.status);
        assertEquals("{\"user\":\"u1\"}", r.message);
    }
}
