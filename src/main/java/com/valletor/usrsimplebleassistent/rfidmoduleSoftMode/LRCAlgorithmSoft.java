/*
 * Check-value helpers over hex text. LRC1 XORs every byte and inverts the result, LRC2 returns the
 * same value, and getCRC16 computes a 16-bit CRC returned low byte first. Each method converts its
 * input with the private hexStringToBytes and formats its result with bytesToHexString as two
 * uppercase hex digits per byte.
 */
package com.valletor.usrsimplebleassistent.rfidmoduleSoftMode;

/**
 * LRC校验算法，异或校验总字节，
 * 1.异或所有字节
 * 2.取反
 */
public class LRCAlgorithmSoft {

    public static String LRC1(String data) {
        // Null or blank input yields 00 without any conversion.
        if (data == null || data.trim().equalsIgnoreCase(""))
            return "00";
        byte LRC = 0;
        byte[] datas = hexStringToBytes(data);
        // Example: 0102 gives 01 XOR 02 = 03, and inverting that gives FC.
        for (int i = 0; i < datas.length; i++) {
            LRC ^= datas[i];
            LRC = (byte) (LRC & 0xff);
        }
        LRC = (byte) (LRC ^ 0xffffffff);
        return bytesToHexString(new byte[]{LRC});
    }

    public static String LRC2(String data) {
        return LRC1(data);
    }

    private static byte[] hexStringToBytes(String hexString) {
        if (hexString == null || hexString.equals(""))
            return null;
        hexString = hexString.toUpperCase();
        // Only length/2 digit pairs are read, so an odd trailing digit is dropped; lowercase input
        // works because of toUpperCase.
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

    private static final String bytesToHexString(byte[] bArray) {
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

    public static String getCRC16(String str) {
        byte[] bytes = hexStringToBytes(str);
        // Initial value 0xFFFF, the reflected polynomial 0xA001 and one right shift per bit are
        // the parameters of CRC-16/MODBUS.
        int CRC = 0x0000ffff;
        int POLYNOMIAL = 0x0000a001;

        int i, j;
        int len = 1;
        if (bytes != null && bytes.length != 0)
            len = bytes.length;
        int ab = 0;
        for (i = 0; i < len; i++) {
            // Adds 256 to negative bytes so that the XOR uses the unsigned value, 0 to 255.
            if (bytes[i] < 0)
                ab = bytes[i] + 256;
            else
                ab = bytes[i];
            CRC ^= ab;
            for (j = 0; j < 8; j++) {
                if ((CRC & 0x00000001) == 1) {
                    CRC >>= 1;
                    CRC ^= POLYNOMIAL;
                } else {
                    CRC >>= 1;
                }
            }
        }

        System.out.println("crc:" + CRC);


        // 低字节在前
        return bytesToHexString(new byte[]{(byte) (CRC & 0xff), (byte) (CRC >> 8 & 0xff)});
    }


}
