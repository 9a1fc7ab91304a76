/*
 * Builds hex command frames for the reader's authentication and key-update exchanges and sends
 * them as bytes through a given GATT write characteristic. The server-side steps are handed to
 * ServerCommunicationSoft. Most frames start with 55, and several end with a check byte from LRC1
 * computed over the hex after that leading 55; the fixed frames already hold their last byte.
 * Every send path appends "\r\n" when Utils.isAtCmd accepts the string, converts the string with
 * hexStringToBytes, logs the hex and calls sendCommand. Each step is a separate static method, so
 * the caller keeps their order.
 */
package com.valletor.usrsimplebleassistent.rfidmoduleSoftMode.highfreqmodule;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.valletor.usrsimplebleassistent.Utils.Utils;
import com.valletor.usrsimplebleassistent.rfidmoduleSoftMode.common.RfidCommonSoft;
import com.valletor.usrsimplebleassistent.rfidmoduleSoftMode.common.ServerCommunicationSoft;

import rx.functions.Action1;

/**
 * Nested classes group the steps of each flow; all members are static and share no state.
 */
public class HighFreqCmdSoft extends RfidCommonSoft {

    //超级高频认证发送给手机的指令HighAuthFreq
    public static class HighAuthFreq {

        //认证成功时返回给手机
        public static void authSuccess(BluetoothGattCharacteristic writeCharacteristic)
        {
            // Fixed body 5590 02 0000 followed by result code 0100. authError and sessionExpire
            // use the same layout with 0101 and 0102.
            String estring = "5590" + "02" + "0000" + "0100";
            // Drops the leading "55" (one byte, two hex chars), so the check byte covers only 90
            // 02 00 00 01 00.
            String temp2 = estring.substring(2, estring.length());
            String endResult = LRC1(temp2);
            estring += endResult;
            // The line ending goes after the check byte, so it is never part of the LRC input.
            if (Utils.isAtCmd(estring))
                estring += "\r\n";
            byte[] command = hexStringToBytes(estring);
            Log.i("epgis", "hex:" + bytesToHexString(command));
            sendCommand(command,writeCharacteristic);
        }
        //认证失败时返回给手机
        public static void authError(BluetoothGattCharacteristic writeCharacteristic)
        {
            String estring = "5590" + "02" + "0000" + "0101";
            String temp2 = estring.substring(2, estring.length());
            String endResult = LRC1(temp2);
            estring += endResult;
            if (Utils.isAtCmd(estring))
                estring += "\r\n";
            byte[] command = hexStringToBytes(estring);
            Log.i("epgis", "hex:" + bytesToHexString(command));
            sendCommand(command,writeCharacteristic);
        }
        //认证超时时返回手机
        public static void sessionExpire(BluetoothGattCharacteristic writeCharacteristic)
        {
            String estring = "5590" + "02" + "0000" + "0102";
            String temp2 = estring.substring(2, estring.length());
            String endResult = LRC1(temp2);
            estring += endResult;
            if (Utils.isAtCmd(estring))
                estring += "\r\n";
            byte[] command = hexStringToBytes(estring);
            Log.i("epgis", "hex:" + bytesToHexString(command));
            sendCommand(command,writeCharacteristic);

        }
    }
    //分体策略3
    public static class SecuretyAuth {
        //第二步
        public static void authstep2(BluetoothGattCharacteristic writeCharacteristic) {
            String estring = "";
            if (Utils.isAtCmd(estring))
                estring += "\r\n";
            byte[] command = hexStringToBytes(estring);
            Log.i("epgis", "hex:" + bytesToHexString(command));
            sendCommand(command,writeCharacteristic);
        }

        //第三步调用后台生成密钥
        public static void authstep3(String EquitCode,  String taskID,String divcode,final Action1<String> getMessage) {
            // Passes the three values positionally to ServerCommunicationSoft.GetUHFEncKey; any
            // answer comes through getMessage, since this method returns nothing.
            ServerCommunicationSoft.GetUHFEncKey(EquitCode, taskID, divcode,getMessage);
        }

        //第四步发送给设备
        public static void authstep4(String enData,BluetoothGattCharacteristic writeCharacteristic) {
            // Prefixes the server-supplied hex with 805600010020 and, unlike the 55 frames,
            // appends no LRC byte.
            String estring = "805600010020" + enData;
            if (Utils.isAtCmd(estring))
                estring += "\r\n";
            byte[] command = hexStringToBytes(estring);
            Log.i("epgis", "hex:" + bytesToHexString(command));
            sendCommand(command,writeCharacteristic);

        }

        //第五步
        public static void authstep5(BluetoothGattCharacteristic writeCharacteristic) {
            String estring = "";
            if (Utils.isAtCmd(estring))
                estring += "\r\n";
            byte[] command = hexStringToBytes(estring);
            Log.i("epgis", "hex:" + bytesToHexString(command));
            sendCommand(command,writeCharacteristic);
        }

    }

    //新版分体策略
    public static class SecureAuth {
        /**
         * Returns TID unchanged, because concatenating onto "" yields the same text.
         */
        public static String secureAuthStep1(String TID) {
            String result = "";
            result += TID;
            return result;
        }

        /**
         * Step two only asks the device for its EPC through the inherited readEPC, on the same
         * characteristic.
         */
        public static void secureAuthStep2(BluetoothGattCharacteristic writeCharacteristic)
        {
            //读epc
            readEPC(writeCharacteristic);
        }

        //第三步调用后台生成密钥
        public static void secureAuthStep3(String divcode, String epc,String tid,final Action1<String> getMessage) {
            // Calls the same server method as authstep3, but fills its three positional slots with
            // divcode, epc and tid.
            ServerCommunicationSoft.GetUHFEncKey(divcode, epc, tid,getMessage);
        }

    //第四步发送给设备
    public static void secureAuthStep4(String enData,BluetoothGattCharacteristic writeCharacteristic) {
        // The check byte is computed over 00C500010020 plus enData, that is, everything except the
        // leading 55.
        String estring = "5500C500010020" + enData;
        String temp2 = estring.substring(2, estring.length());
        String endResult = LRC1(temp2);
        estring += endResult;
        if (Utils.isAtCmd(estring))
            estring += "\r\n";
        byte[] command = hexStringToBytes(estring);
        Log.i("epgis", "hex:" + bytesToHexString(command));
        sendCommand(command,writeCharacteristic);
    }

    //第五步
    public static void secureAuthStep5(BluetoothGattCharacteristic writeCharacteristic)
    {
        // Step five is the inherited secureAuth call on the same characteristic.
        secureAuth(writeCharacteristic);
    }

}
    /**
     * Holds two three-step flows: updateESAMSecretKey1, 2, 3 and updateESAMSecretKey4, 5, 6. Each
     * flow is a device frame, then a server request, then a frame that carries the server data.
     */
    public static class UpdateESAM {
        //高频主卡密钥升级
        public static void updateESAMSecretKey1(String order, String tid,BluetoothGattCharacteristic writeCharacteristic)
        {
            // Fixed C1 request whose last byte is already in the string, so no LRC1 call is made;
            // updateESAMSecretKey4 sends the identical frame.
            String temp = "5500C1000100003F";
            String estring = temp;
            if (Utils.isAtCmd(estring))
                estring += "\r\n";
            byte[] command = hexStringToBytes(estring);
            Log.i("epgis", "hex:" + bytesToHexString(command));
            sendCommand(command,writeCharacteristic);
        }

        //高频主卡密钥升级，第二步调用
        public static void updateESAMSecretKey2(String taskID, String divcode, String TID,final Action1<String> getMessage) {
            // Server call for the first flow; getMessage receives the result, because this method
            // returns nothing.
            ServerCommunicationSoft.GetUHFEncKeyAndMAC(taskID, divcode, TID,getMessage);
        }

        //高频主卡密钥升级，第三步调用
        public static void updateESAMSecretKey3(String enData,BluetoothGattCharacteristic writeCharacteristic) {
            // C2 frame in which the fixed prefix 0001006503 precedes enData, and the LRC covers
            // everything after the 55.
            String estring = "5500C20001006503" + enData ;
            String temp2 = estring.substring(2, estring.length());
            String endResult = LRC1(temp2);
            estring += endResult;
            if (Utils.isAtCmd(estring))
                estring += "\r\n";
            byte[] command = hexStringToBytes(estring);
            Log.i("epgis", "hex:" + bytesToHexString(command));
            sendCommand(command,writeCharacteristic);

        }

        //高频密钥更新流程
        public static void updateESAMSecretKey4(BluetoothGattCharacteristic writeCharacteristic)
        {
            String temp = "5500C1000100003F";
            String estring = temp;
            if (Utils.isAtCmd(estring))
                estring += "\r\n";
            byte[] command = hexStringToBytes(estring);
            Log.i("epgis", "hex:" + bytesToHexString(command));
            sendCommand(command,writeCharacteristic);
        }

        //第二步调用
        public static void  updateESAMSecretKey5(String taskID, String divcode,  String TID,final Action1<String> getMessage)
        {
            // Same shape as updateESAMSecretKey2, but calls GetUHFMFEncKeyAndMAC for the second
            // flow.
            ServerCommunicationSoft.GetUHFMFEncKeyAndMAC(taskID,divcode,TID,getMessage);
        }

        //第三步调用
        public static void updateESAMSecretKey6(String enData1,BluetoothGattCharacteristic writeCharacteristic)
        {
            // C3 frame with the prefix 00010024 before enData1, and the LRC appended as in
            // updateESAMSecretKey3.
            String estring = "5500C300010024" + enData1;
            String temp2 = estring.substring(2, estring.length());
            String endResult = LRC1(temp2);
            estring += endResult;
            if (Utils.isAtCmd(estring))
                estring += "\r\n";
            byte[] command = hexStringToBytes(estring);
            Log.i("epgis", "发送给探测器数据 hex:" + bytesToHexString(command));
            sendCommand(command,writeCharacteristic);
        }

    }
    public static void obtainESAM(BluetoothGattCharacteristic writeCharacteristic)
    {
        // Fixed C0 request with its final byte already included; it has no payload, so no LRC is
        // computed here.
        String temp = "5500C0000100003E";
        String estring = temp;
        if (Utils.isAtCmd(estring))
            estring += "\r\n";
        byte[] command = hexStringToBytes(estring);
        Log.i("epgis", "hex:" + bytesToHexString(command));
        sendCommand(command,writeCharacteristic);
    }
}
