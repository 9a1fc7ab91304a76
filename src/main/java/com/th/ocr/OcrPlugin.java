/*
 * Lets Cordova JavaScript run OCR recognition by opening a camera screen and sending the captured
 * image through RecognizeService. On start-up it asks the OCR SDK for an access token and requests
 * the phone-state permission, and the token callbacks set hasGotToken, which gates the actions in
 * execute. execute keeps the caller's callback and opens the camera with a save path from FileUtil
 * and a request code picked by the action. onActivityResult then matches that code, reads the same
 * saved file, runs the matching recognizer and passes its text to the kept callback. onDestroy
 * releases the SDK instance.
 */
package com.th.ocr;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.baidu.ocr.sdk.OCR;
import com.baidu.ocr.sdk.OnResultListener;
import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;
import com.baidu.ocr.ui.camera.CameraActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.apache.cordova.PermissionHelper;
import org.json.JSONArray;
import org.json.JSONException;

public class OcrPlugin extends CordovaPlugin {
    /**
     * Written only from the SDK token listeners, and never reset to false once set. Until one of
     * them succeeds, each action fails its token check.
     */
    private boolean hasGotToken = false;
    /**
     * Only the most recent execute call's callback is kept. A second action started before the
     * first one returns replaces it, so both results go to the newer caller.
     */
    private CallbackContext mCallbackContext;

    /**
     * The permission list that hasPermisssion checks and that pluginInitialize requests. The
     * request code used for it is 0.
     */
    String permissions[] = {Manifest.permission.READ_PHONE_STATE};

    @Override
    protected void pluginInitialize() {
        // Starts the AK/SK token request first. Its result arrives later through the listener, so
        // hasGotToken may still be false when the first execute call comes in.
        initAccessTokenWithAkSk();

        // Requests the permission only if it is missing. When the user grants it,
        // onRequestPermissionResult starts a second token request by the license method.
        if (!hasPermisssion()) {
            PermissionHelper.requestPermissions(this, 0, permissions);
        }

        super.pluginInitialize();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean ret = false;
        // Stored before the action checks, so later results from onActivityResult and the
        // recognizers reach this call's JavaScript callback.
        mCallbackContext = callbackContext;
        if (action.equals("general_basic")) {
            // Returning false here leaves the callback unanswered and hands Cordova a false
            // result. The only feedback is the toast shown by checkTokenStatus.
            if (!checkTokenStatus()) {
                return ret;
            }

            Intent intent = new Intent(cordova.getActivity(), CameraActivity.class);
            // The camera writes its picture to this path. onActivityResult reads the file again
            // from FileUtil.getSaveFile, so both calls must name the same file or the recognizer
            // gets a stale or missing image.
            intent.putExtra("outputFilePath", FileUtil.getSaveFile(cordova.getActivity()).getAbsolutePath());
            // Tells CameraActivity which capture mode to use. Most actions pass "general",
            // bankcard passes "bankCard" and passport passes "passport".
            intent.putExtra("contentType", "general");
            // The request code picks the recognizer in onActivityResult. For example,
            // "general_basic" sends 106, and a RESULT_OK with 106 runs recGeneralBasic on the
            // saved image.
            cordova.startActivityForResult(this,intent, REQUEST_CODE_GENERAL_BASIC);
        }
        if (action.equals("accurate_basic")) {
            if (!checkTokenStatus()) {
                return ret;
            }

            Intent intent = new Intent(cordova.getActivity(), CameraActivity.class);
            intent.putExtra("outputFilePath", FileUtil.getSaveFile(cordova.getActivity()).getAbsolutePath());
            intent.putExtra("contentType", "general");
            cordova.startActivityForResult(this,intent, REQUEST_CODE_ACCURATE_BASIC);
        }
        if (action.equals("general_local")) {
            if (!checkTokenStatus()) {
                return ret;
            }

            Intent intent = new Intent(cordova.getActivity(), CameraActivity.class);
            intent.putExtra("outputFilePath", FileUtil.getSaveFile(cordova.getActivity()).getAbsolutePath());
            intent.putExtra("contentType", "general");
            // "general_local" maps to REQUEST_CODE_GENERAL (105), which onActivityResult sends to
            // recGeneral, not to the basic variant.
            cordova.startActivityForResult(this,intent, REQUEST_CODE_GENERAL);
        }
        if (action.equals("accurate_local")) {
            if (!checkTokenStatus()) {
                return ret;
            }

            Intent intent = new Intent(cordova.getActivity(), CameraActivity.class);
            intent.putExtra("outputFilePath", FileUtil.getSaveFile(cordova.getActivity()).getAbsolutePath());
            intent.putExtra("contentType", "general");
            cordova.startActivityForResult(this,intent, REQUEST_CODE_ACCURATE);
        }
        if (action.equals("general_enhance")) {
            if (!checkTokenStatus()) {
                return ret;
            }

            Intent intent = new Intent(cordova.getActivity(), CameraActivity.class);
            intent.putExtra("outputFilePath", FileUtil.getSaveFile(cordova.getActivity()).getAbsolutePath());
            intent.putExtra("contentType", "general");
            // Request code 109 runs recGeneralEnhanced when the camera returns RESULT_OK.
            cordova.startActivityForResult(this,intent, REQUEST_CODE_GENERAL_ENHANCED);
        }

        if (action.equals("general_webimage")) {
            if (!checkTokenStatus()) {
                return ret;
            }

            Intent intent = new Intent(cordova.getActivity(), CameraActivity.class);
            intent.putExtra("outputFilePath", FileUtil.getSaveFile(cordova.getActivity()).getAbsolutePath());
            intent.putExtra("contentType", "general");
            cordova.startActivityForResult(this,intent, REQUEST_CODE_GENERAL_WEBIMAGE);
        }

        if (action.equals("idcard")) {
            if (!checkTokenStatus()) {
                return ret;
            }

            // Unlike the camera actions, this passes no output path or content type, and request
            // code 0 matches no recognition branch in onActivityResult.
            Intent intent = new Intent(cordova.getActivity(), IDCardActivity.class);
            cordova.startActivityForResult(this,intent, 0);
        }
        if (action.equals("bankcard")) {
            if (!checkTokenStatus()) {
                return ret;
            }
            Intent intent = new Intent(cordova.getActivity(), CameraActivity.class);
            intent.putExtra("outputFilePath", FileUtil.getSaveFile(cordova.getActivity()).getAbsolutePath());
            // The only action that opens the camera in bank-card mode. Its result goes through
            // recBankCard under code 111.
            intent.putExtra("contentType", "bankCard");
            cordova.startActivityForResult(this,intent, REQUEST_CODE_BANKCARD);
        }

        if (action.equals("vehicle_license")) {
            if (!checkTokenStatus()) {
                return ret;
            }
            Intent intent = new Intent(cordova.getActivity(), CameraActivity.class);
            intent.putExtra("outputFilePath", FileUtil.getSaveFile(cordova.getActivity()).getAbsolutePath());
            intent.putExtra("contentType", "general");
            cordova.startActivityForResult(this,intent, REQUEST_CODE_VEHICLE_LICENSE);
        }

        if (action.equals("driving_license")) {
            if (!checkTokenStatus()) {
                return ret;
            }
            Intent intent = new Intent(cordova.getActivity(), CameraActivity.class);
            intent.putExtra("outputFilePath", FileUtil.getSaveFile(cordova.getActivity()).getAbsolutePath());
            intent.putExtra("contentType", "general");
            cordova.startActivityForResult(this,intent, REQUEST_CODE_DRIVING_LICENSE);
        }

        if (action.equals("license_plate")) {
            if (!checkTokenStatus()) {
                return ret;
            }
            Intent intent = new Intent(cordova.getActivity(), CameraActivity.class);
            intent.putExtra("outputFilePath", FileUtil.getSaveFile(cordova.getActivity()).getAbsolutePath());
            intent.putExtra("contentType", "general");
            cordova.startActivityForResult(this,intent, REQUEST_CODE_LICENSE_PLATE);
        }

        if (action.equals("business_license")) {
            if (!checkTokenStatus()) {
                return ret;
            }
            Intent intent = new Intent(cordova.getActivity(), CameraActivity.class);
            intent.putExtra("outputFilePath", FileUtil.getSaveFile(cordova.getActivity()).getAbsolutePath());
            intent.putExtra("contentType", "general");
            cordova.startActivityForResult(this,intent, REQUEST_CODE_BUSINESS_LICENSE);
        }

        if (action.equals("receipt")) {
            if (!checkTokenStatus()) {
                return ret;
            }
            Intent intent = new Intent(cordova.getActivity(), CameraActivity.class);
            intent.putExtra("outputFilePath", FileUtil.getSaveFile(cordova.getActivity()).getAbsolutePath());
            intent.putExtra("contentType", "general");
            cordova.startActivityForResult(this,intent, REQUEST_CODE_RECEIPT);
        }

        if (action.equals("passport")) {
            if (!checkTokenStatus()) {
                return ret;
            }
            Intent intent = new Intent(cordova.getActivity(), CameraActivity.class);
            intent.putExtra("outputFilePath", FileUtil.getSaveFile(cordova.getActivity()).getAbsolutePath());
            // Opens the camera in passport mode. Request code 125 routes the result to
            // recPassport.
            intent.putExtra("contentType", "passport");
            cordova.startActivityForResult(this,intent, REQUEST_CODE_PASSPORT);
        }

        if (action.equals("qrcode")) {
            if (!checkTokenStatus()) {
                return ret;
            }
            Intent intent = new Intent(cordova.getActivity(), CameraActivity.class);
            intent.putExtra("outputFilePath", FileUtil.getSaveFile(cordova.getActivity()).getAbsolutePath());
            intent.putExtra("contentType", "general");
            cordova.startActivityForResult(this,intent, REQUEST_CODE_QRCODE);
        }

        if (action.equals("numbers")) {
            if (!checkTokenStatus()) {
                return ret;
            }
            Intent intent = new Intent(cordova.getActivity(), CameraActivity.class);
            intent.putExtra("outputFilePath", FileUtil.getSaveFile(cordova.getActivity()).getAbsolutePath());
            intent.putExtra("contentType", "general");
            cordova.startActivityForResult(this,intent, REQUEST_CODE_NUMBERS);
        }

        if (action.equals("business_card")) {
            if (!checkTokenStatus()) {
                return ret;
            }
            Intent intent = new Intent(cordova.getActivity(), CameraActivity.class);
            intent.putExtra("outputFilePath", FileUtil.getSaveFile(cordova.getActivity()).getAbsolutePath());
            intent.putExtra("contentType", "general");
            cordova.startActivityForResult(this,intent, REQUEST_CODE_BUSINESSCARD);
        }

        if (action.equals("vat_invoice")) {
            if (!checkTokenStatus()) {
                return ret;
            }
            Intent intent = new Intent(cordova.getActivity(), CameraActivity.class);
            intent.putExtra("outputFilePath", FileUtil.getSaveFile(cordova.getActivity()).getAbsolutePath());
            intent.putExtra("contentType", "general");
            cordova.startActivityForResult(this,intent, REQUEST_CODE_VATINVOICE);
        }

        if (action.equals("lottery")) {
            if (!checkTokenStatus()) {
                return ret;
            }
            Intent intent = new Intent(cordova.getActivity(), CameraActivity.class);
            intent.putExtra("outputFilePath", FileUtil.getSaveFile(cordova.getActivity()).getAbsolutePath());
            intent.putExtra("contentType", "general");
            cordova.startActivityForResult(this,intent, REQUEST_CODE_LOTTERY);
        }

        // The action string is spelled "handwritting" and must match the JavaScript side exactly.
        // It maps to REQUEST_CODE_HANDWRITING (129).
        if (action.equals("handwritting")) {
            if (!checkTokenStatus()) {
                return ret;
            }
            Intent intent = new Intent(cordova.getActivity(), CameraActivity.class);
            intent.putExtra("outputFilePath", FileUtil.getSaveFile(cordova.getActivity()).getAbsolutePath());
            intent.putExtra("contentType", "general");
            cordova.startActivityForResult(this,intent, REQUEST_CODE_HANDWRITING);
        }

        if (action.equals("custom")) {
            if (!checkTokenStatus()) {
                return ret;
            }
            Intent intent = new Intent(cordova.getActivity(), CameraActivity.class);
            intent.putExtra("outputFilePath", FileUtil.getSaveFile(cordova.getActivity()).getAbsolutePath());
            intent.putExtra("contentType", "general");
            cordova.startActivityForResult(this,intent, REQUEST_CODE_CUSTOM);
        }

        // Reached for every action that passes its token check, and also for action names that
        // match no branch. In that second case nothing is started and the callback is never
        // answered.
        return true;
    }

    /**
     * Each request code is matched against exactly one branch in onActivityResult, so the codes
     * must stay distinct. Adding an action means adding a constant, an execute branch and an
     * onActivityResult branch together.
     */
    private static final int REQUEST_CODE_GENERAL = 105;// 通用文字识别
    private static final int REQUEST_CODE_GENERAL_BASIC = 106;// 通用文字识别（基础版）
    private static final int REQUEST_CODE_ACCURATE_BASIC = 107; // 高精度文字识别（基础版）
    private static final int REQUEST_CODE_ACCURATE = 108; // 高精度文字识别
    private static final int REQUEST_CODE_GENERAL_ENHANCED = 109; // 通用文字识别（增强版）
    private static final int REQUEST_CODE_GENERAL_WEBIMAGE = 110;// 网络图片文字识别

    private static final int REQUEST_CODE_BANKCARD = 111;

    private static final int REQUEST_CODE_VEHICLE_LICENSE = 120;// 行驶证识别
    private static final int REQUEST_CODE_DRIVING_LICENSE = 121;// 驾驶证识别
    private static final int REQUEST_CODE_LICENSE_PLATE = 122;// 车牌识别
    private static final int REQUEST_CODE_BUSINESS_LICENSE = 123;// 营业执照识别
    private static final int REQUEST_CODE_RECEIPT = 124;// 通用票据识别
    private static final int REQUEST_CODE_PASSPORT = 125;// 护照识别
    private static final int REQUEST_CODE_QRCODE = 127;// 二维码识别

    private static final int REQUEST_CODE_NUMBERS = 126;// 数字识别
    private static final int REQUEST_CODE_BUSINESSCARD = 128;// 名片文字识别
    private static final int REQUEST_CODE_HANDWRITING = 129;// 手写文字识别
    private static final int REQUEST_CODE_LOTTERY = 130;// 彩票文字识别
    private static final int REQUEST_CODE_VATINVOICE = 131;// 增值发票识别
    private static final int REQUEST_CODE_CUSTOM = 132;// 自定义模板识别

    /*检查是否已获取到token，未获取时提示用户*/
    private boolean checkTokenStatus() {
        // The toast is the only signal to the user. The caller's callback gets no error from this
        // path.
        if (!hasGotToken) {
            Toast.makeText(cordova.getActivity(), "token还未成功获取", Toast.LENGTH_LONG).show();
        }
        return hasGotToken;
    }

    private void initAccessToken() {
        // Uses the SDK's default license lookup with only a listener and a context. It is called
        // from onRequestPermissionResult once the permission is granted.
        OCR.getInstance(cordova.getActivity()).initAccessToken(new OnResultListener<AccessToken>() {
            @Override
            public void onResult(AccessToken accessToken) {
                accessToken.getAccessToken();
                // Success from any one of the token methods is enough to enable every action.
                hasGotToken = true;
            }

            @Override
            public void onError(OCRError error) {
                // On failure hasGotToken keeps its value. If no other method has succeeded, every
                // later action stops at checkTokenStatus.
                error.printStackTrace();
                LOG.d("licence方式获取token失败", error.getMessage());
            }
        }, cordova.getActivity());
    }

    private void initAccessTokenWithAkSk() {
        // Uses the API key and secret key pair passed as the last two arguments. It is called once
        // from pluginInitialize.
        OCR.getInstance(cordova.getActivity()).initAccessTokenWithAkSk(new OnResultListener<AccessToken>() {
            @Override
            public void onResult(AccessToken result) {
                result.getAccessToken();
                hasGotToken = true;
            }

            @Override
            public void onError(OCRError error) {
                error.printStackTrace();
                LOG.d("AK，SK方式获取token失败", error.getMessage());
            }
        }, cordova.getActivity(), "YOUR_API_KEY", "YOUR_SECRET_KEY");
    }

    private void initAccessTokenLicenseFile() {
        // Same flow as initAccessToken, but the license is read from a file named "aip.license" in
        // the given context.
        OCR.getInstance(cordova.getActivity()).initAccessToken(new OnResultListener<AccessToken>() {
            @Override
            public void onResult(AccessToken accessToken) {
                accessToken.getAccessToken();
                hasGotToken = true;
            }

            @Override
            public void onError(OCRError error) {
                error.printStackTrace();
                LOG.d("自定义文件路径licence方式获取token失败", error.getMessage());
            }
        }, "aip.license",cordova.getActivity() );
    }

    private void infoPopText(String result) {
        // The null guard covers results that arrive before any execute call has stored a callback.
        if (mCallbackContext != null)
            mCallbackContext.success(result);
    }

    private void infoErrText(String msg) {
        // Used only for the cancel case in onActivityResult. Recognizer listeners report through
        // infoPopText.
        if (mCallbackContext != null)
            mCallbackContext.error(msg);
    }

    @Override
    public boolean hasPermisssion() {
        boolean granted = true;
        for (String p : permissions) {
            if (!PermissionHelper.hasPermission(this, p)) {
                granted = false;
                break;
            }
        }
        return granted;
    }

    /**
     * handle the result of the permission request
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) throws JSONException {
        // A single denied entry ends the handler, so no license token request is made and only the
        // AK/SK attempt from start-up remains.
        for (int r : grantResults) {
            if (r == PackageManager.PERMISSION_DENIED) {
                LOG.d("OcrPlugin===>", "Permission Denied!");
                return;
            }
        }
        // An empty result array, as when the request is interrupted, also skips the token request.
        if (grantResults.length > 0) {
            initAccessToken();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Fires for any request code, including 0 from the idcard screen. No branch below runs
        // then, because each one also needs RESULT_OK.
        if (resultCode == Activity.RESULT_CANCELED)
            infoErrText("操作取消");
        // A branch runs only when the code from execute and RESULT_OK both match. For example,
        // "general_local" sent 105, so recGeneral reads the image at the saved path.
        if (requestCode == REQUEST_CODE_GENERAL && resultCode == Activity.RESULT_OK) {
            RecognizeService.recGeneral(cordova.getActivity(), FileUtil.getSaveFile(cordova.getActivity()).getAbsolutePath(),
                    new RecognizeService.ServiceListener() {
                        @Override
                        public void onResult(String result) {
                            // The recognizer's result string is sent to JavaScript as the success
                            // value of the stored callback.
                            infoPopText(result);
                        }
                    });
        }

        if (requestCode == REQUEST_CODE_ACCURATE && resultCode == Activity.RESULT_OK) {
            RecognizeService.recAccurate(cordova.getActivity(), FileUtil.getSaveFile(cordova.getActivity()).getAbsolutePath(),
                    new RecognizeService.ServiceListener() {
                        @Override
                        public void onResult(String result) {
                            infoPopText(result);
                        }
                    });
        }

        if (requestCode == REQUEST_CODE_GENERAL_BASIC && resultCode == Activity.RESULT_OK) {
            RecognizeService.recGeneralBasic(cordova.getActivity(), FileUtil.getSaveFile(cordova.getActivity()).getAbsolutePath(),
                    new RecognizeService.ServiceListener() {
                        @Override
                        public void onResult(String result) {
                            infoPopText(result);
                        }
                    });
        }

        if (requestCode == REQUEST_CODE_ACCURATE_BASIC && resultCode == Activity.RESULT_OK) {
            RecognizeService.recAccurateBasic(cordova.getActivity(), FileUtil.getSaveFile(cordova.getActivity()).getAbsolutePath(),
                    new RecognizeService.ServiceListener() {
                        @Override
                        public void onResult(String result) {
                            infoPopText(result);
                        }
                    });
        }

        if (requestCode == REQUEST_CODE_GENERAL_ENHANCED && resultCode == Activity.RESULT_OK) {
            RecognizeService.recGeneralEnhanced(cordova.getActivity(), FileUtil.getSaveFile(cordova.getActivity()).getAbsolutePath(),
                    new RecognizeService.ServiceListener() {
                        @Override
                        public void onResult(String result) {
                            infoPopText(result);
                        }
                    });
        }
        if (requestCode == REQUEST_CODE_GENERAL_WEBIMAGE && resultCode == Activity.RESULT_OK) {
            RecognizeService.recWebimage(cordova.getActivity(), FileUtil.getSaveFile(cordova.getActivity()).getAbsolutePath(),
                    new RecognizeService.ServiceListener() {
                        @Override
                        public void onResult(String result) {
                            infoPopText(result);
                        }
                    });
        }
        // Code 111 comes only from the bankcard action, whose camera ran in "bankCard" mode.
        if (requestCode == REQUEST_CODE_BANKCARD && resultCode == Activity.RESULT_OK) {
            RecognizeService.recBankCard(cordova.getActivity(), FileUtil.getSaveFile(cordova.getActivity()).getAbsolutePath(),
                    new RecognizeService.ServiceListener() {
                        @Override
                        public void onResult(String result) {
                            infoPopText(result);
                        }
                    });
        }
        if (requestCode == REQUEST_CODE_VEHICLE_LICENSE && resultCode == Activity.RESULT_OK) {
            RecognizeService.recVehicleLicense(cordova.getActivity(), FileUtil.getSaveFile(cordova.getActivity()).getAbsolutePath(),
                    new RecognizeService.ServiceListener() {
                        @Override
                        public void onResult(String result) {
                            infoPopText(result);
                        }
                    });
        }
        if (requestCode == REQUEST_CODE_DRIVING_LICENSE && resultCode == Activity.RESULT_OK) {
            RecognizeService.recDrivingLicense(cordova.getActivity(), FileUtil.getSaveFile(cordova.getActivity()).getAbsolutePath(),
                    new RecognizeService.ServiceListener() {
                        @Override
                        public void onResult(String result) {
                            infoPopText(result);
                        }
                    });
        }
        if (requestCode == REQUEST_CODE_LICENSE_PLATE && resultCode == Activity.RESULT_OK) {
            RecognizeService.recLicensePlate(cordova.getActivity(), FileUtil.getSaveFile(cordova.getActivity()).getAbsolutePath(),
                    new RecognizeService.ServiceListener() {
                        @Override
                        public void onResult(String result) {
                            infoPopText(result);
                        }
                    });
        }
        if (requestCode == REQUEST_CODE_BUSINESS_LICENSE && resultCode == Activity.RESULT_OK) {
            RecognizeService.recBusinessLicense(cordova.getActivity(), FileUtil.getSaveFile(cordova.getActivity()).getAbsolutePath(),
                    new RecognizeService.ServiceListener() {
                        @Override
                        public void onResult(String result) {
                            infoPopText(result);
                        }
                    });
        }
        if (requestCode == REQUEST_CODE_RECEIPT && resultCode == Activity.RESULT_OK) {
            RecognizeService.recReceipt(cordova.getActivity(), FileUtil.getSaveFile(cordova.getActivity()).getAbsolutePath(),
                    new RecognizeService.ServiceListener() {
                        @Override
                        public void onResult(String result) {
                            infoPopText(result);
                        }
                    });
        }

        // Code 125 comes only from the passport action.
        if (requestCode == REQUEST_CODE_PASSPORT && resultCode == Activity.RESULT_OK) {
            RecognizeService.recPassport(cordova.getActivity(), FileUtil.getSaveFile(cordova.getActivity()).getAbsolutePath(),
                    new RecognizeService.ServiceListener() {
                        @Override
                        public void onResult(String result) {
                            infoPopText(result);
                        }
                    });
        }
        // QR code uses 127 and numbers uses 126, so the codes do not follow the order of the
        // constants above.
        if (requestCode == REQUEST_CODE_QRCODE && resultCode == Activity.RESULT_OK) {
            RecognizeService.recQrcode(cordova.getActivity(), FileUtil.getSaveFile(cordova.getActivity()).getAbsolutePath(),
                    new RecognizeService.ServiceListener() {
                        @Override
                        public void onResult(String result) {
                            infoPopText(result);
                        }
                    });
        }
        if (requestCode == REQUEST_CODE_LOTTERY && resultCode == Activity.RESULT_OK) {
            RecognizeService.recLottery(cordova.getActivity(), FileUtil.getSaveFile(cordova.getActivity()).getAbsolutePath(),
                    new RecognizeService.ServiceListener() {
                        @Override
                        public void onResult(String result) {
                            infoPopText(result);
                        }
                    });
        }

        if (requestCode == REQUEST_CODE_VATINVOICE && resultCode == Activity.RESULT_OK) {
            RecognizeService.recVatInvoice(cordova.getActivity(), FileUtil.getSaveFile(cordova.getActivity()).getAbsolutePath(),
                    new RecognizeService.ServiceListener() {
                        @Override
                        public void onResult(String result) {
                            infoPopText(result);
                        }
                    });
        }
        if (requestCode == REQUEST_CODE_NUMBERS && resultCode == Activity.RESULT_OK) {
            RecognizeService.recNumbers(cordova.getActivity(), FileUtil.getSaveFile(cordova.getActivity()).getAbsolutePath(),
                    new RecognizeService.ServiceListener() {
                        @Override
                        public void onResult(String result) {
                            infoPopText(result);
                        }
                    });
        }
        // Code 129 comes from the "handwritting" action.
        if (requestCode == REQUEST_CODE_HANDWRITING && resultCode == Activity.RESULT_OK) {
            RecognizeService.recHandwriting(cordova.getActivity(), FileUtil.getSaveFile(cordova.getActivity()).getAbsolutePath(),
                    new RecognizeService.ServiceListener() {
                        @Override
                        public void onResult(String result) {
                            infoPopText(result);
                        }
                    });
        }
        if (requestCode == REQUEST_CODE_BUSINESSCARD && resultCode == Activity.RESULT_OK) {
            RecognizeService.recBusinessCard(cordova.getActivity(), FileUtil.getSaveFile(cordova.getActivity()).getAbsolutePath(),
                    new RecognizeService.ServiceListener() {
                        @Override
                        public void onResult(String result) {
                            infoPopText(result);
                        }
                    });
        }
        // Code 132 comes from the "custom" action and runs recCustom on the saved image.
        if (requestCode == REQUEST_CODE_CUSTOM && resultCode == Activity.RESULT_OK) {
            RecognizeService.recCustom(cordova.getActivity(), FileUtil.getSaveFile(cordova.getActivity()).getAbsolutePath(),
                    new RecognizeService.ServiceListener() {
                        @Override
                        public void onResult(String result) {
                            infoPopText(result);
                        }
                    });
        }
    }


    @Override
    public void onDestroy() {
        // The base class cleans up first, and then the shared OCR instance is released. After
        // that, any new recognition call would need a new token request.
        super.onDestroy();
        // 释放内存资源
        OCR.getInstance(cordova.getActivity()).release();
    }
}
