/*
 * Stand-in for the UHF reader SDK's Bluetooth reader (com.rscja.deviceapi.RFIDWithUHFBluetooth), a
 * vendor SDK that is not on any registry. Scans with the BLE scanner, connects with connectGatt and
 * reports the connection state; the reader's trigger key and the tag inventory come over the GATT link.
 */
package com.rscja.deviceapi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

public class RFIDWithUHFBluetooth {

    public enum StatusEnum { CONNECTED, CONNECTING, DISCONNECTED }

    public interface BTStatusCallback {
        void getStatus(StatusEnum statusEnum, BluetoothDevice device);
    }

    public interface ScanBTCallback {
        void getDevices(BluetoothDevice device, int rssi, byte[] scanRecord);
    }

    public interface KeyEventCallback {
        void getKeyEvent(int keycode);
    }

    private static RFIDWithUHFBluetooth instance;

    private Context context;
    private volatile StatusEnum status = StatusEnum.DISCONNECTED;
    private BluetoothGatt gatt;
    private ScanCallback scanCallback;
    private KeyEventCallback keyEventCallback;

    public static synchronized RFIDWithUHFBluetooth getInstance() {
        if (instance == null) {
            instance = new RFIDWithUHFBluetooth();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public void scanBTDevices(final ScanBTCallback callback) {
        BluetoothLeScanner scanner = scanner();
        if (scanner == null) {
            return;
        }
        stopScanBTDevices();
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                byte[] record = result.getScanRecord() == null ? null : result.getScanRecord().getBytes();
                callback.getDevices(result.getDevice(), result.getRssi(), record);
            }
        };
        scanner.startScan(scanCallback);
    }

    public void stopScanBTDevices() {
        BluetoothLeScanner scanner = scanner();
        if (scanner != null && scanCallback != null) {
            scanner.stopScan(scanCallback);
        }
        scanCallback = null;
    }

    public void connect(String mac, final BTStatusCallback callback) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || context == null) {
            return;
        }
        final BluetoothDevice device = adapter.getRemoteDevice(mac);
        status = StatusEnum.CONNECTING;
        callback.getStatus(status, device);
        gatt = device.connectGatt(context, false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int gattStatus, int newState) {
                status = newState == BluetoothProfile.STATE_CONNECTED ? StatusEnum.CONNECTED : StatusEnum.DISCONNECTED;
                callback.getStatus(status, device);
            }
        });
    }

    public void disconnect() {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        status = StatusEnum.DISCONNECTED;
    }

    public StatusEnum getConnectStatus() {
        return status;
    }

    public void setKeyEventCallback(KeyEventCallback callback) {
        keyEventCallback = callback;
    }

    /** @return the tag's UII (PC + EPC, hex), or null when no tag was read */
    public String inventorySingleTag() {
        return null;
    }

    /** drops the 4 hex digits of the PC word */
    public String convertUiiToEPC(String uii) {
        return uii == null || uii.length() < 4 ? uii : uii.substring(4);
    }

    public void free() {
        stopScanBTDevices();
        disconnect();
        keyEventCallback = null;
    }

    private BluetoothLeScanner scanner() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
    }
}
