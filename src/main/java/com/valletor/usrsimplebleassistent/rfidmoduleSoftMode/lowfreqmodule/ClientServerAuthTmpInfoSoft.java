/*
 * Holds, in static fields shared across the whole process, the values one client-server
 * authentication run passes from step to step, and parses three kinds of module reply into them.
 * init() sets every field back to an empty string. Each nested parser wraps a StringBuffer of
 * received hex text and finds the last frame that starts with 559000 plus its own fixed length
 * field. On success the parser replaces its own buffer field with a new StringBuffer, so the
 * caller must read that field back, because the StringBuffer passed in is never changed. A false
 * return that leaves the buffer as it was means the frame is missing or not yet fully received.
 */
package com.valletor.usrsimplebleassistent.rfidmoduleSoftMode.lowfreqmodule;

import android.util.Log;

import com.valletor.usrsimplebleassistent.rfidmoduleSoftMode.LRCAlgorithmSoft;
import com.valletor.usrsimplebleassistent.rfidmoduleSoftMode.ProcessSoft;

import org.greenrobot.eventbus.EventBus;

/**
 * 临时缓存，用于前后读取数据使用
 */

public class ClientServerAuthTmpInfoSoft {
    // 1、随机数
    public static String mRand = "";// 8byte
    // 2、原始通信数据
    public static String Lc = "";
    /**
     * ObtainPuAndSignA1 fills V1, V2, T, CardID and EnR1 from fixed offsets. Each byte count in
     * the trailing comments stands for twice as many hex characters.
     */
    public static String V1 = "";// 4byte
    public static String V2 = "";// 4byte
    public static String T = "";// 7byte
    public static String CardID = "";// 8byte
    public static String EnR1 = "";// 16byte
    // 3、加密秘钥 PublicKey
    public static String Pu = "";
    /**
     * Pu and SignA1 are each 64 bytes, which is 128 hex characters, in the reply that
     * ObtainPuAndSignA1 cuts up.
     */
    public static String SignA1 = "";
    // 4、随机数R的密文
    public static String EnR = "";

    //  调用初始化
    public static void init() {
        // 1、随机数
        mRand = "";// 8byte
        // 2、原始通信数据
        Lc = "";
        V1 = "";// 4byte
        V2 = "";// 4byte
        T = "";// 7byte
        CardID = "";// 8byte
        EnR1 = "";// 16byte
        // 3、加密秘钥 PublicKey
        Pu = "";
        SignA1 = "";
        // 4、随机数R的密文
        EnR = "";
    }


    /**
     * Pulls the module's 8-byte random number out of received hex text and stores it in mRand.
     */
    public static class ObtainRand {
        public StringBuffer buffer;

        public ObtainRand(StringBuffer data) {
            this.buffer = data;
        }

        public boolean parse() {
            String Tag = "559000";
            String LenTag = "0008";
            // The search string includes the length field, so only a frame that declares exactly 8
            // bytes can match. lastIndexOf picks the newest such frame when the buffer holds
            // several replies.
            int start = buffer.toString().lastIndexOf(Tag + LenTag);
            boolean result;
            if (start == -1) {// 没找到
                result = false;
            } else {
                int dataLenStart = start + Tag.length();
                int dataLenEnd = Tag.length() + start + "0000".length();

                // The length is the four hex digits right after 559000, read in base 16. Because
                // of the matched tag it comes out as 8 here.
                int dataLen = Integer.parseInt(buffer.toString().substring(dataLenStart, dataLenEnd), 16);

                if (dataLen == 1) {
                    // 该数据是异常结果集合，需要处理下
                    String code = buffer.substring(dataLenEnd, dataLenEnd + 2);
                    if (null != code && code.equalsIgnoreCase("00")) {
                        //      成功
                        buffer = new StringBuffer(buffer.substring(dataLenEnd));
                        result = true;
                    } else {
                        // 失败
                        buffer = new StringBuffer(buffer.substring(dataLenEnd));
                        result = false;
                    }
                } else {
                    int len = buffer.toString().substring(start + Tag.length()).length();
                    // len is measured from just after the tag, so it includes the 4 length digits.
                    // The frame needs its payload plus one LRC byte: (8+1)*2+4 = 22 characters. If
                    // fewer have arrived, the method returns false and leaves the buffer alone, so
                    // the caller can append more text and call parse again.
                    if (len >= (dataLen + 1) * 2 + "0000".length()) {// 可以成功解析
                        int dataStart = Tag.length() + start + "0000".length();
                        int dataEnd = dataStart + (dataLen) * 2;
                        // The 8-byte random number is 16 hex characters taken right after the
                        // length field.
                        String rand = buffer.substring(dataStart, dataEnd);
                        String lrc2 = buffer.substring(dataEnd, dataEnd + 2);

                        ClientServerAuthTmpInfoSoft.mRand = rand;
                        // Drops everything up to the end of the payload. The LRC byte and any
                        // later text stay in the new buffer.
                        buffer = new StringBuffer(buffer.substring(dataEnd));
                        result = true;


                    } else {
                        result = false;
                    }
                }
            }

            return result;
        }

    }

    /**
     * 获取服务器返回 Puk,SignA1
     */
    public static class ObtainPuAndSignA1 {
        public StringBuffer buffer;

        public ObtainPuAndSignA1(StringBuffer data) {
            this.buffer = data;
        }

        public boolean parse() {
            String Tag = "559000";
            String LenTag = "00A7";
            // 00A7 is 167 bytes, or 334 hex characters. That is exactly the sum of the fields cut
            // out below: 16+32+8+8+14+128+128.
            int start = buffer.toString().lastIndexOf(Tag + LenTag);
            boolean result;
            if (start == -1) {// 没找到
                result = false;
            } else {
                int dataLenStart = start + Tag.length();
                int dataLenEnd = Tag.length() + start + "0000".length();

                int dataLen = Integer.parseInt(buffer.toString().substring(dataLenStart, dataLenEnd), 16);

                if (dataLen == 1) {
                    // 该数据是异常结果集合，需要处理下
                    String code = buffer.substring(dataLenEnd, dataLenEnd + 2);
                    if (null != code && code.equalsIgnoreCase("00")) {
                        //      成功
                        buffer = new StringBuffer(buffer.substring(dataLenEnd));
                        result = true;
                    } else {
                        // 失败
                        ProcessSoft.currentState = ProcessSoft.resetState;
                        buffer = new StringBuffer(buffer.substring(dataLenEnd));
                        result = false;
                    }
                } else {
                    int len = buffer.toString().substring(start + Tag.length()).length();
                    // The frame is complete once (167+1)*2+4 = 340 characters follow the tag.
                    if (len >= (dataLen + 1) * 2 + "0000".length()) {// 可以成功解析
                        int dataStart = Tag.length() + start + "0000".length();
                        int dataEnd = dataStart + (dataLen) * 2;
                        String Data1 = buffer.substring(dataStart, dataEnd);
                        String lrc2 = buffer.substring(dataEnd, dataEnd + 2);

                        // 8byte    CardID
                        int CardIDStart = 0;
                        int CardIDEnd = CardIDStart + 16;
                        // Offsets run back to back from the start of the payload. Each field's end
                        // is the next field's start.
                        ClientServerAuthTmpInfoSoft.CardID = Data1.substring(CardIDStart, CardIDEnd);

                        // 16byte EnR1
                        int EnR1Start = CardIDEnd;
                        int EnR1End = EnR1Start + 32;
                        ClientServerAuthTmpInfoSoft.EnR1 = Data1.substring(EnR1Start, EnR1End);


                        // 4byte    V1
                        int V1Start = EnR1End;
                        int V1End = V1Start + 8;
                        ClientServerAuthTmpInfoSoft.V1 = Data1.substring(V1Start, V1End);


                        // 4byte    V2
                        int V2Start = V1End;
                        int V2End = V2Start + 8;
                        ClientServerAuthTmpInfoSoft.V2 = Data1.substring(V2Start, V2End);


                        // 7byte    T
                        int TStart = V2End;
                        int TEnd = TStart + 14;
                        ClientServerAuthTmpInfoSoft.T = Data1.substring(TStart, TEnd);


                        // 64byte   Pu
                        int PuStart = TEnd;
                        int PuEnd = PuStart + 128;
                        ClientServerAuthTmpInfoSoft.Pu = Data1.substring(PuStart, PuEnd);


                        // 64byte   SignA1
                        int SignA1Start = PuEnd;
                        int SignA1End = SignA1Start + 128;
                        ClientServerAuthTmpInfoSoft.SignA1 = Data1.substring(SignA1Start, SignA1End);


                        // 校验crc
                        String verifyLrc = LRCAlgorithmSoft.LRC2(buffer.substring(start + 2, start + 2 + "900000A7".length() + dataLen * 2));
                        if (verifyLrc.equalsIgnoreCase(lrc2)) {
                            //      成功
                            buffer = new StringBuffer(buffer.substring(dataEnd));
                            result = true;
                        } else {
                            // 校验异常
                            String msg = "软加密模式-->接收到探测器设备身份认证信息，CRC校验失败！";
                            Log.i("epgis", msg);
                            EventBus.getDefault().post(msg);

                            // On a mismatch the code logs the message and posts it as a String
                            // event on the default EventBus. It then sets the process state to
                            // resetState and drops the frame from the buffer, so a later parse
                            // call does not read the same frame again.
                            ProcessSoft.currentState = ProcessSoft.resetState;
                            buffer = new StringBuffer(buffer.substring(dataEnd));
                            result = false;
                        }


                    } else {
                        result = false;
                    }
                }
            }

            return result;
        }


    }

    /**
     * 获取模块返回的Enr
     */
    public static class ObtainEnr {

        public StringBuffer buffer;

        public ObtainEnr(StringBuffer data) {
            this.buffer = data;
        }

        public boolean parse() {
            String Tag = "559000";
            String LenTag = "0020";
            // 0020 declares 32 bytes, which is 64 hex characters of EnR. The frame is complete
            // once (32+1)*2+4 = 72 characters follow the tag.
            int start = buffer.toString().lastIndexOf(Tag + LenTag);
            boolean result = false;
            if (start == -1) {// 没找到
                result = false;
            } else {
                int dataLenStart = start + Tag.length();
                int dataLenEnd = Tag.length() + start + "0000".length();

                int dataLen = Integer.parseInt(buffer.toString().substring(dataLenStart, dataLenEnd), 16);

                if (dataLen == 1) {
                    // 该数据是异常结果集合，需要处理下
                    String code = buffer.substring(dataLenEnd, dataLenEnd + 2);
                    if (null != code && code.equalsIgnoreCase("00")) {
                        //      成功
                        buffer = new StringBuffer(buffer.substring(dataLenEnd));
                        result = true;
                    } else {
                        // 失败
                        ProcessSoft.currentState = ProcessSoft.resetState;
                        buffer = new StringBuffer(buffer.substring(dataLenEnd));
                        result = false;
                    }
                } else {
                    int len = buffer.toString().substring(start + Tag.length()).length();
                    if (len >= (dataLen + 1) * 2 + "0000".length()) {// 可以成功解析
                        int dataStart = Tag.length() + start + "0000".length();
                        int dataEnd = dataStart + (dataLen) * 2;
                        // EnR is stored as the 64 payload characters, and the buffer keeps the
                        // text from the LRC byte onward. If the frame is still short, result stays
                        // at its initial false and the buffer is left unchanged.
                        ClientServerAuthTmpInfoSoft.EnR = buffer.substring(dataStart, dataEnd);
                        String lrc2 = buffer.substring(dataEnd, dataEnd + 2);
                        buffer = new StringBuffer(buffer.substring(dataEnd));
                        //      成功
                        result = true;
                    }
                }
            }


            return result;
        }

    }
}
