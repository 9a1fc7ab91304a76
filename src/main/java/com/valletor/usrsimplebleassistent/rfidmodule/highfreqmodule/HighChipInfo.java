/*
 * Holds chip details taken from a reader response and fills them in by parsing that response's hex
 * text. A constructor stores the raw text, and parse finds the first 9000 marker, reads a byte
 * length after it and splits the payload that follows into a serial and two key-version fields.
 */
package com.valletor.usrsimplebleassistent.rfidmodule.highfreqmodule;

import android.util.Log;

import com.valletor.usrsimplebleassistent.rfidmodule.common.RfidDataModel;

public class HighChipInfo extends RfidDataModel {

    public String serial = "";
    public String bytesMFKeyVersion = "";
    public String mFSFKeyVersion = "";

    public HighChipInfo(String data)
    {
        this.data = data;
    }

    public HighChipInfo(String data,String serial,String bytesMFKeyVersion,String mFSFKeyVersion)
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
        // Null or blank input returns an empty string and leaves every field untouched.
        if(data!=null&&!data.trim().equalsIgnoreCase(""))
        {
            Log.i("epgis","HighChipInfoSoft parse:"+data);
            // Spaces are stripped from the stored data itself, so later calls see the compacted
            // text.
            data = data.replace(" ","");

            String code = "9000";
            int index = 0;
            if(data!=null&&data.contains("9000")) {
                index = data.indexOf(code);
                int len = 0;
                int lenStartIndex = index + code.length();
                int lenEndIndex = lenStartIndex + "0000".length();
                // The four hex characters after 9000 give the payload length in bytes; fewer than
                // four remaining characters make substring throw.
                String dataLenHex = data.substring(lenStartIndex,lenEndIndex);//数据长度
                len = Integer.parseInt(dataLenHex,16);
                // Example: 90000010 followed by 32 hex characters gives len 16 and a 32-character
                // payload, split 16 / 2 / 14 below.
                String encryptData = data.substring(lenEndIndex,lenEndIndex+2*len);//加密数据
                // Shorter payloads leave the fields as they were; the space-stripped data is
                // returned either way.
                if(encryptData.length() >= 32)
                {
                    serial = encryptData.substring(0,16);
                    bytesMFKeyVersion = encryptData.substring(16,18);
                    mFSFKeyVersion = encryptData.substring(18,32);
                }

            }
            return data;
        }

        return "";
    }
}
