/*
 * All state is static: one GATT connection, the listener, the context used for broadcasts and a
 * write queue, so one device is handled at a time and the Service itself is never bound. connect
 * resets that state and opens the link; the shared callback discovers services once connected,
 * hands them to the listener on the main thread, and turns the other GATT events into broadcasts.
 * Writes go through a queue because the GATT takes one outstanding write; each
 * onCharacteristicWrite, success or failure, starts the next packet.
 */
package com.valletor.usrsimplebleassistent.BlueToothLeService;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * 与探测器的 GATT 连接。GATT 回调的结果以广播发出（见 Utils.makeGattUpdateIntentFilter）。
 * 写特征排队发送：上一包写完（onCharacteristicWrite）后再写下一包。
 */
public class BluetoothLeService extends Service {
    public static final String ACTION_DATA_AVAILABLE = "com.valletor.bluetooth.le.ACTION_DATA_AVAILABLE";
    public static final String ACTION_GATT_DESCRIPTORWRITE_RESULT = "com.valletor.bluetooth.le.ACTION_GATT_DESCRIPTORWRITE_RESULT";
    public static final String ACTION_GATT_CHARACTERISTIC_SUCCESS = "com.valletor.bluetooth.le.ACTION_GATT_CHARACTERISTIC_SUCCESS";
    public static final String ACTION_GATT_CHARACTERISTIC_ERROR = "com.valletor.bluetooth.le.ACTION_GATT_CHARACTERISTIC_ERROR";
    public static final String ACTION_GATT_DISCONNECTED = "com.valletor.bluetooth.le.ACTION_GATT_DISCONNECTED";

    public static final String EXTRA_BYTE_VALUE = "com.valletor.ble.backgroundservices.EXTRA_BYTE_VALUE";
    public static final String EXTRA_BYTE_UUID_VALUE = "com.valletor.ble.backgroundservices.EXTRA_BYTE_UUID_VALUE";
    public static final String EXTRA_CHARACTERISTIC_ERROR_MESSAGE = "com.valletor.ble.backgroundservices.EXTRA_CHARACTERISTIC_ERROR_MESSAGE";
    public static final String EXTRA_DESCRIPTOR_WRITE_RESULT = "descriptor_write_result";

    // 客户端特征配置描述符
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * 服务发现完成（在主线程回调）。
     */
    public interface OnServicesDiscoveredListener {
        void onServicesDiscovered(List<BluetoothGattService> services);
    }

    /**
     * Application context saved by connect; until then broadcast drops every event.
     */
    private static Context mContext;
    private static BluetoothGatt mBluetoothGatt;
    private static boolean mConnected;
    private static OnServicesDiscoveredListener mListener;

    // 待写的包
    private static final LinkedList<Object[]> writeQueue = new LinkedList<>();
    /**
     * True from the start of a write chain until writeNext finds the queue empty; read and written
     * under the writeQueue lock.
     */
    private static boolean writing;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * 连接设备，连接后发现服务，服务发现后回调 listener。
     */
    public static boolean connect(Context context, BluetoothDevice device, OnServicesDiscoveredListener listener) {
        // Null input returns false before any state is touched.
        if (context == null || device == null) {
            return false;
        }
        mContext = context.getApplicationContext();
        mListener = listener;
        // The previous connection is closed so its callbacks stop and its resources are freed
        // before the new one opens.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        mConnected = false;
        // Packets queued for the old device are dropped so they are not written to the new one.
        synchronized (writeQueue) {
            writeQueue.clear();
            writing = false;
        }
        mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
        Log.i("epgis", "connectGatt " + device.getAddress());
        // connectGatt can return null, which is reported as false; true only means the attempt
        // started.
        return mBluetoothGatt != null;
    }

    public static boolean isConnected() {
        return mBluetoothGatt != null && mConnected;
    }

    public static boolean requestMtu(int mtu) {
        return mBluetoothGatt != null && mBluetoothGatt.requestMtu(mtu);
    }

    public static void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothGatt == null || characteristic == null) return;
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    public static void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        writeConfig(characteristic, enabled, enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
    }

    public static void setCharacteristicIndication(BluetoothGattCharacteristic characteristic, boolean enabled) {
        // Disabling passes DISABLE_NOTIFICATION_VALUE, the standard config value that clears both
        // notification and indication.
        writeConfig(characteristic, enabled, enabled ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
    }

    private static void writeConfig(BluetoothGattCharacteristic characteristic, boolean enabled, byte[] value) {
        if (mBluetoothGatt == null || characteristic == null) return;
        // The local call only routes incoming values to the callback; the remote device starts
        // sending only after its config descriptor is written.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        // Without the config descriptor only the local flag changes.
        if (descriptor != null) {
            descriptor.setValue(value);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * 写入一包数据；上一包未写完时排队。
     */
    public static void writeCharacteristicGattDb(BluetoothGattCharacteristic characteristic, byte[] value) {
        // Enqueue and test writing under one lock so exactly one caller starts the chain. Example:
        // A, B, C arrive together; A sets writing and is written, B and C wait, then each
        // onCharacteristicWrite writes the next.
        synchronized (writeQueue) {
            writeQueue.add(new Object[]{characteristic, value});
            if (writing) {
                return;
            }
            writing = true;
        }
        // Called outside the lock so the GATT call does not run while holding it.
        writeNext();
    }

    private static void writeNext() {
        // A packet whose write call returns false gets no callback, so it is logged and skipped
        // and the loop tries the next one instead of stalling.
        while (true) {
            Object[] next;
            synchronized (writeQueue) {
                next = writeQueue.poll();
                if (next == null) {
                    // Clearing the flag on an empty queue lets the next write start a new chain.
                    writing = false;
                    return;
                }
            }
            BluetoothGattCharacteristic c = (BluetoothGattCharacteristic) next[0];
            // Read once so the null check and the write use the same object.
            BluetoothGatt gatt = mBluetoothGatt;
            if (gatt == null || c == null) {
                // The queue is cleared and the flag reset before throwing, so later writes can
                // start again; the exception goes to whoever called writeNext, possibly the GATT
                // callback.
                synchronized (writeQueue) {
                    writeQueue.clear();
                    writing = false;
                }
                throw new NullPointerException("no gatt or characteristic to write");
            }
            // The value is set just before each write because one characteristic object can carry
            // several queued packets.
            c.setValue((byte[]) next[1]);
            if (gatt.writeCharacteristic(c)) {
                // onCharacteristicWrite 写下一包
                return;
            }
            Log.i("epgis", "writeCharacteristic failed");
        }
    }

    public static void disconnect() {
        // The flag drops at once; the GATT is not closed, and the disconnected broadcast follows
        // from the callback.
        mConnected = false;
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    private static void broadcast(String action, Bundle extras) {
        if (mContext == null) return;
        Intent intent = new Intent(action);
        intent.putExtras(extras);
        mContext.sendBroadcast(intent);
    }

    private static final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Discovery starts automatically on connect; status is not checked.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnected = true;
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mConnected = false;
                broadcast(ACTION_GATT_DISCONNECTED, new Bundle());
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            // Failed discovery or no listener means nothing is reported.
            if (status != BluetoothGatt.GATT_SUCCESS || mListener == null) return;
            // Captured now so a later connect changing mListener does not redirect this result.
            final OnServicesDiscoveredListener listener = mListener;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onServicesDiscovered(gatt.getServices());
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Bundle b = new Bundle();
            // Receivers get the value bytes and the characteristic UUID as a string.
            b.putByteArray(EXTRA_BYTE_VALUE, characteristic.getValue());
            b.putString(EXTRA_BYTE_UUID_VALUE, characteristic.getUuid().toString());
            broadcast(ACTION_DATA_AVAILABLE, b);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Successful reads reuse the notification path, so receivers cannot tell a read
                // from a notification; failed reads are silent.
                onCharacteristicChanged(gatt, characteristic);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Bundle b = new Bundle();
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcast(ACTION_GATT_CHARACTERISTIC_SUCCESS, b);
            } else {
                b.putString(EXTRA_CHARACTERISTIC_ERROR_MESSAGE, "写入失败(status:" + status + ")");
                broadcast(ACTION_GATT_CHARACTERISTIC_ERROR, b);
            }
            // Runs for both outcomes, so a failed packet does not stop the queue.
            writeNext();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Bundle b = new Bundle();
            // The raw GATT status goes out; 0 is GATT_SUCCESS.
            b.putInt(EXTRA_DESCRIPTOR_WRITE_RESULT, status);
            broadcast(ACTION_GATT_DESCRIPTORWRITE_RESULT, b);
        }
    };
}
