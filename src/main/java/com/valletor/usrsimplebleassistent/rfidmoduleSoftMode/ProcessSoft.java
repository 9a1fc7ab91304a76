/*
 * Drives a soft-encryption RFID reader over a Bluetooth GATT characteristic as one static state
 * machine. nextStep sends the command that fits currentState. processResponse gathers the reader's
 * hex replies into the shared buffer, parses any complete frame the state expects, and moves the
 * state on. The flows it runs are the low-frequency ESAM key update, device security
 * authentication against a server, ESAM public/private key generation, and reading low-frequency
 * and ultra-high-frequency tags. Server calls answer through Action1 callbacks, which then set the
 * state and send the next command; resetBuffer drops any flow back to STATE_READ_READY.
 */
package com.valletor.usrsimplebleassistent.rfidmoduleSoftMode;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.util.Log;

import com.valletor.usrsimplebleassistent.Utils.AppendFile;
import com.valletor.usrsimplebleassistent.ZXApplication;
import com.valletor.usrsimplebleassistent.rfidmoduleSoftMode.common.HardwareInfoSoft;
import com.valletor.usrsimplebleassistent.rfidmoduleSoftMode.common.ServerCommunicationSoft;
import com.valletor.usrsimplebleassistent.rfidmoduleSoftMode.event.EsamVersion;
import com.valletor.usrsimplebleassistent.rfidmoduleSoftMode.event.UpdateESAMEventSoft;
import com.valletor.usrsimplebleassistent.rfidmoduleSoftMode.highfreqmodule.HighChipInfoSoft;
import com.valletor.usrsimplebleassistent.rfidmoduleSoftMode.highfreqmodule.HighFreqCmdSoft;
import com.valletor.usrsimplebleassistent.rfidmoduleSoftMode.highfreqmodule.SuperHighFreqRfidDataModelSoft;
import com.valletor.usrsimplebleassistent.rfidmoduleSoftMode.lowfreqmodule.ChipInfoSoft;
import com.valletor.usrsimplebleassistent.rfidmoduleSoftMode.lowfreqmodule.ClientServerAuthTmpInfoSoft;
import com.valletor.usrsimplebleassistent.rfidmoduleSoftMode.lowfreqmodule.LowFreqCmdSoft;
import com.valletor.usrsimplebleassistent.rfidmoduleSoftMode.lowfreqmodule.LowFreqRfidDataModelSoft;
import com.valletor.usrsimplebleassistent.rfidmoduleSoftMode.lowfreqmodule.SessionInfoSoft;

import org.greenrobot.eventbus.EventBus;

import rx.functions.Action1;

/**
 * Every member is static, so the process holds one reader session. The LRC1 and LRC2 checks used
 * by the frame parsers come from the superclass.
 */
public class ProcessSoft extends LRCAlgorithmSoft {

    public static String VERSION = "V1.0";

    //debug 模式
    public static boolean DebugMode = false;
    //启用低频解密
    public static boolean EnableLowFreqDecreate = true;
    //低频模块必须加密才可以使用
    public static boolean LowFreqNeedInitDevice = true;
    /**
     * When true, a UHF tag whose version does not start with ProductKeyVersion is rejected in
     * processReaderHighFreqRfid. That method then posts an update event and resets instead of
     * reporting the tag.
     */
    public static boolean HighFreqNeedInitDevice = false;

    /**
     * When true, each parsed UHF tag waits until isSessionExpired answers with a non-blank string
     * before the reader is told authSuccess. When false, authSuccess is sent as soon as the tag is
     * parsed.
     */
    public static boolean HighFreqNeedAuth = false;//超高频标签验证身份
    //是否允许从正式秘钥切换到测试秘钥
    private static boolean CanChangeToTestMode = false;


    //产品密钥版本号
    public static final String ProductKeyVersion = "01000000000101010101010100";
    /**
     * Limit for the persisted updateESAMCount counter. The counter is incremented before the test
     * count < UpdateEsamCount, so with 10 a stored value of 0 through 8 lets an update go ahead. A
     * stored 9 becomes 10 and is refused.
     */
    public static int UpdateEsamCount = 10; //更新次数
    public static boolean bAuthNewVersion_V1_4 = true;


    /**
     * Decides both which command nextStep sends and which parser processResponse tries first. It
     * starts at STATE_CHECK_CHIPINFO_LOW and init returns it there, while resetBuffer sets it to
     * resetState.
     */
    public static ProcessState currentState = ProcessState.STATE_CHECK_CHIPINFO_LOW;
    public static Context mContext;
    /**
     * Target of every resetBuffer call, so any failure leaves the machine waiting for tag data
     * instead of restarting the chip-info check.
     */
    public static final ProcessState resetState = ProcessState.STATE_READ_READY;



    /**
     * Holds the accumulated hex text of reader replies, with spaces removed. Parsers find a frame
     * by the last occurrence of its header, then replace buffer with the text after it, so
     * anything before a consumed frame is dropped. nextStep and resetBuffer start it empty.
     */
    public static StringBuffer buffer = new StringBuffer();
    /**
     * Low-frequency chip info, taken from the last good 0x15-length reply. Each reported
     * low-frequency tag also creates or updates it with serial and version, and nextStep reads its
     * version to choose the key update direction.
     */
    public static ChipInfoSoft chipInfo;
    /**
     * Written only by processHardwareInfo, from a verified-length 0008 reply.
     */
    public static HardwareInfoSoft hardwareInfoSoft;
    /**
     * The UHF tag most recently accepted by processReaderHighFreqRfid. processResponse strips its
     * 3000 prefix, posts it, and sets this field back to null once the tag has been reported.
     */
    public static SuperHighFreqRfidDataModelSoft lastSuperHighFreqRfidDataModel;
    /**
     * Holds the UHF module's serial. processReaderHighFreqRfid creates it on the first tag if it
     * is missing and stores at most the first 16 characters of the tag serial.
     */
    private static HighChipInfoSoft mHighChipInfoSoft;
    public static HighChipInfoSoft mHighszupdateKeyDataChipInfoSoft;
    /**
     * Server session returned by checkSignSoft. STATE_LOW_FREQ_SOFT_MODE_CHECK_SING_SETP2 needs
     * its session key and random number for checkRandSoft. It is cleared when a new authentication
     * starts and in every low-frequency decryption callback.
     */
    private static SessionInfoSoft mSessionInfoSoft;

    /**
     * Key material from the server for the low-frequency ESAM update. It is used only when it is
     * 512 characters long: characters 0–447 go out in step 1 and the remaining 64 in step 2.
     */
    public static String szupdateKeyData = "";

    /**
     * In this class these four fields are only cleared, by init.
     */
    public static String HighFreqCmd_UpdateESAM_STEP1_Rand = ""; //高频模块更新会话密钥，第一步，随机数
    public static String HighFreqCmd_UpdateESAM_STEP2_EnData = "";//高频模块更新会话密钥，第一步，返回密文
    public static String HighFreqCmd_UpdateESAM_STEP4_Rand1 = ""; //高频模块更新密钥，第二步，随机数
    public static String HighFreqCmd_UpdateESAM_STEP5_EnData1 = "";//高频模块更新密钥，第二步，返回密文





    /**
     * Starts a fresh session by clearing buffer and the four update strings and returning to
     * STATE_CHECK_CHIPINFO_LOW. chipInfo, the session data and bDeviceHasInit are kept, so with a
     * cached chipInfo the next nextStep skips reading the ESAM.
     */
    public static void init() {
        buffer = new StringBuffer();

        HighFreqCmd_UpdateESAM_STEP1_Rand = "";
        HighFreqCmd_UpdateESAM_STEP2_EnData = "";
        HighFreqCmd_UpdateESAM_STEP4_Rand1 = "";
        HighFreqCmd_UpdateESAM_STEP5_EnData1 = "";

        currentState = ProcessState.STATE_CHECK_CHIPINFO_LOW;
    }


    /**
     * Sends the reader command for currentState and returns without waiting; processResponse
     * handles the reply later. Some states chain by setting currentState and calling nextStep
     * again, and some send nothing until an asynchronous server call answers. Unlike
     * processResponse, this method is not synchronized.
     */
    public static void nextStep(BluetoothGattCharacteristic mCharacteristic) {
        // Clears stale text so the parser for the new command sees only the reply to it. Each
        // recursive call clears it again.
        buffer = new StringBuffer("");

        if (currentState == ProcessState.STATE_CHECK_CHIPINFO_LOW) {
            // With no chip info yet, the ESAM is read first. processResponse parses that reply and
            // then makes the same version decision as the else branch below.
            if (chipInfo == null) {
                //读取低频模块ESAM信息
                LowFreqCmdSoft.obtainESAM(mCharacteristic);
            } else {

                // A version starting with ProductKeyVersion means product keys are loaded. With
                // CanChangeToTestMode false, nothing is sent and the state stays
                // STATE_CHECK_CHIPINFO_LOW. Any other version goes straight to update step 1.
                if (chipInfo.version.startsWith(ProductKeyVersion)) {
                    //如果当前是正式密钥，需要切换到测试密钥
                    if (CanChangeToTestMode) {
                        //假如设置可以切换测试秘钥，那么就切换到测试秘钥 否则，不做操作。
                        if (DebugMode) {
                            String recvNewData = "软加密模式-->正在从正式秘钥恢复到测试秘钥。";
                            Log.i("epgis", recvNewData);
                            EventBus.getDefault().post(recvNewData);
                        }
                        currentState = ProcessState.STATE_UPDATE_ESAM_SECRET_LOW_SOFT_MODE_STEP1;
                        nextStep(mCharacteristic);
                    }
                } else {
                    //如果当前是测试密钥，需要切换到正式密钥
                    if (DebugMode) {
                        String recvNewData = "软加密模式-->正在从测试秘钥恢复到正式秘钥。";
                        Log.i("epgis", recvNewData);
                        EventBus.getDefault().post(recvNewData);
                    }
                    currentState = ProcessState.STATE_UPDATE_ESAM_SECRET_LOW_SOFT_MODE_STEP1;
                    nextStep(mCharacteristic);
                }
            }
        } else if (currentState == ProcessState.STATE_UPDATE_ESAM_SECRET_LOW_SOFT_MODE_STEP1) {
            //获取当前密钥信息

            if (chipInfo != null && chipInfo.version != null) {
                // Step 1 checks again because processResponse can also set this state. Reaching it
                // with product keys while switching is off only resets the machine.
                if (chipInfo.version.startsWith(ProductKeyVersion) && !CanChangeToTestMode) {
                    String recvNewData = "软加密模式-->正式秘钥禁止恢复到测试秘钥。";
                    Log.i("epgis", recvNewData);
                    EventBus.getDefault().post(recvNewData);
                    //如果意外到了这里，重置缓冲区
                    resetBuffer(true);
                } else {
                    //如果是更新 ESAM 第一步，这里需要两个工作，一个是 获取更新的密钥
                    //第一步需要到服务器上获取新密钥
                    if (DebugMode) {
                        String recvNewData = "软加密模式-->正在获取低频模块ESAM秘钥信息。";
                        Log.i("epgis", recvNewData);
                        EventBus.getDefault().post(recvNewData);
                    }
                    szupdateKeyData = "";
                    // The version sent to the server stays 00 unless chipInfo.version exactly
                    // equals, ignoring case, ProductKeyVersion or the second literal; then 01 is
                    // sent. This is an equality test, unlike the prefix test used to pick the
                    // branch.
                    String szupdatekey_version = "00";
                    //需要给服务器传递更新秘钥版本号 实际应该是正式秘钥或者测试秘钥
                    if (chipInfo != null) {
                        if (chipInfo.version.equalsIgnoreCase(ProductKeyVersion) || chipInfo.version.equalsIgnoreCase("01000000000000000000000000") ) {
                            szupdatekey_version = "01";//测试秘钥或者正式秘钥传01
                        }
                    }
                    // Asks the server for new key data for this chip serial. The callback sends
                    // the first ESAM write, not this call, so the state stays STEP1 while the
                    // server answers. A null or blank answer resets the machine.
                    LowFreqCmdSoft.updateESAMSecretKeySoft(szupdatekey_version, chipInfo.serial, mCharacteristic, new Action1<String>() {
                        @Override
                        public void call(String updateKeyData) {
                            Log.i("epgis ", "getUpdateKey-->call " + updateKeyData);
                            if (updateKeyData == null || updateKeyData.trim().equalsIgnoreCase("")) {
                                //如果这里返回的数据为空
                                resetBuffer(true);
                            } else {
                                szupdateKeyData = updateKeyData;

                                /*这里要做个保护*/
                                int count = ZXApplication.sharePreference.getPrefInt("updateESAMCount", 0);
                                // The counter lives in shared preferences and goes up before both
                                // the limit check and the length check, so a refused or
                                // wrong-length answer still uses an attempt. Nothing in this class
                                // lowers it.
                                count++;
                                ZXApplication.sharePreference.setPrefInt("updateESAMCount", count);
                                if (count < UpdateEsamCount) {
                                    if (DebugMode) {
                                        String recvNewData = "软加密模式-->正在更新低频模块ESAM信息-->批量更新应用密钥。";
                                        Log.i("epgis", recvNewData);
                                        EventBus.getDefault().post(recvNewData);
                                    }
                                    // Only a 512-character answer goes ahead: characters 0–447 are
                                    // written now, and 448–511 stay in szupdateKeyData for step 2.
                                    // The return skips the reset below; every other path in this
                                    // callback reaches it.
                                    if (szupdateKeyData.length() == 512) {
                                        LowFreqCmdSoft.sendUpdateESAMStep1(updateKeyData.substring(0, 448), mCharacteristic);
                                        return;
                                    } else {
                                        String recvNewData = "软加密模式-->获取主站低频模块ESAM秘钥信息长度不正确";
                                        Log.i("epgis", recvNewData);
                                        EventBus.getDefault().post(recvNewData);
                                    }
                                } else {
                                    String recvNewData = "更新低频模块的ESAM秘钥 更新次数超过限制，请联系管理员。";
                                    Log.i("epgis", recvNewData);
                                    EventBus.getDefault().post(recvNewData);
                                }

                                //如果意外到了这里，重置缓冲区
                                resetBuffer(true);
                            }
                        }
                    });

                }
            }
        } else if (currentState == ProcessState.STATE_UPDATE_ESAM_SECRET_LOW_SOFT_MODE_STEP2) {
            //更新ESAM第二步，发送主控密钥部分

            if (szupdateKeyData.length() == 512) {
                // Sends the 64 characters from index 448. szupdateKeyData still holds the value
                // step 1 accepted, because only step 1 writes this field.
                LowFreqCmdSoft.sendUpdateESAMStep2(szupdateKeyData.substring(448), mCharacteristic);
            } else {
                String recvNewData = "软加密模式-->更新低频模块主控密钥时校验低频模块ESAM秘钥信息长度不正确";
                Log.i("epgis", recvNewData);
                EventBus.getDefault().post(recvNewData);
                //如果意外到了这里，重置缓冲区
                resetBuffer(true);
            }

        } else if (currentState == ProcessState.STATE_LOW_FREQ_SOFT_MODE_CHECK_SING_SETP1) {
            //低频模块设备安全认证发送终端公钥给服务器
            mSessionInfoSoft = null;
            // Sends the card ID, encrypted random, V1, V2, T, public key and signature that
            // processReaderLowFreqSoftAuth stored in ClientServerAuthTmpInfoSoft. On success the
            // server's sign info goes to the reader and the state becomes SETP2, whose reply
            // processResponse handles.
            ServerCommunicationSoft.checkSignSoft(ClientServerAuthTmpInfoSoft.CardID, ClientServerAuthTmpInfoSoft.EnR1,
                    ClientServerAuthTmpInfoSoft.V1, ClientServerAuthTmpInfoSoft.V2, ClientServerAuthTmpInfoSoft.T,
                    ClientServerAuthTmpInfoSoft.Pu, ClientServerAuthTmpInfoSoft.SignA1, "1", new Action1<SessionInfoSoft>() {
                        @Override
                        public void call(SessionInfoSoft sessionInfoSoft) {
                            //发送指令给蓝牙
                            mSessionInfoSoft = sessionInfoSoft;
                            if (sessionInfoSoft == null) {
                                String recvNewData = "低频模块设备安全认证调用CheckSign函数出错！！";
                                Log.i("epgis", recvNewData);
                                EventBus.getDefault().post(recvNewData);
                                resetBuffer(true);
                            } else {
                                if (DebugMode) {
                                    String recvNewData = "软加密模式 低频模块设备安全认证正在生成会话协商密钥";
                                    Log.i("epgis", recvNewData);
                                    EventBus.getDefault().post(recvNewData);
                                }
                                LowFreqCmdSoft.ClientServerAuth.ClientServerAuthStep3ObtainEnR123AndSignA2(sessionInfoSoft.szserverSignInfor, mCharacteristic);
                                currentState = ProcessState.STATE_LOW_FREQ_SOFT_MODE_CHECK_SING_SETP2;
                            }
                        }
                    });

        } else if (currentState == ProcessState.STATE_LOW_FREQ_SOFT_MODE_CHECK_SING_SETP3) {
            /*调用主站 CheckRand函数*/
        } else if (currentState == ProcessState.STATE_LOW_FREQ_SOFT_MODE_ESAM_PUBLIC_KEY_OBTAIN_ESAM) {
            //读取设备ESAM信息
            LowFreqCmdSoft.obtainESAM(mCharacteristic);
        } else if (currentState == ProcessState.STATE_LOW_FREQ_SOFT_MODE_ESAM_PUBLIC_KEY_OBTAIN_RAND) {
            //获取ESAM随机数
            LowFreqCmdSoft.ObtaionPublicAndPrivateKey.obtaionRand(mCharacteristic);
        } else if (currentState == ProcessState.STATE_LOW_FREQ_SOFT_MODE_ESAM_PUBLIC_KEY_UPDATE_ENR1) {
            // Sends the 16-character Enr1 that the getSecretEnr1 callback in processResponse
            // stored just before switching to this state.
            LowFreqCmdSoft.ObtaionPublicAndPrivateKey.updateEnr1(updatePublicAndPrivateKey_Enr1, mCharacteristic);
        } else if (currentState == ProcessState.STATE_LOW_FREQ_SOFT_MODE_ESAM_PUBLIC_KEY_OBTAIN_PUBLICKEY) {
            //获取ESAM 秘钥
            LowFreqCmdSoft.ObtaionPublicAndPrivateKey.updatePublicAndPrivateKey(mCharacteristic);
        }
    }

    /**
     * The last chunk processResponse saw, kept even when that chunk was not appended; it is used
     * to detect repeats.
     */
    public static String lastData = "";

    /**
     * Handles each notification. It removes spaces and skips repeats, then runs parsers in a fixed
     * order: first the state-specific ones, then the UHF tag, chip-info-before-auth, low-frequency
     * auth and low-frequency tag parsers, which run in any state the earlier blocks fall through
     * from. Each successful step either returns or changes currentState. Returns the buffer text
     * after processing; null or blank input changes nothing.
     */
    public synchronized static String processResponse(String newData, BluetoothGattCharacteristic mCharacteristic) {
        if (newData == null || newData.trim().equalsIgnoreCase("")) {
            //如果这里是空的，不作处理
        } else {
            //数据进行去重处理
            Log.i("epgis", "processResponse newData:" + newData);
            String recvData = newData.replaceAll(" ", "");
            // Two rules drop repeats. A 40-character chunk (20 bytes) found anywhere in the buffer
            // is dropped, and any chunk equal to the previous one is dropped while the buffer
            // still ends with it. Example with 12-character chunks: X then X gives one X, but X,
            // Y, X gives XYX, because lastData is Y when the second X arrives.
            if (recvData.length() == 40 && ProcessSoft.buffer.toString().contains(recvData)) {
                lastData = recvData;
                ProcessSoft.buffer.append(""); //已包含该帧，则不追加

            } else if (recvData.equalsIgnoreCase(lastData) && ProcessSoft.buffer.toString().endsWith(lastData)) {
                ProcessSoft.buffer.append(""); //与上一帧相同且已在结尾，则不追加
            } else {
                lastData = recvData;
                ProcessSoft.buffer.append(recvData);

                if (DebugMode) {
                    String recvNewData = "软加密模式-->接收到探测器发送的数据:" + recvData;
                    EventBus.getDefault().post(recvNewData);
                    if (DebugMode) {
                        AppendFile.appendContent("softmode-->current state:" + currentState);
                        AppendFile.appendContent("softmode-->recvNewData:");
                        AppendFile.appendContent(recvNewData + "\r\n");
                    }
                }
            }

            // Each call dumps the whole buffer to the log file when DebugMode is on.
            if (DebugMode) {
                AppendFile.appendContent("softmode-->buffer:" + buffer + "\r\n");
                Log.i("epgis", "softmode-->buffer:" + buffer.toString());
            }

            // On a good chip-info reply the same decision as in nextStep is made, then the method
            // returns, so no later parser runs in this call. With product keys and switching off,
            // the state stays STATE_CHECK_CHIPINFO_LOW.
            if (currentState == ProcessState.STATE_CHECK_CHIPINFO_LOW) {
                //解析获取 芯片信息
                if (processLowChipInfo()) {
                    if (DebugMode) {
                        EventBus.getDefault().post("获取低频模块芯片信息成功");
                        EsamVersion mEsamVersion = new EsamVersion("" + chipInfo.version);
                        EventBus.getDefault().post(mEsamVersion);
                    }
                    //在这里需要根据结果进行下一步处理
                    if (chipInfo.version.startsWith(ProductKeyVersion)) {
                        //如果当前是正式密钥，需要切换到测试密钥
                        if (CanChangeToTestMode) {
                            //假如设置可以切换测试秘钥，那么就切换到测试秘钥 否则，不做操作。
                            if (DebugMode) {
                                String recvNewData = "软加密模式-->正在从正式秘钥恢复到测试秘钥。";
                                Log.i("epgis", recvNewData);
                                EventBus.getDefault().post(recvNewData);
                            }
                            currentState = ProcessState.STATE_UPDATE_ESAM_SECRET_LOW_SOFT_MODE_STEP1;
                            nextStep(mCharacteristic);
                        }
                    } else {
                        //如果当前是测试密钥，需要切换到正式密钥
                        currentState = ProcessState.STATE_UPDATE_ESAM_SECRET_LOW_SOFT_MODE_STEP1;
                        nextStep(mCharacteristic);

                    }
                    return buffer.toString();
                }
            } else if (currentState == ProcessState.STATE_UPDATE_ESAM_SECRET_LOW_SOFT_MODE_STEP1) {
                //判断更新ESAM STEP1执行情况
                //是否需要给蓝牙发指令让增加延迟
                if (processUpdateLowFreqESAMStep1()) {
                    if (DebugMode) {
                        String recvNewData = "更新低频模块的ESAM秘钥 批量更新应用密钥成功！";
                        Log.i("epgis", recvNewData);
                        EventBus.getDefault().post(recvNewData);

                        recvNewData = "正在更新低频模块的ESAM秘钥，更新主控密钥";
                        Log.i("epgis", recvNewData);
                        EventBus.getDefault().post(recvNewData);
                    }
                    currentState = ProcessState.STATE_UPDATE_ESAM_SECRET_LOW_SOFT_MODE_STEP2;
                    nextStep(mCharacteristic);
                    return buffer.toString();
                }
            } else if (currentState == ProcessState.STATE_UPDATE_ESAM_SECRET_LOW_SOFT_MODE_STEP2) {
                // A one-byte 00 status ends the key update, and the machine returns to
                // STATE_READ_READY to wait for tag data.
                if (processUpdateLowFreqESAMStep2()) {
                    if (DebugMode) {
                        String recvNewData = "更新低频模块的ESAM秘钥 更新主控密钥成功！";
                        Log.i("epgis", recvNewData);
                        EventBus.getDefault().post(recvNewData);

                        recvNewData = "正在读取低频模块的ESAM信息，验证ESAM信息是否更新成功";
                        Log.i("epgis", recvNewData);
                        EventBus.getDefault().post(recvNewData);
                    }
                    //切换到读取状态即可。
                    currentState = ProcessState.STATE_READ_READY;
                    return buffer.toString();
                }
            }

            // SETP2 expects the reader's encrypted random. ObtainEnr parses the buffer and hands
            // back a trimmed copy, which replaces buffer whether or not parsing succeeded, so
            // partial data carries over to the next call.
            if (currentState == ProcessState.STATE_LOW_FREQ_SOFT_MODE_CHECK_SING_SETP2) {
                //需要重新调用设备安全认证函数
                //这里需要验证随机数,和服务器验证，是否是同一个检测器
                ClientServerAuthTmpInfoSoft.ObtainEnr mObtainEnr = new ClientServerAuthTmpInfoSoft.ObtainEnr(buffer);
                if (mObtainEnr.parse()) {
                    if (DebugMode) {
                        String recvNewData = "软加密模式 探测器生成会话协商密钥，加密随机数成功";
                        Log.i("epgis", recvNewData);
                        EventBus.getDefault().post(recvNewData);

                        recvNewData = "软加密模式 正在调用CheckRand函数验证探测器和终端sessionId是否一致";
                        Log.i("epgis", recvNewData);
                        EventBus.getDefault().post(recvNewData);
                    }
                    buffer = mObtainEnr.buffer; //这里需要更新buffer，把前面的冗余数据去掉

                    // mSessionInfoSoft comes from the checkSignSoft callback. The low-frequency
                    // decryption callback also sets it to null, so it can be missing here.
                    if (mSessionInfoSoft == null) {
                        String recvNewData = "软加密模式 调用CheckRand（）解密EnR时，随机数明文为空！";
                        Log.i("epgis", recvNewData);
                        EventBus.getDefault().post(recvNewData);
                        resetBuffer(true);
                        return buffer.toString();
                    } else {
                        // Either way the state moves to SETP3 and
                        // ClientServerAuthStep4VerifySessionResult tells the reader the outcome.
                        // Only a null result also resets to READ_READY. With a non-null result the
                        // machine stays in SETP3, which neither nextStep nor the state blocks act
                        // on, though the generic tag and auth parsers still run.
                        ServerCommunicationSoft.checkRandSoft(mSessionInfoSoft.szsessionKey, ClientServerAuthTmpInfoSoft.EnR, "" + mSessionInfoSoft.iRand123, new Action1<String>() {
                            @Override
                            public void call(String checkRandResult) {
                                if (checkRandResult == null) {
                                    String recvNewData = "软加密模式 调用主站CheckRand函数时出错！";
                                    Log.i("epgis", recvNewData);
                                    EventBus.getDefault().post(recvNewData);

                                    currentState = ProcessState.STATE_LOW_FREQ_SOFT_MODE_CHECK_SING_SETP3;
                                    LowFreqCmdSoft.ClientServerAuth.ClientServerAuthStep4VerifySessionResult(false, mCharacteristic);
                                    resetBuffer(true);
                                } else {
                                    if (DebugMode) {
                                        String recvNewData = "软加密模式 调用CheckRand函数成功，探测器和终端sessionId一致";
                                        Log.i("epgis", recvNewData);
                                        EventBus.getDefault().post(recvNewData);

                                        recvNewData = "软加密模式 给发送探测器调用CheckRand函数成功通知";
                                        Log.i("epgis", recvNewData);
                                        EventBus.getDefault().post(recvNewData);
                                    }
                                    currentState = ProcessState.STATE_LOW_FREQ_SOFT_MODE_CHECK_SING_SETP3;
                                    LowFreqCmdSoft.ClientServerAuth.ClientServerAuthStep4VerifySessionResult(true, mCharacteristic);
                                }
                            }
                        });
                    }
                    return buffer.toString();
                } else {
                    //没有解析成功
                    //把buffer更新到新的buffer上来
                    buffer = mObtainEnr.buffer;
                }

            } else if (currentState == ProcessState.STATE_LOW_FREQ_SOFT_MODE_CHECK_SING_SETP3) {
                //CheckRand 操作完成就结束即可
            }

            // Starts key generation by reusing processLowChipInfoBeforeAuth. That method also
            // stores the parsed chip in updatePublicAndPrivateKeyChipInfo, or, for a version not
            // containing ProductKeyVersion, posts an update event, resets and returns false.
            if (currentState == ProcessState.STATE_LOW_FREQ_SOFT_MODE_ESAM_PUBLIC_KEY_OBTAIN_ESAM) {
                if (processLowChipInfoBeforeUpdatePublicAndPrivateKey()) {
                    //如果是支持公钥私钥操作的再操作。
                    if (updatePublicAndPrivateKeyChipInfo != null && updatePublicAndPrivateKeyChipInfo.version.startsWith(ProductKeyVersion)) {
                        if (DebugMode) {
                            String recvNewData = "软加密模式 生成ESAM公钥私钥，获取获取随机数";
                            Log.i("epgis", recvNewData);
                            EventBus.getDefault().post(recvNewData);
                        }


                        // Only a chip whose version starts with ProductKeyVersion moves on to
                        // asking the ESAM for a random number. A one-byte 00 reply also makes the
                        // parser return true without touching updatePublicAndPrivateKeyChipInfo,
                        // so the value from an earlier read decides here.
                        currentState = ProcessState.STATE_LOW_FREQ_SOFT_MODE_ESAM_PUBLIC_KEY_OBTAIN_RAND;
                        nextStep(mCharacteristic);
                        return buffer.toString();
                    } else {
                        String recvNewData = "软加密模式 生成ESAM公钥私钥，探测器未初始化！请先初始化探测器后再试一次";
                        Log.i("epgis", recvNewData);
                        EventBus.getDefault().post(recvNewData);

                        resetBuffer(true);
                        return buffer.toString();
                    }

                }
            } else if (currentState == ProcessState.STATE_LOW_FREQ_SOFT_MODE_ESAM_PUBLIC_KEY_OBTAIN_RAND) {
                // The parser stores the random number in updatePublicAndPrivateKey_Rand, and it is
                // sent to getSecretEnr1 with the chip serial. The state changes only inside the
                // callback, so replies arriving before the server answers are still parsed as
                // OBTAIN_RAND.
                if (processPublicAndPrivateKeyObtainRand()) {

                    if (DebugMode) {
                        String recvNewData = "软加密模式 生成ESAM公钥私钥，获取随机数成功";
                        Log.i("epgis", recvNewData);
                        EventBus.getDefault().post(recvNewData);

                        recvNewData = "软加密模式 生成ESAM公钥私钥，正在调用主站服务获取Enr1";
                        Log.i("epgis", recvNewData);
                        EventBus.getDefault().post(recvNewData);

                    }
                    if (updatePublicAndPrivateKeyChipInfo != null && updatePublicAndPrivateKeyChipInfo.serial != null && !updatePublicAndPrivateKeyChipInfo.serial.equalsIgnoreCase("")) {
                        ServerCommunicationSoft.getSecretEnr1("1", updatePublicAndPrivateKeyChipInfo.serial, updatePublicAndPrivateKey_Rand, new Action1<String>() {
                            @Override
                            public void call(String updatePublicAndPrivateKeyEnr) {
                                if (updatePublicAndPrivateKeyEnr == null || updatePublicAndPrivateKeyEnr.trim().equalsIgnoreCase("")) {
                                    String recvNewData = "软加密模式 生成ESAM公钥私钥，调用主站服务获取Enr1出错";
                                    Log.i("epgis", recvNewData);
                                    EventBus.getDefault().post(recvNewData);
                                    resetBuffer(true);
                                } else {
                                    // Enr1 must be 16 characters after trimming, that is 8 bytes
                                    // of hex, as the error text states.
                                    if (updatePublicAndPrivateKeyEnr.trim().length() == 16) {
                                        if (DebugMode) {
                                            String recvNewData = "软加密模式 生成ESAM公钥私钥，" + " 正在给探测器更新Enr1";
                                            Log.i("epgis", recvNewData);
                                            EventBus.getDefault().post(recvNewData);
                                        }

                                        updatePublicAndPrivateKey_Enr1 = updatePublicAndPrivateKeyEnr;
                                        currentState = ProcessState.STATE_LOW_FREQ_SOFT_MODE_ESAM_PUBLIC_KEY_UPDATE_ENR1;
                                        nextStep(mCharacteristic);
                                    } else {
                                        String recvNewData = "软加密模式 生成ESAM公钥私钥，调用主站服务获取Enr1出错 Enr1不是8字节";
                                        Log.i("epgis", recvNewData);
                                        EventBus.getDefault().post(recvNewData);
                                        resetBuffer(true);
                                    }
                                }
                            }
                        });
                    } else {
                        String recvNewData = "软加密模式 生成ESAM公钥私钥，芯片序列号为空！！";
                        Log.i("epgis", recvNewData);
                        EventBus.getDefault().post(recvNewData);

                        resetBuffer(true);
                        return buffer.toString();
                    }
                }
            }

            // A one-byte 00 status acknowledges the Enr1 write; the next command asks the ESAM to
            // produce the key pair.
            if (currentState == ProcessState.STATE_LOW_FREQ_SOFT_MODE_ESAM_PUBLIC_KEY_UPDATE_ENR1) {
                if (processUpdatePublicAndPrivateKeyEnr1()) {
                    if (DebugMode) {
                        String recvNewData = "软加密模式 生成ESAM公钥私钥，" + " 更新探测器Enr1成功";
                        Log.i("epgis", recvNewData);
                        EventBus.getDefault().post(recvNewData);

                    }
                    currentState = ProcessState.STATE_LOW_FREQ_SOFT_MODE_ESAM_PUBLIC_KEY_OBTAIN_PUBLICKEY;
                    nextStep(mCharacteristic);
                    return buffer.toString();

                }

            } else if (currentState == ProcessState.STATE_LOW_FREQ_SOFT_MODE_ESAM_PUBLIC_KEY_OBTAIN_PUBLICKEY) {
                // A 64-byte reply that passes LRC2 ends the key-generation flow. This message is
                // posted even when DebugMode is off.
                if (processUpdatePublicAndPrivateKeyCreateSecret()) {
                    String recvNewData = "软加密模式 公钥私钥更新成功";
                    Log.i("epgis", recvNewData);
                    EventBus.getDefault().post(recvNewData);
                    //切换到读取状态即可。
                    currentState = ProcessState.STATE_READ_READY;
                }
            }

            // UHF tag parsing runs in every state that reaches this point. A tag value starting
            // with 3000 loses those four characters before it is reported; for example 3000ABCD
            // becomes ABCD.
            if (processReaderHighFreqRfid()) {
                //如果上面验证标签通过了
                //把前面的3000 去掉
                if (lastSuperHighFreqRfidDataModel.rfid != null && lastSuperHighFreqRfidDataModel.rfid.trim().startsWith("3000")) {
                    lastSuperHighFreqRfidDataModel.rfid = lastSuperHighFreqRfidDataModel.rfid.substring("3000".length());
                }

                // With HighFreqNeedAuth set, the report and authSuccess wait for isSessionExpired.
                // A null or blank answer sends sessionExpire instead, and the tag is not posted.
                if (HighFreqNeedAuth) {


                    if (DebugMode) {
                        EventBus.getDefault().post("超高频标签安全认证，正在请求服务器，判断会话是否过期。");
                    }
                    ServerCommunicationSoft.isSessionExpired("" + lastSuperHighFreqRfidDataModel.serial, new Action1<String>() {
                        @Override
                        public void call(String s) {

                            if (s != null && !s.trim().equalsIgnoreCase("")) {//没有过期，可以读卡
                                if (DebugMode) {
                                    EventBus.getDefault().post("超高频标签安全认证，身份认证通过。");
                                }
                                // 给发送 探测器发送通过验证
                                HighFreqCmdSoft.HighAuthFreq.authSuccess(mCharacteristic);
                                if (DebugMode) {
                                    EventBus.getDefault().post("超高频标签信息\r\n原数据:" + lastSuperHighFreqRfidDataModel.data + "\r\n解析后\r\n 标签值:" + lastSuperHighFreqRfidDataModel.rfid + "\r\nSerial :" + lastSuperHighFreqRfidDataModel.serial + "\r\n tid:" + lastSuperHighFreqRfidDataModel.tid);
                                } else {
                                    EventBus.getDefault().post("扫描到超高频标签:" + lastSuperHighFreqRfidDataModel.rfid);
                                }
								
								EventBus.getDefault().post(lastSuperHighFreqRfidDataModel);
                                // Cleared after posting so the same tag is not reported twice. The
                                // callback reads this static field when the server answers, not a
                                // copy taken when the tag was parsed.
                                lastSuperHighFreqRfidDataModel = null;
                                // With CLOSE_AFTER_SCAN on, the activity in mActivity is finished
                                // after a tag is reported, if one has been registered.
                                if (CLOSE_AFTER_SCAN && mActivity != null) {
                                    mActivity.finish();
                                }
                                currentState = ProcessState.STATE_READ_READY;

                            } else {
                                if (DebugMode) {
                                    EventBus.getDefault().post("超高频标签安全认证，会话已过期请重新读卡。");
                                }

                                // 给发送 探测器发送过期消息
                                HighFreqCmdSoft.HighAuthFreq.sessionExpire(mCharacteristic);
                                currentState = ProcessState.STATE_READ_READY;

                            }
                        }
                    });

                } else {
                    HighFreqCmdSoft.HighAuthFreq.authSuccess(mCharacteristic);
                    if (DebugMode) {
                        EventBus.getDefault().post("超高频标签信息\r\n原数据:" + lastSuperHighFreqRfidDataModel.data + "\r\n解析后\r\n 标签值:" + lastSuperHighFreqRfidDataModel.rfid + "\r\nSerial :" + lastSuperHighFreqRfidDataModel.serial + "\r\n tid:" + lastSuperHighFreqRfidDataModel.tid);
                    } else {
                        EventBus.getDefault().post("扫描到超高频标签:" + lastSuperHighFreqRfidDataModel.rfid);
                    }
                    EventBus.getDefault().post(lastSuperHighFreqRfidDataModel);
                    lastSuperHighFreqRfidDataModel = null;
                    if (CLOSE_AFTER_SCAN && mActivity != null) {
                        mActivity.finish();
                    }

                }
                // Set as soon as a tag is parsed and before any server answer, so the machine is
                // ready for the next read while authentication is still pending.
                currentState = ProcessState.STATE_READ_READY;
            }

            // Any 559000 frame the earlier blocks left in the buffer is tried here as chip info
            // before authentication. A chip whose version contains ProductKeyVersion, or a
            // one-byte 00 status, counts as initialized, and authentication starts by sending the
            // server time to the reader. Any other version posts an update event and resets.
            if (processLowChipInfoBeforeAuth()) {
                //解析获取 芯片信息
                //提示已经初始化。
                bDeviceHasInit = true;
                String recvNewData = "软加密模式-->设备安全认证之前，正在获取服务器时间";
                Log.i("epgis", recvNewData);
                EventBus.getDefault().post(recvNewData);

                // The reader answers the server time with its public key and signature.
                // processReaderLowFreqSoftAuth below parses that reply on a later call.
                ServerCommunicationSoft.getServerTime(new Action1<String>() {
                    @Override
                    public void call(String serverTime) {
                        if (serverTime == null || serverTime.trim().equalsIgnoreCase("")) {
                            String recvNewData = "软加密模式-->设备安全认证之前，获取服务器时间出错";
                            Log.i("epgis", recvNewData);
                            EventBus.getDefault().post(recvNewData);

                            resetBuffer(true);
                        } else {
                            LowFreqCmdSoft.ClientServerAuth.ClientServerAuthStep1SendServerTime(serverTime, mCharacteristic);
                        }
                    }
                });

            }

            // bDeviceHasInit is used up here, so one successful chip-info read allows one
            // authentication. Without it the UI is asked to update the ESAM first and the machine
            // resets.
            if (processReaderLowFreqSoftAuth(mCharacteristic)) {
                //只有当前需要设备安全认证的操作才可以进入到这里来。
                //如果之前初始化成功了，那么进行设备安全认证
                if (bDeviceHasInit) {
                    bDeviceHasInit = false;
                    currentState = ProcessState.STATE_LOW_FREQ_SOFT_MODE_CHECK_SING_SETP1;
                    nextStep(mCharacteristic);

                } else {
                    //没有初始化的话，要求先进行初始化操作。
                    UpdateESAMEventSoft mUpdateESAMEventSoft = new UpdateESAMEventSoft();
                    mUpdateESAMEventSoft.setNeedUpdate("1");
                    EventBus.getDefault().post(mUpdateESAMEventSoft);
                    resetBuffer(true);
                }

                return buffer.toString();
            }

            // A parsed low-frequency tag returns the machine to READ_READY at once, before the
            // server decryption callback runs.
            if (processReaderLowFreqRfid(mCharacteristic)) {

                ClientServerAuthTmpInfoSoft.init();
                currentState = ProcessState.STATE_READ_READY;
            }

            if (currentState == ProcessState.STATE_READ_READY) {
                //是否需要给蓝牙发指令让增加延迟
            }
            return buffer.toString();
        }
        return buffer.toString();
    }

    /**
     * Parses the newest "559000" reply in the buffer. The four hex digits after the tag give the
     * data length in bytes. Length 1 means a status byte: "00" is success with no new chip info,
     * which counts only when chip info is already cached; "03"
     * also asks the user to seat the reader in its base, and any other code resets. A full reply
     * must have length "0015", so 21 data bytes (42 hex characters) plus a 2-character LRC1 byte
     * must follow the length. While the reply is incomplete it returns false and keeps the buffer.
     */
    private static boolean processLowChipInfo() {
        final String Tag = "559000";
        // lastIndexOf picks the newest reply, so when the buffer is cut after it, older frames in
        // front of it are lost.
        int start = buffer.toString().lastIndexOf(Tag);
        if (start == -1) {
            return false;
        } else {
            int dataLenStart = start + Tag.length();

            int dataLenEnd = start + Tag.length() + 4;
            // parseFrameLength returns -1 while the four length digits have not all arrived or are
            // not hex, and the method waits for more data.
            int dataLen = parseFrameLength(buffer.toString(), dataLenStart);
            if (dataLen < 0) {
                return false;
            }
            if (dataLen == 1) {
                //表示失败了
                if (buffer.length() < dataLenEnd + 2) {
                    return false;
                }
                // The status byte is the two characters right after the length; for example
                // 5590000001 followed by 03 gives 03.
                String errorCode = buffer.substring(dataLenEnd, dataLenEnd + 2);
                if (errorCode == null || !errorCode.equalsIgnoreCase("00")) {
                    if (errorCode != null && errorCode.equalsIgnoreCase("03")) {
                        EventBus.getDefault().post("请将读头插入到底座。");
                    }

                    // The new buffer starts at the status, and resetBuffer then empties it.
                    buffer = new StringBuffer(buffer.substring(dataLenEnd));
                    resetBuffer(true);
                    return false;
                }
                buffer = new StringBuffer(buffer.substring(dataLenEnd));
                return chipInfo != null;

            } else {
                // For a full reply the exact header 5590000015 is searched again. It can be an
                // earlier occurrence than the 559000 just measured.
                final String fullBegin = Tag + "0015";
                start = buffer.toString().lastIndexOf(fullBegin);

                if (start == -1) {
                    return false;
                } else {
                    int lenStart = buffer.lastIndexOf(fullBegin) + Tag.length();
                    int lenEnd = lenStart + "0015".length();
                    String lenstr = buffer.substring(lenStart, lenEnd);
                    dataLen = Integer.parseInt(lenstr, 16);
                    int len = buffer.substring(lenEnd).length();
                    // Worked example with the header at s: length 0x15 is 21, so 44 characters
                    // must follow index s+10. The data runs from s+10 to s+52, the check byte from
                    // s+52 to s+54, and LRC1 is computed from s+2 to s+50.
                    if (len < (dataLen + 1) * 2) {
                        return false;
                    } else {
                        Log.i("processLowChipInfo", buffer.toString());

                        int end = start + Tag.length() + "0015".length() + dataLen * 2;
                        String frame = buffer.substring(start, end);
                        String crcbyteStr = buffer.substring(end, end + 2);
                        String substr = buffer.substring(start + 2, start + Tag.length() - 2 + "0015".length() + dataLen * 2);
                        String verifyStr = LRC1(substr);
                        // The buffer is cut after the check byte before the comparison, so the
                        // frame is consumed whether or not it verifies.
                        buffer = new StringBuffer(buffer.substring(end + 2));
                        if (!verifyStr.equalsIgnoreCase(crcbyteStr)) {
                            if (DebugMode) {
                                AppendFile.appendContent("ProcessSoft.java -->processLowChipInfo CRC:" + buffer + "-verifyStr" + verifyStr + "-lrc2:" + crcbyteStr + "\r\n");
                                Log.i("epgis", " 获取低频芯片信息 校验码校验不通过（LRC1）");

                            }
                            resetBuffer(true);
                            return false;
                        } else {

                            // frame starts at the 559000 header and includes the length, and
                            // ChipInfoSoft parses it from there.
                            ChipInfoSoft curChipInfo = new ChipInfoSoft(frame);
                            curChipInfo.parse();
                            chipInfo = curChipInfo;
                            if (DebugMode) {
                                EventBus.getDefault().post("软加密模式-->低频模块芯片信息\r\n原数据:" + chipInfo.getData() + "\r\n解析后\r\n Serial :" + curChipInfo.getSerial() + ", Version:" + curChipInfo.getVersion());
                            }
                            return true;
                        }
                    }
                }
            }


        }
    }

    /*获取 低频 ESAM设备信息 通常是 版本*/
    private static boolean processLowChipInfoBeforeAuth() {
        final String Tag = "559000";
        int start = buffer.toString().lastIndexOf(Tag);
        if (start == -1) {
            return false;
        } else {
            int dataLenStart = start + Tag.length();
            int dataLenEnd = start + Tag.length() + 4;
            // Framing is the same as in processLowChipInfo. Here a one-byte 00 status returns true
            // without needing cached chip info, and a full reply is accepted only if its version
            // contains ProductKeyVersion.
            int dataLen = parseFrameLength(buffer.toString(), dataLenStart);
            if (dataLen < 0) {
                return false;
            }
            if (dataLen == 1) {
                //表示失败了
                if (buffer.length() < dataLenEnd + 2) {
                    return false;
                }
                String errorCode = buffer.substring(dataLenEnd, dataLenEnd + 2);
                if (errorCode == null || !errorCode.equalsIgnoreCase("00")) {

                    if (errorCode != null && errorCode.equalsIgnoreCase("03")) {
                        EventBus.getDefault().post("请将读头插入到底座。");
                    }

                    buffer = new StringBuffer(buffer.substring(dataLenEnd));
                    resetBuffer(true);
                    return false;
                }
                buffer = new StringBuffer(buffer.substring(dataLenEnd));
                return true;

            } else {
                final String fullBegin = Tag + "0015";
                start = buffer.toString().lastIndexOf(fullBegin);

                if (start == -1) {
                    return false;
                } else {
                    int lenStart = buffer.lastIndexOf(fullBegin) + Tag.length();
                    int lenEnd = lenStart + "0015".length();
                    String lenstr = buffer.substring(lenStart, lenEnd);
                    dataLen = Integer.parseInt(lenstr, 16);
                    int len = buffer.substring(lenEnd).length();
                    if (len < (dataLen + 1) * 2) {
                        return false;
                    } else {
                        Log.i("epgis", buffer.toString());

                        int end = start + Tag.length() + "0015".length() + dataLen * 2;
                        String frame = buffer.substring(start, end);
                        String crcbyteStr = buffer.substring(end, end + 2);
                        String substr = buffer.substring(start + 2, start + Tag.length() - 2 + "0015".length() + dataLen * 2);
                        String verifyStr = LRC1(substr);
                        buffer = new StringBuffer(buffer.substring(end + 2));
                        if (!verifyStr.equalsIgnoreCase(crcbyteStr)) {
                            if (DebugMode) {
                                AppendFile.appendContent("ProcessSoft.java -->processLowChipInfoBeforeAuth CRC:" + buffer + "-verifyStr" + verifyStr + "-lrc2:" + crcbyteStr + "\r\n");

                            }
                            String recvNewData = "软加密模式-->设备安全认证之前获取低频ESAM版本信息 校验码校验不通过（LRC1）";
                            EventBus.getDefault().post(recvNewData);
                            resetBuffer(true);
                            return false;
                        } else {
                            ChipInfoSoft curChipInfo = new ChipInfoSoft(frame);
                            curChipInfo.parse();
                            // For any other version, updatePublicAndPrivateKeyChipInfo is cleared,
                            // the UI is asked to run the ESAM update, and the machine resets.
                            if (curChipInfo.version == null || !curChipInfo.version.contains(ProductKeyVersion)) {
                                updatePublicAndPrivateKeyChipInfo = null;
                                //提示用户先进行初始化
                                UpdateESAMEventSoft mUpdateESAMEventSoft = new UpdateESAMEventSoft();
                                mUpdateESAMEventSoft.setNeedUpdate("1");
                                EventBus.getDefault().post(mUpdateESAMEventSoft);
                                resetBuffer(true);
                                return false;
                            } else {


                                // The accepted chip is kept for the key-generation flow, which
                                // reads its version and serial.
                                updatePublicAndPrivateKeyChipInfo = curChipInfo;
                                return true;
                            }
                        }
                    }
                }
            }


        }
    }

    /*这里处理 是否正式版本*/
    private static ChipInfoSoft updatePublicAndPrivateKeyChipInfo = null;
    /**
     * Written by processPublicAndPrivateKeyObtainRand as soon as the 16 random characters are
     * present. processResponse sends it to getSecretEnr1 only after the LRC2 check passes.
     */
    public static String updatePublicAndPrivateKey_Rand = "";
    /**
     * Enr1 returned by getSecretEnr1; nextStep writes it to the reader in UPDATE_ENR1.
     */
    public static String updatePublicAndPrivateKey_Enr1 = "";

    /**
     * Delegates to processLowChipInfoBeforeAuth, so its side effects apply here too: it sets or
     * clears updatePublicAndPrivateKeyChipInfo and resets on a version not containing
     * ProductKeyVersion.
     */
    private static boolean processLowChipInfoBeforeUpdatePublicAndPrivateKey() {
        return processLowChipInfoBeforeAuth();
    }


    //处理高频模块 芯片信息
    private static boolean processHighChipInfo() {
        final String Tag = "559000";
        int start = buffer.toString().lastIndexOf(Tag);
        if (start == -1) {
            return false;
        } else {
            int dataLenStart = start + Tag.length();
            int dataLenEnd = start + Tag.length() + 4;
            // The newest 559000 length decides between a one-byte status and a full reply. A
            // non-00 status here drops data up to the status but does not reset the state machine.
            int dataLen = parseFrameLength(buffer.toString(), dataLenStart);
            if (dataLen < 0) {
                return false;
            }
            if (dataLen == 1) {
                //表示失败了
                if (buffer.length() < dataLenEnd + 2) {
                    return false;
                }
                String errorCode = buffer.substring(dataLenEnd, dataLenEnd + 2);
                if (errorCode == null || !errorCode.equalsIgnoreCase("00")) {
                    buffer = new StringBuffer(buffer.substring(dataLenEnd));
                    return false;
                }
                buffer = new StringBuffer(buffer.substring(dataLenEnd));
                return true;

            } else {
                // A full reply is found by 90000010, without the 55 prefix. That header's length
                // is 0x10, 16 bytes, so 32 characters after index s+8 are needed and the frame
                // runs from s to s+40. No check byte is read.
                final String chipTag = "9000";
                final String fullBegin = chipTag + "0010";
                start = buffer.lastIndexOf(fullBegin);

                if (start == -1) {
                    return false;
                } else {
                    int lenStart = buffer.lastIndexOf(fullBegin) + chipTag.length();
                    int lenEnd = lenStart + "0010".length();
                    String lenstr = buffer.substring(lenStart, lenEnd);
                    dataLen = Integer.parseInt(lenstr, 16);
                    if (dataLen == 1) {
                        //表示失败了
                        String errorCode = buffer.substring(lenEnd, lenEnd + 2);
                        if (errorCode == null || !errorCode.equalsIgnoreCase("00")) {
                            buffer = new StringBuffer(buffer.substring(lenEnd));
                            resetBuffer(true);
                            return false;
                        }
                        buffer = new StringBuffer(buffer.substring(lenEnd));
                        return true;
                    } else {
                        int len = buffer.substring(lenEnd).length();
                        if (len < (dataLen) * 2) {
                            return false;
                        } else {
                            Log.i("epgis", buffer.toString());

                            int end = start + chipTag.length() + "0010".length() + dataLen * 2;
                            String frame = buffer.substring(start, end);
                            // The buffer restarts right after the data.
                            buffer = new StringBuffer(buffer.substring(end));
                            HighChipInfoSoft curChipInfo = new HighChipInfoSoft(frame);
                            curChipInfo.parse();
                            // Stored so that UHF tag parsing can refresh the serial on this same
                            // object.
                            mHighChipInfoSoft = curChipInfo;
                            if (DebugMode) {
                                EventBus.getDefault().post("超高频模块芯片信息\r\n原数据:" + mHighChipInfoSoft.getData() + "\r\n解析后\r\n Serial :" + curChipInfo.getSerial() + ", FSFKeyVersion:" + curChipInfo.getBytesMFKeyVersion());
                            }
                            return true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Waits for the one-byte status that acknowledges the step-1 key write. 00 returns true and
     * trims the buffer to start at the status, and any other code resets the machine. A longer
     * length or incomplete data returns false and leaves the buffer for the next notification.
     */
    private static boolean processUpdateLowFreqESAMStep1() {
        boolean bRet = false;
        final String Tag = "559000";
        int start = buffer.toString().lastIndexOf(Tag);
        if (start == -1) {
            //数据未到来，不可以重置buffer
            return bRet;
        } else {
            int dataLenStart = start + Tag.length();
            int dataLenEnd = start + Tag.length() + 4;
            int dataLen = parseFrameLength(buffer.toString(), dataLenStart);
            if (dataLen < 0) {
                return bRet;
            }
            if (dataLen == 1) {
                //表示失败了
                if (buffer.length() < dataLenEnd + 2) {
                    return bRet;
                }
                String errorCode = buffer.substring(dataLenEnd, dataLenEnd + 2);
                if (errorCode == null || !errorCode.equalsIgnoreCase("00")) {
                    buffer = new StringBuffer(buffer.substring(dataLenEnd));
                    resetBuffer(true);
                } else {
                    buffer = new StringBuffer(buffer.substring(dataLenEnd));
                    bRet = true;
                }
            }
        }
        return bRet;
    }

    /**
     * Applies the same acknowledgement logic as step 1 to the master-key write; on true,
     * processResponse moves to STATE_READ_READY.
     */
    private static boolean processUpdateLowFreqESAMStep2() {
        boolean bRet = false;
        final String Tag = "559000";
        int start = buffer.toString().lastIndexOf(Tag);
        if (start == -1) {
            //数据未到来，不可以重置buffer
            return bRet;
        } else {
            int dataLenStart = start + Tag.length();
            int dataLenEnd = start + Tag.length() + 4;
            int dataLen = parseFrameLength(buffer.toString(), dataLenStart);
            if (dataLen < 0) {
                return bRet;
            }
            if (dataLen == 1) {
                //表示失败了
                if (buffer.length() < dataLenEnd + 2) {
                    return bRet;
                }
                String errorCode = buffer.substring(dataLenEnd, dataLenEnd + 2);
                if (errorCode == null || !errorCode.equalsIgnoreCase("00")) {
                    buffer = new StringBuffer(buffer.substring(dataLenEnd));
                    resetBuffer(true);
                } else {
                    buffer = new StringBuffer(buffer.substring(dataLenEnd));
                    bRet = true;
                }
            }
        }
        return bRet;
    }

    //解析到超高频标签时返回true
    public static boolean processReaderHighFreqRfid() {
        // SuperHighFreqRfidDataModelSoft.parse returns the buffer text left after any tag frame.
        // If that text equals the trimmed buffer, no tag was found. The buffer is replaced by the
        // result either way.
        SuperHighFreqRfidDataModelSoft curSuperHighFreqRfidDataModel = new SuperHighFreqRfidDataModelSoft(buffer.toString());
        String newBuffer = curSuperHighFreqRfidDataModel.parse();
        if (newBuffer.equalsIgnoreCase(buffer.toString().trim())) {
            buffer = new StringBuffer(newBuffer);
            return false;
        } else {
            buffer = new StringBuffer(newBuffer);
            // With HighFreqNeedInitDevice off, the default, the version is not checked and any
            // parsed tag is accepted.
            if (!curSuperHighFreqRfidDataModel.version.startsWith(ProductKeyVersion) && HighFreqNeedInitDevice) {
                UpdateESAMEventSoft mUpdateESAMEventSoft = new UpdateESAMEventSoft();
                mUpdateESAMEventSoft.setNeedUpdate("1");
                EventBus.getDefault().post(mUpdateESAMEventSoft);
                resetBuffer(true);//重置buffer
                return false;
            } else {
                //保存好 最后一个数据
                lastSuperHighFreqRfidDataModel = curSuperHighFreqRfidDataModel;
                //把序列号 刷新一下
                if (mHighChipInfoSoft != null) {
                    // A serial longer than 16 characters is cut to its first 16; for example a
                    // 24-character serial keeps characters 0–15.
                    if (curSuperHighFreqRfidDataModel.serial.length() > 16) {
                        mHighChipInfoSoft.serial = curSuperHighFreqRfidDataModel.serial.substring(0, 16);
                    } else {
                        mHighChipInfoSoft.serial = curSuperHighFreqRfidDataModel.serial;
                    }
                } else {
                    //如果这里还没获取到标签信息，设备就发送过来了,直接更新上去。
                    mHighChipInfoSoft = new HighChipInfoSoft("");
                    if (curSuperHighFreqRfidDataModel.serial.length() > 16) {
                        mHighChipInfoSoft.serial = curSuperHighFreqRfidDataModel.serial.substring(0, 16);
                    } else {
                        mHighChipInfoSoft.serial = curSuperHighFreqRfidDataModel.serial;
                    }
                }
                return true;
            }
        }
    }

    // 解析低频模块 返回数据

    public static boolean processReaderLowFreqRfid(BluetoothGattCharacteristic mCharacteristic) {
        // Works like the UHF parser: unchanged output means no tag, and the method returns false.
        // Any parsed tag returns true, including one rejected for its version, so processResponse
        // returns to READ_READY in every such case.
        LowFreqRfidDataModelSoft curLowFreqRfidDataModel = new LowFreqRfidDataModelSoft(buffer.toString());
        String newBuffer = curLowFreqRfidDataModel.parse();

        if (newBuffer.equalsIgnoreCase(buffer.toString().trim())) {
            buffer = new StringBuffer(newBuffer);
            return false;
        } else {
            buffer = new StringBuffer(newBuffer);
            // With LowFreqNeedInitDevice true, the default, a tag whose version does not start
            // with ProductKeyVersion is not reported. The UI is asked to update the ESAM, and the
            // buffer is not reset here.
            if (!curLowFreqRfidDataModel.version.startsWith(ProductKeyVersion) && LowFreqNeedInitDevice) {
                UpdateESAMEventSoft mUpdateESAMEventSoft = new UpdateESAMEventSoft();
                mUpdateESAMEventSoft.setNeedUpdate("1");
                EventBus.getDefault().post(mUpdateESAMEventSoft);
            } else {

                //给探测器发送成功回报
                LowFreqCmdSoft.DecryptedLowFreq.decryptedSuccess(mCharacteristic);

                if (EnableLowFreqDecreate) {


                    if (DebugMode) {
                        EventBus.getDefault().post("软加密模式，正在请求服务器端进行解密低频标签 芯片序列号:" + curLowFreqRfidDataModel.serial);
                    }
                    //把当前密文 Rand EnData1传给 服务端进行解密
                    ServerCommunicationSoft.deSecretLowFreqSoft(curLowFreqRfidDataModel, "" + curLowFreqRfidDataModel.serial, "", new Action1<LowFreqRfidDataModelSoft>() {
                        @Override
                        public void call(LowFreqRfidDataModelSoft curLowFreqRfidDataModel) {
                            mSessionInfoSoft = null;
                            if (curLowFreqRfidDataModel != null) {
                                // The literal expired in decreateData means the session key has
                                // lapsed. The reader is told, and the tag is not posted.
                                if (curLowFreqRfidDataModel.decreateData != null && curLowFreqRfidDataModel.decreateData.trim().equalsIgnoreCase("expired")) {
                                    if (DebugMode) {
                                        EventBus.getDefault().post("当前会话秘钥已过期，请重新读卡");
                                    }
                                    LowFreqCmdSoft.DecryptedLowFreq.sessionExpire(mCharacteristic);
                                    currentState = ProcessState.STATE_READ_READY;
                                } else {
                                    if (DebugMode) {
                                        EventBus.getDefault().post("低频标签信息\r\n原数据:" + curLowFreqRfidDataModel.data + "\r\n解析后\r\n" + "Rand :" + curLowFreqRfidDataModel.Rand + "\r\nEnData1 :" + curLowFreqRfidDataModel.EnData1 + "\r\nSerial :" + curLowFreqRfidDataModel.serial + "\r\n version:" + curLowFreqRfidDataModel.version + "\r\n 解密后：" + curLowFreqRfidDataModel.decreateData);
                                    } else {
                                        EventBus.getDefault().post("扫描到低频标签：" + curLowFreqRfidDataModel.EnData + "\r\n 解密后：" + curLowFreqRfidDataModel.decreateData);
                                    }
                                    // A usable decryption is exactly 18 characters after trimming.
                                    // Otherwise only an error message is posted, but the model is
                                    // still posted below and chipInfo still updated.
                                    if (curLowFreqRfidDataModel.decreateData == null || curLowFreqRfidDataModel.decreateData.trim().length() != 18) {
                                        EventBus.getDefault().post("软加密模式，调用服务端软解密函数出错。");
                                    } else {
                                        if (DebugMode) {
                                            EventBus.getDefault().post("软加密模式，正在给探测器发送解密成功通知。");
                                        }
                                        //进行返回
                                        LowFreqCmdSoft.DecryptedLowFreq.decryptedSuccess(mCharacteristic);
                                    }
                                    EventBus.getDefault().post(curLowFreqRfidDataModel);
                                    if (CLOSE_AFTER_SCAN && mActivity != null) {
                                        mActivity.finish();
                                    }
                                    // chipInfo follows the reader through its tags. The serial is
                                    // cut to its first 16 characters when at least 16 are present,
                                    // and the version is copied as it is. Example: a 20-character
                                    // serial keeps characters 0–15, and a 12-character one is kept
                                    // whole.
                                    if (chipInfo != null) {
                                        if (curLowFreqRfidDataModel.serial.length() >= 16) {
                                            chipInfo.serial = curLowFreqRfidDataModel.serial.substring(0, 16);
                                            chipInfo.version = curLowFreqRfidDataModel.version;
                                        } else {
                                            chipInfo.serial = curLowFreqRfidDataModel.serial;
                                            chipInfo.version = curLowFreqRfidDataModel.version;
                                        }
                                    } else {
                                        //如果这里还没获取到芯片信息就解析下来了的信息全部更新
                                        chipInfo = new ChipInfoSoft("");
                                        if (curLowFreqRfidDataModel.serial.length() >= 16) {
                                            chipInfo.serial = curLowFreqRfidDataModel.serial.substring(0, 16);
                                            chipInfo.version = curLowFreqRfidDataModel.version;
                                        } else {
                                            chipInfo.serial = curLowFreqRfidDataModel.serial;
                                            chipInfo.version = curLowFreqRfidDataModel.version;
                                        }
                                    }
                                }
                                //回归到需要读状态
                                currentState = ProcessState.STATE_READ_READY;
                            }
                        }
                    });
                } else {
                    // Without server decryption the tag is reported with its raw EnData, and
                    // chipInfo is updated the same way.
                    if (DebugMode) {
                        EventBus.getDefault().post("低频标签信息\r\n原数据:" + curLowFreqRfidDataModel.data + "\r\n解析后\r\n 标签值:" + curLowFreqRfidDataModel.EnData + "\r\n" + "Rand :" + curLowFreqRfidDataModel.Rand + "\r\nEnData1 :" + curLowFreqRfidDataModel.EnData1 + "\r\nSerial :" + curLowFreqRfidDataModel.serial + "\r\n version:" + curLowFreqRfidDataModel.version);
                    } else {
                        EventBus.getDefault().post("扫描到低频标签：" + curLowFreqRfidDataModel.EnData);
                    }
                    EventBus.getDefault().post(curLowFreqRfidDataModel);
                    if (CLOSE_AFTER_SCAN && mActivity != null) {
                        mActivity.finish();
                    }
                    if (chipInfo != null) {
                        if (curLowFreqRfidDataModel.serial.length() >= 16) {
                            chipInfo.serial = curLowFreqRfidDataModel.serial.substring(0, 16);
                            chipInfo.version = curLowFreqRfidDataModel.version;
                        } else {
                            chipInfo.serial = curLowFreqRfidDataModel.serial;
                            chipInfo.version = curLowFreqRfidDataModel.version;
                        }
                    } else {
                        //如果这里还没获取到芯片信息就解析下来了的信息全部更新
                        chipInfo = new ChipInfoSoft("");
                        if (curLowFreqRfidDataModel.serial.length() >= 16) {
                            chipInfo.serial = curLowFreqRfidDataModel.serial.substring(0, 16);
                            chipInfo.version = curLowFreqRfidDataModel.version;
                        } else {
                            chipInfo.serial = curLowFreqRfidDataModel.serial;
                            chipInfo.version = curLowFreqRfidDataModel.version;
                        }
                    }
                }
            }
        }
        return true;
    }

    /*获取软硬件版本信息*/
    private static boolean processHardwareInfo() {
        final String Tag = "559000";
        int start = buffer.toString().lastIndexOf(Tag);
        if (start == -1) {
            return false;
        } else {
            int dataLenStart = start + Tag.length();

            int dataLenEnd = start + Tag.length() + 4;
            // Status handling matches the chip-info parsers, except that a bad code does not
            // reset, so the current state is kept.
            int dataLen = parseFrameLength(buffer.toString(), dataLenStart);
            if (dataLen < 0) {
                return false;
            }
            if (dataLen == 1) {
                //表示失败了
                if (buffer.length() < dataLenEnd + 2) {
                    return false;
                }
                String errorCode = buffer.substring(dataLenEnd, dataLenEnd + 2);
                if (errorCode == null || !errorCode.equalsIgnoreCase("00")) {
                    if (errorCode != null && errorCode.equalsIgnoreCase("03")) {
                        EventBus.getDefault().post("请将读头插入到底座。");
                    }
                    buffer = new StringBuffer(buffer.substring(dataLenEnd));
                    return false;
                }
                buffer = new StringBuffer(buffer.substring(dataLenEnd));
                return true;

            } else {
                // The full reply header is 5590000008: 8 data bytes, so 18 characters must follow
                // index s+10. The data runs from s+10 to s+26, and the buffer restarts at s+28,
                // after the two check characters.
                final String fullBegin = Tag + "0008";
                start = buffer.toString().lastIndexOf(fullBegin);

                if (start == -1) {
                    return false;
                } else {
                    int lenStart = buffer.lastIndexOf(fullBegin) + Tag.length();
                    int lenEnd = lenStart + "0008".length();
                    String lenstr = buffer.substring(lenStart, lenEnd);
                    dataLen = Integer.parseInt(lenstr, 16);
                    int len = buffer.substring(lenEnd).length();
                    if (len < (dataLen + 1) * 2) {
                        return false;
                    } else {
                        Log.i("epgis", buffer.toString());

                        int end = start + Tag.length() + "0008".length() + dataLen * 2;
                        String frame = buffer.substring(start, end);
                        String verifyStr = buffer.substring(end, end + 1);
                        String substr = buffer.substring(start + 2, start + Tag.length() + "0008".length() + dataLen * 2);
                        String verifyStr1 = LRC1(substr);
                        buffer = new StringBuffer(buffer.substring(end + 2));


                        HardwareInfoSoft curHardwareInfo = new HardwareInfoSoft(frame);
                        curHardwareInfo.parse();
                        // The result is exposed through the static hardwareInfoSoft field.
                        hardwareInfoSoft = curHardwareInfo;
                        if (DebugMode) {
                            EventBus.getDefault().post("软加密模式-->获取探测器软硬件信息\r\n原数据:" + hardwareInfoSoft.getData() + "\r\n解析后\r\n SoftVersion :" + curHardwareInfo.getSoftVersion() + ", HardVersion:" + curHardwareInfo.getHardVersion());
                        }
                        return true;
                    }
                }
            }


        }
    }

    //初始化设备成功标识
    private static boolean bDeviceHasInit = false;

    //低频模块 设备安全认证
    private static boolean processReaderLowFreqSoftAuth(BluetoothGattCharacteristic mCharacteristic) {
        // ObtainPuAndSignA1 looks in the buffer for the reader's public key and signature and
        // stores them in ClientServerAuthTmpInfoSoft for checkSignSoft. On failure its trimmed
        // buffer replaces this one. On success the buffer is left as it is, and the caller's
        // nextStep or resetBuffer clears it.
        ClientServerAuthTmpInfoSoft.ObtainPuAndSignA1 mObtainPuAndSignA1 = new ClientServerAuthTmpInfoSoft.ObtainPuAndSignA1(buffer);
        if (mObtainPuAndSignA1.parse()) {

            if (DebugMode) {
                String recvNewData = "软加密模式-->接收到探测器低频设备身份认证信息";
                Log.i("epgis", recvNewData);
                EventBus.getDefault().post(recvNewData);

                recvNewData = "软加密模式-->正在发起低频标签设备身份认证";
                Log.i("epgis", recvNewData);
                EventBus.getDefault().post(recvNewData);
            }
        } else {
            buffer = mObtainPuAndSignA1.buffer;
            return false;
        }
        return true;
    }


    /**
     * Parses the ESAM random-number reply, whose header is 5590000008. With the header at s, at
     * least 22 characters after s+6 must be present. The 8-byte random is then s+10 to s+26, its
     * check byte s+26 to s+28, and LRC2 covers s+2 to s+26, that is 9000, 0008 and the random.
     */
    private static boolean processPublicAndPrivateKeyObtainRand() {
        final String Tag = "559000";
        final String LenTag = "0008";
        final String fullBegin = Tag + LenTag;
        // Only the length of fullFilter, 8, is used, to set the end of the LRC2 range.
        final String fullFilter = "90000008";
        int start = buffer.toString().lastIndexOf(fullBegin);

        if (start == -1) {
            return false;
        } else {
            int dataLenStart = start + Tag.length();
            int dataLenEnd = start + Tag.length() + 4;
            int dataLen = Integer.parseInt(buffer.toString().substring(dataLenStart, dataLenEnd), 16);
            if (dataLen == 1) {
                //表示失败了
                String errorCode = buffer.substring(dataLenEnd, dataLenEnd + 2);
                if (errorCode == null || !errorCode.equalsIgnoreCase("00")) {
                    buffer = new StringBuffer(buffer.substring(dataLenEnd));
                    resetBuffer(true);
                    return false;
                }
                buffer = new StringBuffer(buffer.substring(dataLenEnd));
                return true;

            } else {
                final String rawStr = buffer.toString().substring(Tag.length() + start);
                int len = rawStr.length();

                if (len < "0000".length() + (dataLen + 1) * 2) {
                    return false;
                } else {
                    int rndStart = Tag.length() + start + "0000".length();
                    int rndEnd = rndStart + dataLen * 2;
                    String r = buffer.substring(rndStart, rndEnd);
                    String crcbyteStr = buffer.substring(rndEnd, rndEnd + 2);
                    // Stored before verification. On an LRC2 failure the machine resets, so
                    // processResponse does not pass it on.
                    updatePublicAndPrivateKey_Rand = r;
                    String verifyStr1 = LRC2(buffer.substring(start + 2, start + 2 + fullFilter.length() + dataLen * 2));
                    if (verifyStr1.equalsIgnoreCase(crcbyteStr)) {
                        // The buffer restarts at the check byte, not after it.
                        buffer = new StringBuffer(buffer.substring(rndEnd));
                        return true;
                    } else {
                        buffer = new StringBuffer(buffer.substring(rndEnd));
                        String recvNewData = "软加密模式-->生成ESAM公钥私钥获取随机数时CRC验证失败";
                        Log.i("epgis", recvNewData);
                        EventBus.getDefault().post(recvNewData);
                        //如果意外到了这里，重置缓冲区
                        resetBuffer(true);
                        return false;
                    }

                }

            }

        }
    }


    /**
     * Parses the acknowledgement of the Enr1 write with the same rules as the ESAM step parsers:
     * only a one-byte 00 status returns true, and any other status resets.
     */
    private static boolean processUpdatePublicAndPrivateKeyEnr1() {
        boolean bRet = false;
        final String Tag = "559000";
        int start = buffer.toString().lastIndexOf(Tag);
        if (start == -1) {
            //数据未到来，不可以重置buffer
            return bRet;
        } else {
            int dataLenStart = start + Tag.length();
            int dataLenEnd = start + Tag.length() + 4;
            int dataLen = parseFrameLength(buffer.toString(), dataLenStart);
            if (dataLen < 0) {
                return bRet;
            }
            if (dataLen == 1) {
                //表示失败了
                if (buffer.length() < dataLenEnd + 2) {
                    return bRet;
                }
                String errorCode = buffer.substring(dataLenEnd, dataLenEnd + 2);
                if (errorCode == null || !errorCode.equalsIgnoreCase("00")) {
                    buffer = new StringBuffer(buffer.substring(dataLenEnd));
                    resetBuffer(true);
                } else {
                    buffer = new StringBuffer(buffer.substring(dataLenEnd));
                    bRet = true;
                }
            }
        }

        return bRet;
    }

    /**
     * Parses the 64-byte reply to the key-generation command, whose header is 5590000040. With the
     * header at s, at least 134 characters after s+6 are needed. The data is s+10 to s+138 (128
     * characters), the check byte s+138 to s+140, and LRC2 covers s+2 to s+138. The data itself is
     * not kept; only a passing check matters.
     */
    private static boolean processUpdatePublicAndPrivateKeyCreateSecret() {
        final String Tag = "559000";
        final String LenTag = "0040";
        final String fullBegin = Tag + LenTag;
        final String fullFilter = "90000040";
        int start = buffer.toString().lastIndexOf(fullBegin);

        if (start == -1) {
            return false;
        } else {
            int dataLenStart = start + Tag.length();
            int dataLenEnd = start + Tag.length() + 4;
            int dataLen = Integer.parseInt(buffer.toString().substring(dataLenStart, dataLenEnd), 16);
            if (dataLen == 1) {
                //表示失败了
                String errorCode = buffer.substring(dataLenEnd, dataLenEnd + 2);
                if (errorCode == null || !errorCode.equalsIgnoreCase("00")) {
                    buffer = new StringBuffer(buffer.substring(dataLenEnd));
                    resetBuffer(true);
                    return false;
                }
                buffer = new StringBuffer(buffer.substring(dataLenEnd));
                return true;

            } else {
                final String rawStr = buffer.toString().substring(Tag.length() + start);
                int len = rawStr.length();

                if (len < "0000".length() + (dataLen + 1) * 2) {
                    return false;
                } else {
                    int rndStart = Tag.length() + start + LenTag.length();
                    int rndEnd = rndStart + dataLen * 2;
                    String r = buffer.substring(rndStart, rndEnd);
                    String crcbyteStr = buffer.substring(rndEnd, rndEnd + 2);
                    String verifyStr1 = LRC2(buffer.substring(start + 2, start + 2 + fullFilter.length() + dataLen * 2));
                    if (verifyStr1.equalsIgnoreCase(crcbyteStr)) {
                        buffer = new StringBuffer(buffer.substring(rndEnd));
                        return true;
                    } else {
                        buffer = new StringBuffer(buffer.substring(rndEnd));
                        String recvNewData = "软加密模式-->生成ESAM公钥私钥生成非对称密钥CRC验证失败";
                        Log.i("epgis", recvNewData);
                        EventBus.getDefault().post(recvNewData);
                        //如果意外到了这里，重置缓冲区
                        resetBuffer(true);
                        return false;
                    }

                }

            }

        }
    }


    /*当前蓝牙的状态*/
    public enum ProcessState {
        STATE_CHECK_CHIPINFO_LOW, //获取低频信息，并判断版本号，更新ESAM

        STATE_UPDATE_ESAM_SECRET_LOW_SOFT_MODE_STEP1,  //更新应用密钥 第一部分
        STATE_UPDATE_ESAM_SECRET_LOW_SOFT_MODE_STEP2,  //更新主控密钥 第二部分，（第一部分第二部分）合起来以后完成ESAM的更新，

        STATE_LOW_FREQ_SOFT_MODE_CHECK_SING_SETP1, //低频模块 设备安全认证 第一步 发送服务器时间以及终端公钥
        STATE_LOW_FREQ_SOFT_MODE_CHECK_SING_SETP2, //低频模块 设备安全认证 第二步 （解密随机数）发送主站返回signinfor
        STATE_LOW_FREQ_SOFT_MODE_CHECK_SING_SETP3, //低频模块 设备安全认证 第三步 （解密随机数完毕，调用CheckRand完毕状态）

        STATE_LOW_FREQ_SOFT_MODE_ESAM_PUBLIC_KEY_OBTAIN_ESAM, //生成ESAM公钥私钥 读取ESAM信息

        STATE_LOW_FREQ_SOFT_MODE_ESAM_PUBLIC_KEY_OBTAIN_RAND,  //生成ESAM公钥私钥 获取随机数

        STATE_LOW_FREQ_SOFT_MODE_ESAM_PUBLIC_KEY_UPDATE_ENR1,//生成ESAM公钥私钥 更新Enr1

        /**
         * Waits for the ESAM to return the generated key pair after Enr1 is written. Success
         * returns to STATE_READ_READY.
         */
        STATE_LOW_FREQ_SOFT_MODE_ESAM_PUBLIC_KEY_OBTAIN_PUBLICKEY,

        STATE_READ_READY //读取的时候
    }

    /**
     * Returns the machine to resetState, STATE_READ_READY, and with true also empties the buffer.
     * Every call in this class passes true.
     */
    public static void resetBuffer(boolean bReset) {
        if (bReset) {
            buffer = new StringBuffer();
        }

        currentState = resetState;
    }

    /**
     * Reads the four hex digits at from as a length; for example 0015 gives 21 and 0040 gives 64.
     * Returns -1 when fewer than four characters remain or any is not a hex digit, and callers
     * treat that as data still arriving.
     */
    private static int parseFrameLength(String data, int from) {
        if (from < 0 || from + 4 > data.length()) {
            return -1;
        }
        String lenStr = data.substring(from, from + 4);
        for (int i = 0; i < lenStr.length(); i++) {
            if (Character.digit(lenStr.charAt(i), 16) < 0) {
                return -1;
            }
        }
        return Integer.parseInt(lenStr, 16);
    }


    /**
     * Finished after a tag is reported when CLOSE_AFTER_SCAN is true. While it is null, nothing is
     * closed.
     */
    public static Activity mActivity;
    public static boolean CLOSE_AFTER_SCAN = false;
}
