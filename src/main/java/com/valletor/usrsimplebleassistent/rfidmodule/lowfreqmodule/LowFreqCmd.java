/*
 * Static command helpers for the low-frequency module, built on the hex conversion and sending
 * methods inherited from RfidCommon.
 */
package com.valletor.usrsimplebleassistent.rfidmodule.lowfreqmodule;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.valletor.usrsimplebleassistent.Utils.Utils;
import com.valletor.usrsimplebleassistent.rfidmodule.common.RfidCommon;
import com.valletor.usrsimplebleassistent.rfidmodule.common.ServerCommunication;

import rx.functions.Action1;

public class LowFreqCmd extends RfidCommon {

    public static void obtainESAM(BluetoothGattCharacteristic writeCharacteristic) {
        String cmd = "5500A0010100005F";
        // A line ending is added only when Utils.isAtCmd accepts the command text.
        if (Utils.isAtCmd(cmd))
            cmd = cmd + "\r\n";
        byte[] send = hexStringToBytes(cmd);
        Log.i("epgis", "hex:" + bytesToHexString(send));
        sendCommand(send, writeCharacteristic);
    }

    public static void updateESAMSecretKey(String keyVersion, String divData, BluetoothGattCharacteristic writeCharacteristic,
                                           Action1<String> callback) {
        // Nothing is written to the device here; keyVersion and divData go to
        // ServerCommunication.getUpdateKey, which also receives the callback.
        ServerCommunication.getUpdateKey(keyVersion,
                divData, callback);
    }
}
