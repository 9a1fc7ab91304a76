/*
 * Parses a UHF tag frame from the inherited data buffer into rfid, tid, serial and version hex
 * strings, then trims the buffer past the parsed frame. ProcessSoft.bAuthNewVersion_V1_4 picks one
 * of two layouts: a variable-length frame marked 559002, or a fixed 38-byte frame marked
 * 5590000026. A frame that is absent or not yet complete leaves data and the fields untouched.
 * Each parsed frame is checked with LRCAlgorithmSoft.LRC1. On a mismatch, an error string is
 * posted on the default EventBus, ProcessSoft.currentState becomes resetState and, in DebugMode,
 * the frame is appended to a file, while the fields keep their parsed values.
 */
package com.valletor.usrsimplebleassistent.rfidmoduleSoftMode.highfreqmodule;

import android.util.Log;

import com.valletor.usrsimplebleassistent.Utils.AppendFile;
import com.valletor.usrsimplebleassistent.rfidmoduleSoftMode.LRCAlgorithmSoft;
import com.valletor.usrsimplebleassistent.rfidmoduleSoftMode.ProcessSoft;
import com.valletor.usrsimplebleassistent.rfidmoduleSoftMode.common.RfidDataModelSoft;

import org.greenrobot.eventbus.EventBus;

public class SuperHighFreqRfidDataModelSoft extends RfidDataModelSoft{
    public String rfid = "";
    public String tid = "";
    public String serial = "";
    public String version = "";
    public String decreateData = "";


    public SuperHighFreqRfidDataModelSoft(String data)
    {
        this.data = data;
    }
    public SuperHighFreqRfidDataModelSoft(String data,String rfid,String tid,String serial,String version)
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

    @Override
    public String parse() {
        if (ProcessSoft.bAuthNewVersion_V1_4)  {
            String temp = "";
            String highFreqRfidTag = "559002";//长度为3个字节
            String subLenTag = "0000";//长度为2个字节
            int ntagHighFreqIndex = 0;//高频返回的模块信息位置
            // lastIndexOf picks the last marker in the buffer, so only that frame is parsed.
            if(data.lastIndexOf(highFreqRfidTag) == -1)
            {
                return data;
            }else
            {
                ntagHighFreqIndex = data.lastIndexOf(highFreqRfidTag);
                int nLenTotalStart = ntagHighFreqIndex + highFreqRfidTag.length();
                int nLenTotalEnd = nLenTotalStart + subLenTag.length();
                // The two bytes after 559002 give nLenTotal in bytes, which counts rfid, serial
                // and version but not the LRC.
                int nLenTotal = Integer.parseInt(data.substring(nLenTotalStart, nLenTotalEnd), 16);
                int nLenData = data.substring(nLenTotalEnd).length();
                //数据未接收完整；不足21字节的帧不是标签
                if (nLenData < (nLenTotal + 1) * 2 || nLenTotal < 21){
                    // The check needs (nLenTotal + 1) * 2 hex chars after the length field, the
                    // extra byte being the LRC; for example, nLenTotal 33 needs 68.
                    return data;
                }
                Log.i("epgis",data);
                //解析rfid,8字节序列号,13字节版本号
                int nRfidBeginPos = ntagHighFreqIndex + highFreqRfidTag.length() + subLenTag.length();
                // rfid takes what remains after the 8-byte serial and 13-byte version. For
                // example, nLenTotal 33 gives a 12-byte rfid (24 chars). A frame with nLenTotal
                // under 21 is returned untouched above.
                int nRfidEndPos = nRfidBeginPos + (nLenTotal - 21) * 2;//总长度减去8字节序列号和13字节版本号
                // Serial (8 bytes, 16 chars), version (13 bytes, 26 chars) and the LRC (2 chars)
                // follow rfid in that order; with nLenTotal 21, rfid is empty.
                int nSerialBeginPos = nRfidEndPos;
                int nSerialEndPos = nSerialBeginPos + 16;
                int nVersionBeginPos = nSerialEndPos;
                int nVersionEndPos = nVersionBeginPos + 26;
                int nLrcCheckBeginPos = nVersionEndPos;
                int nLrcCheckEndPos = nLrcCheckBeginPos + 2;
                rfid = data.substring(nRfidBeginPos, nRfidEndPos);
                serial = data.substring(nSerialBeginPos, nSerialEndPos);
                version = data.substring(nVersionBeginPos, nVersionEndPos);
                String lrc2 = data.substring(nLrcCheckBeginPos, nLrcCheckEndPos);
                // The LRC input starts after the 55 header byte and covers 9002, the length field
                // and every field up to the check byte.
                String lrcStr = data.substring(ntagHighFreqIndex+2, nLrcCheckBeginPos);
                temp = LRCAlgorithmSoft.LRC1(lrcStr);
                // A mismatch does not stop parsing: the fields stay assigned and the buffer is
                // still trimmed below.
                if (!temp.equalsIgnoreCase(lrc2)) {
                    {
                        if (ProcessSoft.DebugMode) {
                            String str = "SuperHighFreqRfidDataModelSoft.java CRC(code:003):" + data + "-verifyStr" + lrcStr + "-lrc2:" + lrc2 + "\r\n";
                            AppendFile.appendContent(str);
                        }
                        EventBus.getDefault().post("超高频标签信息CRC16校验失败(code:003)");
                        ProcessSoft.currentState = ProcessSoft.resetState;
                    }
                }
                //解析完毕之后，删除data中已解析的卡片信息
                data = data.substring(nLrcCheckBeginPos);
            }

        }else {
            // Older layout: the length is fixed at 0x26, which is 38 bytes, so the marker and the
            // length are matched together.
            String temp = "";
            String highFreqRfidTag = "559000";//长度为3个字节
            String subLenTag = "0026";//长度为2个字节
            int ntagHighFreqIndex = 0;//高频返回的模块信息位置
            if(data.lastIndexOf(highFreqRfidTag+subLenTag) == -1)
            {
                return data;
            }else
            {
                ntagHighFreqIndex = data.lastIndexOf(highFreqRfidTag+subLenTag);
                int nLenTotalStart = ntagHighFreqIndex + highFreqRfidTag.length();
                int nLenTotalEnd = nLenTotalStart + subLenTag.length();
                int nLenTotal = Integer.parseInt(data.substring(nLenTotalStart, nLenTotalEnd), 16);
                int nLenData = data.substring(nLenTotalEnd).length();
                // 38 payload bytes plus the LRC byte need 78 hex chars after the length field.
                if (nLenData < (nLenTotal + 1) * 2) {
                    return data;
                }
                Log.i("epgis",data);
                // The payload splits as 28 + 16 + 16 + 16 = 76 hex chars, which is 38 bytes.
                int nTidBeginPos = ntagHighFreqIndex + highFreqRfidTag.length() + subLenTag.length();
                int nTidEndPos = nTidBeginPos + 28;
                int nSerialBeginPos = nTidEndPos;
                int nSerialEndPos = nSerialBeginPos + 16;
                int nVersionBeginPos = nSerialEndPos;
                int nVersionEndPos = nVersionBeginPos + 16;
                int nRfidBeginPos = nVersionEndPos;
                int nRfidEndPos = nRfidBeginPos + 16;
                int nLrcCheckBeginPos = nRfidEndPos;
                int nLrcCheckEndPos = nLrcCheckBeginPos + 2;
                // Whatever the position names say, the first 14-byte field is stored in rfid and
                // the final 8-byte field in tid.
                rfid = data.substring(nTidBeginPos, nTidEndPos);
                serial = data.substring(nSerialBeginPos, nSerialEndPos);
                version = data.substring(nVersionBeginPos, nVersionEndPos);
                tid = data.substring(nRfidBeginPos, nRfidEndPos);
                String lrc2 = data.substring(nRfidEndPos, nRfidEndPos + 2);
                // As in the newer layout, the check covers everything from after the 55 up to the
                // LRC byte.
                String lrcStr = data.substring(ntagHighFreqIndex+2, nRfidEndPos);
                temp = LRCAlgorithmSoft.LRC1(lrcStr);
                if (!temp.equalsIgnoreCase(lrc2)) {
                    {
                        if (ProcessSoft.DebugMode) {
                            String str = "SuperHighFreqRfidDataModelSoft.java CRC(code:004):" + data + "-verifyStr" + lrcStr + "-lrc2:" + lrc2 + "\r\n";
                            AppendFile.appendContent(str);
                        }
                        EventBus.getDefault().post("超高频标签信息CRC16校验失败(code:004)");
                        ProcessSoft.currentState = ProcessSoft.resetState;
                    }
                }
                //解析完毕之后，删除data中已解析的卡片信息
                data = data.substring(nRfidEndPos);
            }
        }
        // Returns the trimmed buffer, or data unchanged when no complete frame was found.
        return data;
    }
}
