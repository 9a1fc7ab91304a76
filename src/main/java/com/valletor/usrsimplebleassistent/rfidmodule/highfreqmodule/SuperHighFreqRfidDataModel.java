/*
 * Parses one fixed-size tag frame out of a hex string, splitting it into rfid, serial, version and
 * tid fields and checking its LRC. parse searches for the 5590000026 header, checks that enough
 * text follows, slices the fields at fixed offsets, and returns the text from the end of tid
 * onward so the caller can go on with what remains. A failed LRC is reported on the default
 * EventBus as a string message.
 */
package com.valletor.usrsimplebleassistent.rfidmodule.highfreqmodule;

import android.util.Log;

import com.valletor.usrsimplebleassistent.rfidmodule.LRCAlgorithm;
import com.valletor.usrsimplebleassistent.rfidmodule.common.RfidDataModel;

import org.greenrobot.eventbus.EventBus;

public class SuperHighFreqRfidDataModel extends RfidDataModel {

    public String rfid = "";
    public String tid = "";
    public String serial = "";
    public String version = "";

    public String decreateData = "";


    public SuperHighFreqRfidDataModel(String data)
    {
        this.data = data;
    }

    public SuperHighFreqRfidDataModel(String data, String rfid, String tid, String serial,String version)
    {
        this.data = data;
        this.rfid = rfid;
        this.tid = tid;
        this.serial = serial;
        this.version = version;
    }

    public String getRfid() {
        return rfid;
    }

    public void setRfid(String rfid) {
        this.rfid = rfid;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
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

    public String getDecreateData() {
        return decreateData;
    }

    public void setDecreateData(String decreateData) {
        this.decreateData = decreateData;
    }

    /**
     * Needs 5590000026 somewhere in data. Without it, or if the frame is too short, data comes
     * back unchanged and the fields keep their old values. A frame whose LRC does not match is
     * consumed but leaves the fields empty. Null data throws.
     */
    @Override
    public String parse() {

        String rfidTag = "559000";
        String fixLen = "0026";
        int index = this.data.indexOf(rfidTag+fixLen);
        if(index == -1)
            return data;
        else
            index = this.data.indexOf(rfidTag+fixLen);

        int len = 0;
        int lenStartIndex = index + rfidTag.length();
        int lenEndIndex = lenStartIndex + fixLen.length();

        String dataLenHex = this.data.substring(lenStartIndex,lenEndIndex);//数据长度
        // The header's own length, 0x0026, is 38 bytes, matching the 14 + 8 + 8 + 8 bytes sliced
        // below.
        len = Integer.parseInt(dataLenHex,16);
        int leftDataLen = this.data.substring(lenEndIndex).length();//剩余数据的长度

        // Needs (38 + 1) * 2 = 78 hex characters after the length: 76 for the fields plus 2 for
        // the LRC byte.
        if(leftDataLen < (len+1)*2)
            return data;

        Log.i("epgis",this.data.toString());

        // Offsets in hex characters: rfid 28, serial 16, version 16, tid 16, then the
        // two-character LRC.
        int startRfid = index +  rfidTag.length() + fixLen.length();//rfid起始下标
        int endRfid = startRfid + 28;//rfid终点
        int startSerial = endRfid;
        int endSerial = startSerial + 16;
        int startversion = endSerial;
        int endversion = startversion + 16;
        int startTid = endversion;
        int endTid = startTid + 16;
        int startLRC2 = endTid;
        int endLRC2 = startLRC2 + 2;

        rfid = this.data.substring(startRfid,endRfid);
        serial = this.data.substring(startSerial,endSerial);
        version = this.data.substring(startversion,endversion);
        tid = this.data.substring(startTid,endTid);

        //LRC校验：55之后到tid末尾
        if(!LRCAlgorithm.LRC1(this.data.substring(index + 2, endTid)).equalsIgnoreCase(this.data.substring(startLRC2, endLRC2)))
        {
            EventBus.getDefault().post("超高频标签信息CRC16校验失败");
            rfid = tid = serial = version = "";
        }

        // Text before the header is dropped; the returned remainder starts with the LRC characters
        // and any data after them.
        data = this.data.substring(endTid);
        return data;
    }
}
