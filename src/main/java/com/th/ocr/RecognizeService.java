/*
 * Wraps the OCR SDK's recognizers: each public method puts the image file at filePath into the
 * parameter object the SDK call expects and passes an adapter from answer(). The adapter turns
 * both outcomes into one string for ServiceListener, the raw JSON on success or the error message
 * on failure, so callers must tell them apart by content. No method checks that the file exists or
 * waits for the result; the answer arrives later through the listener.
 */
package com.th.ocr;

import android.content.Context;

import com.baidu.ocr.sdk.OCR;
import com.baidu.ocr.sdk.OnResultListener;
import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.BankCardParams;
import com.baidu.ocr.sdk.model.BankCardResult;
import com.baidu.ocr.sdk.model.GeneralBasicParams;
import com.baidu.ocr.sdk.model.GeneralParams;
import com.baidu.ocr.sdk.model.GeneralResult;
import com.baidu.ocr.sdk.model.OcrRequestParams;
import com.baidu.ocr.sdk.model.OcrResponseResult;

import java.io.File;

/**
 * 对拍下的图片调用 OCR SDK 的识别接口。每个 recXxx 把 SDK 返回的 JSON 原文交给 listener；
 * ServiceListener 只有 onResult，所以识别失败时交给它的是错误信息。
 */
public class RecognizeService {

    /**
     * One callback for both outcomes; success and failure reach onResult the same way.
     */
    public interface ServiceListener {
        void onResult(String result);
    }

    // 通用文字识别（基础版）
    public static void recGeneralBasic(Context ctx, String filePath, final ServiceListener listener) {
        // Basic general recognition takes GeneralBasicParams; only the image is set, no other
        // option.
        GeneralBasicParams param = new GeneralBasicParams();
        param.setImageFile(new File(filePath));
        // The explicit type witness makes answer build an OnResultListener of GeneralResult, the
        // type this SDK call expects.
        OCR.getInstance(ctx).recognizeGeneralBasic(param, RecognizeService.<GeneralResult>answer(listener));
    }

    // 高精度文字识别（基础版）
    public static void recAccurateBasic(Context ctx, String filePath, final ServiceListener listener) {
        // Same parameter type as the basic general call; only the SDK method differs, giving the
        // accurate recognizer.
        GeneralBasicParams param = new GeneralBasicParams();
        param.setImageFile(new File(filePath));
        OCR.getInstance(ctx).recognizeAccurateBasic(param, RecognizeService.<GeneralResult>answer(listener));
    }

    // 通用文字识别
    public static void recGeneral(Context ctx, String filePath, final ServiceListener listener) {
        // The non-basic general calls take GeneralParams instead of GeneralBasicParams, still with
        // only the image set.
        GeneralParams param = new GeneralParams();
        param.setImageFile(new File(filePath));
        OCR.getInstance(ctx).recognizeGeneral(param, RecognizeService.<GeneralResult>answer(listener));
    }

    // 高精度文字识别
    public static void recAccurate(Context ctx, String filePath, final ServiceListener listener) {
        // Same GeneralParams setup as recGeneral, sent to the accurate recognizer.
        GeneralParams param = new GeneralParams();
        param.setImageFile(new File(filePath));
        OCR.getInstance(ctx).recognizeAccurate(param, RecognizeService.<GeneralResult>answer(listener));
    }

    // 通用文字识别（增强版）
    public static void recGeneralEnhanced(Context ctx, String filePath, final ServiceListener listener) {
        // Enhanced recognition reuses GeneralBasicParams and the GeneralResult type.
        GeneralBasicParams param = new GeneralBasicParams();
        param.setImageFile(new File(filePath));
        OCR.getInstance(ctx).recognizeGeneralEnhanced(param, RecognizeService.<GeneralResult>answer(listener));
    }

    // 网络图片文字识别
    public static void recWebimage(Context ctx, String filePath, final ServiceListener listener) {
        // Web image recognition also uses GeneralBasicParams; its result is handled as a
        // GeneralResult.
        GeneralBasicParams param = new GeneralBasicParams();
        param.setImageFile(new File(filePath));
        OCR.getInstance(ctx).recognizeWebimage(param, RecognizeService.<GeneralResult>answer(listener));
    }

    // 银行卡识别
    public static void recBankCard(Context ctx, String filePath, final ServiceListener listener) {
        // Bank cards have their own parameter and result types; answer still reduces
        // BankCardResult to its JSON text.
        BankCardParams param = new BankCardParams();
        param.setImageFile(new File(filePath));
        OCR.getInstance(ctx).recognizeBankCard(param, RecognizeService.<BankCardResult>answer(listener));
    }

    // 行驶证识别
    public static void recVehicleLicense(Context ctx, String filePath, final ServiceListener listener) {
        // From here on every call takes the generic OcrRequestParams and types its result as the
        // base OcrResponseResult.
        OcrRequestParams param = new OcrRequestParams();
        param.setImageFile(new File(filePath));
        OCR.getInstance(ctx).recognizeVehicleLicense(param, RecognizeService.<OcrResponseResult>answer(listener));
    }

    // 驾驶证识别
    public static void recDrivingLicense(Context ctx, String filePath, final ServiceListener listener) {
        // Driving licence request, built the same way as the vehicle licence one.
        OcrRequestParams param = new OcrRequestParams();
        param.setImageFile(new File(filePath));
        OCR.getInstance(ctx).recognizeDrivingLicense(param, RecognizeService.<OcrResponseResult>answer(listener));
    }

    // 车牌识别
    public static void recLicensePlate(Context ctx, String filePath, final ServiceListener listener) {
        // Plate recognition; the JSON reply is passed through without parsing.
        OcrRequestParams param = new OcrRequestParams();
        param.setImageFile(new File(filePath));
        OCR.getInstance(ctx).recognizeLicensePlate(param, RecognizeService.<OcrResponseResult>answer(listener));
    }

    // 营业执照识别
    public static void recBusinessLicense(Context ctx, String filePath, final ServiceListener listener) {
        // Business licence request; only the image file is set on the parameters.
        OcrRequestParams param = new OcrRequestParams();
        param.setImageFile(new File(filePath));
        OCR.getInstance(ctx).recognizeBusinessLicense(param, RecognizeService.<OcrResponseResult>answer(listener));
    }

    // 通用票据识别
    public static void recReceipt(Context ctx, String filePath, final ServiceListener listener) {
        // Receipt recognition through the generic request parameters.
        OcrRequestParams param = new OcrRequestParams();
        param.setImageFile(new File(filePath));
        OCR.getInstance(ctx).recognizeReceipt(param, RecognizeService.<OcrResponseResult>answer(listener));
    }

    // 护照识别
    public static void recPassport(Context ctx, String filePath, final ServiceListener listener) {
        // Passport request; a failure reaches the listener as the error message text.
        OcrRequestParams param = new OcrRequestParams();
        param.setImageFile(new File(filePath));
        OCR.getInstance(ctx).recognizePassport(param, RecognizeService.<OcrResponseResult>answer(listener));
    }

    // 二维码识别
    public static void recQrcode(Context ctx, String filePath, final ServiceListener listener) {
        // QR code request; answer hands back the SDK's JSON as is.
        OcrRequestParams param = new OcrRequestParams();
        param.setImageFile(new File(filePath));
        OCR.getInstance(ctx).recognizeQrcode(param, RecognizeService.<OcrResponseResult>answer(listener));
    }

    // 彩票文字识别
    public static void recLottery(Context ctx, String filePath, final ServiceListener listener) {
        // Lottery ticket request, same generic parameter object.
        OcrRequestParams param = new OcrRequestParams();
        param.setImageFile(new File(filePath));
        OCR.getInstance(ctx).recognizeLottery(param, RecognizeService.<OcrResponseResult>answer(listener));
    }

    // 增值发票识别
    public static void recVatInvoice(Context ctx, String filePath, final ServiceListener listener) {
        // VAT invoice request; the result is typed as OcrResponseResult.
        OcrRequestParams param = new OcrRequestParams();
        param.setImageFile(new File(filePath));
        OCR.getInstance(ctx).recognizeVatInvoice(param, RecognizeService.<OcrResponseResult>answer(listener));
    }

    // 数字识别
    public static void recNumbers(Context ctx, String filePath, final ServiceListener listener) {
        // Number recognition request with the generic parameters.
        OcrRequestParams param = new OcrRequestParams();
        param.setImageFile(new File(filePath));
        OCR.getInstance(ctx).recognizeNumbers(param, RecognizeService.<OcrResponseResult>answer(listener));
    }

    // 手写文字识别
    public static void recHandwriting(Context ctx, String filePath, final ServiceListener listener) {
        // Handwriting request, built like the other generic calls.
        OcrRequestParams param = new OcrRequestParams();
        param.setImageFile(new File(filePath));
        OCR.getInstance(ctx).recognizeHandwriting(param, RecognizeService.<OcrResponseResult>answer(listener));
    }

    // 名片文字识别
    public static void recBusinessCard(Context ctx, String filePath, final ServiceListener listener) {
        // Business card request through OcrRequestParams.
        OcrRequestParams param = new OcrRequestParams();
        param.setImageFile(new File(filePath));
        OCR.getInstance(ctx).recognizeBusinessCard(param, RecognizeService.<OcrResponseResult>answer(listener));
    }

    // 自定义模板识别
    public static void recCustom(Context ctx, String filePath, final ServiceListener listener) {
        // Custom template request; no template option is set here, only the image.
        OcrRequestParams param = new OcrRequestParams();
        param.setImageFile(new File(filePath));
        OCR.getInstance(ctx).recognizeCustom(param, RecognizeService.<OcrResponseResult>answer(listener));
    }

    /**
     * Generic over T bounded by OcrResponseResult so one adapter serves every result type, since
     * getJsonRes is available on that base type.
     */
    private static <T extends OcrResponseResult> OnResultListener<T> answer(final ServiceListener listener) {
        return new OnResultListener<T>() {
            @Override
            public void onResult(T result) {
                // Passes the SDK's raw JSON reply unchanged; nothing here parses it.
                listener.onResult(result.getJsonRes());
            }

            @Override
            public void onError(OCRError error) {
                // Errors use the same callback, so the caller gets the message text where it would
                // expect JSON.
                listener.onResult(error.getMessage());
            }
        };
    }
}
