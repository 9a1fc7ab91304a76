/*
 * Cuts one low-frequency tag reply out of a buffered hex string and splits it into named fields.
 * parse finds the last header 559001 plus a length field and waits until the whole frame has
 * arrived. It then copies fixed-width slices into EnData, serial and version (and, in the older
 * layout, Rand and EnData1), checks an LRC over the frame and keeps only the text after the frame
 * in the inherited data field. A static flag in ProcessSoft picks which layout is read. The other
 * public strings are plain holders with getters and setters.
 */
package com.valletor.usrsimplebleassistent.rfidmoduleSoftMode.lowfreqmodule;

import android.util.Log;

import com.valletor.usrsimplebleassistent.Utils.AppendFile;
import com.valletor.usrsimplebleassistent.rfidmoduleSoftMode.LRCAlgorithmSoft;
import com.valletor.usrsimplebleassistent.rfidmoduleSoftMode.ProcessSoft;
import com.valletor.usrsimplebleassistent.rfidmoduleSoftMode.common.RfidDataModelSoft;

import java.io.Serializable;

import org.greenrobot.eventbus.EventBus;

public class LowFreqRfidDataModelSoft extends RfidDataModelSoft implements Serializable {

    public String EnData = "";
    public String Rand = "";
    public String EnData1 = "";

    public String serial = "";
    public String version = "";
    public String verify = "";

    public String decreateData = "";

    public String szenRand = "";
    public String szTime = "";
    public String szPu = "";
    public String szSign = "";
    public String szserverSignInfor = "";
    public String szsessionKey = "";


    /**
     * Takes the raw buffered hex text; parse then fills the fields from it.
     */
    public LowFreqRfidDataModelSoft(String data) {
        this.data = data;
    }

    public LowFreqRfidDataModelSoft(String EnData,
                                    String Rand,
                                    String EnData1) {
        this.EnData = EnData;
        this.Rand = Rand;
        this.EnData1 = EnData1;
    }

    public LowFreqRfidDataModelSoft(String data,
                                    String EnData,
                                    String Rand,
                                    String EnData1) {
        this.data = data;
        this.EnData = EnData;
        this.Rand = Rand;
        this.EnData1 = EnData1;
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

    public String getSzenRand() {
        return szenRand;
    }

    public void setSzenRand(String szenRand) {
        this.szenRand = szenRand;
    }

    public String getSzTime() {
        return szTime;
    }

    public void setSzTime(String szTime) {
        this.szTime = szTime;
    }

    public String getSzPu() {
        return szPu;
    }

    public void setSzPu(String szPu) {
        this.szPu = szPu;
    }

    public String getSzSign() {
        return szSign;
    }

    public void setSzSign(String szSign) {
        this.szSign = szSign;
    }

    public String getSzserverSignInfor() {
        return szserverSignInfor;
    }

    public void setSzserverSignInfor(String szserverSignInfor) {
        this.szserverSignInfor = szserverSignInfor;
    }

    public String getSzsessionKey() {
        return szsessionKey;
    }

    public void setSzsessionKey(String szsessionKey) {
        this.szsessionKey = szsessionKey;
    }

    @Override
    public String parse() {

        // Null, empty or blank input yields empty and leaves every field as it was.
        if (data == null || data.trim().equalsIgnoreCase("")) {
            return "";
        }

        if (true == ProcessSoft.bAuthNewVersion_V1_4) {

            // 外部模块 以559001开头
            String szQueryHead = "559001";
            String szQueryLen = "0025";

            String szQueryHeadlenStr = szQueryHead + szQueryLen;
            // lastIndexOf takes the newest frame, so any earlier text, including older complete
            // frames, is dropped when the data is trimmed below.
            int QueryStartIndex = this.data.lastIndexOf(szQueryHeadlenStr);

            if (-1 == QueryStartIndex) {

                // No header yet: the buffer comes back unchanged so more bytes can be appended and
                // parse retried.
                return this.data;
            }
            int HeadIndex = this.data.lastIndexOf(szQueryHeadlenStr);//找到开头


            int szlenBeginIndex = HeadIndex + szQueryHead.length();
            int szlenEndIndex = szlenBeginIndex + szQueryLen.length();

            String szLen = this.data.substring(szlenBeginIndex, szlenEndIndex);
            // The length is hex: 0025 here is 37 and 0030 in the other layout is 48.
            int len = Integer.parseInt(szLen, 16);//返回的数据的这一部分的数据的长度

            String szfilter = this.data.substring(szlenEndIndex);
            int len1 = szfilter.length();
            // The remainder must hold (len + 1) * 2 characters, 76 for length 37, which equals 32
            // + 16 + 26 + 2, the slices read below. An incomplete frame returns the buffer
            // untouched instead of reading past its end.
            if (len1 < (len + 1) * 2)//判断消息长度是否完整
            {
                return this.data;
            }

            Log.i("epgis", this.data);

            int ScenRandBeginIndex = HeadIndex + szQueryHead.length() + szQueryLen.length();
            // Layout after the length field: 32 characters of EnData, 16 of serial, 26 of version,
            // then a 2-character check value.
            int ScenRandEndIndex = ScenRandBeginIndex + 32;
            
            int SignBeginIndex = ScenRandEndIndex;
            int SignEndIndex = SignBeginIndex + 16;

            int VersionBeginIndex = SignEndIndex;
            int VersionEndIndex = VersionBeginIndex + 26;

            int VeryfyBeginIndex = VersionEndIndex;
            int VeryfyEndIndex = VeryfyBeginIndex + 2;

            EnData = this.data.substring(ScenRandBeginIndex, ScenRandEndIndex);
            serial = this.data.substring(SignBeginIndex, SignEndIndex);
            version = this.data.substring(VersionBeginIndex, VersionEndIndex);

            // The checked span starts two characters past the header, skipping its leading 55, and
            // runs through version, excluding the check value itself.
            String verifyStr = this.data.substring(HeadIndex + 2, VersionEndIndex);
            String szVeryfyStr = this.data.substring(VeryfyBeginIndex, VeryfyEndIndex);

            // A mismatch is only reported, through a debug file entry and an EventBus text
            // message; the fields stay filled and the frame is still consumed.
            if (false == LRCAlgorithmSoft.LRC1(verifyStr).equalsIgnoreCase(szVeryfyStr)) {
                if (ProcessSoft.DebugMode) {
                    AppendFile.appendContent("LowFreqRfidDataModelSoft.java CRC(code:001):" + this.data + "-verifyStr" + verifyStr + "-lrc2:" + szVeryfyStr + "\r\n");
                }
                EventBus.getDefault().post("低频标签信息CRC16校验失败(code:001)");
            }

            // Drops the frame and everything before it, leaving any trailing bytes for the next
            // parse; the same remainder is returned.
            this.data = this.data.substring(VeryfyEndIndex);

            return this.data;
        } else {
            // 外部模块 以559001开头
            String szQueryHead = "559001";
            // In the older layout the length field 0030 is 48, so (48 + 1) * 2 = 98 characters
            // must follow: 64 + 16 + 16 + 2.
            String szQueryLen = "0030";

            String szQueryHeadlenStr = szQueryHead + szQueryLen;
            int QueryStartIndex = this.data.lastIndexOf(szQueryHeadlenStr);

            if (-1 == QueryStartIndex) {

                return this.data;
            }
            int HeadIndex = this.data.lastIndexOf(szQueryHeadlenStr);//找到开头
            int szlenBeginIndex = HeadIndex + szQueryHead.length();
            int szlenEndIndex = szlenBeginIndex + szQueryLen.length();

            String szLen = this.data.substring(szlenBeginIndex, szlenEndIndex);
            int len = Integer.parseInt(szLen, 16);//返回的数据的这一部分的数据的长度

            String szfilter = this.data.substring(szlenEndIndex);
            int len1 = szfilter.length();
            if (len1 < (len + 1) * 2)//判断消息长度是否完整
            {
                return this.data;
            }

            Log.i("epgis", this.data);

            int EnDataBeginIndex = HeadIndex + szQueryHead.length() + szQueryLen.length();
            int EnDataEndIndex = EnDataBeginIndex + 64;

            int SerialBeginIndex = EnDataEndIndex;
            int SerialEndIndex = SerialBeginIndex + 16;

            int VersionBeginIndex = SerialEndIndex;
            int VersionEndIndex = VersionBeginIndex + 16;

            int VeryfyBeginIndex = VersionEndIndex;
            int VeryfyEndIndex = VeryfyBeginIndex + 2;

            // The 64-character block splits into EnData (0 to 32), Rand (32 to 48) and EnData1 (48
            // to 64); the other branch leaves Rand and EnData1 as they were.
            EnData = this.data.substring(EnDataBeginIndex, EnDataEndIndex).substring(0, 32);
            Rand = this.data.substring(EnDataBeginIndex, EnDataEndIndex).substring(32, 48);
            EnData1 = this.data.substring(EnDataBeginIndex, EnDataEndIndex).substring(48, 64);
            serial = this.data.substring(SerialBeginIndex, SerialEndIndex);
            version = this.data.substring(VersionBeginIndex, VersionEndIndex);

            String verifyStr = this.data.substring(HeadIndex + 2, VersionEndIndex);
            String szVeryfyStr = this.data.substring(VeryfyBeginIndex, VeryfyEndIndex);


            // Same check as the other layout, with its own error code in the report.
            if (false == LRCAlgorithmSoft.LRC1(verifyStr).equalsIgnoreCase(szVeryfyStr)) {
                if (ProcessSoft.DebugMode) {
                    AppendFile.appendContent("LowFreqRfidDataModelSoft.java CRC(code:002):" + this.data + "-verifyStr" + verifyStr + "-lrc2:" + szVeryfyStr + "\r\n");
                }
                EventBus.getDefault().post("低频标签信息CRC16校验失败(code:002)");
            }

            this.data = this.data.substring(VeryfyEndIndex);

            return this.data;
        }


    }
}
