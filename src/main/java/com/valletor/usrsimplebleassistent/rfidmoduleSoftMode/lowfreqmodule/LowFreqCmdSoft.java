/*
 * Builds the hex command frames sent to the low-frequency detector and writes them through the BLE
 * characteristic given by the caller. Every method that sends follows the same steps: join a fixed
 * header to any payload, append LRC1 computed over the frame without its leading 55, add CRLF when
 * Utils.isAtCmd accepts the string, convert the hex to bytes, log them, and pass them to
 * RfidCommonSoft.sendCommand. obtainESAM differs in that it sends a fixed frame with no LRC1
 * added. updateESAMSecretKeySoft sends nothing; it asks the server for a key through
 * ServerCommunicationSoft and hands the result to the caller's callback.
 */
package com.valletor.usrsimplebleassistent.rfidmoduleSoftMode.lowfreqmodule;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.valletor.usrsimplebleassistent.Utils.Utils;
import com.valletor.usrsimplebleassistent.rfidmoduleSoftMode.common.RfidCommonSoft;
import com.valletor.usrsimplebleassistent.rfidmoduleSoftMode.common.ServerCommunicationSoft;

import rx.functions.Action1;

/**
 * 低频模块命令（软加密模式）
 */

public class LowFreqCmdSoft extends RfidCommonSoft {


    /**
     * 获取探测器的硬件信息
     */
    public static void obtainHardwareInfo(BluetoothGattCharacteristic writeCharacteristic) {
        // LRC1 covers the 14 characters after the leading 55. The frame sent is therefore the
        // 16-character header plus one LRC byte: 18 hex characters, or 9 bytes.
        String cmd = "5500A0000100005E" + LRC1("00A0000100005E");
        // CRLF is appended only when Utils.isAtCmd accepts the frame, and it goes on after the LRC
        // byte.
        if (Utils.isAtCmd(cmd)) {
            cmd += "\r\n";
        }
        byte[] send = hexStringToBytes(cmd);
        Log.i("epgis", "hex:" + bytesToHexString(send));
        // Nothing is returned. Any reply is not read here.
        RfidCommonSoft.sendCommand(send, writeCharacteristic);
    }

    /**
     * 获取ESAM信息
     */
    public static void obtainESAM(BluetoothGattCharacteristic writeCharacteristic) {
        // This frame goes out exactly as written, with no LRC1 computed.
        String cmd = "5500A0010100005F";
        if (Utils.isAtCmd(cmd)) {
            cmd += "\r\n";
        }
        byte[] send = hexStringToBytes(cmd);
        Log.i("epgis", "hex:" + bytesToHexString(send));
        RfidCommonSoft.sendCommand(send, writeCharacteristic);

    }

    /**
     * 向探测器发送的第一串数据
     */
    public static void sendUpdateESAMStep1(String enData, BluetoothGattCharacteristic writeCharacteristic) {
        // enData is hex text from the caller, placed between the header and the LRC. The LRC
        // covers the header without 55 followed by enData.
        String cmd = "5500A0020100E107" + enData + LRC1("00A0020100E107" + enData);
        if (Utils.isAtCmd(cmd)) {
            cmd += "\r\n";
        }
        byte[] send = hexStringToBytes(cmd);
        Log.i("epgis", "hex:" + bytesToHexString(send));
        RfidCommonSoft.sendCommand(send, writeCharacteristic);
    }

    /**
     * 向探测器发送的第二串数据
     */
    public static void sendUpdateESAMStep2(String enData, BluetoothGattCharacteristic writeCharacteristic) {
        // The LRC is computed over the header without 55 together with enData, so changing either
        // one changes the trailing byte.
        String cmd = "5500A003010020" + enData + LRC1("00A003010020" + enData);
        if (Utils.isAtCmd(cmd)) {
            cmd += "\r\n";
        }
        byte[] send = hexStringToBytes(cmd);
        Log.i("epgis", "hex:" + bytesToHexString(send));
        RfidCommonSoft.sendCommand(send, writeCharacteristic);
    }

    /**
     * 更新秘钥
     */
    public static void updateESAMSecretKeySoft(String keyVersion, String serial, BluetoothGattCharacteristic writeCharacteristic, Action1<String> callback) {
        // 网络获取对应的秘钥
        ServerCommunicationSoft.getUpdateKey(keyVersion, serial, callback);

    }


    /**
     * 秘钥更新
     */
    public static class ObtaionPublicAndPrivateKey {
        /**
         * 获取随机数
         */
        public static void obtaionRand(BluetoothGattCharacteristic writeCharacteristic) {
            String data = "5500A0050100005B";
            // substring(2) removes the leading 55, so LRC1 covers 00A0050100005B, the same rule
            // the other senders follow by writing the header twice.
            String cmd = data + LRC1(data.substring(2));
            if (Utils.isAtCmd(cmd)) {
                cmd += "\r\n";
            }
            byte[] send = hexStringToBytes(cmd);
            Log.i("epgis", "hex:" + bytesToHexString(send));
            RfidCommonSoft.sendCommand(send, writeCharacteristic);
        }

        /**
         * 发送服务器获取到的 Enr1
         */
        public static void updateEnr1(String Enr1, BluetoothGattCharacteristic writeCharacteristic) {
            // Enr1 is appended after a header that declares 0008, and the LRC covers everything
            // after 55, Enr1 included.
            String data = "5500A105010008" + Enr1;
            String cmd = data + LRC1(data.substring(2));
            if (Utils.isAtCmd(cmd)) {
                cmd += "\r\n";
            }
            byte[] send = hexStringToBytes(cmd);
            Log.i("epgis", "hex:" + bytesToHexString(send));
            RfidCommonSoft.sendCommand(send, writeCharacteristic);
        }

        //  配置公私钥
        public static void updatePublicAndPrivateKey(BluetoothGattCharacteristic writeCharacteristic) {
            String data = "5500A10601000059";
            String cmd = data + LRC1(data.substring(2));
            if (Utils.isAtCmd(cmd)) {
                cmd += "\r\n";
            }
            byte[] send = hexStringToBytes(cmd);
            Log.i("epgis", "hex:" + bytesToHexString(send));
            RfidCommonSoft.sendCommand(send, writeCharacteristic);
        }

    }

    /**
     * The three status frames differ only in their last byte, 00, 01 or 02. Each one gets LRC1
     * over the 14 characters after 55.
     */
    public static class DecryptedLowFreq {

        /**
         * 秘钥匹配正确
         */
        public static void decryptedSuccess(BluetoothGattCharacteristic writeCharacteristic) {
            String data = "5590010000000100";
            String cmd = data + LRC1(data.substring(2));
            if (Utils.isAtCmd(cmd)) {
                cmd += "\r\n";
            }
            byte[] send = hexStringToBytes(cmd);
            Log.i("epgis", "hex:" + bytesToHexString(send));
            RfidCommonSoft.sendCommand(send, writeCharacteristic);
        }

        /**
         * 秘钥匹配错误
         */
        public static void decryptedError(BluetoothGattCharacteristic writeCharacteristic) {
            String data = "5590010000000101";
            String cmd = data + LRC1(data.substring(2));
            if (Utils.isAtCmd(cmd)) {
                cmd += "\r\n";
            }
            byte[] send = hexStringToBytes(cmd);
            Log.i("epgis", "hex:" + bytesToHexString(send));
            RfidCommonSoft.sendCommand(send, writeCharacteristic);
        }

        /**
         * 会话过期
         */
        public static void sessionExpire(BluetoothGattCharacteristic writeCharacteristic) {
            String data = "5590010000000102";
            String cmd = data + LRC1(data.substring(2));
            if (Utils.isAtCmd(cmd)) {
                cmd += "\r\n";
            }
            byte[] send = hexStringToBytes(cmd);
            Log.i("epgis", "hex:" + bytesToHexString(send));
            RfidCommonSoft.sendCommand(send, writeCharacteristic);
        }

    }

    /**
     * 客户端服务器算认证命令
     */
    public static class ClientServerAuth {
        /**
         * 向探测器发送服务器时间
         */
        public static void ClientServerAuthStep1SendServerTime(String time, BluetoothGattCharacteristic writeCharacteristic) {
            // time is inserted as hex text after the 0008 header, and the LRC covers the header
            // without 55 plus time.
            String cmd = "5500A001020008" + time + LRC1("00A001020008" + time);
            if (Utils.isAtCmd(cmd)) {
                cmd += "\r\n";
            }
            byte[] send = hexStringToBytes(cmd);
            Log.i("epgis", "hex:" + bytesToHexString(send));
            RfidCommonSoft.sendCommand(send, writeCharacteristic);
        }

        /**
         * When V1, V2 and T have the sizes ObtainPuAndSignA1 cuts them to, together they are
         * 8+8+14 = 30 hex characters, or 15 bytes. That matches 000F, the last four digits of the
         * header.
         */
        public static void ClientServerAuthStep2ObtainPuAndSignA1(String V1, String V2, String T,
                                                                BluetoothGattCharacteristic writeCharacteristic) {
            String cmd = "5500A103010011000F" + V1 + V2 + T + LRC1("00A103010011000F" + V1 + V2 + T);
            if (Utils.isAtCmd(cmd)) {
                cmd += "\r\n";
            }
            byte[] send = hexStringToBytes(cmd);
            Log.i("epgis", "hex:" + bytesToHexString(send));
            RfidCommonSoft.sendCommand(send, writeCharacteristic);
        }

        public static void ClientServerAuthStep3ObtainEnR123AndSignA2(String EnR123AndSignA2,
                                                                    BluetoothGattCharacteristic writeCharacteristic) {
            // EnR123AndSignA2 is appended as given, with the LRC computed over the header without
            // 55 plus that string.
            String cmd = "5500A104010060" + EnR123AndSignA2 + LRC1("00A104010060" + EnR123AndSignA2);
            if (Utils.isAtCmd(cmd)) {
                cmd += "\r\n";
            }
            byte[] send = hexStringToBytes(cmd);
            Log.i("epgis", "hex:" + bytesToHexString(send));
            RfidCommonSoft.sendCommand(send, writeCharacteristic);
        }

        public static void ClientServerAuthStep4VerifySessionResult(boolean success, BluetoothGattCharacteristic writeCharacteristic) {
            String data;
            // Success picks the frame ending 005B and failure the one ending 015A. Both then get
            // LRC1 over everything but the leading 55.
            if (success) {
                data = "5500A105010001005B";
            } else {
                data = "5500A105010001015A";
            }
            String cmd = data + LRC1(data.substring(2));
            if (Utils.isAtCmd(cmd)) {
                cmd += "\r\n";
            }
            byte[] send = hexStringToBytes(cmd);
            Log.i("epgis", "hex:" + bytesToHexString(send));
            RfidCommonSoft.sendCommand(send, writeCharacteristic);
        }
    }
}
