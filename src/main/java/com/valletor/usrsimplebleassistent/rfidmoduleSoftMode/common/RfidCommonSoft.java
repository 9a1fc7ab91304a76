/*
 * Static helpers that build hex-text commands, turn them into bytes and write them to a BLE GATT
 * characteristic, plus isTransferCMDSuccess, which scans a hex-text reply buffer. sendUpdateESAM
 * appends an LRC and goes through sendCommand, which waits one second before writing. transferCMD,
 * readEPC and secureAuth write at once. Every write ends in writeCharacteristic, which cuts the
 * bytes into 20-byte pieces, and no state is kept between calls.
 */
package com.valletor.usrsimplebleassistent.rfidmoduleSoftMode.common;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.valletor.usrsimplebleassistent.BlueToothLeService.BluetoothLeService;
import com.valletor.usrsimplebleassistent.Utils.Utils;

public class RfidCommonSoft{

    public static void sendUpdateESAM(String enData, BluetoothGattCharacteristic writeCharacteristic) {
        String cmd = "5500A0020100C0" + enData;
        // 校验不含帧头55
        String lrc = LRC1("00A0020100C0" + enData);
        // The check byte goes after enData and before the optional line ending, so the line ending
        // stays outside the checked bytes.
        cmd = cmd + lrc;
        if (Utils.isAtCmd(cmd))
            cmd = cmd + "\r\n";
        byte[] send = hexStringToBytes(cmd);
        Log.i("epgis", "hex:" + bytesToHexString(send));
        sendCommand(send, writeCharacteristic);
    }

    public static void sendCommand(byte[] send, BluetoothGattCharacteristic writeCharacteristic) {
        try {
            // The pause blocks the calling thread; if it is interrupted, the trace is printed and
            // the write still happens.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        writeCharacteristic(writeCharacteristic, send);
    }

    // 按20字节分包写入
    private static void writeCharacteristic(BluetoothGattCharacteristic mWriteCharacteristic, byte[] send) {
        try {
            int pkgSize = 20;
            int byteLen = send.length;
            // The piece count is rounded up: 45 bytes give 2 full pieces plus one of 5, so 3
            // writes are made in order.
            int pkg_count = byteLen / pkgSize;
            if (byteLen % pkgSize != 0) {
                pkg_count++;
            }
            byte[] data = null;
            for (int i = 0; i < pkg_count; i++) {
                int start = i * pkgSize;
                int end = (i + 1) * pkgSize;
                if (i == pkg_count - 1 && end > send.length) {
                    end = send.length;
                }
                data = new byte[end - start];
                System.arraycopy(send, start, data, 0, end - start);
                BluetoothLeService.writeCharacteristicGattDb(mWriteCharacteristic, data);
            }

        } catch (NullPointerException e) {
            // A null array, which hexStringToBytes returns for empty text, fails on send.length
            // and is swallowed here, so nothing is written.
            e.printStackTrace();
        }
    }


    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null || hexString.equals(""))
            return null;
        hexString = hexString.toUpperCase();
        // Only length/2 digit pairs are read, so an odd last digit is ignored; null or empty text
        // gives null.
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
        }
        return d;
    }

    private static byte charToByte(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    public static final String bytesToHexString(byte[] bArray) {
        StringBuffer sb = new StringBuffer(bArray.length);
        String sTemp;
        for (int i = 0; i < bArray.length; i++) {
            sTemp = Integer.toHexString(0xFF & bArray[i]);
            if (sTemp.length() < 2)
                sb.append(0);
            sb.append(sTemp.toUpperCase());
        }
        return sb.toString();
    }

    /**
     * Same check as LRCAlgorithmSoft.LRC1: the XOR of all bytes with every bit inverted, as two
     * hex digits.
     */
    public static String LRC1(String data) {
        if (data == null || data.trim().equalsIgnoreCase(""))
            return "00";
        byte LRC = 0;
        byte[] datas = hexStringToBytes(data);
        for (int i = 0; i < datas.length; i++) {
            LRC ^= datas[i];
            LRC = (byte) (LRC & 0xff);
        }
        LRC = (byte) (LRC ^ 0xffffffff);
        return bytesToHexString(new byte[]{LRC});
    }

    public static boolean transferCMD(String dexFormatData, BluetoothGattCharacteristic writeCharacteristic) {
        // "0"s are appended up to the next multiple of 16 characters. If the length is still not
        // a multiple of 16, nothing is written and false is returned.
        if (dexFormatData.length() % 16 != 0)
        {
            // Example: 20 characters leave 20 % 16 = 4, so 12 zeros are added to make 32.
            int mode = 16 - dexFormatData.length() % 16;
            for (int i=0;i<mode;i++)
               dexFormatData = dexFormatData + "0";
        }
        if (dexFormatData.length() % 16 != 0)
        {
            Log.i("epgis", "transferCMD dexFormatData.length() % 16 != 0");
            return false;
        }
        StringBuffer sb = new StringBuffer();
        //数据长度（十进制字符串的ASCII十六进制）
        sb.append("0100010f");
        // The length is the decimal count of hex characters written as ASCII bytes: 32 becomes the
        // text 32, bytes 0x33 0x32, hex 3332.
        String len = bytesToHexString(("" + dexFormatData.length()).getBytes());
        sb.append(len);
        sb.append("000000");

        //key
        sb.append("0100020f00000000");
        sb.append(dexFormatData);
        sb.append("010000f008000000");
        // The frame goes straight to writeCharacteristic, skipping the one-second wait in
        // sendCommand.
        RfidCommonSoft.writeCharacteristic(writeCharacteristic, RfidCommonSoft.hexStringToBytes(sb.toString()));
        return true;
    }

    /*查询是否写入成功*/
    public static String isTransferCMDSuccess(String buffer) {
        // Returns an empty string for an empty buffer or when the end marker is missing. Returns
        // bad when a reply has no usable 9000 section, and otherwise the hex text after the last
        // 9000.
        String ret = "";
        if (buffer == null || buffer.trim().length() <= 0)
            return ret = "";
        String temp = "9000";

        ret = "bad";
        String cmd1Start = "0100000008000000020000001bdb0000";
        String cmd1End = "010001001cdb00000200000000000000";
        //查询返回数据帧的起止位置
        int cmdStart = buffer.lastIndexOf(cmd1Start);
        // Both markers are searched from the end, so the last reply in the buffer is the one read.
        int cmdEnd = buffer.lastIndexOf(cmd1End);
        if (cmdStart != -1 && cmdEnd != -1) {
            // The length digits read here lie inside the matched start marker, at characters 8 to
            // 16, which are 08000000; reverseBytes turns that into 8, so the data must be 64 hex
            // characters.
            String byte_data_len = "01000f00";
            // The 8 hex digits in front of the data hold its length in 4-byte words, low byte first.
            int dataLen = Integer.reverseBytes((int) Long.parseLong(buffer.substring(cmdStart + byte_data_len.length(), cmdStart + byte_data_len.length() * 2), 16));

            byte_data_len = "01000f0004000000";
            // The data span runs from 16 characters past the start of the start marker up to the
            // end marker.
            int startIndex = cmdStart + byte_data_len.length();
            String data = buffer.substring(startIndex, cmdEnd);
            if (data != null && data.length() == dataLen * 8) {
                int index = data.lastIndexOf(temp);
                if (index != -1) {
                    ret = data.substring(index + temp.length());
                    String str = buffer.substring(cmdEnd + cmd1End.length());
                }
            } else {
                String str = buffer.substring(cmdEnd + cmd1End.length());
            }

        } else if (cmdStart == -1 && cmdEnd != -1) {

            int index = buffer.lastIndexOf(temp);
            if (index != -1) {
                // Without a start marker, the result is the text between the last 9000 in the
                // whole buffer and the end marker.
                ret = buffer.substring(index + temp.length(), cmdEnd);
                String str = buffer.substring(cmdEnd + cmd1End.length());
            } else {
                String str = buffer.substring(cmdEnd + cmd1End.length());
            }


        } else {
            ret = "";
        }


        return ret;
    }


    public static void readEPC(BluetoothGattCharacteristic writeCharacteristic)
    {
        StringBuffer sb = new StringBuffer();
        sb.append("01 00 4e 0f 00 00 00 00");
        sb.append("01 00 02 0a 02 00 00 00");
        sb.append("01 00 03 0a 02 00 00 00");
        sb.append("01 00 04 0a 04 00 00 00");
        sb.append("01 00 06 0a 00 00 00 00");
        sb.append("01 00 00 f0 10 00 00 00");

        // Six 8-byte groups give 48 bytes once spaces are removed, sent as pieces of 20, 20 and 8.
        String cmd = sb.toString().replaceAll(" ", "");
        RfidCommonSoft.writeCharacteristic(writeCharacteristic, RfidCommonSoft.hexStringToBytes(cmd));
    }

    public static void secureAuth(BluetoothGattCharacteristic writeCharacteristic)
    {
        StringBuffer sb = new StringBuffer();
        sb.append("01 00 90 0F 07 00 00 00");
        sb.append("01 00 00 f0 2f 00 00 00");


        // Two 8-byte groups make 16 bytes, which fit in a single write.
        String cmd = sb.toString().replaceAll(" ", "");
        RfidCommonSoft.writeCharacteristic(writeCharacteristic, RfidCommonSoft.hexStringToBytes(cmd));
    }
}
