/*
 * Decodes one low-frequency tag frame from the hex text held in data. parse returns the buffer
 * untouched while the 5590010030 header is absent or while the payload and check byte have not all
 * arrived. Otherwise it fills the fields, compares the check byte with LRCAlgorithm.LRC1, cuts
 * data at the check byte and returns the rest.
 */
package com.valletor.usrsimplebleassistent.rfidmodule.lowfreqmodule;

import android.util.Log;

import com.valletor.usrsimplebleassistent.rfidmodule.LRCAlgorithm;
import com.valletor.usrsimplebleassistent.rfidmodule.common.RfidDataModel;

import org.greenrobot.eventbus.EventBus;

/**
 * Splits a 559001 frame with a 0x30-byte payload into EnData, Rand, EnData1, serial, version and a
 * check byte. A frame whose check byte does not match is consumed but leaves those fields empty.
 */
public class LowFreqRfidDataModel  extends RfidDataModel {
    /**
     * Hex slices of the last parsed frame; a failed check resets all five to empty.
     */
    public String EnData = "", Rand = "", EnData1 = "", serial = "", version = "";
    /**
     * Keeps the received check byte even after a failed check.
     */
    public String verify = "";
    public String decreateData = "";

    public LowFreqRfidDataModel(String data) {
        this.data = data;
    }

    public LowFreqRfidDataModel(String enData, String rand, String enData1) {
        super();
        EnData = enData;
        Rand = rand;
        EnData1 = enData1;
    }

    public LowFreqRfidDataModel(String data, String enData, String rand, String enData1) {
        super();
        this.data = data;
        EnData = enData;
        Rand = rand;
        EnData1 = enData1;
    }

    public String getEnData() {
        return EnData;
    }

    public void setEnData(String enData) {
        EnData = enData;
    }

    public String getRand() {
        return Rand;
    }

    public void setRand(String rand) {
        Rand = rand;
    }

    public String getEnData1() {
        return EnData1;
    }

    public void setEnData1(String enData1) {
        EnData1 = enData1;
    }

    public String getVerify() {
        return verify;
    }

    public void setVerify(String verify) {
        this.verify = verify;
    }

    public String getDecreateData() {
        return decreateData;
    }

    public void setDecreateData(String decreateData) {
        this.decreateData = decreateData;
    }

    @Override
    public String parse() {
        if (data == null || data.trim().equalsIgnoreCase(""))
            return "";

        String lowFreqRfidTag = "559001";
        String dataLen = "0030";
        String top = lowFreqRfidTag + dataLen;
        int start = data.indexOf(top);
        if (start == -1)
            return data;
        top = lowFreqRfidTag + dataLen;
        start = data.indexOf(top);
        String topDataLenHex = data.substring(start + lowFreqRfidTag.length(), start + lowFreqRfidTag.length() + dataLen.length());
        // The length digits here are always 0030, which is 48 bytes, so at least (48 + 1) * 2 = 98
        // hex characters must follow the header before parsing goes on.
        int datalen = Integer.parseInt(topDataLenHex, 16);
        // 数据不完整时等待后续数据
        if (data.substring(start + lowFreqRfidTag.length() + dataLen.length()).length() < (datalen + 1) * 2)
            return data;
        Log.i("epgis", data.toString());

        // EnData(32) + Rand(16) + EnData1(16) + 序列号(16) + 版本号(16) + 校验(2)
        EnData = data.substring(start + lowFreqRfidTag.length() + dataLen.length(), start + lowFreqRfidTag.length() + dataLen.length() + 64).substring(0, 32);
        // With the header at index 0, EnData spans characters 10 to 42, Rand 42 to 58, EnData1 58
        // to 74, serial 74 to 90, version 90 to 106, and the check byte 106 to 108.
        Rand = data.substring(start + lowFreqRfidTag.length() + dataLen.length(), start + lowFreqRfidTag.length() + dataLen.length() + 64).substring(32, 48);
        EnData1 = data.substring(start + lowFreqRfidTag.length() + dataLen.length(), start + lowFreqRfidTag.length() + dataLen.length() + 64).substring(48, 64);
        serial = data.substring(start + lowFreqRfidTag.length() + dataLen.length() + 64, start + lowFreqRfidTag.length() + dataLen.length() + 64 + 16);
        version = data.substring(start + lowFreqRfidTag.length() + dataLen.length() + 64 + 16, start + lowFreqRfidTag.length() + dataLen.length() + 64 + 16 + 16);
        verify = data.substring(start + lowFreqRfidTag.length() + dataLen.length() + 64 + 16 + 16, start + lowFreqRfidTag.length() + dataLen.length() + 64 + 16 + 16 + 2);

        // The check skips the leading 55 and ends with version, so for a header at index 0 it
        // covers characters 2 to 106.
        String check = LRCAlgorithm.LRC1(data.substring(start + 2, start + lowFreqRfidTag.length() + dataLen.length() + 64 + 16 + 16));
        if (!check.equalsIgnoreCase(verify)) {
            // The failure is posted as a plain String on the default EventBus.
            EventBus.getDefault().post("低频标签信息CRC16校验失败");
            EnData = Rand = EnData1 = serial = version = "";
        }
        // Dropping the header and payload keeps the next indexOf from matching this frame again.
        data = data.substring(start + lowFreqRfidTag.length() + dataLen.length() + 64 + 16 + 16);
        return data;
    }

}
