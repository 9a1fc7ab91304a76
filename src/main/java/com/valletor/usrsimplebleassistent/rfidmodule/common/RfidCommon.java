/*
 * Builds hex command frames and writes them to a given BLE GATT characteristic, and parses reply
 * text. Commands are assembled as hex text, converted by hexStringToBytes and handed to the
 * private writeCharacteristic. That method splits each frame into pieces of at most 20 bytes and
 * passes them in order to BluetoothLeService.writeCharacteristicGattDb. sendUpdateESAM appends an
 * LRC1 check byte and goes through sendCommand, which waits one second first, while transferCMD,
 * readEPC and secureAuth write at once. isTransferCMDSuccess extracts the payload from received
 * hex text.
 */
package com.valletor.usrsimplebleassistent.rfidmodule.common;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.valletor.usrsimplebleassistent.BlueToothLeService.BluetoothLeService;
import com.valletor.usrsimplebleassistent.Utils.Utils;

public class RfidCommon {

    /**
     * 升级Esam
     */
    public static void sendUpdateESAM(String enData, BluetoothGattCharacteristic writeCharacteristic) {
        // The LRC1 check byte covers everything after the leading "55" byte, meaning the rest of
        // the fixed prefix plus enData, and is appended as two hex characters.
        String cmd = "5500A0020100C0" + enData + LRC1("00A0020100C0" + enData);
        if (Utils.isAtCmd(cmd)) {
            cmd += "\r\n";
        }
        final byte[] send = hexStringToBytes(cmd);
        Log.i("epgis", "hex:" + bytesToHexString(send));
        sendCommand(send, writeCharacteristic);
    }

    /**
     * 发送命令
     */
    public static void sendCommand(final byte[] send, BluetoothGattCharacteristic writeCharacteristic) {
        try {
            // Blocks the calling thread for one second before every write; an interrupt only
            // prints the trace, and the write still goes ahead.
            Thread.sleep(1 * 1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        writeCharacteristic(writeCharacteristic, send);
    }


    private static void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] bytes) {
        // Every time it only allow to write 20 bytes at most via BLE
        try {
            int count;
            int packetSize = 20;
            // Ceiling division: 45 bytes give two full pieces plus one, so count is 3 with pieces
            // of 20, 20 and 5 bytes; an empty array gives count 0 and writes nothing.
            count = bytes.length / packetSize;
            if (bytes.length % packetSize != 0) {
                count++;
            }
            for (int i = 0; i < count; i++) {
                int start = i * packetSize;
                int end = (i + 1) * packetSize;
                // Only the last piece can be short, so the end is clamped just there.
                if (i == (count - 1)) {
                    if (end > bytes.length) {
                        end = bytes.length;
                    }
                }
                byte[] dest = new byte[end - start];

                System.arraycopy(bytes, start, dest, 0, end - start);
                BluetoothLeService.writeCharacteristicGattDb(characteristic, dest);
            }
        } catch (NullPointerException e) {
            // Reached when bytes is null, as hexStringToBytes returns for empty text; the trace is
            // printed and nothing is written.
            e.printStackTrace();
        }
    }

    /**
     * Two characters per byte, high nibble first, so "0AFF" gives {0x0A, 0xFF}; null or empty text
     * returns null, and an odd trailing character is dropped.
     */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null || hexString.equals(""))
            return null;
        hexString = hexString.toUpperCase();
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
            // Masking with 0xFF keeps a negative byte from printing as eight digits; single digits
            // get a leading zero, so 0x0A gives "0A".
            sTemp = Integer.toHexString(0xFF & bArray[i]);
            if (sTemp.length() < 2)
                sb.append(0);
            sb.append(sTemp.toUpperCase());
        }
        return sb.toString();
    }

    /**
     * 求字节数组的异或校验码
     */
    public static String LRC1(String str) {
        String retStr = "";
        if (str == null || str.trim().equalsIgnoreCase("")) {
            retStr = "00";

            return retStr;
        }

        int crc = 0;
        byte[] bstr = hexStringToBytes(str);

        for (int i = 0; i < bstr.length; i++) {
            crc ^= bstr[i];
            crc &= 0xFF;
        }

        // XOR of all bytes, then complemented: "0102" gives 03 and then "FC"; null or blank input
        // returns "00".
        crc = crc ^ 0xFFFFFFFF;

        byte[] bcrc = new byte[1];
        bcrc[0] = (byte) crc;

        retStr = RfidCommon.bytesToHexString(bcrc);

        return retStr;
    }

    /**
     * 下发数据给射频
     *
     * @param dexFormatData 十六进制字节数组转化16进制字符串数据
     */
    public static boolean transferCMD(String dexFormatData, BluetoothGattCharacteristic writeCharacteristic) {
        boolean flag = true;
        // Empty text is already a multiple of 16, so it is not padded, and a frame with length
        // "00" and no data is written.
        if (dexFormatData.length() % 16 != 0) {
            // Pads with "0" up to the next multiple of 16 characters, e.g. 20 characters become 32.
            int mode = 16 - dexFormatData.length() % 16;
            for (int i = 0; i < mode; i++) {
                dexFormatData += "0";
            }
        }

        if (dexFormatData.length() % 16 != 0) {
            flag = false;
            Log.i("epgis", "transferCMD dexFormatData.length() % 16 != 0");
        } else {
            StringBuffer sb = new StringBuffer();
            //这里是命令头+参数
            sb.append("0100010f");
            // The length field is one byte, the character count in hex, so the header stays 8
            // bytes. For example, 32 characters become "20".
            String len = String.format("%02x", dexFormatData.length());
            sb.append(len);//命令长度
            sb.append("000000");//默认
            // Frame layout: an 8-byte header carrying the length, this fixed 8-byte record, the
            // data, then a fixed 8-byte trailer; 32 data characters make 8 + 8 + 16 + 8 = 40
            // bytes, sent as two 20-byte pieces.
            sb.append("0100020f00000000");
            sb.append(dexFormatData);
            sb.append("010000f008000000");
            writeCharacteristic(writeCharacteristic, hexStringToBytes(sb.toString()));//写入
        }

        return flag;

    }


    /**
     * 是否在收到的数据中找到指令是否执行成功字节数组
     *
     * @param buffer 接受到的广播数据
     * @return 返回截取的数据
     */
    public static String isTransferCMDSuccess(String buffer) {
        // Results: "" for null or blank input, or when the end marker is absent; "bad" when a
        // marker is found but no payload is taken; otherwise the text after "9000".
        String retData = "";
        String nfcTag = "9000";
        if (buffer != null && buffer.trim().length() > 0) {
            retData = "bad";
            int indexCmdStart, indexCmdEnd, len;
            String cmdStart = "0100000008000000020000001bdb0000";
            indexCmdStart = buffer.indexOf(cmdStart);

            String cmdEnd = "010001001cdb00000200000000000000";
            indexCmdEnd = buffer.indexOf(cmdEnd);

            if (indexCmdStart != -1 && indexCmdEnd != -1) {
                // The hex text from 16 characters past the start marker up to the end marker is
                // read as a count; the check below wants the data to be len * 8 characters.
                len = Integer.parseInt(buffer.substring(indexCmdStart + "01000f00".length() * 2, indexCmdEnd), 16);
                //截取数据
                int start = indexCmdStart + "01000f0004000000".length();
                int end = indexCmdEnd;
                String data = buffer.substring(start, end);
                if (data != null && data.length() == len * 8) {//说明是全部数据
                    int dataIndex = data.indexOf(nfcTag);
                    if (dataIndex != -1) {
                        // The payload is what follows the first "9000" inside data, up to the end
                        // marker.
                        retData = data.substring(dataIndex + nfcTag.length());
                        String postData = buffer.substring(indexCmdEnd + cmdEnd.length());
                    }

                } else {
                    String postData = buffer.substring(indexCmdEnd + cmdEnd.length());
                }
            } else if (indexCmdStart == -1 && indexCmdEnd != -1) {
                // With only the end marker present, the result is the text between the first
                // "9000" before that marker and the marker.
                int dataIndex = buffer.substring(0, indexCmdEnd).indexOf(nfcTag);
                if (dataIndex != -1) {
                    retData = buffer.substring(dataIndex + nfcTag.length(), indexCmdEnd);
                    String postData = buffer.substring(indexCmdEnd + cmdEnd.length());
                } else {
                    String postData = buffer.substring(indexCmdEnd + cmdEnd.length());
                }
            } else {
                retData = "";
            }
        }

        return retData;
    }


    /**
     * 读取ESAM中的数据
     */
    public static void readEPC(BluetoothGattCharacteristic writeCharacteristic) {
        // Six fixed 8-byte records, with the spaces removed below, make 48 bytes, written as
        // pieces of 20, 20 and 8.
        StringBuffer sb = new StringBuffer();
        sb.append("01 00 4e 0f 00 00 00 00");
        sb.append("01 00 02 0a 02 00 00 00");
        sb.append("01 00 03 0a 02 00 00 00");
        sb.append("01 00 04 0a 04 00 00 00");
        sb.append("01 00 06 0a 00 00 00 00");
        sb.append("01 00 00 f0 10 00 00 00");

        String cmd = sb.toString().replaceAll(" ", "");
        writeCharacteristic(writeCharacteristic, hexStringToBytes(cmd));
    }


    /**
     * 安全认证（开启）
     */
    public static void secureAuth(BluetoothGattCharacteristic writeCharacteristic) {
        // Two fixed 8-byte records make 16 bytes, which go out in a single write.
        StringBuffer sb = new StringBuffer();
        sb.append("01 00 90 0F 07 00 00 00");
        sb.append("01 00 00 f0 2f 00 00 00");
        String cmd = sb.toString().replaceAll(" ", "");
        writeCharacteristic(writeCharacteristic, hexStringToBytes(cmd));
    }

}
