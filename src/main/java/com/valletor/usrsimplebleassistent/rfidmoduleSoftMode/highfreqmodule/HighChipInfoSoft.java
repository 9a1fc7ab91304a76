/*
 * Extracts a serial, a one-byte key version and a seven-byte key field, all as hex text, from a
 * reply held in the inherited data string. Either constructor sets data, and the four-argument one
 * also presets the three fields. parse overwrites those fields only when the reply carries at
 * least 16 payload bytes. It strips spaces, finds the status marker, and then reads the length
 * field and the payload that follow it.
 */
package com.valletor.usrsimplebleassistent.rfidmoduleSoftMode.highfreqmodule;

import android.util.Log;

import com.valletor.usrsimplebleassistent.rfidmoduleSoftMode.common.RfidDataModelSoft;

public class HighChipInfoSoft extends RfidDataModelSoft {
    public String serial = "";
    public String bytesMFKeyVersion = "";
    public String mFSFKeyVersion = "";

    public HighChipInfoSoft(String data)
    {
        this.data = data;
    }
    public HighChipInfoSoft(String data,String serial,String bytesMFKeyVersion,String mFSFKeyVersion)
    {
        this.data = data;
        this.serial = serial;
        this.bytesMFKeyVersion = bytesMFKeyVersion;
        this.mFSFKeyVersion = mFSFKeyVersion;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getBytesMFKeyVersion() {
        return bytesMFKeyVersion;
    }

    public void setBytesMFKeyVersion(String bytesMFKeyVersion) {
        this.bytesMFKeyVersion = bytesMFKeyVersion;
    }

    public String getmFSFKeyVersion() {
        return mFSFKeyVersion;
    }

    public void setmFSFKeyVersion(String mFSFKeyVersion) {
        this.mFSFKeyVersion = mFSFKeyVersion;
    }

    @Override
    public String parse() {
        // Null, empty or all-space input returns "" and leaves every field unchanged.
        if (data != null && !data.trim().equalsIgnoreCase("")) {
            Log.i("epgis", "HighChipInfoSoft parse:" + data);
            data = data.replace(" ", "");
            if (data != null) {
                if (data.contains("9000")) {
                    // The last "9000" is taken as the marker, and the next four hex chars are the
                    // payload length in bytes.
                    int index = data.lastIndexOf("9000");
                    int lenStart = index + "9000".length();
                    int lenEnd = lenStart + "0000".length();
                    int len = Integer.parseInt(data.substring(lenStart, lenEnd), 16);

                    // Example: "...9000" followed by "0010" gives len 16, so 32 hex chars of
                    // payload are cut. data must hold that many chars after the length field, or
                    // substring throws.
                    String encryptData = data.substring(lenEnd, lenEnd + len * 2);
                    //解析 8字节序列号，1字节授权密钥版本和 7字节首站密钥信息

                    if (encryptData.length() >= 32) {
                        // Offsets are in hex chars: 0-16 is the serial, 16-18 the key version and
                        // 18-32 the seven-byte key field. Any bytes past 16 are ignored.
                        serial = encryptData.substring(0, 16);
                        bytesMFKeyVersion = encryptData.substring(16, 18);
                        mFSFKeyVersion = encryptData.substring(18, 32);
                    }
                }
            }
        } else {
            return "";
        }
        // Returns data with spaces removed, including when no marker was found.
        return data;
    }
}
