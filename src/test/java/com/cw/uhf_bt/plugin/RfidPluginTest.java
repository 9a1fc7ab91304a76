/*
 * Drives UhfBtRfidPlugin through a BridgeClient, with FakeBtReader devices on Robolectric's
 * Bluetooth shadows. Each test starts the app with Bluetooth on or off and with or without
 * location permission. It then sends actions and reads the results, both those that come back at
 * once and those that arrive while the looper is polled. Listener actions such as
 * listenerConnectState and listenerReadTags keep their callback open, so later events arrive under
 * that listener's id and not under the id of the action that caused them.
 */
package com.cw.uhf_bt.plugin;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.rscja.deviceapi.FakeUhfReader;
import com.th.peiwang.BridgeClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** UhfBtRfidPlugin through Cordova's bridge, with a UHF reader on Bluetooth LE. */
@RunWith(RobolectricTestRunner.class)
public class RfidPluginTest {
    /**
     * The plugin's service name, as the bridge addresses it.
     */
    private static final String F = "UhfBtRfidPlugin";
    /**
     * A JSON array holding the one EPC the fake reader reports.
     */
    private static final String TAGS = "[\"" + FakeUhfReader.EPC + "\"]";
    private BridgeClient b;

    /**
     * Bluetooth state and permission must be set before BridgeClient.start, because the launched
     * activity reads them.
     */
    private BridgeClient start(boolean bluetoothOn, boolean location) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        if (location) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        b = BridgeClient.start();
        return b;
    }

    @After
    public void tearDown() {
        if (b != null) {
            // The activity is taken through pause, stop and destroy, so the plugin can release its
            // reader before the next test.
            b.controller.pause().stop().destroy();
        }
        // Bluetooth support is a static shadow setting, and the last test turns it off, so it is
        // restored here for later tests.
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
    }

    /**
     * Expects exactly one result, sent to callback cb with status 1, kept open for further events
     * and carrying message.
     */
    private static void assertOk(List<BridgeClient.Result> r, String cb, String message) {
        assertEquals(r.toString(), 1, r.size());
        assertEquals(cb, r.get(0).callbackId);
        assertEquals(1, r.get(0).status);
        assertTrue(r.get(0).keepCallback);
        assertEquals(message, r.get(0).message);
    }

    /** one call, with what comes back at once and in the next 50 ms */
    private List<BridgeClient.Result> call(String action, String args, String cb) {
        List<BridgeClient.Result> r = new ArrayList<BridgeClient.Result>(b.exec(F, action, args, cb));
        r.addAll(b.poll(50));
        return r;
    }

    private List<String> startedActions() {
        List<String> actions = new ArrayList<String>();
        // Each getNextStartedActivity removes one intent, so the loop drains the queue and a
        // second call sees only newer starts.
        for (Intent i; (i = shadowOf(b.activity).getNextStartedActivity()) != null; ) {
            actions.add(i.getAction());
        }
        return actions;
    }

    @Test
    public void scanBluetoothSendsEveryNewReader() {
        start(true, true);
        FakeBtReader r2 = new FakeBtReader("00:11:22:33:44:55", "UHF-R2");
        FakeBtReader r3 = new FakeBtReader("00:11:22:33:44:66", "UHF-R3");
        // scanBluetooth answers nothing at once; each new reader later resends the whole list so
        // far on U1.
        assertTrue(call("scanBluetooth", "[]", "U1").isEmpty());
        r2.advertise();
        assertOk(b.poll(50), "U1", "[{\"address\":\"00:11:22:33:44:55\",\"name\":\"UHF-R2\"}]");
        // r2 advertising again adds no entry; only r3 is appended.
        r2.advertise();
        r3.advertise();
        assertOk(b.poll(50), "U1", "[{\"address\":\"00:11:22:33:44:55\",\"name\":\"UHF-R2\"},"
                + "{\"address\":\"00:11:22:33:44:66\",\"name\":\"UHF-R3\"}]");
        // After 10 simulated seconds the scan has been stopped and no scan callback is left.
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void listenerConnectStateFollowsConnectAndDisconnect() {
        start(true, true);
        new FakeBtReader("00:11:22:33:44:55", "UHF-R2");
        // Registering answers 0 at once. Connecting and disconnecting are then reported on U1 as 1
        // and 0.
        assertOk(call("listenerConnectState", "[]", "U1"), "U1", "0");
        assertOk(call("connectBluetooth", "[\"00:11:22:33:44:55\"]", "U2"), "U1", "1");
        assertOk(call("disconnectBluetooth", "[]", "U3"), "U1", "0");
        // A second disconnect sends no state change.
        assertTrue(call("disconnectBluetooth", "[]", "U4").isEmpty());
        // a bad address: the reader SDK reports DISCONNECTED at once
        assertOk(call("connectBluetooth", "[]", "U5"), "U1", "0");
    }

    @Test
    public void searchTagAndTriggerKeyReadTagsThroughTheReader() {
        start(true, true);
        FakeBtReader reader = new FakeBtReader("00:11:22:33:44:55", "UHF-R2");
        // Tags read before a connection send nothing; after connecting, searchTag delivers the
        // list to the listener U1.
        assertTrue(call("listenerReadTags", "[]", "U1").isEmpty());
        assertTrue(call("searchTag", "[]", "U2").isEmpty());
        call("connectBluetooth", "[\"00:11:22:33:44:55\"]", "U3");
        assertOk(call("searchTag", "[]", "U4"), "U1", TAGS);
        List<BridgeClient.Result> tags = call("getTags", "[]", "U5");
        // getTags answers under its own callback id and closes it.
        assertEquals(TAGS, tags.get(0).message);
        assertFalse(tags.get(0).keepCallback);
        reader.pressTrigger();
        // the key callback runs the inventory on its own thread
        List<BridgeClient.Result> keyed = b.poll(100);
        for (int i = 0; i < 30 && keyed.isEmpty(); i++) {
            keyed = b.poll(100);
        }
        assertOk(keyed, "U1", TAGS);
        // With no EPC in the field, searchTag delivers nothing to the listener.
        reader.reader.epc = null;
        assertTrue(call("searchTag", "[]", "U6").isEmpty());
        call("disconnectBluetooth", "[]", "U7");
        // After a disconnect, getTags answers an empty list.
        assertEquals("[]", call("getTags", "[]", "U8").get(0).message);
        // An unknown action answers status 7.
        assertEquals(7, call("foo", "[]", "U9").get(0).status);
    }

    @Test
    public void noPermissionBluetoothOffOrNoBluetoothGiveNoScan() {
        start(false, false);
        // Drains whatever the launch itself started, so the later check sees only what
        // scanBluetooth starts.
        startedActions();
        assertTrue(call("scanBluetooth", "[]", "U1").isEmpty());
        // Without location permission, scanBluetooth asks for it with request code 0 and does not
        // ask to turn Bluetooth on.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(b.activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, shadowOf(b.activity).getLastRequestedPermission().requestCode);
        assertFalse(startedActions().contains(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With permission granted but the adapter off, scanBluetooth asks the user to enable
        // Bluetooth.
        assertTrue(call("scanBluetooth", "[]", "U2").isEmpty());
        assertTrue(startedActions().contains(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        // The shared RfidInstance is released before Bluetooth is marked unsupported; the next
        // scan then answers status 9 with the message that the device has no Bluetooth.
        RfidInstance.getInstance(b.activity).freeBluetooth();
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        List<BridgeClient.Result> r = call("scanBluetooth", "[]", "U3");
        assertEquals(9, r.get(0).status);
        assertEquals("该设备不支持蓝牙", r.get(0).message);
    }
}
