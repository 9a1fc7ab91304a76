/*
 * Runs the exchange with a Bluetooth LE RFID reader that has a low-frequency module and an
 * ultra-high-frequency module, as a state machine kept entirely in static fields. nextStep looks
 * at currentState and either writes the matching command to the given characteristic or requests
 * key data through an Action1 callback, which calls nextStep again with the state advanced.
 * processResponse is fed each chunk the module sends back and appends it to a shared hex buffer.
 * It first tries to parse a scanned UHF or low-frequency tag, then parses the reply expected in
 * the current state and moves the state on. The usual order is init, nextStep, then
 * processResponse per notification: read low-frequency chip info, update its ESAM key if needed,
 * read UHF chip info, run the six-step UHF key update, then stay ready for tags, with a UHF
 * authentication round after each UHF tag when ENABLE_HIGH_FREQ_AUTH is set.
 */
package com.valletor.usrsimplebleassistent.rfidmodule;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.util.Log;

import com.valletor.usrsimplebleassistent.ZXApplication;
import com.valletor.usrsimplebleassistent.rfidmodule.common.ServerCommunication;
import com.valletor.usrsimplebleassistent.rfidmodule.event.UpdateESAMEvent;
import com.valletor.usrsimplebleassistent.rfidmodule.highfreqmodule.HighChipInfo;
import com.valletor.usrsimplebleassistent.rfidmodule.highfreqmodule.HighFreqCmd;
import com.valletor.usrsimplebleassistent.rfidmodule.highfreqmodule.SuperHighFreqRfidDataModel;
import com.valletor.usrsimplebleassistent.rfidmodule.lowfreqmodule.ChipInfo;
import com.valletor.usrsimplebleassistent.rfidmodule.lowfreqmodule.LowFreqCmd;
import com.valletor.usrsimplebleassistent.rfidmodule.lowfreqmodule.LowFreqRfidDataModel;

import org.greenrobot.eventbus.EventBus;

import rx.functions.Action1;

import static com.valletor.usrsimplebleassistent.rfidmodule.Process.ProcessState.*;

/**
 * Every member is static, so the state, buffer and chip info are shared by all callers in the
 * process; LRCAlgorithm supplies LRC1, which is called when low-frequency chip info is read.
 */
public class Process extends LRCAlgorithm {
    //Debug模式下会输出所有的返回信息 过程信息等。
    public static boolean DebugMode = true;

    //读取低频标签后是否通过服务器解密。
    public static boolean EnableLowFreqDecreate = true;

    //超高频标签版本为00时是否发送更新ESAM事件。
    public static boolean HighFreqNeedInitDevice = true;

    //低频标签版本为00时是否发送更新ESAM事件。
    public static boolean LowFreqNeedInitDevice = true;

    //超高频鉴权时提交给主站的钥匙版本号。
    public static String HighFreqAuthServerKeyVersion = "00";

    //手机钥匙版本号
    public static String PhoneKeyVersion = "00";

    //更新钥匙次数上限，避免更新死循环。
    public static int UpdateEsamCount = 10;

    //是否启用超高频模块鉴权流程。
    public static boolean ENABLE_HIGH_FREQ_AUTH = false;

    //接收数据的缓冲区
    public static StringBuffer buffer = new StringBuffer();

    // 处理中的各种状态记录。
    public enum ProcessState {
        STATE_CHECK_CHIPINFO_LOW, //获取低频模组的基本信息，获取版本等信息。
        STATE_UPDATE_ESAM_SECRET_LOW,//更新低频模块的ESAM密钥。此步骤需要连接服务器断网是不能更新ESAM数据的。
        STATE_CHECK_CHIPINFO_HIGH,//获取超高频模组的基本信息，获取版本等信息。
        STATE_UPDATE_ESAM_SECRET_HIGH_STEP1,//更新高频模块的ESAM密钥。
        STATE_UPDATE_ESAM_SECRET_HIGH_STEP2,//更新高频模块的ESAM密钥。
        STATE_UPDATE_ESAM_SECRET_HIGH_STEP3,//更新高频模块的ESAM密钥。
        STATE_UPDATE_ESAM_SECRET_HIGH_STEP4,//更新高频模块的ESAM密钥。
        STATE_UPDATE_ESAM_SECRET_HIGH_STEP5,//更新高频模块的ESAM密钥。
        STATE_UPDATE_ESAM_SECRET_HIGH_STEP6,//更新高频模块的ESAM密钥。
        STATE_READ_READY,//就绪状态，可以进行鉴权、扫卡或其他的处理。
        STATE_HIGH_FREQ_SECURITY_AUTH_STEP1,//超高频鉴权，向主站提交版本号、标签TID和模块序列号获取enData。
        STATE_HIGH_FREQ_SECURITY_AUTH_STEP2//超高频鉴权，将enData发送给模块。
    }

    /**
     * processResponse reads this to choose which reply parser runs, and nextStep reads it to
     * choose which command to send; it starts at the low-frequency chip-info check, the same value
     * init restores.
     */
    public static ProcessState currentState = STATE_CHECK_CHIPINFO_LOW;

    /**
     * Set by processReaderHighFreqRfid from each accepted UHF tag; authentication step 1 sends it
     * to the server and stops with a message if it is blank.
     */
    public static String HighFreq_Auth_tid = "";
    /**
     * Filled by the authentication step 1 callback and written to the module in step 2; a blank
     * value halts the flow there.
     */
    public static String HighFreq_Auth_enData = "";

    /**
     * The 16-hex-character random parsed by processUpdateESAMStep1; step 2 needs it non-blank
     * before it asks the server for the non-master key.
     */
    public static String HighFreqCmd_UpdateESAM_STEP1_Rand = "";
    /**
     * The server's non-master key data from the step 2 callback, written to the module in step 3.
     */
    public static String HighFreqCmd_UpdateESAM_STEP2_EnData = "";
    /**
     * The second random parsed by processUpdateESAMStep4, passed to the server in step 5.
     */
    public static String HighFreqCmd_UpdateESAM_STEP4_Rand1 = "";
    /**
     * The server's master key data from the step 5 callback, written to the module in step 6.
     */
    public static String HighFreqCmd_UpdateESAM_STEP5_EnData1 = "";

    //读取到标签以后是否关闭当前窗口
    public static boolean CLOSE_AFTER_SCAN = true;

    //低频模块的芯片信息。
    public static ChipInfo chipInfo;

    //高频模块的芯片信息。
    public static HighChipInfo mHighChipInfo;

    //超高频标签
    public static SuperHighFreqRfidDataModel lastSuperHighFreqRfidDataModel;

    public static Context mContext = null;

    /**
     * Finished after a tag is published when CLOSE_AFTER_SCAN is true; while it is null, no window
     * is closed.
     */
    public static Activity mActivity = null;

    /**
     * Call this before a new session: it gives a fresh buffer, clears the four key-update values
     * and puts the machine back at the first step, so the next nextStep begins with the
     * low-frequency chip-info check. chipInfo, mHighChipInfo and the authentication values are
     * kept, so a chip info that is already known still steers that first step.
     */
    public static void init() {
        buffer = new StringBuffer();
        HighFreqCmd_UpdateESAM_STEP1_Rand = "";
        HighFreqCmd_UpdateESAM_STEP2_EnData = "";
        HighFreqCmd_UpdateESAM_STEP4_Rand1 = "";
        HighFreqCmd_UpdateESAM_STEP5_EnData1 = "";
        currentState = STATE_CHECK_CHIPINFO_LOW;
    }

    /**
     * 流程处理，完成各个步骤的状态转化，串联起来。
     */
    public static void nextStep(final BluetoothGattCharacteristic writeCharacteristic) {
        // Each step starts with an empty buffer, which discards bytes left from earlier replies;
        // the parsers search for the first "559000", so a stale frame could otherwise be taken as
        // the answer to the command about to be sent.
        buffer = new StringBuffer("");
        // The state blocks are separate ifs, not else-ifs. A block that changes currentState
        // synchronously recurses and then returns. A block that only sends a command leaves the
        // state as it is, so no later block matches and processResponse handles the reply.
        if (currentState == STATE_CHECK_CHIPINFO_LOW) {
            //获取低频模块的芯片信息。并判断版本号，需要的话更新模块内部的数据。
            if (chipInfo != null && (chipInfo.version == null || !chipInfo.version.startsWith(PhoneKeyVersion))) {
                currentState = STATE_UPDATE_ESAM_SECRET_LOW;
                nextStep(writeCharacteristic);
                return;
            } else {
                LowFreqCmd.obtainESAM(writeCharacteristic);
            }
        }
        if (currentState == STATE_UPDATE_ESAM_SECRET_LOW) {
            //判断版本号，需要的话更新低频模块的ESAM密钥。
            if (!(chipInfo != null && chipInfo.version != null && chipInfo.version.startsWith(PhoneKeyVersion))) {
                if (DebugMode) {
                    String msg = "低频模块为正式秘钥";
                    Log.i("epgis", msg);
                    EventBus.getDefault().post(msg);
                }
                currentState = STATE_CHECK_CHIPINFO_HIGH;
                nextStep(writeCharacteristic);
                return;
            } else {
                if (DebugMode) {
                    String msg = "正在获取低频模块ESAM秘钥信息。";
                    Log.i("epgis", msg);
                    EventBus.getDefault().post(msg);
                }
                // With the default PhoneKeyVersion of "00", the prefix test above guarantees that
                // substring(0, 2) has two characters to take. A null or blank enData in the
                // callback sends nothing and leaves the state here until init or another
                // transition.
                LowFreqCmd.updateESAMSecretKey(chipInfo.version.substring(0, 2), chipInfo.serial, writeCharacteristic, new Action1<String>() {
                    @Override
                    public void call(String enData) {
                        Log.i("epgis ", "getUpdateKey-->call " + enData);
                        if (enData != null && !enData.trim().equalsIgnoreCase("")) {
                            // The counter is stored through ZXApplication.sharePreference under
                            // "updateESAMCount". The same key is incremented before this write and
                            // before UHF steps 3 and 6. It is incremented before the comparison:
                            // with UpdateEsamCount at 10 and a stored 0, increments 1 through 9
                            // send the update and the tenth stops with a message.
                            int val = ZXApplication.sharePreference.getPrefInt("updateESAMCount", 0);
                            val++;
                            ZXApplication.sharePreference.setPrefInt("updateESAMCount", val);
                            if (val >= UpdateEsamCount) {
                                //更新次数超过限制，不再更新密钥。
                                String msg = "更新低频模块的ESAM秘钥 更新次数超过限制，请联系管理员。";
                                Log.i("epgis", msg);
                                EventBus.getDefault().post(msg);
                                return;
                            }
                            if (DebugMode) {
                                String msg = "正在更新低频模块ESAM信息。";
                                Log.i("epgis", msg);
                                EventBus.getDefault().post(msg);
                            }
                            // processResponse routes the module's reply to
                            // processUpdateLowFreqESAMStep1; on a 00 status the chip info is
                            // cleared and read again so the new version can be checked.
                            LowFreqCmd.sendUpdateESAM(enData, writeCharacteristic);
                        }
                    }
                });
            }
        }
        if (currentState == STATE_CHECK_CHIPINFO_HIGH) {
            //获取超高频模块的芯片信息。并判断版本号，需要的话更新模块内部的数据。
            if (mHighChipInfo != null && (mHighChipInfo.mFSFKeyVersion == null || !mHighChipInfo.mFSFKeyVersion.startsWith(PhoneKeyVersion))) {
                if (DebugMode) {
                    String msg = "超高频模块为正式秘钥";
                    Log.i("epgis", msg);
                    EventBus.getDefault().post(msg);
                }
                currentState = STATE_UPDATE_ESAM_SECRET_HIGH_STEP1;
                nextStep(writeCharacteristic);
                return;
            } else {
                if (DebugMode) {
                    String msg = "正在获取超高频模块芯片信息。";
                    Log.i("epgis", msg);
                    EventBus.getDefault().post(msg);
                }
                HighFreqCmd.obtainESAM(writeCharacteristic);
            }
        }
        if (currentState == STATE_UPDATE_ESAM_SECRET_HIGH_STEP1 ||
                currentState == STATE_UPDATE_ESAM_SECRET_HIGH_STEP2 ||
                currentState == STATE_UPDATE_ESAM_SECRET_HIGH_STEP3 ||
                currentState == STATE_UPDATE_ESAM_SECRET_HIGH_STEP4 ||
                currentState == STATE_UPDATE_ESAM_SECRET_HIGH_STEP5 ||
                currentState == STATE_UPDATE_ESAM_SECRET_HIGH_STEP6) {
            // 更新超高频模组的秘钥信息。
            /*
             * 第一步：获取模块的第一个随机数。
             * 第二步：向主站请求非主控秘钥。
             * 第三步：将非主控秘钥发送给模块。
             * 第四步：获取模块的第二个随机数。
             * 第五步：向主站请求主控秘钥。
             * 第六步：将主控秘钥发送给模块。
             */
            if (mHighChipInfo == null || mHighChipInfo.bytesMFKeyVersion == null || !mHighChipInfo.bytesMFKeyVersion.startsWith(PhoneKeyVersion)) {
                //不再更新秘钥
                return;
            }
            // The steps alternate between module and server. Steps 1 and 4 send a command whose
            // reply processResponse parses for a random. Steps 2 and 5 pass that random on and
            // advance from their callback. Steps 3 and 6 write the returned data to the module and
            // wait for its status.
            if (currentState == STATE_UPDATE_ESAM_SECRET_HIGH_STEP1) {
                if (DebugMode) {
                    String msg = "更新超高频模块的ESAM秘钥 正在获取第一个随机数";
                    Log.i("epgis", msg);
                    EventBus.getDefault().post(msg);
                }
                HighFreqCmd.UpdateESAM.updateESAMSecretKey1(mHighChipInfo.bytesMFKeyVersion.substring(0, 2), mHighChipInfo.serial, writeCharacteristic);
            } else if (currentState == STATE_UPDATE_ESAM_SECRET_HIGH_STEP2) {
                // A blank random means step 1's reply yielded none; the step only reports this,
                // and the state stays at step 2, for which processResponse has no parser.
                if (HighFreqCmd_UpdateESAM_STEP1_Rand == null || HighFreqCmd_UpdateESAM_STEP1_Rand.trim().equalsIgnoreCase("")) {
                    if (DebugMode) {
                        String msg = "更新超高频模块的ESAM秘钥 获取探测器第一个随机数失败";
                        Log.i("epgis", msg);
                        EventBus.getDefault().post(msg);
                    }
                } else {
                    if (DebugMode) {
                        String msg = "更新超高频模块的ESAM秘钥 正在请求主站的非主控秘钥";
                        Log.i("epgis", msg);
                        EventBus.getDefault().post(msg);
                    }
                    // Step 2 advances only from this callback: a non-blank reply is stored and
                    // step 3 runs at once through recursion.
                    HighFreqCmd.UpdateESAM.updateESAMSecretKey2(mHighChipInfo.bytesMFKeyVersion.substring(0, 2), mHighChipInfo.serial, HighFreqCmd_UpdateESAM_STEP1_Rand, new Action1<String>() {
                        @Override
                        public void call(String content) {
                            // A blank reply only reports failure; nothing is sent and the state
                            // remains step 2.
                            if (content == null || content.trim().equalsIgnoreCase("")) {
                                if (DebugMode) {
                                    String msg = "更新超高频模块的ESAM秘钥 获取主站的非主控秘钥失败！！";
                                    Log.i("epgis", msg);
                                    EventBus.getDefault().post(msg);
                                }
                            } else {
                                if (DebugMode) {
                                    String msg = "更新超高频模块的ESAM秘钥 获取主站的非主控秘钥成功";
                                    Log.i("epgis", msg);
                                    EventBus.getDefault().post(msg);
                                }
                                HighFreqCmd_UpdateESAM_STEP2_EnData = content;
                                currentState = STATE_UPDATE_ESAM_SECRET_HIGH_STEP3;
                                nextStep(writeCharacteristic);
                            }
                        }
                    });
                }
            } else if (currentState == STATE_UPDATE_ESAM_SECRET_HIGH_STEP3) {
                // A blank value means step 2 never stored key data, so the update stops here.
                if (HighFreqCmd_UpdateESAM_STEP2_EnData == null || HighFreqCmd_UpdateESAM_STEP2_EnData.trim().equalsIgnoreCase("")) {
                    if (DebugMode) {
                        String msg = "更新超高频模块的ESAM秘钥 获取主站的非主控秘钥失败！！";
                        Log.i("epgis", msg);
                        EventBus.getDefault().post(msg);
                    }
                    return;
                } else {
                    if (DebugMode) {
                        String msg = "更新超高频模块的ESAM秘钥 正在更新非主控秘钥";
                        Log.i("epgis", msg);
                        EventBus.getDefault().post(msg);
                    }
                    // Same stored counter and limit as the low-frequency update; a blocked write
                    // leaves the state at step 3 with nothing sent.
                    int val = ZXApplication.sharePreference.getPrefInt("updateESAMCount", 0);
                    val++;
                    ZXApplication.sharePreference.setPrefInt("updateESAMCount", val);
                    if (val >= UpdateEsamCount) {
                        //更新次数超过限制，不再更新密钥。
                        String msg = "更新超高频模块的ESAM秘钥 更新次数超过限制，请联系管理员。";
                        Log.i("epgis", msg);
                        EventBus.getDefault().post(msg);
                        return;
                    }

                    // processUpdateESAMStep3 handles the module's status reply, and
                    // processResponse then moves to step 4.
                    HighFreqCmd.UpdateESAM.updateESAMSecretKey3(HighFreqCmd_UpdateESAM_STEP2_EnData, writeCharacteristic);
                }
            } else if (currentState == STATE_UPDATE_ESAM_SECRET_HIGH_STEP4) {
                if (DebugMode) {
                    String msg = "更新超高频模块的ESAM秘钥 正在获取第二个随机数";
                    Log.i("epgis", msg);
                    EventBus.getDefault().post(msg);
                }
                // Its reply, an eight-byte random, is parsed by processUpdateESAMStep4 into
                // HighFreqCmd_UpdateESAM_STEP4_Rand1.
                HighFreqCmd.UpdateESAM.updateESAMSecretKey4(writeCharacteristic);
            } else if (currentState == STATE_UPDATE_ESAM_SECRET_HIGH_STEP5) {
                if (HighFreqCmd_UpdateESAM_STEP4_Rand1 == null || HighFreqCmd_UpdateESAM_STEP4_Rand1.trim().equalsIgnoreCase("")) {
                    if (DebugMode) {
                        String msg = "更新超高频模块的ESAM秘钥 获取第二个随机数失败";
                        Log.i("epgis", msg);
                        EventBus.getDefault().post(msg);
                    }
                } else {
                    if (DebugMode) {
                        String msg = "更新超高频模块的ESAM秘钥 正在请求主站的主控秘钥";
                        Log.i("epgis", msg);
                        EventBus.getDefault().post(msg);
                    }
                    // Same pattern as step 2, using the second random; the callback stores the
                    // master key data and runs step 6 through recursion.
                    HighFreqCmd.UpdateESAM.updateESAMSecretKey5(mHighChipInfo.bytesMFKeyVersion.substring(0, 2), mHighChipInfo.serial, HighFreqCmd_UpdateESAM_STEP4_Rand1, new Action1<String>() {
                        @Override
                        public void call(String content) {
                            if (content == null || content.trim().equalsIgnoreCase("")) {
                                if (DebugMode) {
                                    String msg = "更新超高频模块的ESAM秘钥 获取主站的主控秘钥失败！！";
                                    Log.i("epgis", msg);
                                    EventBus.getDefault().post(msg);
                                }
                            } else {
                                if (DebugMode) {
                                    String msg = "更新超高频模块的ESAM秘钥 获取主站的主控秘钥成功";
                                    Log.i("epgis", msg);
                                    EventBus.getDefault().post(msg);
                                }
                                HighFreqCmd_UpdateESAM_STEP5_EnData1 = content;
                                currentState = STATE_UPDATE_ESAM_SECRET_HIGH_STEP6;
                                nextStep(writeCharacteristic);
                            }
                        }
                    });
                }
            } else if (currentState == STATE_UPDATE_ESAM_SECRET_HIGH_STEP6) {
                if (HighFreqCmd_UpdateESAM_STEP5_EnData1 == null || HighFreqCmd_UpdateESAM_STEP5_EnData1.trim().equalsIgnoreCase("")) {
                    if (DebugMode) {
                        String msg = "更新超高频模块的ESAM秘钥 获取主站的主控秘钥失败！！";
                        Log.i("epgis", msg);
                        EventBus.getDefault().post(msg);
                    }
                    return;
                } else {
                    if (DebugMode) {
                        String msg = "更新超高频模块的ESAM秘钥 正在更新主控秘钥";
                        Log.i("epgis", msg);
                        EventBus.getDefault().post(msg);
                    }
                    // The counter is incremented again for the master key, so one pass through
                    // steps 3 and 6 adds two to the shared count.
                    int val = ZXApplication.sharePreference.getPrefInt("updateESAMCount", 0);
                    val++;
                    ZXApplication.sharePreference.setPrefInt("updateESAMCount", val);
                    if (val >= UpdateEsamCount) {
                        //更新次数超过限制，不再更新密钥。
                        String msg = "更新超高频模块的ESAM秘钥 更新次数超过限制，请联系管理员。";
                        Log.i("epgis", msg);
                        EventBus.getDefault().post(msg);
                        return;
                    }

                    // On a 00 status, processUpdateESAMStep6 leads processResponse to clear
                    // mHighChipInfo and return to the UHF chip-info check, which reads the module
                    // again to see the new key version.
                    HighFreqCmd.UpdateESAM.updateESAMSecretKey6(HighFreqCmd_UpdateESAM_STEP5_EnData1, writeCharacteristic);
                }
            }
        }
        // processResponse enters this state after a UHF tag when ENABLE_HIGH_FREQ_AUTH is set. By
        // then processReaderHighFreqRfid has stored the tag's tid and given mHighChipInfo the
        // tag's serial, which secureAuthStep3 uses here.
        if (currentState == STATE_HIGH_FREQ_SECURITY_AUTH_STEP1) {
            if (HighFreq_Auth_tid == null || HighFreq_Auth_tid.trim().equalsIgnoreCase("")) {
                if (DebugMode) {
                    String msg = "超高频模块安全认证步骤三获取TID出错！！";
                    Log.i("epgis", msg);
                    EventBus.getDefault().post(msg);
                }
            } else {
                if (DebugMode) {
                    String msg = "超高频模块安全认证步骤一正在调用主站GetUHFEncKey获取enData";
                    Log.i("epgis", msg);
                    EventBus.getDefault().post(msg);
                }
                HighFreqCmd.SecureAuth.secureAuthStep3(HighFreqAuthServerKeyVersion, mHighChipInfo.serial, HighFreq_Auth_tid, new Action1<String>() {
                    @Override
                    public void call(String enData) {
                        // A blank enData stops authentication in this state, and the held tag is
                        // not published.
                        if (enData == null || enData.trim().equalsIgnoreCase("")) {
                            if (DebugMode) {
                                String msg = "超高频模块安全认证步骤一调用主站GetUHFEncKey获取enData出错！！";
                                Log.i("epgis", msg);
                                EventBus.getDefault().post(msg);
                            }
                        } else {
                            if (DebugMode) {
                                String msg = "超高频模块安全认证步骤一调用主站GetUHFEncKey获取enData成功" + enData;
                                Log.i("epgis", msg);
                                EventBus.getDefault().post(msg);
                            }
                            HighFreq_Auth_enData = enData;
                            if (DebugMode) {
                                String msg = "超高频模块安全认证步骤一正在启动安全认证";
                                Log.i("epgis", msg);
                                EventBus.getDefault().post(msg);
                            }
                            currentState = STATE_HIGH_FREQ_SECURITY_AUTH_STEP2;
                            nextStep(writeCharacteristic);
                        }

                    }
                });
            }
        }
        // Reached through recursion from the step 1 callback; the enData is written to the module,
        // and processHighFreqAuthStep2 handles its status reply.
        if (currentState == STATE_HIGH_FREQ_SECURITY_AUTH_STEP2) {
            if (HighFreq_Auth_enData == null || HighFreq_Auth_enData.trim().equalsIgnoreCase("")) {
                if (DebugMode) {
                    String msg = "超高频模块安全认证步骤二获取enData出错！！";
                    Log.i("epgis", msg);
                    EventBus.getDefault().post(msg);
                }
            } else {
                HighFreqCmd.SecureAuth.secureAuthStep4(HighFreq_Auth_enData, writeCharacteristic);
            }
        }
    }

    /**
     * 接收模块的所有返回数据入口方法。
     */
    public static String processResponse(final String newData, final BluetoothGattCharacteristic writeCharacteristic) {
        // Empty or blank input changes nothing and returns the buffer unchanged.
        if (newData == null || newData.trim().equalsIgnoreCase("")) {
            return buffer.toString();
        }

        Log.i("epgis", "processResponse newData:" + newData);
        // Spaces are removed so the hex characters are contiguous and the parsers' tags and fixed
        // offsets line up; for example "55 90 00" becomes "559000".
        String dataString = newData.replaceAll(" ", "");
        buffer.append(dataString);
        Log.i("epgis", "buffer:" + buffer.toString());

        //处理超高频标签返回。
        boolean re = processReaderHighFreqRfid();
        // This runs in every state, before the low-frequency tag check and the state's own reply
        // parser.
        if (re) {
            //启用鉴权时，先进行超高频模块安全认证。
            if (ENABLE_HIGH_FREQ_AUTH) {
                // The first two characters of the tag's version become the key version sent in
                // authentication step 1. The tag stays in lastSuperHighFreqRfidDataModel until
                // step 2's status succeeds, and the rest of this chunk's parsing is skipped.
                HighFreqAuthServerKeyVersion = lastSuperHighFreqRfidDataModel.version.substring(0, 2);
                currentState = STATE_HIGH_FREQ_SECURITY_AUTH_STEP1;
                nextStep(writeCharacteristic);
                return buffer.toString();
            }
            //去掉标签值开头的3000。
            if (lastSuperHighFreqRfidDataModel.rfid != null && lastSuperHighFreqRfidDataModel.rfid.trim().startsWith("3000")) {
                // For example an rfid of "3000A1B2" is published as "A1B2".
                lastSuperHighFreqRfidDataModel.rfid = lastSuperHighFreqRfidDataModel.rfid.substring("3000".length());
            }
            if (DebugMode) {
                EventBus.getDefault().post("超高频标签信息\r\n原数据:" + lastSuperHighFreqRfidDataModel.data + "\r\n解析后\r\n " +
                        "标签值:" + lastSuperHighFreqRfidDataModel.rfid + "\r\n" +
                        "Serial :" + lastSuperHighFreqRfidDataModel.serial + "\r\n" +
                        " tid:" + lastSuperHighFreqRfidDataModel.tid
                );
            } else {
                EventBus.getDefault().post("扫描到超高频标签:" + lastSuperHighFreqRfidDataModel.rfid);
            }
            // The model itself is posted after the text message. The reference is then cleared, so
            // the null check in the authentication branch below finds nothing to publish again.
            EventBus.getDefault().post(lastSuperHighFreqRfidDataModel);

            lastSuperHighFreqRfidDataModel = null;
            if (CLOSE_AFTER_SCAN) {
                if (mActivity != null)
                    mActivity.finish();
            }

            // After a UHF tag the method still goes on to the low-frequency parse and the state
            // checks below, now with the state set to ready.
            currentState = STATE_READ_READY; //标签扫到后，主动把状态转到就绪状态。

        }

        //处理低频标签返回。
        re = processReaderLowFreqRfid();
        // True covers a tag published without decryption and a version-00 tag that posted the ESAM
        // update event. With server decryption, the callback sets the ready state later instead.
        if (re) {
            currentState = STATE_READ_READY; //标签扫到后，主动把状态转到就绪状态。
        }
        // At most one reply parser runs per chunk, chosen by currentState. Each success advances
        // the state, calls nextStep, which starts from an empty buffer, and returns.
        if (currentState == STATE_CHECK_CHIPINFO_LOW) {
            //处理低频模块芯片信息返回
            re = processLowChipInfo();
            if (re) {
                if (DebugMode) {
                    EventBus.getDefault().post("获取低频模块芯片信息成功");
                }
                currentState = STATE_UPDATE_ESAM_SECRET_LOW;
                nextStep(writeCharacteristic);
                return buffer.toString();
            }
        } else if (currentState == STATE_UPDATE_ESAM_SECRET_LOW) {
            //处理低频模块密钥更新返回
            re = processUpdateLowFreqESAMStep1();
            if (re) {
                if (DebugMode) {
                    String msg = "更新低频模块的ESAM秘钥 更新成功！";
                    Log.i("epgis", msg);
                    EventBus.getDefault().post(msg);

                    msg = "正在读取低频模块的ESAM信息，验证ESAM信息是否更新成功";
                    Log.i("epgis", msg);
                    EventBus.getDefault().post(msg);
                }
                // Clearing chipInfo makes the next nextStep request chip info rather than reuse
                // the old version, so the new key version is read back from the module.
                chipInfo = null;
                currentState = STATE_CHECK_CHIPINFO_LOW;
                nextStep(writeCharacteristic);
                return buffer.toString();
            }
        } else if (currentState == STATE_CHECK_CHIPINFO_HIGH) {
            //处理超高频模块芯片信息返回
            re = processHighChipInfo();
            if (re) {
                if (DebugMode) {
                    EventBus.getDefault().post("获取超高频模块芯片信息成功");
                }
                // Success goes to UHF step 1, where the version guard decides whether an update
                // runs at all.
                currentState = STATE_UPDATE_ESAM_SECRET_HIGH_STEP1;
                nextStep(writeCharacteristic);
                return buffer.toString();
            }
        } else if (currentState == STATE_UPDATE_ESAM_SECRET_HIGH_STEP1) {
            re = processUpdateESAMStep1();
            if (re) {
                if (DebugMode) {
                    String msg = "更新超高频模块的ESAM秘钥 获取探测器的第一个随机数成功";
                    Log.i("epgis", msg);
                    EventBus.getDefault().post(msg);
                }
                currentState = STATE_UPDATE_ESAM_SECRET_HIGH_STEP2;
                nextStep(writeCharacteristic);
                return buffer.toString();
            }
        } else if (currentState == STATE_UPDATE_ESAM_SECRET_HIGH_STEP2) {

        } else if (currentState == STATE_UPDATE_ESAM_SECRET_HIGH_STEP3) {
            re = processUpdateESAMStep3();
            if (re) {
                // Step 3's 00 status moves on to requesting the second random.
                currentState = STATE_UPDATE_ESAM_SECRET_HIGH_STEP4;
                nextStep(writeCharacteristic);
                return buffer.toString();
            }
        } else if (currentState == STATE_UPDATE_ESAM_SECRET_HIGH_STEP4) {
            re = processUpdateESAMStep4();
            if (re) {
                if (DebugMode) {
                    String msg = "更新超高频模块的ESAM秘钥 获取探测器的第二个随机数成功";
                    Log.i("epgis", msg);
                    EventBus.getDefault().post(msg);
                }
                currentState = STATE_UPDATE_ESAM_SECRET_HIGH_STEP5;
                nextStep(writeCharacteristic);
                return buffer.toString();
            }
        } else if (currentState == STATE_UPDATE_ESAM_SECRET_HIGH_STEP5) {

        } else if (currentState == STATE_UPDATE_ESAM_SECRET_HIGH_STEP6) {
            re = processUpdateESAMStep6();
            if (re) {
                if (DebugMode) {
                    String msg = "更新超高频模块的ESAM秘钥 更新成功！";
                    Log.i("epgis", msg);
                    EventBus.getDefault().post(msg);

                    msg = "正在读取超高频模块的ESAM信息，验证ESAM信息是否更新成功";
                    Log.i("epgis", msg);
                    EventBus.getDefault().post(msg);
                }

                // As in the low-frequency case, clearing mHighChipInfo forces a fresh chip-info
                // request so the updated key version is read back.
                mHighChipInfo = null;
                currentState = STATE_CHECK_CHIPINFO_HIGH;
                nextStep(writeCharacteristic);
                return buffer.toString();
            }
        }
        // This is a separate if; none of the branches above match the authentication states.
        if (currentState == STATE_HIGH_FREQ_SECURITY_AUTH_STEP2) {
            re = processHighFreqAuthStep2();
            if (re) {
                if (DebugMode) {
                    EventBus.getDefault().post("超高频模块安全认证步骤五启动安全认证成功");
                }
                // Publishes the tag held since authentication began, then drops the reference.
                if (lastSuperHighFreqRfidDataModel != null) {
                    //展示之前获取的标签信息。
                    if (DebugMode) {
                        EventBus.getDefault().post("超高频标签信息\r\n原数据:" + lastSuperHighFreqRfidDataModel.data + "\r\n解析后\r\n " +
                                "标签值:" + lastSuperHighFreqRfidDataModel.rfid + "\r\n" +
                                "Serial :" + lastSuperHighFreqRfidDataModel.serial + "\r\n" +
                                " tid:" + lastSuperHighFreqRfidDataModel.tid
                        );
                    } else {
                        EventBus.getDefault().post("扫描到超高频标签:" + lastSuperHighFreqRfidDataModel.rfid);
                    }
                    EventBus.getDefault().post(lastSuperHighFreqRfidDataModel);

                    lastSuperHighFreqRfidDataModel = null;
                }
                // The ready state has no block in nextStep, so this call sends nothing and only
                // empties the buffer.
                currentState = STATE_READ_READY;
                nextStep(writeCharacteristic);
                return buffer.toString();
            }
        } else if (currentState == STATE_READ_READY) {

        }
        // Characters not consumed stay in the buffer for the next chunk; this is how frames split
        // across notifications are joined.
        return buffer.toString();
    }

    /**
     * 以下是处理返回结果的代码，检查返回数据是否完整，然后解析。
     */
    private static boolean processLowChipInfo() {
        // Frames are hex text: "559000", a four-digit hex byte count, that many bytes at two
        // characters each, then an LRC byte. A count of 1 carries a bare status byte; for example
        // "5590000001" followed by "00" means success.
        String Tag = "559000";
        int start = buffer.toString().indexOf(Tag);
        if (start == -1) {
            return false;
        }
        int dataLenStart = start + Tag.length();
        int dataLenEnd = start + Tag.length() + 4;
        // A return of -1 means the four length characters have not all arrived or are not hex, so
        // the method returns false and waits for more data.
        int dataLen = readFrameLength(dataLenStart, dataLenEnd);
        if (dataLen < 0) {
            return false;
        }
        if (dataLen == 1) {    //只返回一个字节的状态码，00为成功。
            // Waits until both status characters have arrived.
            if (buffer.length() < dataLenEnd + 2) {
                return false;
            }
            String code = buffer.substring(dataLenEnd, dataLenEnd + 2);
            if (code != null && code.equalsIgnoreCase("00")) {
                // Both outcomes drop everything before the status code, so the same header is not
                // matched again on the next chunk.
                buffer = new StringBuffer(buffer.substring(dataLenEnd));
                return true;
            } else {
                if (code != null && code.equalsIgnoreCase("03")) {//03 摆放位置错误
                    // Status 03 also posts a prompt to put the reader into its base.
                    EventBus.getDefault().post("请将读头插入到底座。");
                }
                buffer = new StringBuffer(buffer.substring(dataLenEnd));
                return false;
            }
        } else {    //返回芯片信息数据。
            // Any other count is treated as chip info, which is found only with a length field of
            // 0x0010: 16 bytes, or 32 hex characters.
            String newTag = "559000";
            String newLenTag = "0010";
            start = buffer.toString().indexOf(newTag + newLenTag);
            if (start == -1) {
                return false;
            }
            int index = buffer.indexOf(newTag + newLenTag);
            dataLenStart = index + newTag.length();
            dataLenEnd = dataLenStart + newLenTag.length();
            dataLen = Integer.parseInt(buffer.substring(dataLenStart, dataLenEnd), 16);

            String rfidData = buffer.substring(dataLenEnd);
            int length = rfidData.length();
            // Needs 34 characters after the length field: 32 of data plus 2 of LRC.
            if (length < (dataLen + 1) * 2) {
                return false; //未将LRC接收完成。
            } else {
                Log.i("epgis", buffer.toString());
                // end = start + 6 + 4 + 32 = start + 42, so rfidData is the whole frame from
                // "559000" through the data, and ChipInfo parses that.
                int end = start + newTag.length() + newLenTag.length() + dataLen * 2;
                rfidData = buffer.substring(start, end);
                String hexLrc = buffer.substring(end, end + 1);

                // This LRC input starts two characters in, skipping the "55" lead byte, and covers
                // the status, length and data.
                String checkStr = buffer.substring(start + 2, start + newTag.length() + newLenTag.length() + dataLen * 2);
                String Lrc = LRC1(checkStr);
                // The buffer resumes after the LRC byte, at end + 2.
                buffer = new StringBuffer(buffer.substring(end + 2));

                ChipInfo tmpChipInfo = new ChipInfo(rfidData);
                tmpChipInfo.parse();
                // From here chipInfo drives the version checks in nextStep's low-frequency states.
                chipInfo = tmpChipInfo;
                if (DebugMode) {
                    EventBus.getDefault().post("低频模块芯片信息\r\n原数据:" + tmpChipInfo.getData() + "\r\n解析后\r\n " +
                            "Serial :" + tmpChipInfo.getSerial() + ", Version:" + tmpChipInfo.getVersion());
                }
                return true;
            }
        }
    }

    /**
     * Uses the same header and status handling as processLowChipInfo, without the 03 prompt.
     */
    private static boolean processHighChipInfo() {
        String Tag = "559000";
        int start = buffer.toString().indexOf(Tag);
        if (start == -1) {
            return false;
        }
        int dataLenStart = start + Tag.length();
        int dataLenEnd = start + Tag.length() + 4;
        int dataLen = readFrameLength(dataLenStart, dataLenEnd);
        if (dataLen < 0) {
            return false;
        }
        if (dataLen == 1) {    //只返回一个字节的状态码，00为成功。
            if (buffer.length() < dataLenEnd + 2) {
                return false;
            }
            String code = buffer.substring(dataLenEnd, dataLenEnd + 2);
            if (code != null && code.equalsIgnoreCase("00")) {
                buffer = new StringBuffer(buffer.substring(dataLenEnd));
                return true;
            } else {
                buffer = new StringBuffer(buffer.substring(dataLenEnd));
                return false;
            }
        } else {    //返回芯片信息数据。
            // The chip-info frame is located by "90000010" alone, so the "55" lead byte is not
            // needed to find it; the count is again 16 bytes.
            String newTag = "9000";
            String newLenTag = "0010";
            start = buffer.indexOf(newTag + newLenTag);
            if (start == -1) {
                return false;
            }
            int index = buffer.indexOf(newTag + newLenTag);
            dataLenStart = index + newTag.length();
            dataLenEnd = dataLenStart + newLenTag.length();
            dataLen = Integer.parseInt(buffer.substring(dataLenStart, dataLenEnd), 16);

            if (dataLen == 1) {
                String code = buffer.substring(dataLenEnd, dataLenEnd + 2);
                if (code != null && code.equalsIgnoreCase("00")) {
                    buffer = new StringBuffer(buffer.substring(dataLenEnd));
                    return true;
                } else {
                    buffer = new StringBuffer(buffer.substring(dataLenEnd));
                    return false;
                }
            } else {
                String rfidData = buffer.substring(dataLenEnd);
                int length = rfidData.length();
                // Waits only for the 32 data characters; whatever follows end, such as an LRC,
                // stays in the buffer.
                if (length < dataLen * 2) {
                    return false; //数据未接收完成。
                } else {
                    Log.i("epgis", buffer.toString());
                    int end = start + newTag.length() + newLenTag.length() + dataLen * 2;
                    rfidData = buffer.substring(start, end);
                    buffer = new StringBuffer(buffer.substring(end));
                    HighChipInfo tmpChipInfo = new HighChipInfo(rfidData);
                    tmpChipInfo.parse();
                    // mHighChipInfo now supplies the key versions and serial used by the UHF
                    // update and authentication steps.
                    mHighChipInfo = tmpChipInfo;
                    if (DebugMode) {
                        EventBus.getDefault().post("超高频模块芯片信息\r\n原数据:" + tmpChipInfo.getData() + "\r\n解析后\r\n " +
                                "Serial :" + tmpChipInfo.getSerial() + ", FSFKeyVersion:" + tmpChipInfo.getBytesMFKeyVersion());
                    }
                    return true;
                }
            }
        }
    }

    /**
     * Accepts only a one-byte status frame; any other count returns false and leaves the buffer
     * untouched.
     */
    private static boolean processUpdateLowFreqESAMStep1() {
        String Tag = "559000";
        int start = buffer.toString().indexOf(Tag);
        if (start == -1) {
            return false;
        }
        int dataLenStart = start + Tag.length();
        int dataLenEnd = start + Tag.length() + 4;
        int dataLen = readFrameLength(dataLenStart, dataLenEnd);
        if (dataLen < 0) {
            return false;
        }
        if (dataLen == 1) {    //只返回一个字节的状态码，00为成功。
            if (buffer.length() < dataLenEnd + 2) {
                return false;
            }
            String code = buffer.substring(dataLenEnd, dataLenEnd + 2);
            if (code != null && code.equalsIgnoreCase("00")) {
                buffer = new StringBuffer(buffer.substring(dataLenEnd));
                return true;
            } else {
                buffer = new StringBuffer(buffer.substring(dataLenEnd));
                return false;
            }
        }
        return false;
    }

    /**
     * The frame is found by the full header "5590000008", so the count is 8: an eight-byte random,
     * or 16 hex characters.
     */
    private static boolean processUpdateESAMStep1() {
        String Tag = "559000";
        String LenTag = "0008";
        int start = buffer.toString().indexOf(Tag + LenTag);
        if (start == -1) {
            return false;
        }
        int dataLenStart = start + Tag.length();
        int dataLenEnd = start + Tag.length() + 4;
        int dataLen = Integer.parseInt(buffer.toString().substring(dataLenStart, dataLenEnd), 16);
        if (dataLen == 1) {    //只返回一个字节的状态码，00为成功。
            String code = buffer.substring(dataLenEnd, dataLenEnd + 2);
            if (code != null && code.equalsIgnoreCase("00")) {
                buffer = new StringBuffer(buffer.substring(dataLenEnd));
                return true;
            } else {
                buffer = new StringBuffer(buffer.substring(dataLenEnd));
                return false;
            }
        } else {
            String rfidData = buffer.toString().substring(Tag.length() + start);
            int length = rfidData.length();
            // oneFrameLen = 4 + (8 + 1) * 2 = 22 characters after "559000": the length field, 16
            // random characters and 2 LRC characters.
            int oneFrameLen = LenTag.length() + (dataLen + 1) * 2; //Rand + Lrc
            if (length < oneFrameLen) {
                return false; //未将LRC接收完成。
            } else {
                int dataStart = start + Tag.length() + LenTag.length();
                int dataEnd = dataStart + dataLen * 2;
                // dataStart = start + 10 and dataEnd = start + 26, so the random is the 16
                // characters after the header.
                String dataString = buffer.substring(dataStart, dataEnd);
                String Lrc = buffer.substring(dataEnd, dataEnd + 2);
                HighFreqCmd_UpdateESAM_STEP1_Rand = dataString;
                // The buffer keeps everything from dataEnd, so the two LRC characters stay at its
                // front.
                buffer = new StringBuffer(buffer.substring(dataEnd));
                return true;
            }
        }
    }

    /**
     * Status-only reply to the step 3 write; other counts return false without consuming anything.
     */
    private static boolean processUpdateESAMStep3() {
        String Tag = "559000";
        int start = buffer.toString().indexOf(Tag);
        if (start == -1) {
            return false;
        }
        int dataLenStart = start + Tag.length();
        int dataLenEnd = start + Tag.length() + 4;
        int dataLen = readFrameLength(dataLenStart, dataLenEnd);
        if (dataLen < 0) {
            return false;
        }
        if (dataLen == 1) {    //只返回一个字节的状态码，00为成功。
            if (buffer.length() < dataLenEnd + 2) {
                return false;
            }
            String code = buffer.substring(dataLenEnd, dataLenEnd + 2);
            if (code != null && code.equalsIgnoreCase("00")) {
                buffer = new StringBuffer(buffer.substring(dataLenEnd));
                return true;
            } else {
                buffer = new StringBuffer(buffer.substring(dataLenEnd));
                return false;
            }
        }
        return false;
    }

    /**
     * Same frame layout as processUpdateESAMStep1; the random goes to
     * HighFreqCmd_UpdateESAM_STEP4_Rand1 for step 5.
     */
    private static boolean processUpdateESAMStep4() {
        String Tag = "559000";
        String LenTag = "0008";
        int start = buffer.toString().indexOf(Tag + LenTag);
        if (start == -1) {
            return false;
        }
        int dataLenStart = start + Tag.length();
        int dataLenEnd = start + Tag.length() + 4;
        int dataLen = Integer.parseInt(buffer.toString().substring(dataLenStart, dataLenEnd), 16);
        if (dataLen == 1) {    //只返回一个字节的状态码，00为成功。
            String code = buffer.substring(dataLenEnd, dataLenEnd + 2);
            if (code != null && code.equalsIgnoreCase("00")) {
                buffer = new StringBuffer(buffer.substring(dataLenEnd));
                return true;
            } else {
                buffer = new StringBuffer(buffer.substring(dataLenEnd));
                return false;
            }
        } else {
            String rfidData = buffer.toString().substring(Tag.length() + start);
            int length = rfidData.length();
            int oneFrameLen = LenTag.length() + (dataLen + 1) * 2; //Rand + Lrc
            if (length < oneFrameLen) {
                return false; //未将LRC接收完成。
            } else {
                int dataStart = start + Tag.length() + LenTag.length();
                int dataEnd = dataStart + dataLen * 2;
                String dataString = buffer.substring(dataStart, dataEnd);
                String Lrc = buffer.substring(dataEnd, dataEnd + 2);
                HighFreqCmd_UpdateESAM_STEP4_Rand1 = dataString;
                buffer = new StringBuffer(buffer.substring(dataEnd));
                return true;
            }
        }
    }

    /**
     * Status-only reply to the step 6 write; a 00 status ends the UHF key update.
     */
    private static boolean processUpdateESAMStep6() {
        String Tag = "559000";
        int start = buffer.toString().indexOf(Tag);
        if (start == -1) {
            return false;
        }
        int dataLenStart = start + Tag.length();
        int dataLenEnd = start + Tag.length() + 4;
        int dataLen = readFrameLength(dataLenStart, dataLenEnd);
        if (dataLen < 0) {
            return false;
        }
        if (dataLen == 1) {    //只返回一个字节的状态码，00为成功。
            if (buffer.length() < dataLenEnd + 2) {
                return false;
            }
            String code = buffer.substring(dataLenEnd, dataLenEnd + 2);
            if (code != null && code.equalsIgnoreCase("00")) {
                buffer = new StringBuffer(buffer.substring(dataLenEnd));
                return true;
            } else {
                buffer = new StringBuffer(buffer.substring(dataLenEnd));
                return false;
            }
        }
        return false;
    }

    /**
     * Reads the hex count between lenStart and lenEnd. For example "559000000A" gives 10, while an
     * 8-character buffer with lenEnd at 10 gives -1.
     */
    private static int readFrameLength(int lenStart, int lenEnd) {
        if (buffer.length() < lenEnd) {
            return -1;
        }
        try {
            return Integer.parseInt(buffer.substring(lenStart, lenEnd), 16);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Status reply to the enData written in authentication step 2; success lets processResponse
     * publish the held tag.
     */
    private static boolean processHighFreqAuthStep2() {
        String Tag = "559000";
        int start = buffer.toString().indexOf(Tag);
        if (start == -1) {
            return false;
        }
        int dataLenStart = start + Tag.length();
        int dataLenEnd = start + Tag.length() + 4;
        int dataLen = readFrameLength(dataLenStart, dataLenEnd);
        if (dataLen < 0) {
            return false;
        }
        if (dataLen == 1) {    //只返回一个字节的状态码，00为成功。
            if (buffer.length() < dataLenEnd + 2) {
                return false;
            }
            String code = buffer.substring(dataLenEnd, dataLenEnd + 2);
            if (code != null && code.equalsIgnoreCase("00")) {
                buffer = new StringBuffer(buffer.substring(dataLenEnd));
                return true;
            } else {
                buffer = new StringBuffer(buffer.substring(dataLenEnd));
                return false;
            }
        }
        return false;
    }


    /**
     * A parse result equal to the trimmed buffer is treated as no tag found; in every case the
     * result becomes the new buffer.
     */
    public static boolean processReaderHighFreqRfid() {
        SuperHighFreqRfidDataModel sr = new SuperHighFreqRfidDataModel(buffer.toString());
        String pStr = sr.parse();
        if (pStr.equalsIgnoreCase(buffer.toString().trim())) {
            buffer = new StringBuffer(pStr);
            return false;
        } else {
            buffer = new StringBuffer(pStr);
            // A version starting with "00" posts an UpdateESAMEvent when HighFreqNeedInitDevice is
            // set and returns false, so that tag is not published.
            if (sr.version.startsWith("00") && HighFreqNeedInitDevice) {
                UpdateESAMEvent esamEvent = new UpdateESAMEvent();
                esamEvent.setNeedUpdate("1");
                EventBus.getDefault().post(esamEvent);
            } else if (sr.rfid.length() > 0) { //LRC校验失败时没有标签值
                lastSuperHighFreqRfidDataModel = sr;
                if (mHighChipInfo != null) {
                    if (sr.serial.length() > 16) {
                        mHighChipInfo.serial = sr.serial.substring(0, 16);
                    } else {
                        mHighChipInfo.serial = sr.serial;
                    }
                } else {
                    mHighChipInfo = new HighChipInfo("");
                    if (sr.serial.length() > 16) {
                        mHighChipInfo.serial = sr.serial.substring(0, 16);
                    } else {
                        mHighChipInfo.serial = sr.serial;
                    }
                }

                // The tid is stored for authentication step 1, which submits it to the server.
                HighFreq_Auth_tid = sr.tid;
                return true;
            }
        }
        return false;
    }

    /**
     * Detects a tag the same way as the UHF method; a version-00 tag with LowFreqNeedInitDevice
     * set posts the update event and returns true, which puts processResponse in the ready state.
     */
    public static boolean processReaderLowFreqRfid() {
        LowFreqRfidDataModel lr = new LowFreqRfidDataModel(buffer.toString());
        String pStr = lr.parse();
        if (pStr.equalsIgnoreCase(buffer.toString().trim())) {
            buffer = new StringBuffer(pStr);
            return false;
        } else {
            buffer = new StringBuffer(pStr);
            if (lr.version.startsWith("00") && LowFreqNeedInitDevice) {
                UpdateESAMEvent esamEvent = new UpdateESAMEvent();
                esamEvent.setNeedUpdate("1");
                EventBus.getDefault().post(esamEvent);
                return true;
            } else if (lr.EnData.length() > 0) { //LRC校验失败时没有标签值
                // Decryption is asynchronous: this path returns false from the end of the method.
                // The callback then publishes the model it receives, closes the activity, updates
                // chipInfo and sets the ready state; a null model publishes nothing.
                if (EnableLowFreqDecreate) {
                    //通过服务器解密后再发布标签信息。
                    ServerCommunication.deSecretLowFreq(lr, "1", new Action1<LowFreqRfidDataModel>() {
                        @Override
                        public void call(LowFreqRfidDataModel lr) {
                            if (lr != null) {
                                if (DebugMode) {
                                    EventBus.getDefault().post("低频标签信息\r\n原数据:" + lr.data + "\r\n解析后\r\n " +
                                            "标签值:" + lr.EnData + "\r\n" +
                                            "Rand :" + lr.Rand + "\r\n" +
                                            "EnData1 :" + lr.EnData1 + "\r\n" +
                                            "Serial :" + lr.serial + "\r\n" +
                                            " version:" + lr.version
                                    );
                                } else {
                                    EventBus.getDefault().post("扫描到低频标签：" + lr.EnData);
                                }
                                EventBus.getDefault().post(lr);
                                if (CLOSE_AFTER_SCAN) {
                                    if (mActivity != null)
                                        mActivity.finish();
                                }
                                // The tag's serial, cut to 16 characters, and its version
                                // overwrite chipInfo, creating one if needed, so later
                                // low-frequency version checks use the values from this tag.
                                if (chipInfo != null) {
                                    if (lr.serial.length() >= 16) {
                                        chipInfo.serial = lr.serial.substring(0, 16);
                                        chipInfo.version = lr.version;
                                    } else {
                                        chipInfo.serial = lr.serial;
                                        chipInfo.version = lr.version;
                                    }
                                } else {
                                    chipInfo = new ChipInfo("");
                                    if (lr.serial.length() >= 16) {
                                        chipInfo.serial = lr.serial.substring(0, 16);
                                        chipInfo.version = lr.version;
                                    } else {
                                        chipInfo.serial = lr.serial;
                                        chipInfo.version = lr.version;
                                    }
                                }
                                currentState = STATE_READ_READY;
                            }
                        }
                    });
                } else {
                    // Without decryption, the tag is published at once and true is returned.
                    if (DebugMode) {
                        EventBus.getDefault().post("低频标签信息\r\n原数据:" + lr.data + "\r\n解析后\r\n " +
                                "标签值:" + lr.EnData + "\r\n" +
                                "Rand :" + lr.Rand + "\r\n" +
                                "EnData1 :" + lr.EnData1 + "\r\n" +
                                "Serial :" + lr.serial + "\r\n" +
                                " version:" + lr.version
                        );
                    } else {
                        EventBus.getDefault().post("扫描到低频标签：" + lr.EnData);
                    }
                    EventBus.getDefault().post(lr);
                    if (CLOSE_AFTER_SCAN) {
                        if (mActivity != null)
                            mActivity.finish();
                    }
                    if (chipInfo != null) {
                        if (lr.serial.length() >= 16) {
                            chipInfo.serial = lr.serial.substring(0, 16);
                            chipInfo.version = lr.version;
                        } else {
                            chipInfo.serial = lr.serial;
                            chipInfo.version = lr.version;
                        }
                    } else {
                        chipInfo = new ChipInfo("");
                        if (lr.serial.length() >= 16) {
                            chipInfo.serial = lr.serial.substring(0, 16);
                            chipInfo.version = lr.version;
                        } else {
                            chipInfo.serial = lr.serial;
                            chipInfo.version = lr.version;
                        }
                    }
                    return true;
                }
            }
        }
        // Reached when a consumed frame had empty EnData and no update event applied, or after
        // decryption was started; the buffer already holds pStr.
        buffer = new StringBuffer(pStr);
        return false;
    }
}
