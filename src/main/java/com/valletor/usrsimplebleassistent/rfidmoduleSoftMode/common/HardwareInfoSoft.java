/*
 * Pulls a software and hardware version out of the hex-text reply kept in the inherited data
 * field. parse strips spaces, uses the last 559000 tag in the buffer and reads the four hex digits
 * after it as a byte count. When the payload has at least 16 hex characters, the first 8 become
 * SoftVersion and the next 8 become HardVersion.
 */
package com.valletor.usrsimplebleassistent.rfidmoduleSoftMode.common;

public class HardwareInfoSoft extends RfidDataModelSoft {

    public String SoftVersion = "", HardVersion = "";

    public HardwareInfoSoft(String data) {
        this.data = data;
    }

    public HardwareInfoSoft(String softVersion, String hardVersion) {
        super();
        SoftVersion = softVersion;
        HardVersion = hardVersion;
    }

    public HardwareInfoSoft(String data, String softVersion, String hardVersion) {
        super();
        this.data = data;
        SoftVersion = softVersion;
        HardVersion = hardVersion;
    }

    public String getSoftVersion() {
        return SoftVersion;
    }

    public void setSoftVersion(String softVersion) {
        SoftVersion = softVersion;
    }

    public String getHardVersion() {
        return HardVersion;
    }

    public void setHardVersion(String hardVersion) {
        HardVersion = hardVersion;
    }

    /*
    备注：
    data:
    559000，0014，53041505_30091f20
                      |        |
                软件版本号    硬件版本号
    */
    public String parse() {
        // 去除所有空格
        if (data == null || data.trim().equalsIgnoreCase(""))
            return "";
        data = data.replace(" ", "");

        String lowFreqRfidTag = "559000";
        String dataLen = "0000";

        //获取软硬件版本信息（取最后一帧）
        if (data != null && data.contains(lowFreqRfidTag)) {
            // When several frames are buffered, the earlier ones are ignored.
            int start = data.lastIndexOf(lowFreqRfidTag);
            int startIndex = start + lowFreqRfidTag.length();
            int endIndex = start + lowFreqRfidTag.length() + dataLen.length();
            String topDataLenHex = data.substring(startIndex, endIndex);
            int datalen = Integer.parseInt(topDataLenHex, 16);

            // The length counts bytes, so 0014 asks for 40 hex characters; the buffer must hold
            // all of them, or substring throws.
            String encryptData = data.substring(endIndex, endIndex + datalen * 2);
            if (encryptData.length() >= 8 + 8) {
                SoftVersion = encryptData.substring(0, 8);
                HardVersion = encryptData.substring(8, 8 + 8);
            }
        }
        // Always returns an empty string; the results live in the two fields.
        return "";
    }

}
