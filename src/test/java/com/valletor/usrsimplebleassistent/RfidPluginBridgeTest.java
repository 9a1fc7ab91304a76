/*
 * Tests the Cordova action RfidPlugin.scanRfid end to end through BridgeClient. First, exec
 * registers callback R1. Then the detector is connected, its detail screen is opened and the
 * bridge's controller is put first in controllers. Finally a tag frame is sent and the answer is
 * polled from the bridge. One test covers the soft-mode low-frequency tag, which reaches the test
 * server as pasDecodeSoft; the other covers the hard-mode UHF tag. Each test checks the JSON tag
 * and that the detail screen finished.
 */
package com.valletor.usrsimplebleassistent;

import com.th.peiwang.BridgeClient;
import com.valletor.usrsimplebleassistent.cfg.DecryptMode;
import com.valletor.usrsimplebleassistent.rfidmoduleSoftMode.common.ServerCommunicationSoft;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Feature RfidPlugin, action scanRfid, through Cordova's bridge with the detector and the DecodeService stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RfidPluginBridgeTest extends DetectorCase {

    /**
     * Polls the bridge in 200 ms slices until something arrives or ms runs out, and returns an
     * empty list on timeout. It returns everything that poll gave, so callers still check that
     * exactly one result came.
     */
    private List<BridgeClient.Result> awaitResult(BridgeClient b, long ms) {
        List<BridgeClient.Result> all = new ArrayList<>();
        long end = System.currentTimeMillis() + ms;
        while (all.isEmpty() && System.currentTimeMillis() < end) {
            all.addAll(b.poll(200));
        }
        return all;
    }

    @Test
    public void scanRfidAnswersTheSoftLowFreqTag() throws Exception {
        BridgeClient b = BridgeClient.start();
        assertEquals(server.baseUrl() + "/sggis/services/", ServerCommunicationSoft.spaceBaseUrl);
        // exec gives nothing back at once; the scan answer arrives later through poll.
        assertTrue(b.exec("RfidPlugin", "scanRfid", "[]", "R1").isEmpty());
        // a device with no detector name or MAC is not connected
        assertTrue(shadowOf(advertise(device("00:11:22:33:44:99"))).getBluetoothGatts().isEmpty());
        GattDetailActivityForEpgis gd = connectAndOpen(b.activity);
        controllers.add(0, b.controller);
        // The check byte C3 is written out rather than computed by frame. This frame is therefore
        // valid only for the current SERIAL and PK values.
        send("5590010025A0A1A2A3A4A5A6A7A8A9AAABACADAEAF" + SERIAL + PK + "C3");
        List<BridgeClient.Result> r = awaitResult(b, 10000);
        assertEquals(1, r.size());
        assertEquals("R1", r.get(0).callbackId);
        assertEquals(1, r.get(0).status);
        JSONObject tag = new JSONObject(r.get(0).message);
        assertEquals("A0A1A2A3A4A5A6A7A8A9AAABACADAEAF", tag.getString("rfid"));
        assertEquals(SERIAL, tag.getString("serial"));
        assertEquals(server.requests.get(0).get("op"), "pasDecodeSoft");
        // isSupperHighFreq is 0 for this low-frequency tag and 1 for the UHF tag in the next test.
        assertEquals(18, tag.getString("decreateData").length());
        assertEquals("0", tag.getString("isSupperHighFreq"));
        assertTrue(gd.isFinishing());
    }

    @Test
    public void scanRfidAnswersTheHardUhfTag() throws Exception {
        BridgeClient b = BridgeClient.start();
        DecryptMode.isDecryptSoftMode = false;
        b.exec("RfidPlugin", "scanRfid", "[]", "R1");
        GattDetailActivityForEpgis gd = connectAndOpen(b.activity);
        controllers.add(0, b.controller);
        String uhf = frame("55900000263000E2000017221101441890ABCD" + SERIAL + "0100000000000000E280110520007788");
        send(uhf);
        List<BridgeClient.Result> r = awaitResult(b, 5000);
        assertEquals(1, r.size());
        JSONObject tag = new JSONObject(r.get(0).message);
        assertEquals("E2000017221101441890ABCD", tag.getString("rfid"));
        assertEquals("1", tag.getString("isSupperHighFreq"));
        assertTrue(gd.isFinishing());
        assertTrue(takeWrites().isEmpty());
    }
}
