/*
 * Stateless helpers for the BLE screens: an IntentFilter for the service's broadcasts, a text
 * rendering of characteristic property bits, and conversions of byte arrays to hex, single-byte
 * characters and unsigned decimals. Each byte converter returns an empty string for null input.
 */
package com.valletor.usrsimplebleassistent.Utils;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Resources;

import com.valletor.usrsimplebleassistent.BlueToothLeService.BluetoothLeService;

/**
 * 工具类：广播过滤器、特征属性文字、十六进制与字符转换。
 */
public class Utils {

    /**
     * BluetoothLeService 发出的广播，以及配对状态变化。
     */
    public static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        filter.addAction(BluetoothLeService.ACTION_GATT_DESCRIPTORWRITE_RESULT);
        filter.addAction(BluetoothLeService.ACTION_GATT_CHARACTERISTIC_SUCCESS);
        filter.addAction(BluetoothLeService.ACTION_GATT_CHARACTERISTIC_ERROR);
        filter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        // Raw action string of BluetoothDevice.ACTION_BOND_STATE_CHANGED, so receivers using this
        // filter also hear pairing changes.
        filter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
        return filter;
    }

    /**
     * 特征属性的文字，如 "Read Notify Indicate"、"Write"。
     */
    public static String getPorperties(Context context, BluetoothGattCharacteristic characteristic) {
        // Each set bit appends its word plus a space, in a fixed order. For example, READ|NOTIFY
        // (0x02|0x10) builds "Read Notify ".
        int prop = characteristic.getProperties();
        StringBuilder sb = new StringBuilder();
        if ((prop & BluetoothGattCharacteristic.PROPERTY_BROADCAST) != 0) sb.append("Broadcast ");
        if ((prop & BluetoothGattCharacteristic.PROPERTY_READ) != 0) sb.append("Read ");
        if ((prop & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) sb.append("WriteWithoutResponse ");
        if ((prop & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) sb.append("Write ");
        if ((prop & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) sb.append("Notify ");
        if ((prop & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) sb.append("Indicate ");
        if ((prop & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) != 0) sb.append("SignedWrite ");
        if ((prop & BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS) != 0) sb.append("ExtendedProps ");
        // trim drops the final space. A characteristic with no listed bits gives an empty string.
        return sb.toString().trim();
    }

    /**
     * 字节数组转大写十六进制字符串（无空格），如 {0x55, 0x90} -> "5590"。
     */
    public static String ByteArraytoHex(byte[] bytes) {
        if (bytes == null) return "";
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xFF turns negative bytes into 0..255, so %02X prints two digits. For
            // example, (byte)-112 becomes 144 and prints "90".
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Maps each byte to the char with the same unsigned value, so bytes above 0x7F become Latin-1
     * characters rather than decoded UTF-8. For example, {0x41, 0x42} gives "AB".
     */
    public static String byteToASCII(byte[] bytes) {
        if (bytes == null) return "";
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append((char) (b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * 每个字节的无符号十进制值，以空格分隔。
     */
    public static String ByteArrToIntStr(byte[] bytes) {
        if (bytes == null) return "";
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // The separator goes only between items, so {1, -1} gives "1 255" with no leading or
            // trailing space.
            if (sb.length() > 0) sb.append(' ');
            sb.append(b & 0xFF);
        }
        return sb.toString();
    }

    public static float dpToPx(int dp) {
        // Uses the system display metrics rather than a Context's. For example, 8 dp at density
        // 2.0 gives 16.0 px.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * 是否为 AT 指令（以 "AT" 开头的文本）；十六进制帧 "55…" 不是。
     */
    public static boolean isAtCmd(String cmd) {
        // Leading whitespace and case are ignored, so " at+ver" counts. null gives false.
        return cmd != null && cmd.trim().toUpperCase().startsWith("AT");
    }
}
