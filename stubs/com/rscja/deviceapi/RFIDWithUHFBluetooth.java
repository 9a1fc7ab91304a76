/*
 * Stand-in for the UHF reader SDK's Bluetooth reader (com.rscja.deviceapi.RFIDWithUHFBluetooth), a
 * vendor SDK that is not on any registry. Scans with the BLE scanner, connects with connectGatt and
 * reports the connection state; the reader's trigger key and the tag inventory come over the GATT link.
 * The reader is the device whose services hold a writable characteristic (frames to the reader) and
 * a notifying one (frames from it); frames are those of DeviceAPI, built and read by the project's
 * own UHFProtocolParse.
 */
package com.rscja.deviceapi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.rscja.deviceapi.entity.UHFTAGInfo;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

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
    private volatile KeyEventCallback keyEventCallback;
    private BTStatusCallback statusCallback;
    private BluetoothGattCharacteristic toReader;
    private final ByteArrayOutputStream fromReader = new ByteArrayOutputStream();
    private final LinkedBlockingQueue<byte[]> replies = new LinkedBlockingQueue<byte[]>();

    private static final long REPLY_TIMEOUT = 1000;
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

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
        statusCallback = callback;
        if (!BluetoothAdapter.checkBluetoothAddress(mac)) {
            status = StatusEnum.DISCONNECTED;
            callback.getStatus(status, null);
            return;
        }
        final BluetoothDevice device = adapter.getRemoteDevice(mac);
        status = StatusEnum.CONNECTING;
        callback.getStatus(status, device);
        gatt = device.connectGatt(context, false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int gattStatus, int newState) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    if (!g.discoverServices()) {
                        g.disconnect();
                    }
                } else {
                    g.close();
                    if (gatt == g) {
                        gatt = null;
                    }
                    toReader = null;
                    if (status != StatusEnum.DISCONNECTED) {
                        status = StatusEnum.DISCONNECTED;
                        callback.getStatus(status, device);
                    }
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int gattStatus) {
                BluetoothGattCharacteristic write = null;
                BluetoothGattCharacteristic notify = null;
                for (BluetoothGattService service : g.getServices()) {
                    for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                        int p = c.getProperties();
                        if (write == null && (p & (BluetoothGattCharacteristic.PROPERTY_WRITE
                                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                            write = c;
                        }
                        if (notify == null && (p & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                            notify = c;
                        }
                    }
                }
                if (write == null || notify == null) {
                    // not a reader
                    g.disconnect();
                    return;
                }
                g.setCharacteristicNotification(notify, true);
                BluetoothGattDescriptor ccc = notify.getDescriptor(CCC);
                if (ccc != null) {
                    ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    g.writeDescriptor(ccc);
                }
                synchronized (fromReader) {
                    fromReader.reset();
                }
                gatt = g;
                toReader = write;
                status = StatusEnum.CONNECTED;
                callback.getStatus(status, device);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
                received(c.getValue());
            }
        });
    }

    /** Gathers notified bytes into frames: replies go to the waiting command, key frames to the key callback. */
    private void received(byte[] bytes) {
        if (bytes == null) {
            return;
        }
        synchronized (fromReader) {
            fromReader.write(bytes, 0, bytes.length);
            byte[] buf = fromReader.toByteArray();
            int start = 0;
            while (true) {
                while (start + 1 < buf.length && !((buf[start] & 0xFF) == 0xA5 && (buf[start + 1] & 0xFF) == 0x5A)) {
                    start++;
                }
                if (start + 4 > buf.length) {
                    break;
                }
                int len = ((buf[start + 2] & 0xFF) << 8) | (buf[start + 3] & 0xFF);
                if (len < 8) {
                    start++;
                    continue;
                }
                if (start + len > buf.length) {
                    break;
                }
                byte[] f = Arrays.copyOfRange(buf, start, start + len);
                start += len;
                byte[] key = DeviceAPI.unframe(f, f.length, DeviceAPI.CMD_KEY);
                if (key != null) {
                    keyPressed(key.length > 0 ? key[0] & 0xFF : 0);
                } else {
                    replies.offer(f);
                }
            }
            fromReader.reset();
            fromReader.write(buf, start, buf.length - start);
        }
    }

    /** The key callback runs on its own thread, so it may send commands and wait for their replies. */
    private void keyPressed(final int keycode) {
        final KeyEventCallback callback = keyEventCallback;
        if (callback != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    callback.getKeyEvent(keycode);
                }
            }).start();
        }
    }

    /** sends one frame to the reader and waits for its reply frame; null when none came */
    private byte[] sendAndReceive(byte[] frame) {
        BluetoothGatt g = gatt;
        BluetoothGattCharacteristic c = toReader;
        if (frame == null || g == null || c == null || status != StatusEnum.CONNECTED) {
            return null;
        }
        replies.clear();
        c.setValue(frame);
        if (!g.writeCharacteristic(c)) {
            return null;
        }
        try {
            return replies.poll(REPLY_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return null;
        }
    }

    public void disconnect() {
        BluetoothGatt g = gatt;
        if (g != null) {
            // the link's end comes back through onConnectionStateChange
            g.disconnect();
        } else if (status != StatusEnum.DISCONNECTED) {
            status = StatusEnum.DISCONNECTED;
            if (statusCallback != null) {
                statusCallback.getStatus(status, null);
            }
        }
    }

    public StatusEnum getConnectStatus() {
        return status;
    }

    public void setKeyEventCallback(KeyEventCallback callback) {
        keyEventCallback = callback;
    }

    /** @return the tag's UII (PC + EPC, hex), or null when no tag was read */
    public synchronized String inventorySingleTag() {
        UHFProtocolParse parse = UHFProtocolParse.getInstance();
        byte[] reply = sendAndReceive(parse.getInventorySingleTagSendData());
        if (reply == null) {
            return null;
        }
        UHFTAGInfo info = parse.parseInventorySingleTagData(reply);
        return info == null ? null : info.getPc() + info.getEPC();
    }

    /** drops the 4 hex digits of the PC word */
    public String convertUiiToEPC(String uii) {
        return uii == null || uii.length() < 4 ? uii : uii.substring(4);
    }

    public void free() {
        stopScanBTDevices();
        keyEventCallback = null;
        status = StatusEnum.DISCONNECTED;
        BluetoothGatt g = gatt;
        gatt = null;
        toReader = null;
        if (g != null) {
            g.disconnect();
            g.close();
        }
    }

    private BluetoothLeScanner scanner() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
    }
}
