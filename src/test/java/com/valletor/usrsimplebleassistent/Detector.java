package com.valletor.usrsimplebleassistent;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Looper;

import com.valletor.usrsimplebleassistent.Utils.Utils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the BLE RFID detector through Robolectric's Bluetooth shadows: answers the app's LE scan, offers the
 * detector service (fff1 read/notify/indicate, fff2 write), records the frames the app writes (chunks of one
 * write joined; frames apart by the app's 1 s sleep) and sends the detector's frames as notifications.
 */
public final class Detector {
    public static final String MAC = "18:12:20:00:00:06";
    static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothAdapter adapter;
    public final BluetoothDevice device;
    public BluetoothGatt gatt;
    public BluetoothGattCharacteristic notifyChar;
    private BluetoothGattCallback appCallback;
    /** Frames written by the app, as upper-case hex. */
    public final List<String> writes = new ArrayList<>();
    private long lastWrite;

    public Detector(String mac) {
        Context app = RuntimeEnvironment.getApplication();
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(mac);
    }

    public Detector() {
        this(MAC);
    }

    /** Answers the app's LE scan with this device. */
    public void advertise() {
        List<ScanCallback> scans = new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks());
        if (scans.isEmpty()) {
            throw new IllegalStateException("the app runs no LE scan");
        }
        for (ScanCallback cb : scans) {
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0));
        }
    }

    /** After the app's connectGatt: offers the detector service and reports the connection. */
    public void connect() {
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        ShadowBluetoothGatt sg = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notifyChar = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE, 0);
        notifyChar.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifyChar);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, 0));
        sg.addDiscoverableService(service);
        appCallback = sg.getGattCallback();
        sg.setGattCallback(new Recorder());
        sg.notifyConnection(device.getAddress());
        idle(0);
    }

    /** The detector sends one frame (hex) on fff1. */
    public void send(String hex) {
        notifyChar.setValue(bytes(hex));
        appCallback.onCharacteristicChanged(gatt, notifyChar);
        idle(0);
    }

    /** The written frames so far, then forgets them. */
    public List<String> takeWrites() {
        synchronized (writes) {
            List<String> w = new ArrayList<>(writes);
            writes.clear();
            return w;
        }
    }

    /** Runs the main looper (and lets worker threads run) until cond holds or ms pass. */
    public static boolean waitFor(Callable<Boolean> cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        try {
            while (!cond.call()) {
                if (System.currentTimeMillis() > end) {
                    return false;
                }
                idle(20);
                Thread.sleep(20);
            }
            return true;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits until the app has written n frames, and returns them. */
    public List<String> awaitWrites(final int n, long ms) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (writes) {
                    return writes.size() >= n && System.currentTimeMillis() - lastWrite > 300;
                }
            }
        }, ms);
        return takeWrites();
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static byte[] bytes(String hex) {
        hex = hex.replace(" ", "");
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /** Records what the app writes on fff2, then hands every event on to the app's own callback. */
    private final class Recorder extends BluetoothGattCallback {
        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (WRITE.equals(c.getUuid())) {
                String hex = Utils.ByteArraytoHex(c.getValue());
                synchronized (writes) {
                    long now = System.currentTimeMillis();
                    if (writes.isEmpty() || now - lastWrite > 500) {
                        writes.add(hex);
                    } else {
                        writes.set(writes.size() - 1, writes.get(writes.size() - 1) + hex);
                    }
                    lastWrite = now;
                }
            }
            appCallback.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            appCallback.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            appCallback.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            appCallback.onCharacteristicChanged(g, c);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            appCallback.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            appCallback.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            appCallback.onMtuChanged(g, mtu, status);
        }
    }
}
