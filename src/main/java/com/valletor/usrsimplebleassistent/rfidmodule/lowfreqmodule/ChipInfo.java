/*
 * Pulls a chip serial and version out of the hex-text reply held in the inherited data field.
 * parse strips spaces and finds the first 559000 tag. It reads the next four hex digits as a byte
 * count and takes that much payload. The first 16 hex characters of the payload become serial and
 * the next 16 become version.
 */
package com.valletor.usrsimplebleassistent.rfidmodule.lowfreqmodule;

import com.valletor.usrsimplebleassistent.rfidmodule.common.RfidDataModel;

public class ChipInfo extends RfidDataModel {

    /**
     * Both stay empty until parse finds a payload of at least 32 hex characters.
     */
    public String serial = "", version = "";

    public ChipInfo(String data) {
        this.data = data;
    }

    public ChipInfo(String serial, String version) {
        super();
        this.serial = serial;
        this.version = version;
    }

    public ChipInfo(String data, String serial, String version) {
        super();
        this.data = data;
        this.serial = serial;
        this.version = version;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * 备注：
     * data:
     * 559000，0014，A052302D1C6CFC782829C99522AFBEF3F5920CCE_558000001007207132880800
     *                   |                                    |
     *                 芯片序列号                               芯片版本号
     */
    public String parse() {
        // 去除所有空格
        if (data == null || data.trim().equalsIgnoreCase(""))
            return "";
        data = data.replace(" ", "");

        String lowFreqRfidTag = "559000";
        String dataLen = "0000";

        //获取低频标签信息
        if (data != null && data.contains(lowFreqRfidTag))
        {
            int start = data.indexOf(lowFreqRfidTag);
            int startIndex = start + lowFreqRfidTag.length();
            int endIndex = start + lowFreqRfidTag.length() + dataLen.length();
            String topDataLenHex = data.substring(startIndex, endIndex);
            // For the sample length 0014 this is 20 bytes, so 40 hex characters follow; all of
            // them must already be in data, or substring throws.
            int datalen = Integer.parseInt(topDataLenHex, 16);

            String encryptData = data.substring(endIndex, endIndex + datalen * 2);
            if (encryptData.length() >= 16 + 16) {
                serial = encryptData.substring(0, 16);
                version = encryptData.substring(16, 16 + 16);
            }
        }
        // The result is always empty; callers read serial and version from the fields.
        return "";
    }

}
