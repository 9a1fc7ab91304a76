/*
 * Stand-in for the UHF reader SDK's native frame library (com.rscja.deviceapi.DeviceAPI), a vendor SDK
 * that is not on any registry. It builds the reader's command frames and unframes its replies, in the
 * frame format the project's fixed frames show:
 *
 *   A5 5A | LEN_hi LEN_lo | CMD | DATA... | BCC | 0D 0A
 *
 * LEN is the whole frame length (8 + DATA), BCC the XOR of LEN_hi, LEN_lo, CMD and DATA. The reader
 * answers a command CMD with CMD + 1 and DATA = status (0 = ok) followed by the payload. Command codes
 * other than E4 (battery, 2D trigger, beep), E6 (trigger key, reader to host) and EB (USB read tags)
 * are this stand-in's own table below; the fake readers of the tests use the same table.
 *
 * Builders return the envelope {status (0 = ok), n, frame[n]}; decoders return the envelopes the
 * callers read (see each method). The built-in UART reader hangs on {@link #uart}.
 */
package com.rscja.deviceapi;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class DeviceAPI {

    static final int CMD_INVENTORY_SINGLE = 0x80;
    static final int CMD_STOP_INVENTORY = 0x82;
    static final int CMD_START_INVENTORY = 0x84;
    static final int CMD_GET_TAGS = 0x86;
    static final int CMD_READ = 0x88;
    static final int CMD_WRITE = 0x8A;
    static final int CMD_LOCK = 0x8C;
    static final int CMD_KILL = 0x8E;
    static final int CMD_GET_POWER = 0x90;
    static final int CMD_SET_POWER = 0x92;
    static final int CMD_GET_VERSION = 0x94;
    static final int CMD_GET_REGION = 0x96;
    static final int CMD_SET_REGION = 0x98;
    static final int CMD_GET_TEMPERATURE = 0x9A;
    static final int CMD_SET_EPC_USER_MODE = 0x9C;
    static final int CMD_INVENTORY_EPC_TID_USER = 0x9E;
    static final int CMD_BT = 0xE4;
    static final int CMD_KEY = 0xE6;
    static final int CMD_USB_GET_TAGS = 0xEB;

    /** The serial line of the built-in UART reader. */
    public interface Uart {
        /** sends one frame and returns the reader's reply frame, or null when none came */
        byte[] transfer(byte[] frame);

        /** a frame the reader sent on its own (continuous inventory), or null */
        byte[] poll();
    }

    /** the UART reader; null when the device has none */
    static volatile Uart uart;

    private static DeviceAPI single;

    public static synchronized DeviceAPI getInstance() {
        if (single == null) {
            single = new DeviceAPI();
        }
        return single;
    }

    // ---------------------------------------------------------------- frames

    static byte[] frame(int cmd, byte[] data) {
        int len = 8 + data.length;
        byte[] f = new byte[len];
        f[0] = (byte) 0xA5;
        f[1] = (byte) 0x5A;
        f[2] = (byte) (len >> 8);
        f[3] = (byte) len;
        f[4] = (byte) cmd;
        System.arraycopy(data, 0, f, 5, data.length);
        f[len - 3] = bcc(f, len);
        f[len - 2] = 0x0D;
        f[len - 1] = 0x0A;
        return f;
    }

    private static byte bcc(byte[] f, int len) {
        byte b = 0;
        for (int i = 2; i < len - 3; i++) {
            b ^= f[i];
        }
        return b;
    }

    /** DATA of a well-formed frame with command cmd, else null */
    static byte[] unframe(byte[] in, int inLen, int cmd) {
        if (in == null || inLen < 8 || inLen > in.length) {
            return null;
        }
        if ((in[0] & 0xFF) != 0xA5 || (in[1] & 0xFF) != 0x5A) {
            return null;
        }
        int len = ((in[2] & 0xFF) << 8) | (in[3] & 0xFF);
        if (len < 8 || len > inLen || (in[4] & 0xFF) != cmd) {
            return null;
        }
        if (in[len - 3] != bcc(in, len) || in[len - 2] != 0x0D || in[len - 1] != 0x0A) {
            return null;
        }
        return Arrays.copyOfRange(in, 5, len - 3);
    }

    private static byte[] envelope(int cmd, byte[] data) {
        byte[] f = frame(cmd, data);
        byte[] env = new byte[2 + f.length];
        env[1] = (byte) f.length;
        System.arraycopy(f, 0, env, 2, f.length);
        return env;
    }

    /** {status, n, payload[n]}; null for a bad frame or no status */
    private static byte[] statusAndPayload(byte[] in, int len, int cmd) {
        byte[] data = unframe(in, len, cmd + 1);
        if (data == null || data.length == 0) {
            return null;
        }
        if (data[0] != 0) {
            return new byte[]{data[0], 0};
        }
        byte[] out = new byte[data.length + 1];
        out[0] = 0;
        out[1] = (byte) (data.length - 1);
        System.arraycopy(data, 1, out, 2, data.length - 1);
        return out;
    }

    /** 0 = ok, the reader's status otherwise, -1 for a bad frame */
    private static int status(byte[] in, int len, int cmd) {
        byte[] data = unframe(in, len, cmd + 1);
        return data == null || data.length == 0 ? -1 : data[0] & 0xFF;
    }

    private static byte[] access(byte[] pwd, char fBank, int fPtr, int fCnt, byte[] filter) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(pwd, 0, 4);
        out.write(fBank);
        out.write(fPtr >> 8);
        out.write(fPtr);
        out.write(fCnt >> 8);
        out.write(fCnt);
        out.write(filter, 0, Math.min(filter.length, (fCnt + 7) / 8));
        return out.toByteArray();
    }

    private static byte[] concat(byte[] a, byte... b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    // ---------------------------------------------------------------- command builders

    public byte[] UHFInventorySingleSendData() {
        return envelope(CMD_INVENTORY_SINGLE, new byte[0]);
    }

    public byte[] UHFStopInventorySendData() {
        return envelope(CMD_STOP_INVENTORY, new byte[0]);
    }

    public byte[] UHFInventorySendData() {
        return envelope(CMD_START_INVENTORY, new byte[0]);
    }

    public byte[] UHFGetTagsDataSendData() {
        return envelope(CMD_GET_TAGS, new byte[0]);
    }

    public byte[] UHFReadDataSendData(byte[] pwd, char fBank, int fPtr, int fCnt, byte[] filter, char bank, int ptr, char cnt) {
        return envelope(CMD_READ, concat(access(pwd, fBank, fPtr, fCnt, filter),
                (byte) bank, (byte) (ptr >> 8), (byte) ptr, (byte) cnt));
    }

    public byte[] UHFWriteDataSendData(byte[] pwd, char fBank, int fPtr, int fCnt, byte[] filter, char bank, int ptr, char cnt, byte[] data) {
        byte[] head = concat(access(pwd, fBank, fPtr, fCnt, filter),
                (byte) bank, (byte) (ptr >> 8), (byte) ptr, (byte) cnt);
        return envelope(CMD_WRITE, concat(head, data));
    }

    public byte[] UHFLockTagSendData(byte[] pwd, char fBank, int fPtr, int fCnt, byte[] filter, byte[] lockCode) {
        return envelope(CMD_LOCK, concat(access(pwd, fBank, fPtr, fCnt, filter), lockCode));
    }

    public byte[] UHFKillTagSendData(byte[] pwd, char fBank, int fPtr, int fCnt, byte[] filter) {
        return envelope(CMD_KILL, access(pwd, fBank, fPtr, fCnt, filter));
    }

    public byte[] UHFGetPowerSendData() {
        return envelope(CMD_GET_POWER, new byte[0]);
    }

    public byte[] UHFSetPowerSendData(char save, char power) {
        return envelope(CMD_SET_POWER, new byte[]{(byte) save, (byte) power});
    }

    public byte[] UHFGetSoftwareVersionSendData() {
        return envelope(CMD_GET_VERSION, new byte[0]);
    }

    public byte[] UHFGetRegionSendData() {
        return envelope(CMD_GET_REGION, new byte[0]);
    }

    public byte[] UHFSetRegionSendData(char save, char region) {
        return envelope(CMD_SET_REGION, new byte[]{(byte) save, (byte) region});
    }

    public byte[] UHFGetTemperatureSendData() {
        return envelope(CMD_GET_TEMPERATURE, new byte[0]);
    }

    // ---------------------------------------------------------------- reply decoders

    public int UHFBTSetBeepRecvData(byte[] in, int len) {
        return status(in, len, CMD_BT);
    }

    /** the battery value, -1 on failure */
    public int UHFBTGetPowerValueRecvData(byte[] in, int len) {
        byte[] r = statusAndPayload(in, len, CMD_BT);
        return r == null || r[0] != 0 || r[1] < 1 ? -1 : r[2] & 0xFF;
    }

    /** the decoded barcode bytes, null on failure */
    public byte[] UHFBTOpen2DRecvData(byte[] in, int len) {
        byte[] r = statusAndPayload(in, len, CMD_BT);
        return r == null || r[0] != 0 ? null : Arrays.copyOfRange(r, 2, r.length);
    }

    public int UHFWriteDataRecvData(byte[] in, int len) {
        return status(in, len, CMD_WRITE);
    }

    public int UHFLockTagRecvData(byte[] in, int len) {
        return status(in, len, CMD_LOCK);
    }

    public int UHFKillTagRecvData(byte[] in, int len) {
        return status(in, len, CMD_KILL);
    }

    public int UHFSetPowerRecvData(byte[] in, int len) {
        return status(in, len, CMD_SET_POWER);
    }

    public int UHFStopInventoryRecvData(byte[] in, int len) {
        return status(in, len, CMD_STOP_INVENTORY);
    }

    public int UHFSetRegionRecvData(byte[] in, int len) {
        return status(in, len, CMD_SET_REGION);
    }

    /** {0, n, data[n]} */
    public byte[] UHFReadDataRecvData(byte[] in, int len) {
        return statusAndPayload(in, len, CMD_READ);
    }

    /** {0, 1, power} */
    public byte[] UHFGetPowerRecvData(byte[] in, int len) {
        return statusAndPayload(in, len, CMD_GET_POWER);
    }

    /** {0, 1, region} */
    public byte[] UHFGetRegionRecvData(byte[] in, int len) {
        return statusAndPayload(in, len, CMD_GET_REGION);
    }

    /** {0, n, ascii[n]} */
    public byte[] UHFGetSoftwareVersionRecvData(byte[] in, int len) {
        return statusAndPayload(in, len, CMD_GET_VERSION);
    }

    /** {0, hi, lo}: degrees Celsius x 100, big-endian */
    public byte[] UHFGetTemperatureRecvData(byte[] in, int len) {
        byte[] data = unframe(in, len, CMD_GET_TEMPERATURE + 1);
        if (data == null || data.length == 0) {
            return null;
        }
        return data[0] != 0 || data.length < 3 ? new byte[]{data[0], 0, 0} : Arrays.copyOf(data, 3);
    }

    /** {0, n, record[n]}: PC(2) EPC [TID 12] [USER] RSSI(2); a reader with no tag answers a status != 0 */
    public byte[] UHFInventorySingleRecvData(byte[] in, int len) {
        return statusAndPayload(in, len, CMD_INVENTORY_SINGLE);
    }

    /**
     * {0, n - 2, payload[n]}: the reader's tag-buffer payload ends with a 2-byte trailer that the
     * length leaves out. In EPC mode the payload is {count, len1, epc1, ...}; in EPC+TID+USER mode
     * the reader puts two reserved bytes before the count.
     */
    public byte[] UHFGetTagsDataRecvData(byte[] in, int len) {
        return tagList(statusAndPayload(in, len, CMD_GET_TAGS));
    }

    /** {0, L, count, len1, rec1, len2, rec2, ..., t1, t2}, L leaving out the 2-byte trailer */
    public byte[] UHFUSBGetTagsDataRecvData(byte[] in, int len) {
        return tagList(statusAndPayload(in, len, CMD_USB_GET_TAGS));
    }

    private static byte[] tagList(byte[] r) {
        if (r != null && r[0] == 0) {
            r[1] = (byte) Math.max(0, (r[1] & 0xFF) - 2);
        }
        return r;
    }

    // ---------------------------------------------------------------- built-in UART reader

    /**
     * Sets what the reader reports on an inventory: mode 3 = EPC plus the tamper alarm in USER
     * (from word address addr, len words), 0 = EPC only. 0 = ok.
     */
    public int UHFSetEPCUserMode(char mode, int addr, int len, int save) {
        byte[] reply = uartTransfer(frame(CMD_SET_EPC_USER_MODE,
                new byte[]{(byte) mode, (byte) (addr >> 8), (byte) addr, (byte) len, (byte) save}));
        return reply == null ? -1 : status(reply, reply.length, CMD_SET_EPC_USER_MODE);
    }

    /**
     * One inventory in EPC+USER mode. The reply DATA as chars: status, antenna count, k (PC+EPC
     * bytes), PC, EPC, u, USER[u], RSSI(2, big-endian), ANT(2, little-endian); null when nothing came.
     */
    public char[] UHFInventorySingleEPCTIDUSER() {
        byte[] reply = uartTransfer(frame(CMD_INVENTORY_EPC_TID_USER, new byte[0]));
        byte[] data = reply == null ? null : unframe(reply, reply.length, CMD_INVENTORY_EPC_TID_USER + 1);
        return data == null ? null : chars(data);
    }

    /** the next frame the reader sent on its own, as chars in buf (same layout); -1 = nothing */
    public int UHFGetReceived_EX2(char[] buf) {
        Uart u = uart;
        byte[] f = u == null ? null : u.poll();
        byte[] data = f == null ? null : unframe(f, f.length, CMD_INVENTORY_EPC_TID_USER + 1);
        if (data == null) {
            return -1;
        }
        int n = Math.min(buf.length, data.length);
        System.arraycopy(chars(data), 0, buf, 0, n);
        return n;
    }

    static byte[] uartTransfer(byte[] frame) {
        Uart u = uart;
        return u == null || frame == null ? null : u.transfer(frame);
    }

    private static char[] chars(byte[] data) {
        char[] c = new char[data.length];
        for (int i = 0; i < data.length; i++) {
            c[i] = (char) (data[i] & 0xFF);
        }
        return c;
    }
}
