/*
 * Tests setItem, getItem and removeItem of LocalStorgePlugin through the Cordova bridge, with a
 * fresh BridgeClient started before each test. The set and get helpers wrap the first two calls,
 * and one test reads the LitePal table behind them directly.
 */
package com.th.plugins.localStorge;

import static org.junit.Assert.assertEquals;

import com.th.peiwang.BridgeClient;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalStorgePluginTest {
    private BridgeClient b;

    @Before
    public void start() {
        b = BridgeClient.start();
    }

    /** setItem answers once the background save is done. */
    private BridgeClient.Result set(String key, String value) {
        // The answer to setItem arrives after a background save, so exec's immediate result is
        // ignored and poll is repeated: one 100 ms poll plus up to 50 more, about 5.1 s. If
        // nothing arrives, get(0) throws and fails the test.
        b.exec("LocalStorgePlugin", "setItem", "[\"" + key + "\",\"" + value + "\"]", "set");
        List<BridgeClient.Result> r = b.poll(100);
        for (int i = 0; i < 50 && r.isEmpty(); i++) r = b.poll(100);
        return r.get(0);
    }

    private String get(String key) {
        // getItem answers synchronously, so the first result of exec carries the value.
        return b.exec("LocalStorgePlugin", "getItem", "[\"" + key + "\"]", "get").get(0).message;
    }

    @Test
    public void setItemIsGivenBackByGetItem() {
        BridgeClient.Result r = set("token", "abc");
        assertEquals(1, r.status);
        assertEquals("保存成功", r.message);
        assertEquals("abc", get("token"));
    }

    @Test
    public void setItemReplacesTheKeysRow() {
        set("token", "abc");
        set("token", "xyz");
        assertEquals("xyz", get("token"));
        // Saving the same key twice must leave exactly one LitePal row for it.
        assertEquals(1, LitePal.where("key = ?", "token").find(LocalStorge.class).size());
    }

    @Test
    public void removeItemLeavesTheKeyMissing() {
        set("token", "abc");
        set("other", "keep");
        assertEquals("删除成功", b.exec("LocalStorgePlugin", "removeItem", "[\"token\"]", "rm").get(0).message);
        // A removed key must read back as an empty string, not null, while other keys stay.
        assertEquals("", get("token"));
        assertEquals("keep", get("other"));
    }
}
