/*
 * Builds command frames for a tag reader and decodes its replies, with a send-data builder and a
 * matching parse method for each operation. A few frames are fixed hex strings. Most come from
 * DeviceAPI native builders, whose output (a status byte, a length byte, then the payload) is
 * unwrapped by getSendData. Parse methods pass the raw reply to the matching DeviceAPI decoder and
 * read the same status/length layout. They return null, false or -1 on failure, and tag records go
 * through parserUhfTagBuff_EPC_TID_USER. One shared instance comes from getInstance; it keeps no
 * per-call state, so send and parse calls need no fixed order between operations.
 */
package com.rscja.deviceapi;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.IUHFProtocolParse;
import com.rscja.utility.StringUtility;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

public class UHFProtocolParse implements IUHFProtocolParse {

    /**
     * Lazily created by getInstance and shared by every caller after that.
     */
    private static UHFProtocolParse single = null;
    private String TAG = "DeviceAPI_UHF..Parse";
    private final boolean isDebug;

    protected UHFProtocolParse() {
        isDebug = false;
    }

    /**
     * Returns the same instance on every call after the first; because the method is synchronized,
     * the null check and the creation both run under the class lock.
     */
    public static synchronized UHFProtocolParse getInstance() {
        if (single == null) {
            synchronized (UHFProtocolParse.class) {
                if (single == null) {
                    single = new UHFProtocolParse();
                }
            }
        }
        return single;
    }

    /**
     * Protected hook returning the DeviceAPI singleton. Beep, barcode, battery, inventory start,
     * version, region and temperature go through this hook. Read, write, lock, kill, power, single
     * inventory, stop and tag reads call DeviceAPI.getInstance() directly, so an override reaches
     * only the first group.
     */
    protected DeviceAPI getDeviceAPI() {
        return DeviceAPI.getInstance();
    }

    @Override
    public byte[] getBeepSendData(boolean isOpen) {
        byte[] bs;
        // These frames are fixed hex strings rather than output of a native builder, so they skip
        // getSendData and are returned as decoded.
        if (isOpen) {
            String hexString = "A55A000AE40301EC0D0A";
            bs = StringUtility.hexString2Bytes(hexString);
        } else {
            String hexString = "A55A000AE40300ED0D0A";
            bs = StringUtility.hexString2Bytes(hexString);
        }

        return bs;
    }

    @Override
    public boolean parseBeepData(byte[] inData) {
        if (inData == null)
            return false;
        else {
            // True only when the native decoder returns 0; a null reply gives false without a
            // native call.
            return getDeviceAPI().UHFBTSetBeepRecvData(inData, inData.length) == 0;
        }
    }

    @Override
    public byte[] getScanBarcodeSendData() {
        String hexString = "A55A0009E402EF0D0A";
        return StringUtility.hexString2Bytes(hexString);
    }

    @Override
    public byte[] parseBarcodeData(byte[] inData) {

        if (inData == null)
            return null;
        else {
            // Returns whatever the native decoder yields, possibly null; no status or length
            // unwrapping is done here.
            return getDeviceAPI().UHFBTOpen2DRecvData(inData, inData.length);
        }
    }

    @Override
    public byte[] getBatterySendData() {
        String hexString = "A55A0009E401EC0D0A";
        return StringUtility.hexString2Bytes(hexString);
    }

    @Override
    public int parseBatteryData(byte[] inData) {

        if (inData == null) {
            return -1;
        } else {
            // -1 marks missing input; for non-null input the native return value is passed through
            // unchanged.
            return getDeviceAPI().UHFBTGetPowerValueRecvData(inData, inData.length);
        }

    }

    @Override
    public byte[] getWriteSendData(String accessPwd, int filterBank, int filterPtr, int filterCnt,
                                   String filterData, int bank, int ptr, int cnt, String writeData) {

        // All validation runs before any native call. The password must decode to exactly 4 bytes,
        // such as "00000000", and bank, ptr and cnt must be non-negative.
        byte[] uAccessPwd = StringUtility.hexString2Bytes(accessPwd);

        if (uAccessPwd == null || uAccessPwd.length != 4)
            throw new IllegalArgumentException("accessPwd illegal !");

        if (bank < 0 || ptr < 0 || cnt < 0)
            throw new IllegalArgumentException("bank or ptr or cnt error !");

        byte[] uDatabuf = StringUtility.hexString2Bytes(writeData);
        // Ceiling of cnt/8, and writeData must decode to at least that many bytes. Example: cnt 20
        // gives 2 + 1 = 3, so "AABB" (2 bytes) is rejected and "AABBCC" passes.
        int tempLen = cnt / 8 + (cnt % 8 == 0 ? 0 : 1);

        if (uDatabuf.length < tempLen) {
            throw new IllegalArgumentException("writeData cnt error!");
        }

        byte[] ufilterData;
        // filterCnt 0 turns filtering off: bank and pointer are forced to 1 and 0, and a one-byte
        // zero array is sent as filter data. filterData is never decoded in that case, so it may
        // be null.
        if (filterCnt == 0) {
            filterBank = 1;
            filterPtr = 0;
            ufilterData = new byte[1];
        } else {
            // A negative filterCnt falls into this branch and is rejected here.
            if (filterBank < 0 || filterPtr < 0 || filterCnt < 0)
                throw new IllegalArgumentException("filterBank or filterPtr or filterCnt error!");

            ufilterData = StringUtility.hexString2Bytes(filterData);

            if (ufilterData == null || ufilterData.length == 0)
                throw new IllegalArgumentException("filterCnt error !");

            // Same ceiling rule as for the write data: filterCnt 96 needs at least 12 bytes, and
            // filterCnt 4 needs 1.
            int tempLen1 = filterCnt / 8 + (filterCnt % 8 == 0 ? 0 : 1);

            if (ufilterData.length < tempLen1) {
                throw new IllegalArgumentException("filterCnt error 2!");
            }
        }

        // bank and cnt are narrowed to char, so only their low 16 bits reach the native builder.
        // getSendData then yields null whenever the builder reports a non-zero status.
        byte[] sendData = DeviceAPI.getInstance().UHFWriteDataSendData(uAccessPwd, (char) filterBank, filterPtr, filterCnt, ufilterData, (char) bank, ptr, (char) cnt,
                uDatabuf);

        return getSendData(sendData);
    }

    @Override
    public boolean parseWriteData(byte[] inData) {
        if (inData == null || inData.length == 0)
            throw new IllegalArgumentException("inData is null!");

        PrintLog(inData);

        // Success means only a zero return from the native decoder; empty input throws instead of
        // returning false.
        int result = DeviceAPI.getInstance().UHFWriteDataRecvData(inData, inData.length);

        return result == 0;
    }

    @Override
    public byte[] getReadSendData(String accessPwd, int filterBank, int filterPtr, int filterCnt, String filterData,
                                  int bank, int ptr, int cnt) {
        // Applies the same password, range and filter checks as getWriteSendData, minus the
        // write-data length check.
        byte[] uAccessPwd = StringUtility.hexString2Bytes(accessPwd);

        if (uAccessPwd == null || uAccessPwd.length != 4)
            throw new IllegalArgumentException("accessPwd illegal !");

        if (bank < 0 || ptr < 0 || cnt < 0)
            throw new IllegalArgumentException("bank or ptr or cnt error !");

        byte[] ufilterData;
        if (filterCnt == 0) {
            filterBank = 1;
            filterPtr = 0;
            ufilterData = new byte[1];
        } else {
            if (filterBank < 0 || filterPtr < 0 || filterCnt < 0)
                throw new IllegalArgumentException("filterBank or filterPtr or filterCnt error!");

            ufilterData = StringUtility.hexString2Bytes(filterData);
            if (ufilterData == null || ufilterData.length == 0)
                throw new IllegalArgumentException("filterData cannot be empty!");

            int tempLen = filterCnt / 8 + (filterCnt % 8 == 0 ? 0 : 1);

            if (ufilterData.length < tempLen) {
                throw new IllegalArgumentException("filterCnt error !");
            }
        }

        // Only bank and cnt are narrowed to char here; ptr and filterPtr go through as int.
        byte[] sendData = DeviceAPI.getInstance().UHFReadDataSendData(uAccessPwd, (char) filterBank, filterPtr, filterCnt, ufilterData, (char) bank, ptr, (char) cnt);

        return getSendData(sendData);
    }

    @Override
    public String parseReadData(byte[] inData) {
        if (inData == null || inData.length == 0)
            throw new IllegalArgumentException("inData is null!");

        byte[] data = DeviceAPI.getInstance().UHFReadDataRecvData(inData, inData.length);

        PrintLog(data);
        String s = null;
        // The decoded reply is a status byte, a length byte, then the payload. Only status 0
        // returns the payload as hex; anything else returns null. Example: {0, 2, 0x12, 0x34}
        // yields the hex of 0x12 0x34.
        if (data != null && data[0] == 0) {
            int len = data[1] & 0xFF;
            PrintLog("len=" + len);
            data = Arrays.copyOfRange(data, 2, 2 + len);
            s = StringUtility.bytes2HexString2(data, data.length);
        }
        return s;
    }

    @Override
    public byte[] getLockSendData(String accessPwd, int filterBank, int filterPtr, int filterCnt, String filterData,
                                  String lockCode) {
        byte[] uAccessPwd = StringUtility.hexString2Bytes(accessPwd);
        // lockCode must decode to exactly 3 bytes, which is what the six hex digits from
        // generateLockCode give.
        byte[] bCode = StringUtility.hexString2Bytes(lockCode);

        if (uAccessPwd == null || uAccessPwd.length != 4)
            throw new IllegalArgumentException("accessPwd illegal !");

        if (bCode == null || bCode.length != 3)
            throw new IllegalArgumentException("lockCode error !");

        byte[] ufilterData;
        if (filterCnt == 0) {
            filterBank = 1;
            filterPtr = 0;
            ufilterData = new byte[1];
        } else {
            if (filterBank < 0 || filterPtr < 0 || filterCnt < 0)
                throw new IllegalArgumentException("filterBank or filterPtr or filterCnt error!");

            ufilterData = StringUtility.hexString2Bytes(filterData);
            if (ufilterData == null || ufilterData.length == 0)
                throw new IllegalArgumentException("ufilterData cannot be empty!");

            int tempLen = filterCnt / 8 + (filterCnt % 8 == 0 ? 0 : 1);

            if (ufilterData.length < tempLen) {
                throw new IllegalArgumentException("filterCnt error !");
            }
        }

        // The lock code goes to the native builder as decoded, with no check of which bits are
        // set.
        byte[] sendData = DeviceAPI.getInstance().UHFLockTagSendData(uAccessPwd, (char) filterBank, filterPtr, filterCnt, ufilterData, bCode);

        return getSendData(sendData);
    }

    @Override
    public boolean parseLockData(byte[] inData) {
        if (inData == null || inData.length == 0)
            throw new IllegalArgumentException("inData is null!");

        // True only for a zero native result; null or empty input throws.
        int result = DeviceAPI.getInstance().UHFLockTagRecvData(inData, inData.length);

        return result == 0;
    }

    @Override
    public String generateLockCode(ArrayList<Integer> lockBank, int lockMode) {
        // A null or empty bank list is rejected before the mode is looked at.
        if (lockBank == null || lockBank.size() == 0)
            throw new IllegalArgumentException();

        int iCode = 0;
        // Only modes 16, 32, 48 and 64 pass; any other value throws. Mode 32 hits the inner
        // default branches, so each listed bank contributes only its mask bit.
        switch (lockMode) {
            case 16:
            case 32:
            case 48:
            case 64:
                // each bank sets its mask bit and, depending on the mode, its action bits
                for (Integer bank : lockBank) {
                    // Each accepted bank value has its own fixed mask bit: 16→0x80000, 32→0x20000,
                    // 48→0x8000, 64→0x2000, 80→0x800. Other values are skipped silently, and
                    // repeated banks change nothing because bits are only ORed in.
                    switch (bank) {
                        case 16:
                            switch (lockMode) {
                                case 16:
                                    iCode |= 0x200;
                                    break;
                                case 48:
                                    // Example: bank 16 in mode 48 gives 0x200 | 0x100 | 0x40000 |
                                    // 0x80000 = 0xC0300, which is returned as "0C0300".
                                    iCode |= 0x200 | 0x100 | (0x40000);
                                    break;
                                case 64:
                                    iCode |= 0x100 | (0x40000);
                                    break;
                                default:
                                    break;
                            }

                            iCode |= 0x80000;

                            break;
                        case 32:
                            switch (lockMode) {
                                case 16:
                                    iCode |= 0x80;
                                    break;
                                case 48:
                                    iCode |= 0x80 | 0x40 | (0x10000);
                                    break;
                                case 64:
                                    iCode |= 0x40 | (0x10000);
                                    break;
                                default:
                                    break;
                            }

                            iCode |= 0x20000;

                            break;
                        case 48:
                            switch (lockMode) {
                                case 16:
                                    iCode |= 0x20;
                                    break;
                                case 48:
                                    iCode |= 0x20 | 0x10 | (0x4000);
                                    break;
                                case 64:
                                    iCode |= 0x10 | (0x4000);
                                    break;
                                default:
                                    break;
                            }

                            iCode |= 0x8000;

                            break;
                        case 64:
                            switch (lockMode) {
                                case 16:
                                    iCode |= 0x8;
                                    break;
                                case 48:
                                    iCode |= 0x8 | 0x4 | (0x1000);
                                    break;
                                case 64:
                                    iCode |= 0x4 | (0x1000);
                                    break;
                                default:
                                    break;
                            }

                            iCode |= 0x2000;

                            break;
                        case 80:
                            switch (lockMode) {
                                case 16:
                                    iCode |= 0x2;
                                    break;
                                case 48:
                                    iCode |= 0x2 | 0x1 | (0x400);
                                    break;
                                case 64:
                                    iCode |= 0x1 | (0x400);
                                    break;
                                default:
                                    break;
                            }

                            iCode |= 0x800;

                            break;
                        default:
                            break;
                    }
                }
                break;

            default:
                throw new IllegalArgumentException();
        }

        // Every bit set above is below 0x100000, so the hex string has at most five digits and is
        // left-padded with zeros to six. For example, 0x20000 becomes "020000", and a list of only
        // unknown banks leaves iCode 0 and yields "000000".
        String zero = "000000";
        String hexCode = Integer.toHexString(iCode).toUpperCase();
        if (hexCode.length() != 6) {
            hexCode = zero.substring(hexCode.length()) + hexCode;
        }

        return hexCode;
    }

    @Override
    public byte[] getKillSendData(String accessPwd, int filterBank, int filterPtr, int filterCnt, String filterData) {
        // Same password and filter checks as the read, write and lock builders; kill takes no bank
        // or data argument.
        byte[] uAccessPwd = StringUtility.hexString2Bytes(accessPwd);

        if (uAccessPwd == null || uAccessPwd.length != 4)
            throw new IllegalArgumentException("accessPwd illegal !");

        byte[] ufilterData;
        if (filterCnt == 0) {
            filterBank = 1;
            filterPtr = 0;
            ufilterData = new byte[1];
        } else {
            if (filterBank < 0 || filterPtr < 0 || filterCnt < 0)
                throw new IllegalArgumentException("filterBank or filterPtr or filterCnt error!");

            ufilterData = StringUtility.hexString2Bytes(filterData);
            if (ufilterData == null || ufilterData.length == 0)
                throw new IllegalArgumentException("filterData cannot be empty!");

            int tempLen = filterCnt / 8 + (filterCnt % 8 == 0 ? 0 : 1);

            if (ufilterData.length < tempLen) {
                throw new IllegalArgumentException("filterCnt error !");
            }
        }

        // Only filterBank is narrowed to char; the result is unwrapped by getSendData like the
        // other builders.
        byte[] sendData = DeviceAPI.getInstance().UHFKillTagSendData(uAccessPwd, (char) filterBank, filterPtr, filterCnt, ufilterData);

        return getSendData(sendData);
    }

    @Override
    public boolean parseKillData(byte[] inData) {
        if (inData == null || inData.length == 0)
            throw new IllegalArgumentException("inData is null!");

        // True only for a zero native result.
        int result = DeviceAPI.getInstance().UHFKillTagRecvData(inData, inData.length);

        return result == 0;
    }

    @Override
    public byte[] getProtocolSendData() {
        return null;
    }

    @Override
    public boolean parseGetProtocolData(byte[] inData) {
        return false;
    }

    @Override
    public byte[] setProtocolSendData(int protocol) {
        return null;
    }

    @Override
    public boolean parseSetProtocolData(byte[] inData) {
        return false;
    }

    @Override
    public byte[] getPowerSendData() {
        // No arguments are checked; the native frame is unwrapped by getSendData, so a failed
        // build returns null.
        byte[] sendData = DeviceAPI.getInstance().UHFGetPowerSendData();

        return getSendData(sendData);
    }

    @Override
    public int parseGetPowerData(byte[] inData) {
        if (inData == null || inData.length == 0)
            throw new IllegalArgumentException();

        byte[] data = DeviceAPI.getInstance().UHFGetPowerRecvData(inData, inData.length);

        // Returns the third byte as 0..255 when status is 0 and at least three bytes came back,
        // otherwise -1.
        return (data == null || data.length <= 2 || data[0] != 0) ? -1 : data[2] & 0xFF;

    }

    @Override
    public byte[] setPowerSendData(int power) {
        // Accepts 1 to 30 inclusive; the save flag sent with it is fixed at 1.
        if (power < 1 || power > 30) {
            throw new IllegalArgumentException();
        }

        char saveFlag = 1;
        byte[] sendData = DeviceAPI.getInstance().UHFSetPowerSendData(saveFlag, (char) power);

        return getSendData(sendData);
    }

    @Override
    public boolean parseSetPowerData(byte[] inData) {
        if (inData == null || inData.length == 0)
            throw new IllegalArgumentException();

        return DeviceAPI.getInstance().UHFSetPowerRecvData(inData, inData.length) == 0;
    }

    @Override
    public byte[] getInventorySingleTagSendData() {
        // Built by the native builder and unwrapped like the other commands.
        byte[] sendData = DeviceAPI.getInstance().UHFInventorySingleSendData();

        return getSendData(sendData);
    }

    @Override
    public UHFTAGInfo parseInventorySingleTagData(byte[] inData) {
        if (inData == null || inData.length == 0)
            throw new IllegalArgumentException();
        byte[] data = DeviceAPI.getInstance().UHFInventorySingleRecvData(inData, inData.length);

        PrintLog(data);
        UHFTAGInfo info = null;
        // Status and length bytes are stripped and the payload is parsed as a single tag record; a
        // null reply or non-zero status yields null.
        if (data != null && data.length > 0 && data[0] == 0) {
            int len = data[1] & 0xFF;
            data = Arrays.copyOfRange(data, 2, 2 + len);
            info = parserUhfTagBuff_EPC_TID_USER(data);
        }

        return info;
    }

    @Override
    public byte[] getStopInventorySendData() {
        // Unwrapped the same way as the other builders; null when the builder's status is
        // non-zero.
        byte[] sendData = DeviceAPI.getInstance().UHFStopInventorySendData();

        return getSendData(sendData);
    }

    @Override
    public boolean parseStopInventoryData(byte[] inData) {
        if (inData == null || inData.length == 0)
            throw new IllegalArgumentException();

        // True only for a zero native result; empty input throws.
        return DeviceAPI.getInstance().UHFStopInventoryRecvData(inData, inData.length) == 0;
    }

    @Override
    public byte[] getReadTagSendData() {
        // Requests buffered tag data; its reply can be read by either parseReadTagData_EPC or
        // parseReadTagDataEPC_TID_USER.
        byte[] sendData = DeviceAPI.getInstance().UHFGetTagsDataSendData();

        return getSendData(sendData);
    }

    @Override
    public ArrayList<UHFTAGInfo> parseReadTagData_EPC(byte[] inData) {
        if (inData == null || inData.length == 0)
            throw new IllegalArgumentException();

        byte[] data = DeviceAPI.getInstance().UHFGetTagsDataRecvData(inData, inData.length);
        ArrayList<UHFTAGInfo> list = new ArrayList<UHFTAGInfo>();

        if (data != null) {
            // tag count at byte 2, then length-prefixed EPCs from byte 3 (hex offset 6)
            String strData = StringUtility.bytes2HexString2(data, data.length);
            // count comes from a signed byte, so values above 127 read as negative and the loop
            // does not run. Entries are one length byte followed by that many EPC bytes, walked in
            // hex characters at two per byte. Example: bytes x, y, 2, 02 AA BB, 01 CC yield EPCs
            // AABB and CC.
            int count = data[2];
            int begin = 6;

            for (int k = 0; k < count; k++) {
                UHFTAGInfo tag = new UHFTAGInfo();
                int end = begin + 2;
                // A truncated entry ends the loop and keeps the tags already parsed.
                if (end > strData.length()) {
                    break;
                }

                int epcLen = Integer.parseInt(strData.substring(begin, end), 16);
                begin = end;
                end = begin + epcLen * 2;
                if (end > strData.length()) {
                    break;
                }

                String epc = strData.substring(begin, end);
                tag.setEPC(epc);
                list.add(tag);
                begin = end;
            }
        }

        // An empty result is returned as null, never as an empty list.
        if (list.size() <= 0) {
            list = null;
        }

        return list;
    }

    @Override
    public ArrayList<UHFTAGInfo> parseReadTagDataEPC_TID_USER(byte[] inData) {
        if (inData == null || inData.length == 0)
            throw new IllegalArgumentException();

        byte[] data = DeviceAPI.getInstance().UHFGetTagsDataRecvData(inData, inData.length);
        PrintLog("parseReadTagDataEPC_TID_USER  data[0]" + (data != null ? String.valueOf(data[0]) : "null"));
        ArrayList<UHFTAGInfo> list = new ArrayList<UHFTAGInfo>();

        if (data != null && data[0] == 0) // data[0] == 0 success
        {
            // len is the payload length plus the two header bytes; the reply must be at least two
            // bytes longer than that, or null is returned.
            int len = (data[1] & 0xFF) + 2;
            PrintLog("parseReadTagDataEPC_TID_USER len:" + len);
            if (data.length < len + 2)
                return null;

            // Keeps only the payload, that is, indexes 2 to len - 1 of the reply.
            data = Arrays.copyOfRange(data, 2, len);

            PrintLog("parseReadTagDataEPC_TID_USER Data:");
            PrintLog(data, data.length);

            // Inside the payload, byte 2 is the record count and byte 3 is the first record's
            // length. Each record is a length byte followed by that many bytes, and the next
            // length byte sits right after it. Example: payload x, y, 2, 4, four record bytes, 3,
            // three record bytes gives two records.
            int epc_lenIndex = 3;
            int epc_startIndex = -1;
            int epc_endIndex = -1;

            int count = data[2];

            for (int k = 0; k < count; k++) {
                epc_startIndex = epc_lenIndex + 1;
                epc_endIndex = epc_startIndex + (data[epc_lenIndex] & 0xFF);

                // A record running past the payload stops parsing, and the records read so far are
                // kept.
                if (epc_endIndex > data.length) {
                    break;
                }

                byte[] epcBuff = Arrays.copyOfRange(data, epc_startIndex, epc_endIndex);

                // A zero length byte gives an empty record, which makes the parser throw and ends
                // the whole call with an exception.
                UHFTAGInfo info = parserUhfTagBuff_EPC_TID_USER(epcBuff);

                if (info != null) {
                    list.add(info);
                }

                epc_lenIndex = epc_endIndex;
                if (epc_lenIndex >= data.length) {
                    break;
                }
            }
        }

        if (list.size() <= 0) {
            list = null;
        }

        return list;
    }

    @Override
    public byte[] getStartInventoryTagSendData() {
        byte[] sendData = getDeviceAPI().UHFInventorySendData();
        return getSendData(sendData);
    }

    @Override
    public boolean parseStartInventoryTagData(byte[] inData) {
        // inData is ignored: the method waits 500 ms and returns true. An interrupt is printed and
        // it still returns true.
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public byte[] getVersionSendData() {
        byte[] sendData = getDeviceAPI().UHFGetSoftwareVersionSendData();
        return getSendData(sendData);
    }

    @Override
    public String parseVersionData(byte[] inData) {
        if (inData == null || inData.length == 0)
            throw new IllegalArgumentException();

        byte[] version = getDeviceAPI().UHFGetSoftwareVersionRecvData(inData, inData.length);
        String s = null;
        if (version != null) {
            if (version[0] == 0) {
                // The payload bytes after status and length are turned into text with the platform
                // default charset.
                byte[] arrs = Arrays.copyOfRange(version, 2, 2 + version[1]);
                s = new String(arrs);
            }
        }
        return s;
    }

    @Override
    public byte[] getFrequencyModeSendData() {
        byte[] sendData = getDeviceAPI().UHFGetRegionSendData();
        return getSendData(sendData);
    }

    @Override
    public byte[] setFrequencyModeSendData(int freMode) {
        // freMode is narrowed to char and sent with save flag 1; no range check is made here.
        char saveflag = 1;

        char region = (char) freMode;
        byte[] sendData = getDeviceAPI().UHFSetRegionSendData(saveflag, region);
        return getSendData(sendData);
    }

    @Override
    public byte parseGetFrequencyModeData(byte[] inData) {
        byte[] result = getDeviceAPI().UHFGetRegionRecvData(inData, inData.length);
        // Returns the region byte as a signed value, or -1 on a null reply or a non-zero status.
        return (result != null && result[0] == 0) ? result[2] : -1;
    }

    @Override
    public boolean parseSetFrequencyModeData(byte[] inData) {
        // True only for a zero native result.
        int result = getDeviceAPI().UHFSetRegionRecvData(inData, inData.length);

        return result == 0;
    }


    @Override
    public byte[] getTemperatureSendData() {
        byte[] sendData = getDeviceAPI().UHFGetTemperatureSendData();
        return getSendData(sendData);
    }

    @Override
    public int parseTemperatureRecvData(byte[] inData) {
        if (inData == null || inData.length == 0)
            throw new IllegalArgumentException();

        byte[] result = getDeviceAPI().UHFGetTemperatureRecvData(inData, inData.length);

        // Bytes 1 and 2 form a big-endian unsigned value, which is divided by 100 with integer
        // division. Example: 0x0B, 0xB8 is 3000 and gives 30; 0x0B, 0xE7 is 3047 and also gives
        // 30.
        return (result != null && result[0] == 0) ? Integer.valueOf(StringUtility.bytes2HexString2(new byte[]{result[1], result[2]}, 2), 16) / 100 : -1;
    }

    /**
     * Record layout: a 2-byte PC, then the EPC, an optional 12-byte TID, optional user data, and 2
     * RSSI bytes. The PC is read with the first byte as the low byte, and the EPC length is ((pc &
     * 0xff) >> 3) * 2 bytes. Example: PC bytes {0x30, 0x00} give pc 48, then 48 >> 3 = 6 words, so
     * the EPC is 12 bytes.
     */
    protected UHFTAGInfo parserUhfTagBuff_EPC_TID_USER(byte[] tagsBuff) {
        // Null or empty input throws rather than returning null, so callers that loop over records
        // end with an exception.
        if (tagsBuff == null || tagsBuff.length == 0) {
            throw new IllegalArgumentException();
        }

        UHFTAGInfo info = new UHFTAGInfo();

        int len = tagsBuff.length;

        byte[] pcBuff = Arrays.copyOfRange(tagsBuff, 0, 2);
        int pc = (pcBuff[0] & 0xff) | ((pcBuff[1] & 0xff) << 8);
        // The PC string keeps the two bytes in received order, even though the numeric pc reads
        // them low byte first.
        info.setPc(StringUtility.bytes2HexString2(pcBuff, pcBuff.length));

        int epclen = ((pc & 0xff) >> 3) * 2;
        byte[] epc = Arrays.copyOfRange(tagsBuff, 2, 2 + epclen);
        String strEPC = StringUtility.bytes2HexString2(epc, epc.length);
        info.setEPC(strEPC);

        byte[] rssi = null;
        byte[] ant_data = null;

        int uiiLen = 2 + epclen;
        // A TID is read when at least 12 bytes follow the EPC; shorter records are treated as EPC
        // plus an optional RSSI.
        if (len >= uiiLen + 12) {
            byte[] tidBuff = Arrays.copyOfRange(tagsBuff, uiiLen, uiiLen + 12);
            info.setTid(StringUtility.bytes2HexString2(tidBuff, tidBuff.length));

            // User data is taken only when at least 4 bytes remain after the TID, and the last 2
            // bytes are then RSSI. Example: a 12-byte EPC gives uiiLen 14. A 30-byte record has
            // user bytes 26..27 and RSSI 28..29. A 28-byte record has no user data and RSSI at
            // 26..27.
            if ((len - 3) > (uiiLen + 12)) {

                byte[] userBuff = Arrays.copyOfRange(tagsBuff, uiiLen + 12, len - 2);
                info.setUser(StringUtility.bytes2HexString2(userBuff, userBuff.length));

                if (len >= len - 2 + 2) {
                    rssi = Arrays.copyOfRange(tagsBuff, len - 2, len - 2 + 2);
                }
            } else {
                if (len >= uiiLen + 12 + 2) {
                    rssi = Arrays.copyOfRange(tagsBuff, uiiLen + 12, uiiLen + 12 + 2);
                }
            }
        } else {
            // Without a TID, RSSI is the two bytes right after the EPC when they exist; a record
            // ending at the EPC gets no RSSI.
            if (len >= uiiLen + 2) {
                rssi = Arrays.copyOfRange(tagsBuff, uiiLen, uiiLen + 2);
            }
        }

        if (rssi != null) {
            String strRssi = StringUtility.bytes2HexString2(rssi, rssi.length);

            // The RSSI bytes are read big-endian, subtracted from 0xFFFF and divided by 10.
            // Example: 0xFC18 is 64536, and 65535 - 64536 = 999 gives 99.9, stored as "-99.90".
            // Any result outside the open range 0..200 becomes "N/A".
            float dBm = (float) (0xFFFF - Integer.parseInt(strRssi, 16)) / 10;
            String strdBm = "N/A";
            if (dBm < 200 && dBm > 0) {
                DecimalFormat fnum = new DecimalFormat("##0.00");
                strdBm = "-" + fnum.format(dBm);
            }

            info.setRssi(strdBm);
        }

        if (ant_data != null) {
            String strAnt = "" + (ant_data[0] & 0xFF);
            info.setAnt(strAnt);
        }

        return info;
    }

    /**
     * Unwraps a native builder result laid out as status, length, payload. Only status 0 returns
     * the payload; any other status or a null input returns null. Example: {0, 3, a, b, c} returns
     * {a, b, c}. The length byte is read unsigned, so the payload can be up to 255 bytes.
     */
    public byte[] getSendData(byte[] sendData) {
        return (sendData != null && sendData[0] == 0) ? Arrays.copyOfRange(sendData, 2, 2 + (sendData[1] & 0xff)) : null;
    }

    /**
     * The logging hooks have empty bodies, so every PrintLog call in this class does nothing
     * unless a subclass overrides them.
     */
    protected void PrintLog(String msg) {
    }

    protected void PrintLog(byte[] hex) {
    }

    protected void PrintLog(byte[] hex, int len) {
    }
}
