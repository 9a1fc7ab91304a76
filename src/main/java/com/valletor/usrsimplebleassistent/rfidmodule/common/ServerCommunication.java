/*
 * Wraps a remote decode web service used for RFID key and data handling. Each static request
 * method builds an XML input document that carries the shared token and sends it through
 * WebServiceUtil to the service named DecodeService. It then hands one extracted field, or the
 * updated data model, to an Action1 callback, and passes null on its failure branches. The static
 * token, spaceName and spaceBaseUrl fields are read each time a request is built, so they must be
 * filled before any call. getToken fetches a token on a background thread but leaves storing it to
 * the caller.
 */
package com.valletor.usrsimplebleassistent.rfidmodule.common;

import android.util.Log;

import com.valletor.usrsimplebleassistent.net.WebServiceUtil;
import com.valletor.usrsimplebleassistent.net.webservice.ResponseBean;
import com.valletor.usrsimplebleassistent.net.webservice.WebServiceListener;
import com.valletor.usrsimplebleassistent.rfidmodule.highfreqmodule.SuperHighFreqRfidDataModel;
import com.valletor.usrsimplebleassistent.rfidmodule.lowfreqmodule.LowFreqRfidDataModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.json.JSONException;
import org.json.JSONObject;

import rx.functions.Action1;

public class ServerCommunication {
    /**
     * Embedded in the Token element of every request built here. It starts empty and nothing in
     * this class assigns it, so a caller must copy in the value getToken reports before sending
     * requests.
     */
    public static String token = "";
    /**
     * Passed to setSpaceName on every request, and read at the moment the request is built.
     */
    public static String spaceName = "";
    /**
     * Used as the web service base URL for every request, and also as the starting point from
     * which getToken derives its init-info address.
     */
    public static String spaceBaseUrl = "";
    /**
     * Ten response meanings held in return-code order. Only index 0 is read in this class:
     * judgeResult compares a response's code meaning string against it to decide whether the body
     * is worth parsing.
     */
    public static String[] WEBSERVICE_RETURN_CODE = {"执行成功", "参数值格式不对", "参数超出取值范围", "参数个数错误",
            "操作名错误", "参数XML格式错误", "无权限", "Token失效", "返回结果数据量太大", "其他错误"};

    /**
     * 密钥更新查询
     *
     * @param keyVersion 密钥版本号
     * @param callback   返回结果
     */
    public static void getUpdateKey(String keyVersion, String divData, final Action1<String> callback) {
        // The request body is built by plain string concatenation. The root element names the
        // operation, the token comes first, then keyVersion and divData as given.
        String encryption ="<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<gt:PasGetUpdateKeyInput xmlns:gt=\"http://schema.example/gis/service/schema\">\n" +
                "<gt:Token>" +ServerCommunication.token  + "</gt:Token>\n" +
                "<gt:keyVersion>" + keyVersion + "</gt:keyVersion>\n" +
                "<gt:divData>" + divData + " </gt:divData>\n" +
                "</gt:PasGetUpdateKeyInput>";
        // Configures the service call and sends it. The outcome arrives later through the
        // listener, so this method returns before the callback runs.
        WebServiceUtil.getInstance()
                .setSpaceName(ServerCommunication.spaceName)
                .setBaseUrl(ServerCommunication.spaceBaseUrl)
                .setServerName("DecodeService")
                .setMethodName("pasGetUpdateKey")
                .setInputXml(encryption)
                .sendRequest(new WebServiceListener() {
                    @Override
                    public void onSuccess(ResponseBean result) {
                        Log.i("epgis", "ServerCommucation-> getUpdateKey response received");
                        // The transport-level result is checked first, and only a response that
                        // passes judgeResult has its content parsed as XML.
                        if (judgeResult(result)) {
                            Document outDoc = null;
                            try {
                                outDoc = DocumentHelper.parseText(result.getContent());
                            } catch (DocumentException e) {
                                e.printStackTrace();
                            }
                            Element outRoot = outDoc.getRootElement();
                            // A response that passes judgeResult carries a second,
                            // application-level code inside its XML body, which is read here.
                            String code = outRoot.elementText("code");
                            // The code is trimmed and compared ignoring case, so " 1000 " is
                            // accepted. A missing code element yields null and takes the
                            // null-callback branch.
                            if (code != null && code.trim().equalsIgnoreCase("1000")) {
                                // Read from the root's updateKeyData child. The value is null if
                                // that element is absent, and it is passed on unchanged either
                                // way.
                                String enData = outRoot.elementText("updateKeyData");
                                Log.i("epgis", "ServerCommucation-> getUpdateKey return received");
                                callback.call(enData);
                            } else {
                                callback.call(null);
                            }
                        } else {
                            callback.call(null);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors reported by the web service layer reach the caller as null, the
                        // same signal as a rejected code, so callers cannot tell the two apart.
                        callback.call(null);
                    }
                });
    }

    /**
     * Follows the same request and response flow as getUpdateKey, but adds szRand to the request
     * and reads the encmkeyandmac element from the reply.
     */
    public static void GetUHFEncKeyAndMAC(String keyVersion, String divData, String szRand, final Action1<String> callback) {
        String encryption = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<gt:PasGetUHFEncKeyAndMACInput xmlns:gt=\"http://schema.example/gis/service/schema\">\n" +
                "<gt:Token>" +ServerCommunication.token  + "</gt:Token>\n" +
                "<gt:keyVersion>" + keyVersion + "</gt:keyVersion>\n" +
                "<gt:divData>" + divData + " </gt:divData>\n" +
                "<gt:szRand>" + szRand + " </gt:szRand>\n" +
                "</gt:PasGetUHFEncKeyAndMACInput>";
        WebServiceUtil.getInstance()
                .setSpaceName(ServerCommunication.spaceName)
                .setBaseUrl(ServerCommunication.spaceBaseUrl)
                .setServerName("DecodeService")
                .setMethodName("pasGetUHFEncKeyAndMAC")
                .setInputXml(encryption)
                .sendRequest(new WebServiceListener() {
                    @Override
                    public void onSuccess(ResponseBean result) {
                        Log.i("epgis", "ServerCommucation-> GetUHFEncKeyAndMAC response received");
                        if (judgeResult(result)) {
                            Document outDoc = null;
                            try {
                                outDoc = DocumentHelper.parseText(result.getContent());
                            } catch (DocumentException e) {
                                e.printStackTrace();
                            }
                            Element outRoot = outDoc.getRootElement();
                            String code = outRoot.elementText("code");
                            if (code != null && code.trim().equalsIgnoreCase("1000")) {
                                // This element name is shared with GetUHFMFEncKeyAndMAC, which
                                // reads the same field from its own reply.
                                String encKeyAndMAC = outRoot.elementText("encmkeyandmac");
                                Log.i("epgis", "ServerCommucation-> GetUHFEncKeyAndMAC return received");
                                callback.call(encKeyAndMAC);
                            } else {
                                callback.call(null);
                            }
                        } else {
                            callback.call(null);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        callback.call(null);
                    }
                });
    }

    /**
     * Differs from GetUHFEncKeyAndMAC only in the root element of the input XML and the remote
     * method name, pasGetUHFMFEncKeyAndMAC. The reply field it extracts is the same.
     */
    public static void GetUHFMFEncKeyAndMAC(String keyVersion, String divData, String szRand, final Action1<String> callback) {
        String encryption = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<gt:PasGetUHFMFEncKeyAndMACInput xmlns:gt=\"http://schema.example/gis/service/schema\">\n" +
                "<gt:Token>" +ServerCommunication.token  + "</gt:Token>\n" +
                "<gt:keyVersion>" + keyVersion + "</gt:keyVersion>\n" +
                "<gt:divData>" + divData + " </gt:divData>\n" +
                "<gt:szRand>" + szRand + " </gt:szRand>\n" +
                "</gt:PasGetUHFMFEncKeyAndMACInput>";
        WebServiceUtil.getInstance()
                .setSpaceName(ServerCommunication.spaceName)
                .setBaseUrl(ServerCommunication.spaceBaseUrl)
                .setServerName("DecodeService")
                .setMethodName("pasGetUHFMFEncKeyAndMAC")
                .setInputXml(encryption)
                .sendRequest(new WebServiceListener() {
                    @Override
                    public void onSuccess(ResponseBean result) {
                        Log.i("epgis", "ServerCommucation-> GetUHFMFEncKeyAndMAC response received");
                        if (judgeResult(result)) {
                            Document outDoc = null;
                            try {
                                outDoc = DocumentHelper.parseText(result.getContent());
                            } catch (DocumentException e) {
                                e.printStackTrace();
                            }
                            Element outRoot = outDoc.getRootElement();
                            String code = outRoot.elementText("code");
                            if (code != null && code.trim().equalsIgnoreCase("1000")) {
                                String mfEncKeyAndMAC = outRoot.elementText("encmkeyandmac");
                                Log.i("epgis", "ServerCommucation-> GetUHFMFEncKeyAndMAC return received");
                                callback.call(mfEncKeyAndMAC);
                            } else {
                                callback.call(null);
                            }
                        } else {
                            callback.call(null);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        callback.call(null);
                    }
                });
    }

    /**
     * Sends sztid in place of szRand. On success it reads the updateKeyData element, the same
     * field getUpdateKey returns.
     */
    public static void GetUHFEncKey(String keyVersion, String divData, String sztid, final Action1<String> callback) {
        String encryption = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<gt:PasGetUHFEncKeyInput xmlns:gt=\"http://schema.example/gis/service/schema\">\n" +
                "<gt:Token>" +ServerCommunication.token  + "</gt:Token>\n" +
                "<gt:keyVersion>" + keyVersion + "</gt:keyVersion>\n" +
                "<gt:divData>" + divData + " </gt:divData>\n" +
                "<gt:sztid>" + sztid + " </gt:sztid>\n" +
                "</gt:PasGetUHFEncKeyInput>";
        WebServiceUtil.getInstance()
                .setSpaceName(ServerCommunication.spaceName)
                .setBaseUrl(ServerCommunication.spaceBaseUrl)
                .setServerName("DecodeService")
                .setMethodName("pasGetUHFEncKey")
                .setInputXml(encryption)
                .sendRequest(new WebServiceListener() {
                    @Override
                    public void onSuccess(ResponseBean result) {
                        Log.i("epgis", "ServerCommucation-> GetUHFEncKey response received");
                        if (judgeResult(result)) {
                            Document outDoc = null;
                            try {
                                outDoc = DocumentHelper.parseText(result.getContent());
                            } catch (DocumentException e) {
                                e.printStackTrace();
                            }
                            Element outRoot = outDoc.getRootElement();
                            String code = outRoot.elementText("code");
                            if (code != null && code.trim().equalsIgnoreCase("1000")) {
                                String mUHFEncKey = outRoot.elementText("updateKeyData");
                                Log.i("epgis", "ServerCommucation-> GetUHFEncKey return received");
                                callback.call(mUHFEncKey);
                            } else {
                                callback.call(null);
                            }
                        } else {
                            callback.call(null);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        callback.call(null);
                    }
                });
    }

    /**
     * 解密低频rfid
     *
     * @param lfrdm      低频rfid
     * @param keyVersion 密钥版本号
     * @param callback   返回结果
     */
    public static void deSecretLowFreq(LowFreqRfidDataModel lfrdm, String keyVersion, final Action1<LowFreqRfidDataModel> callback) {
        // Maps the low-frequency model into the pasDecode input: serial becomes divData, Rand
        // becomes xData, and EnData and EnData1 are sent as they are. Each length field is the
        // length of the string form of its value, so a Rand of "1A2B" gives xDataLen 4. A null
        // value becomes "null" and gives length 4.
        String encryption = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<gt:PasDecodeInput xmlns:gt=\"http://schema.example/gis/service/schema\">\n" +
                "<gt:Token>" + ServerCommunication.token + "</gt:Token>\n" +
                "<gt:keyVersion>" + keyVersion + "</gt:keyVersion>\n" +
                "<gt:divData>" + lfrdm.serial + "</gt:divData>\n" +
                "<gt:xData>" + lfrdm.Rand + " </gt:xData>\n" +
                "<gt:xDataLen>" + ("" + lfrdm.Rand).length() + "</gt:xDataLen>\n" +
                "<gt:enData>" + lfrdm.EnData + "</gt:enData>\n" +
                "<gt:enDataLen>" + ("" + lfrdm.EnData).length() + "</gt:enDataLen>\n" +
                "<gt:enData1>" + lfrdm.EnData1 + "</gt:enData1>\n" +
                "</gt:PasDecodeInput>";
        // Targets the remote pasDecode method, and the reply is handled by the listener below.
        WebServiceUtil.getInstance()
                .setSpaceName(ServerCommunication.spaceName)
                .setBaseUrl(ServerCommunication.spaceBaseUrl)
                .setServerName("DecodeService")
                .setMethodName("pasDecode")
                .setInputXml(encryption)
                .sendRequest(new WebServiceListener() {
                    @Override
                    public void onError(Throwable e) {
                        callback.call(null);
                    }

                    @Override
                    public void onSuccess(ResponseBean result) {
                        // Logs the whole response content, not just the extracted field.
                        Log.i("epgis", "ServerCommucation-> deSecretLowFreq:" + result.getContent());
                        if (judgeResult(result)) {
                            Document outDoc = null;
                            try {
                                outDoc = DocumentHelper.parseText(result.getContent());
                            } catch (DocumentException e) {
                                e.printStackTrace();
                            }
                            Element outRoot = outDoc.getRootElement();
                            // Uses the same acceptance rule as the other requests: the code
                            // element, trimmed, must equal "1000" ignoring case.
                            String code = outRoot.elementText("code");
                            if (code != null && code.trim().equalsIgnoreCase("1000")) {
                                String plainData = outRoot.elementText("plainData");
                                Log.i("epgis", "ServerCommucation-> deSecretLowFreq return:" + plainData);
                                // Appending "" turns a null plainData into the text "null". The
                                // model passed in is changed in place, and that same instance is
                                // handed to the callback.
                                lfrdm.setDecreateData(plainData + "");
                                callback.call(lfrdm);
                            } else {
                                callback.call(null);
                            }
                        } else {
                            callback.call(null);
                        }
                    }
                });
    }

    /**
     * 解密超高频rfid
     *
     * @param shfrdm     超高频rfid
     * @param keyVersion 密钥版本号
     * @param callback   返回结果
     */
    public static void deSecretHighFreq(SuperHighFreqRfidDataModel shfrdm, String keyVersion, final Action1<SuperHighFreqRfidDataModel> callback) {
        // Maps the ultra-high-frequency model into the request: tid becomes szTid, rfid becomes
        // szEncData, and EncDataLen is the length of rfid's string form. For example, an rfid of
        // "E2003412" gives 8.
        String encryption = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<gt:PasGetUHFDecDataInput xmlns:gt=\"http://schema.example/gis/service/schema\">\n" +
                "<gt:Token>" + ServerCommunication.token + "</gt:Token>\n" +
                "<gt:keyVersion>" + keyVersion + "</gt:keyVersion>\n" +
                "<gt:szTid>" + shfrdm.tid + "</gt:szTid>\n" +
                "<gt:szEncData>" + shfrdm.rfid + "</gt:szEncData>\n" +
                "<gt:EncDataLen>" + ("" + shfrdm.rfid).length() + "</gt:EncDataLen>\n" +
                "</gt:PasGetUHFDecDataInput>";
        // Uses the remote method pasGetUHFDecData on the same DecodeService.
        WebServiceUtil.getInstance()
                .setSpaceName(ServerCommunication.spaceName)
                .setBaseUrl(ServerCommunication.spaceBaseUrl)
                .setServerName("DecodeService")
                .setMethodName("pasGetUHFDecData")
                .setInputXml(encryption)
                .sendRequest(new WebServiceListener() {
                    @Override
                    public void onError(Throwable e) {
                        callback.call(null);
                    }

                    @Override
                    public void onSuccess(ResponseBean result) {
                        Log.i("epgis", "ServerCommucation-> deSecretHighFreq:" + result.getContent());
                        if (judgeResult(result)) {
                            Document outDoc = null;
                            try {
                                outDoc = DocumentHelper.parseText(result.getContent());
                            } catch (DocumentException e) {
                                e.printStackTrace();
                            }
                            Element outRoot = outDoc.getRootElement();
                            String code = outRoot.elementText("code");
                            if (code != null && code.trim().equalsIgnoreCase("1000")) {
                                // The reply field is named szPlaintData, spelled exactly as the
                                // element is looked up.
                                String szPlaintData = outRoot.elementText("szPlaintData");
                                Log.i("epgis", "ServerCommucation-> deSecretHighFreq return:" + szPlaintData);
                                // As in deSecretLowFreq, a null value becomes "null", and the
                                // caller's model object is updated and returned.
                                shfrdm.setDecreateData(szPlaintData + "");
                                callback.call(shfrdm);
                            } else {
                                callback.call(null);
                            }
                        } else {
                            callback.call(null);
                        }
                    }
                });
    }

    /**
     * Fetches a token as JSON from an address derived from spaceBaseUrl. The result is reported to
     * the callback: the token string on success, or null after a caught exception. The static
     * token field is not updated here.
     */
    public static void getToken(Action1<String> callback) {
        // With no base URL set, the method returns without starting the thread and without
        // invoking the callback, so the caller receives no answer at all.
        if (spaceBaseUrl == null || spaceBaseUrl.trim().equals("")) {
            return;
        }
        String url;
        // Every "/services/" occurrence is removed before the endpoint is appended, so
        // "x/app/services/" becomes "x/app/serviceaddress/getinitinfo". A base without that
        // segment, such as "x/app", simply gains "/serviceaddress/getinitinfo".
        if (spaceBaseUrl.contains("/services/")) {
            url = spaceBaseUrl.replace("/services/", "") + "/serviceaddress/getinitinfo";
        } else {
            url = spaceBaseUrl + "/serviceaddress/getinitinfo";
        }
        // Copied into a local variable so the anonymous thread can capture it, because url is
        // assigned on two branches and is not effectively final.
        String finalUrl = url;
        // Network I/O runs off the caller's thread, and the callback is therefore invoked on this
        // new thread, not the caller's.
        new Thread() {
            @Override
            public void run() {
                try {
                    URL mUrl = new URL(finalUrl);
                    InputStream is = mUrl.openConnection().getInputStream();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Reads the response in 1024-byte chunks until read returns -1, collecting
                    // every chunk before any parsing begins.
                    byte[] tmp = new byte[1024];
                    int len;
                    while ((len = is.read(tmp)) != -1) {
                        baos.write(tmp, 0, len);
                    }
                    // The bytes are decoded with the platform default charset and then parsed as
                    // one JSON object.
                    JSONObject jsonObject = new JSONObject(new String(baos.toByteArray()));
                    // getString throws JSONException when the "token" key is missing, which lands
                    // in the catch below and ends in a null callback.
                    String token = "" + jsonObject.getString("token");
                    callback.call(token);
                    // Returning here keeps the success path from also reaching the null callback
                    // after the try block.
                    return;
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Reached only after one of the three caught exception types, so the caller still
                // gets a single answer, null, for those failures.
                callback.call(null);
            }
        }.start();

    }

    /**
     * Returns false for a null response. Otherwise the result depends only on whether the
     * response's code meaning equals the first entry of WEBSERVICE_RETURN_CODE, compared as an
     * exact string.
     */
    private static boolean judgeResult(ResponseBean result) {
        return result != null && result.getCodeMeans().equals(WEBSERVICE_RETURN_CODE[0]);
    }
}
