/*
 * Saves one row through DatabasePlugin's saveXsrw before each test, then checks selXsrw and
 * delXsrw through the bridge client. The save answers later, so the setup polls until its
 * confirmation arrives. Selection answers during the call with a JSON array of rows; deletion
 * answers nothing.
 */
package com.th.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.th.peiwang.BridgeClient;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabasePluginTest {
    private BridgeClient b;

    @Before
    public void start() {
        b = BridgeClient.start();
        b.exec("DatabasePlugin", "saveXsrw", "[\"T1\",\"D1\",\"13800000000\",\"leak at pole 12\",\"{\\\"a\\\":1}\"]", "save");
        List<BridgeClient.Result> r = b.poll(100);
        // Up to 50 more polls of 100 ms each, about five seconds, before r.get(0) would fail.
        for (int i = 0; i < 50 && r.isEmpty(); i++) r = b.poll(100);
        assertEquals("保存成功", r.get(0).message);
    }

    private JSONArray sel(String phone) throws Exception {
        // Arguments are two keys, then a phone number; the single answer sent during the call is
        // parsed as the row array.
        return new JSONArray(b.exec("DatabasePlugin", "selXsrw", "[\"T1\",\"D1\",\"" + phone + "\"]", "sel").get(0).message);
    }

    @Test
    public void selXsrwGivesTheSavedRowWithItsId() throws Exception {
        JSONArray rows = sel("13800000000");
        assertEquals(1, rows.length());
        JSONObject row = rows.getJSONObject(0);
        assertTrue(row.getLong("id") > 0);
        assertEquals("leak at pole 12", row.getString("deffectDesc"));
        assertEquals("{\"a\":1}", row.getString("params"));
    }

    @Test
    public void selXsrwWithoutMatchGivesEmptyArray() throws Exception {
        assertEquals(0, sel("13900000000").length());
    }

    @Test
    public void delXsrwDeletesTheRowWithoutAnswer() throws Exception {
        long id = sel("13800000000").getJSONObject(0).getLong("id");
        // delXsrw takes the row id that selXsrw reported.
        assertTrue(b.exec("DatabasePlugin", "delXsrw", "[" + id + "]", "del").isEmpty());
        assertEquals(0, sel("13800000000").length());
    }
}
