package com.valletor.usrsimplebleassistent.rfidmoduleSoftMode.lowfreqmodule;

import com.valletor.usrsimplebleassistent.rfidmoduleSoftMode.common.RfidDataModelSoft;

/**
 * 芯片信息：从“559000”应答中解析序列号和版本
 */

public class ChipInfoSoft extends RfidDataModelSoft {



    public String serial = "";// 8 byte
    public String version = "";


    public ChipInfoSoft(String data) {
        this.data = data;
    }

    public ChipInfoSoft(String serial, String version) {
        this.serial = serial;
        this.version = version;
    }

    public ChipInfoSoft(String data, String serial, String version) {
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
     * Fills serial and version from the last 559000 reply and always returns an empty string. A
     * length field of 0x15 (21 bytes, 42 hex chars) gives a 16-char serial and a 26-char version.
     * A payload under 42 chars (as declared or as received so far), or missing length digits, leave
     * both unchanged.
     */
    @Override
    public String parse() {
        // 去除空格
        if (data == null || data.trim().equalsIgnoreCase("")) {
            return "";
        }
        data = data.replace(" ", "");


        if (data != null && data.contains("559000")) {
            // lastIndexOf picks the newest reply when several are buffered. The four hex digits
            // after the tag give the payload length in bytes.
            int index = data.lastIndexOf("559000");
            int lenStart = index + "559000".length();
            int lenEnd = "559000".length() + index + "0000".length();
            if (lenEnd > data.length()) {
                return "";
            }

            int len = Integer.parseInt(data.substring(lenStart, lenEnd), 16);


            String encryptData = data.substring(lenEnd, Math.min(lenEnd + len * 2, data.length()));
            if (encryptData.length() >= 42) {
                serial = encryptData.substring(0, 16);
                version = encryptData.substring(16, 42);
            }
        }
        return "";
    }

}
