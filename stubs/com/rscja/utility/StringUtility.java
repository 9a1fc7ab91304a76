/*
 * Stand-in for the UHF reader SDK's hex helpers (com.rscja.utility.StringUtility), a vendor SDK that is
 * not on any registry: hex text to bytes and back, as the com.rscja parsers cut and read it.
 */
package com.rscja.utility;

public class StringUtility {

    public static final String TAG = "DeviceAPI_";

    /** "A55A" → {0xA5, 0x5A}; null, "" or text that is not hex → byte[0] */
    public static byte[] hexString2Bytes(String hex) {
        if (hex == null || hex.length() % 2 != 0) {
            return new byte[0];
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                return new byte[0];
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    /** the first len bytes as two upper-case hex digits each, no separators */
    public static String bytes2HexString2(byte[] b, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; b != null && i < len && i < b.length; i++) {
            sb.append(String.format("%02X", b[i] & 0xFF));
        }
        return sb.toString();
    }

    /** the first len chars as two upper-case hex digits each (low 8 bits) */
    public static String chars2HexString(char[] c, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; c != null && i < len && i < c.length; i++) {
            sb.append(String.format("%02X", c[i] & 0xFF));
        }
        return sb.toString();
    }
}
