/*
 * Calls DecodeService operations on the configured server and hands each result to an Action1.
 * Every public method builds request XML with input, which adds the static token and field pairs.
 * The call then goes through request, which checks the transport's code meaning and the body's
 * code element. Finally, requestText or a custom Action1 pulls named elements out of the response
 * root. spaceName and spaceBaseUrl must be set beforehand, as RfidInitUtil's constructor does.
 */
package com.valletor.usrsimplebleassistent.rfidmoduleSoftMode.common;

import android.util.Log;

import com.valletor.usrsimplebleassistent.net.WebServiceUtil;
import com.valletor.usrsimplebleassistent.net.webservice.ResponseBean;
import com.valletor.usrsimplebleassistent.net.webservice.WebServiceListener;
import com.valletor.usrsimplebleassistent.rfidmoduleSoftMode.lowfreqmodule.LowFreqRfidDataModelSoft;
import com.valletor.usrsimplebleassistent.rfidmoduleSoftMode.lowfreqmodule.SessionInfoSoft;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import rx.functions.Action1;

/**
 * 软加密模式与主站 DecodeService 的通讯（与 ServerCommunication 相同的方式）。
 * 回调在主线程，任何失败都回调 null。
 */
public class ServerCommunicationSoft {
    /**
     * Written into every request body. It stays empty until some caller assigns it.
     */
    public static String token = "";
    public static String spaceName = "";
    public static String spaceBaseUrl = "";
    /**
     * Index 0 is the success text compared against ResponseBean.getCodeMeans. The other entries
     * are not read in this class.
     */
    public static String[] WEBSERVICE_RETURN_CODE = {"执行成功", "参数值格式不对", "参数超出取值范围", "参数个数错误",
            "操作名错误", "参数XML格式错误", "无权限", "Token失效", "返回结果数据量太大", "其他错误"};

    /**
     * fields are read as name, value pairs. A trailing unpaired name is dropped because the loop
     * requires i + 1 in range. For example, input("X", "a", "1") gives a gt:X root holding
     * gt:Token and then <gt:a>1</gt:a>.
     */
    private static String input(String name, String... fields) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<gt:").append(name).append(" xmlns:gt=\"http://schema.example/gis/service/schema\">\n");
        sb.append("<gt:Token>").append(token).append("</gt:Token>\n");
        for (int i = 0; i + 1 < fields.length; i += 2) {
            sb.append("<gt:").append(fields[i]).append(">").append(fields[i + 1]).append("</gt:").append(fields[i]).append(">\n");
        }
        sb.append("</gt:").append(name).append(">");
        return sb.toString();
    }

    /**
     * 调用 DecodeService 的 method，成功（ReturnCode 与 code 为 1000）时回调结果根节点，否则回调 null。
     */
    private static void request(final String method, String inputXml, final Action1<Element> callback) {
        // All settings are applied on every call, so the current static spaceName and spaceBaseUrl
        // are used even if they changed after earlier requests.
        WebServiceUtil.getInstance()
                .setSpaceName(spaceName)
                .setBaseUrl(spaceBaseUrl)
                .setServerName("DecodeService")
                .setMethodName(method)
                .setInputXml(inputXml)
                .sendRequest(new WebServiceListener() {
                    @Override
                    public void onSuccess(ResponseBean result) {
                        Log.i("epgis", "ServerCommunicationSoft-> " + method + " response received");
                        // First check: the transport-level code meaning must equal the success
                        // text. Anything else, including a null result, yields null without
                        // parsing.
                        if (result == null || !WEBSERVICE_RETURN_CODE[0].equals(result.getCodeMeans())) {
                            callback.call(null);
                            return;
                        }
                        Document outDoc;
                        try {
                            // A malformed body is logged and reported as null instead of being
                            // thrown to the caller.
                            outDoc = DocumentHelper.parseText(result.getContent());
                        } catch (DocumentException e) {
                            e.printStackTrace();
                            callback.call(null);
                            return;
                        }
                        Element outRoot = outDoc.getRootElement();
                        String code = outRoot.elementText("code");
                        // Second check: the body's own code element, once trimmed, must be 1000.
                        // For example, " 1000 " passes, while "1001" or a missing code gives null.
                        callback.call(code != null && code.trim().equalsIgnoreCase("1000") ? outRoot : null);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Transport errors take the same null path, so callers need only one
                        // failure check.
                        callback.call(null);
                    }
                });
    }

    /**
     * Narrows request to one child element's text. A successful root that lacks that element also
     * yields null.
     */
    private static void requestText(String method, String inputXml, final String element, final Action1<String> callback) {
        request(method, inputXml, new Action1<Element>() {
            @Override
            public void call(Element root) {
                callback.call(root == null ? null : root.elementText(element));
            }
        });
    }

    /**
     * 密钥更新查询
     */
    public static void getUpdateKey(String keyVersion, String divData, Action1<String> callback) {
        // The reply text comes from updateKeyData.
        requestText("pasGetUpdateKey", input("PasGetUpdateKeyInput", "keyVersion", keyVersion, "divData", divData),
                "updateKeyData", callback);
    }

    /**
     * Reads the same reply element as getUpdateKey, with sztid added to the request.
     */
    public static void GetUHFEncKey(String keyVersion, String divData, String sztid, Action1<String> callback) {
        requestText("pasGetUHFEncKey", input("PasGetUHFEncKeyInput", "keyVersion", keyVersion, "divData", divData, "sztid", sztid),
                "updateKeyData", callback);
    }

    /**
     * Differs from GetUHFMFEncKeyAndMAC only in the operation and input element names. Both read
     * encmkeyandmac.
     */
    public static void GetUHFEncKeyAndMAC(String keyVersion, String divData, String szRand, Action1<String> callback) {
        requestText("pasGetUHFEncKeyAndMAC", input("PasGetUHFEncKeyAndMACInput", "keyVersion", keyVersion, "divData", divData, "szRand", szRand),
                "encmkeyandmac", callback);
    }

    public static void GetUHFMFEncKeyAndMAC(String keyVersion, String divData, String szRand, Action1<String> callback) {
        requestText("pasGetUHFMFEncKeyAndMAC", input("PasGetUHFMFEncKeyAndMACInput", "keyVersion", keyVersion, "divData", divData, "szRand", szRand),
                "encmkeyandmac", callback);
    }

    /**
     * 设备安全认证：终端信息和签名交给主站验证，返回主站签名、随机数和会话密钥
     */
    public static void checkSignSoft(String CardID, String EnR1, String V1, String V2, String T, String Pu, String SignA1,
                                     String keyVersion, final Action1<SessionInfoSoft> callback) {
        request("pasCheckSign", input("PasCheckSignInput", "keyVersion", keyVersion, "CardID", CardID, "EnR1", EnR1,
                "V1", V1, "V2", V2, "T", T, "Pu", Pu, "SignA1", SignA1), new Action1<Element>() {
            @Override
            public void call(Element root) {
                // The server signature is required. Without it no SessionInfoSoft is built.
                if (root == null || root.elementText("szserverSignInfor") == null) {
                    callback.call(null);
                    return;
                }
                SessionInfoSoft info = new SessionInfoSoft();
                info.szserverSignInfor = root.elementText("szserverSignInfor").trim();
                // Concatenating with "" turns a missing element into the text "null" rather than
                // throwing on trim. For example, an absent iRand123 gives "null".
                info.iRand123 = ("" + root.elementText("iRand123")).trim();
                info.szsessionKey = ("" + root.elementText("szsessionKey")).trim();
                callback.call(info);
            }
        });
    }

    /**
     * 验证探测器和终端的会话是否一致
     */
    public static void checkRandSoft(String sessionKey, String EnR, String rand, Action1<String> callback) {
        // The rand parameter is sent as the iRand123 field, and the reply's result text is passed
        // back.
        requestText("pasCheckRand", input("PasCheckRandInput", "szsessionKey", sessionKey, "EnR", EnR, "iRand123", rand),
                "result", callback);
    }

    public static void getSecretEnr1(String keyVersion, String divData, String rand, Action1<String> callback) {
        requestText("pasGetSecretEnr1", input("PasGetSecretEnr1Input", "keyVersion", keyVersion, "divData", divData, "szRand", rand),
                "Enr1", callback);
    }

    /**
     * 会话是否过期：非空表示未过期
     */
    public static void isSessionExpired(String divData, Action1<String> callback) {
        // Only divData and the token are sent. A null callback value comes from expiry or from any
        // request failure alike.
        requestText("pasIsSessionExpired", input("PasIsSessionExpiredInput", "divData", divData), "result", callback);
    }

    public static void getServerTime(Action1<String> callback) {
        // Sends only the token inside a PasGetServerTimeInput root.
        requestText("pasGetServerTime", input("PasGetServerTimeInput"), "serverTime", callback);
    }

    /**
     * 软加密模式解密低频rfid，明文写入 decreateData
     */
    public static void deSecretLowFreqSoft(final LowFreqRfidDataModelSoft lfrdm, String divData, String keyVersion,
                                           final Action1<LowFreqRfidDataModelSoft> callback) {
        // Sends the model's EnData as ciphertext. On success it writes plainData back into the
        // same object before passing it on.
        request("pasDecodeSoft", input("PasDecodeSoftInput", "keyVersion", keyVersion, "divData", divData, "enData", lfrdm.EnData),
                new Action1<Element>() {
                    @Override
                    public void call(Element root) {
                        if (root == null) {
                            callback.call(null);
                            return;
                        }
                        // Appending "" makes a missing plainData become the string "null" instead
                        // of a null field.
                        lfrdm.setDecreateData(root.elementText("plainData") + "");
                        callback.call(lfrdm);
                    }
                });
    }
}
