/*
 * Plays a UHF reader on Bluetooth LE inside Robolectric. advertise pushes a scan result into every
 * scan the app is running. When the app calls connectGatt on the device, onNewGattConnection
 * builds a service with a write and a notify characteristic and wraps the app's GATT callback.
 * Each write the app makes is answered by a FakeUhfReader, and the reply goes back as
 * notifications in 20-byte pieces. pressTrigger and send work only after that connection, because
 * they use the GATT, callback and characteristic it stores.
 */
package com.cw.uhf_bt.plugin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.rscja.deviceapi.FakeUhfReader;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * A UHF handheld reader on Bluetooth LE, played through Robolectric's Bluetooth shadows: it advertises to
 * the app's scan, accepts the GATT link, answers the frames written to it and can press its trigger.
 */
public class FakeBtReader implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    /**
     * Builds the reply frame for each frame the app writes; tests may change its fields to alter
     * what it answers.
     */
    public final FakeUhfReader reader = new FakeUhfReader();
    public final BluetoothDevice device;
    /**
     * These three fields are set only in onNewGattConnection, so send and pressTrigger need the
     * app to have connected first.
     */
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;

    public FakeBtReader(String mac, String name) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        // From here on, the app's connectGatt on this device lands in onNewGattConnection.
        shadowOf(device).setGattConnectionInterceptor(this);
    }

    /** this reader seen by every scan the app is running */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The loop walks a copy, so a callback that starts or stops a scan cannot disturb the list
        // being iterated.
        for (ScanCallback cb : new ArrayList<ScanCallback>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            // The result carries no scan record, a signal strength of -50 and a timestamp of 0.
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0));
        }
    }

    @Override
    public void onNewGattConnection(BluetoothGatt g) {
        gatt = g;
        ShadowBluetoothGatt shadow = shadowOf(g);
        // The app's own callback is kept before the shadow's callback is replaced below, so every
        // event still reaches the app.
        app = shadow.getGattCallback();
        // One primary service holds one writable and one notifying characteristic, both under
        // random UUIDs.
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        // This lets the app's request to enable notifications on the notify characteristic
        // succeed.
        shadow.allowCharacteristicNotification(notify);
        // Connection and discovery events pass straight through to the app. A finished write is
        // answered by FakeUhfReader, and a null answer sends nothing.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] reply = reader.answer(c.getValue());
                if (reply != null) {
                    send(reply);
                }
            }
        });
        // Reports the link as connected, which starts the app's connection and discovery steps.
        shadow.notifyConnection(device.getAddress());
    }

    public void pressTrigger() {
        // The key frame with argument 1 goes to the app unasked, like a notification.
        send(FakeUhfReader.keyFrame(1));
    }

    /** a notification in 20-byte pieces, as BLE carries it */
    private void send(byte[] frame) {
        // A 45-byte frame goes out as pieces of 20, 20 and 5 bytes, each as its own
        // onCharacteristicChanged call.
        for (int i = 0; i < frame.length; i += 20) {
            notify.setValue(java.util.Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20)));
            app.onCharacteristicChanged(gatt, notify);
        }
    }
}
