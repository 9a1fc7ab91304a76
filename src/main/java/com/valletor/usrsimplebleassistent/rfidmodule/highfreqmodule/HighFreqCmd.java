/*
 * Builds command frames as hex strings for the reader module, writes them to a BLE GATT
 * characteristic, and hands server key requests to ServerCommunication. Each method that builds a
 * frame follows the same path: build the hex text, add CRLF if Utils.isAtCmd accepts it, convert
 * with RfidCommon.hexStringToBytes, log, then call RfidCommon.sendCommand. The nested classes
 * group numbered steps of two authentication flows and a key update flow, and the server steps
 * report through an Action1 callback rather than a return value. No state is kept, so the caller
 * decides the order of the steps.
 */
package com.valletor.usrsimplebleassistent.rfidmodule.highfreqmodule;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.valletor.usrsimplebleassistent.Utils.Utils;
import com.valletor.usrsimplebleassistent.rfidmodule.common.RfidCommon;
import com.valletor.usrsimplebleassistent.rfidmodule.common.ServerCommunication;

import rx.functions.Action1;

public class HighFreqCmd extends RfidCommon{

    /**
     * 得到SAM卡版本
     */
    public static void obtainESAM(BluetoothGattCharacteristic characteristic)
    {
        //5500C0000100003E
        String cmd = "5500C0000100003E";
        // The fixed frame is sent exactly as written, its final byte included; nothing is computed
        // here.
        if(Utils.isAtCmd(cmd))
        {
            cmd += "\r\n";
        }

        byte[] send = RfidCommon.hexStringToBytes(cmd);
        Log.i("epgis","hex:"+RfidCommon.bytesToHexString(send));
        RfidCommon.sendCommand(send,characteristic);
    }

    public static class SecureAuth{

        public static String secureAuthStep1(String serial)
        {
            // Concatenation with an empty string turns a null serial into the text null; any other
            // value comes back unchanged.
            return "" + serial;
        }

        public static void secureAuthStep2(BluetoothGattCharacteristic characteristic)
        {
            RfidCommon.readEPC(characteristic);
        }

        public static void secureAuthStep3(String keyVersion,String mfSN,String sztid,Action1<String> onNext)
        {
            // Returns at once; the server's answer reaches the caller only through onNext.
            ServerCommunication.GetUHFEncKey(keyVersion,mfSN,sztid,onNext);
        }

        public static void secureAuthStep4(String encryData, BluetoothGattCharacteristic characteristic)
        {
            // Frame layout: 55, then 00 C5 00 01 and 0020 in the length position (32 bytes, so 64
            // hex characters of encryData), then the LRC1 byte.
            String prefix ="5500C500010020";
            String checksum = LRC1("00C500010020" + encryData);
            String cmd = prefix + encryData + checksum;
            if(Utils.isAtCmd(cmd))
            {
                cmd += "\r\n";
            }

            byte[] send = RfidCommon.hexStringToBytes(cmd);
            Log.i("epgis","hex:"+RfidCommon.bytesToHexString(send));
            RfidCommon.sendCommand(send,characteristic);
        }

        public static void secureAuthStep5(BluetoothGattCharacteristic characteristic)
        {
            RfidCommon.secureAuth(characteristic);
        }
    }


    /**
     * Its server step reuses GetUHFEncKey, passing szESAM and szRand where SecureAuth passes mfSN
     * and sztid.
     */
    public static class SecuretyAuth{
        public static void authstep2(BluetoothGattCharacteristic characteristic)
        {
            String cmd = "";
            if(Utils.isAtCmd(cmd))
            {
                cmd += "\r\n";
            }
            byte[] send = RfidCommon.hexStringToBytes(cmd);
            Log.i("epgis","hex:"+RfidCommon.bytesToHexString(send));
            RfidCommon.sendCommand(send,characteristic);
        }

        public static void authstep3(String keyVersion,String szESAM,String szRand,Action1<String> onNext)
        {
            ServerCommunication.GetUHFEncKey(keyVersion,szESAM,szRand,onNext);
        }

        public static void authstep4(String encryData, BluetoothGattCharacteristic characteristic)
        {
            String cmd = "805600010020" + encryData;
            if(Utils.isAtCmd(cmd))
            {
                cmd += "\r\n";
            }
            byte[] send = RfidCommon.hexStringToBytes(cmd);
            Log.i("epgis","hex:"+RfidCommon.bytesToHexString(send));
            RfidCommon.sendCommand(send,characteristic);
        }

        public static void authstep5(BluetoothGattCharacteristic characteristic)
        {
            String cmd = "";
            if(Utils.isAtCmd(cmd))
            {
                cmd += "\r\n";
            }
            byte[] send = RfidCommon.hexStringToBytes(cmd);
            Log.i("epgis","hex:"+RfidCommon.bytesToHexString(send));
            RfidCommon.sendCommand(send,characteristic);
        }
    }

    public static class UpdateESAM{

        /**
         * Sends the fixed C1 frame, byte for byte the same as updateESAMSecretKey4.
         */
        public static void updateESAMSecretKey1(String keyVersion, String szESAM, BluetoothGattCharacteristic targetChar)
        {
            //5500C1000100003F
            String prefix = "5500C1000100003F";
            String cmd = prefix;
            if(Utils.isAtCmd(cmd))
            {
                cmd += "\r\n";
            }

            byte[] send = RfidCommon.hexStringToBytes(cmd);
            Log.i("epgis","hex:"+RfidCommon.bytesToHexString(send));
            RfidCommon.sendCommand(send,targetChar);
        }


        public static void updateESAMSecretKey2(String keyVersion, String szESAM, String szRand, Action1<String> mAction)
        {
            // Asynchronous like the other server steps: the result arrives through mAction, not a
            // return value.
            ServerCommunication.GetUHFEncKeyAndMAC(keyVersion,szESAM,szRand,mAction);
        }


        public static void updateESAMSecretKey3(String encKeyAndMAC, BluetoothGattCharacteristic targetChar)
        {
            String prefix = "5500C20001006503";
            // LRC1 covers everything after the leading 55, as in secureAuthStep4 and
            // updateESAMSecretKey6.
            String cmd = prefix + encKeyAndMAC + LRC1("00C20001006503" + encKeyAndMAC);
            if(Utils.isAtCmd(cmd))
            {
                cmd += "\r\n";
            }
            byte[] send = RfidCommon.hexStringToBytes(cmd);
            Log.i("epgis","hex:"+RfidCommon.bytesToHexString(send));
            RfidCommon.sendCommand(send,targetChar);
        }


        public static void updateESAMSecretKey4(BluetoothGattCharacteristic targetChar)
        {
            String prefix = "5500C100010000";
            // The trailing byte is written out here rather than computed with LRC1.
            String lrc = "3F";
            String cmd = prefix + lrc;
            if(Utils.isAtCmd(cmd))
            {
                cmd += "\r\n";
            }

            byte[] send = RfidCommon.hexStringToBytes(cmd);
            Log.i("epgis","hex:"+RfidCommon.bytesToHexString(send));
            RfidCommon.sendCommand(send,targetChar);
        }

        public static void updateESAMSecretKey5(String keyVersion, String szESAM, String szRand, Action1<String> mAction)
        {
            ServerCommunication.GetUHFMFEncKeyAndMAC(keyVersion,szESAM,szRand,mAction);
        }

        public static void updateESAMSecretKey6(String mfEncKeyAndMAC, BluetoothGattCharacteristic targetChar)
        {
            String prefix = "5500C3000100";
            // The low byte of the length field (0x24, the 36 bytes of mfEncKeyAndMAC), counted in the LRC.
            String lenLowByte = "24";
            // Example: a 72-character mfEncKeyAndMAC gives 12 + 2 + 72 = 86 hex characters before
            // the LRC is appended.
            String cmd = prefix + lenLowByte + mfEncKeyAndMAC;
            // As in the other checksummed frames, the LRC input leaves out only the leading 55.
            String lrc = LRC1("00C3000100" + lenLowByte + mfEncKeyAndMAC);
            cmd = cmd + lrc;
            if(Utils.isAtCmd(cmd))
            {
                cmd += "\r\n";
            }

            byte[] send= RfidCommon.hexStringToBytes(cmd);
            Log.i("epgis","发送给探测器数据 hex:"+RfidCommon.bytesToHexString(send));
            RfidCommon.sendCommand(send,targetChar);
        }
    }
}
