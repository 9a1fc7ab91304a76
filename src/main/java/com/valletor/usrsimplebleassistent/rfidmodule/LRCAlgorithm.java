/*
 * Computes check values over hex text: LRC1 XORs the bytes and complements the result, LRC2
 * forwards to it, and getCRC16 runs a 16-bit CRC. Each public method decodes its input with
 * hexStringToBytes, which reads pairs of characters case-insensitively and drops a trailing odd
 * character. Results are encoded by bytesToHexString as uppercase two-digit pairs.
 */
package com.valletor.usrsimplebleassistent.rfidmodule;

public class LRCAlgorithm {

    public static String LRC1(String str) {
        String retStr = "";
        if (str == null || str.trim().equalsIgnoreCase("")) {
            retStr = "00";
            return retStr;
        }
        int crc = 0;
        byte[] bstr = hexStringToBytes(str);
        for (int i = 0; i < bstr.length; i++) {
            // The mask keeps crc within one byte even when a negative byte sign-extends; for
            // "0102", 01 XOR 02 gives 03.
            crc ^= bstr[i];
            crc &= 0xFF;
        }

        // Flipping all bits and keeping the low byte turns 03 into FC, so "0102" returns "FC"; a
        // one-character input decodes to no bytes and returns "FF".
        crc = crc ^ 0xFFFFFFFF;
        byte[] bcrc = new byte[1];
        bcrc[0] = (byte) crc;
        retStr = bytesToHexString(bcrc);
        return retStr;
    }


    public static String LRC2(String str) {
        String retStr = "";
        if (str == null || str.trim().equalsIgnoreCase("")) {
            retStr = "00";
            return retStr;
        }
        // The blank check above matches LRC1's own, so LRC2 always returns what LRC1 returns.
        retStr = LRC1(str);
        return retStr;
    }

    private static byte[] hexStringToBytes(String hexString) {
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

    /**
     * CRC-16 with reflected polynomial 0xA001 and start value 0xFFFF (the Modbus variant). The
     * result is low byte first, so crc 0x1234 returns "3412". Empty input returns "FFFF".
     */
    public static String getCRC16(String datas) {
        int len = 0;
        int a, c, crc = 0x0000ffff, j;
        byte[] bytes = hexStringToBytes(datas);
        if (bytes == null || bytes.length == 0) {
            len = 0;
        } else {
            len = bytes.length;
        }
        for (a = 0; a < len; a++) {
            // Adding 256 reads the signed byte as 0 to 255, so 0xFF enters as 255 rather than -1
            // and leaves the bits above the low 16 unset.
            if (bytes[a] < 0) {
                c = (bytes[a] + 256);
            } else {
                c = bytes[a];
            }
            crc ^= c;
            for (j = 0; j < 8; j++) {
                if ((crc & 1) == 1) {
                    crc = (crc >> 1) ^ 0xa001;
                } else {
                    crc = crc >> 1;
                }
            }
        }
        System.out.println("crc:" + crc);
        byte[] bCrc = new byte[2];
        bCrc[0] = (byte) (crc & 0xff);
        bCrc[1] = ((byte) ((crc >> 8) & 0xff));
        return bytesToHexString(bCrc);
    }

    private static byte charToByte(char c) {
        // Characters outside 0-9 and A-F give -1 here; the input is upper-cased first, so
        // lower-case hex is accepted.
        return (byte) "0123456789ABCDEF".indexOf(c);
    }
}
