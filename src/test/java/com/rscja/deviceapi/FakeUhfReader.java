package com.rscja.deviceapi;

import com.rscja.utility.StringUtility;

import java.util.concurrent.ConcurrentLinkedQueue;

/** A UHF reader played in the tests: answers DeviceAPI's frames from one tag in its field. */
public class FakeUhfReader implements DeviceAPI.Uart {
    /** PC 3000, EPC E2000017221101441890ABCD, RSSI FF38 (-19.9 dBm) */
    public static final String PC = "3000";
    public static final String EPC = "E2000017221101441890ABCD";
    public static final String RSSI = "FF38";

    /** the tag in the field; null = none */
    public volatile String epc = EPC;
    public int power = 20;
    public int userMode;
    public int modeStatus;
    /** USER block of the EPC+USER reply: length, then the chars */
    public String user = "021234";
    /** frames the reader sends on its own */
    public final ConcurrentLinkedQueue<byte[]> pushed = new ConcurrentLinkedQueue<byte[]>();

    public static byte[] keyFrame(int key) {
        return DeviceAPI.frame(DeviceAPI.CMD_KEY, new byte[]{(byte) key});
    }

    /** the reply frame to a command frame (padding after LEN ignored); null for a frame it does not take */
    public byte[] answer(byte[] f) {
        if (f == null || f.length < 8) {
            return null;
        }
        int len = ((f[2] & 0xFF) << 8) | (f[3] & 0xFF);
        int cmd = f[4] & 0xFF;
        byte[] data = DeviceAPI.unframe(f, Math.min(len, f.length), cmd);
        if (data == null) {
            return null;
        }
        switch (cmd) {
            case DeviceAPI.CMD_INVENTORY_SINGLE:
                return epc == null ? reply(cmd, "01") : reply(cmd, "00" + record());
            case DeviceAPI.CMD_GET_TAGS:
                // EPC mode: count, len, EPC, trailer
                return reply(cmd, "00" + "01" + hexLen(epc) + epc + "0000");
            case DeviceAPI.CMD_USB_GET_TAGS:
                return reply(cmd, "00" + "01" + hexLen(record()) + record() + "0000");
            case DeviceAPI.CMD_GET_POWER:
                return reply(cmd, String.format("00%02X", power));
            case DeviceAPI.CMD_SET_POWER:
                power = data[1];
                return reply(cmd, "00");
            case DeviceAPI.CMD_GET_VERSION:
                return reply(cmd, "00" + StringUtility.bytes2HexString2("V2.1".getBytes(), 4));
            case DeviceAPI.CMD_GET_TEMPERATURE:
                return reply(cmd, "000BB8");
            case DeviceAPI.CMD_READ:
                // read TID: 6 words from the access command's word pointer
                return reply(cmd, "00" + "E2801105200074CF085C0A4B".substring(0, (data[data.length - 1] & 0xFF) * 4));
            case DeviceAPI.CMD_BT:
                return data[0] == 1 ? reply(cmd, "0050") : reply(cmd, "00");
            case DeviceAPI.CMD_SET_EPC_USER_MODE:
                if (modeStatus == 0) {
                    userMode = data[0];
                }
                return reply(cmd, String.format("%02X", modeStatus));
            case DeviceAPI.CMD_INVENTORY_EPC_TID_USER:
                if (epc == null) {
                    return reply(cmd, "01");
                }
                // status, antennas, k, PC+EPC, u, USER, RSSI, ANT (LE)
                return reply(cmd, "0001" + hexLen(PC + epc) + PC + epc + user + RSSI + "0100");
            default:
                return reply(cmd, "05");
        }
    }

    public static String record() {
        return PC + EPC + RSSI;
    }

    private static String hexLen(String hex) {
        return String.format("%02X", hex.length() / 2);
    }

    private static byte[] reply(int cmd, String hexData) {
        return DeviceAPI.frame(cmd + 1, StringUtility.hexString2Bytes(hexData));
    }

    @Override
    public byte[] transfer(byte[] frame) {
        return answer(frame);
    }

    @Override
    public byte[] poll() {
        return pushed.poll();
    }
}
