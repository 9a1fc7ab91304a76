/*
 * Stand-in for the OCR SDK's OCR entry point (the vendor's Android OCR SDK, not on Maven Central,
 * which asks the vendor's OCR cloud for an access token and for each recognition). No network here.
 * - Token calls (licence, licence file, API key/secret key) always refuse: onError, never onResult.
 *   No licence or key is accepted, so the app's token check stays in force.
 * - Recognition calls read the picture file on a worker thread and answer with JSON text computed from
 *   it: {"log_id":n,"words_result_num":k,"words_result":[{"words":"..."}]}. Printed text cannot be
 *   read here; the words are the texts of the codes zxing core finds in the picture (QR codes only for
 *   recognizeQrcode, every format zxing reads for the other kinds), none when it holds no code.
 *   A file that is no picture answers onError.
 */
package com.baidu.ocr.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;
import com.baidu.ocr.sdk.model.BankCardParams;
import com.baidu.ocr.sdk.model.BankCardResult;
import com.baidu.ocr.sdk.model.GeneralBasicParams;
import com.baidu.ocr.sdk.model.GeneralParams;
import com.baidu.ocr.sdk.model.GeneralResult;
import com.baidu.ocr.sdk.model.OcrRequestParams;
import com.baidu.ocr.sdk.model.OcrResponseResult;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.google.zxing.multi.MultipleBarcodeReader;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class OCR {

    private static OCR instance;

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * In this stub, log_id is a local counter seeded with the clock and raised once per answer;
     * the real service assigns log_id on its side.
     */
    private final AtomicLong logId = new AtomicLong(System.currentTimeMillis());

    private OCR() {
    }

    public static synchronized OCR getInstance(Context context) {
        if (instance == null) {
            instance = new OCR();
        }
        return instance;
    }

    public void initAccessToken(OnResultListener<AccessToken> listener, Context context) {
        listener.onError(new OCRError("token refused: no licence is accepted"));
    }

    public void initAccessToken(OnResultListener<AccessToken> listener, String licenseFile, Context context) {
        listener.onError(new OCRError("token refused: licence file " + licenseFile + " is not accepted"));
    }

    public void initAccessTokenWithAkSk(OnResultListener<AccessToken> listener, Context context, String ak, String sk) {
        listener.onError(new OCRError("token refused: API key " + ak + " is not accepted"));
    }

    /** Forgets this instance; recognitions already asked for still answer. */
    public void release() {
        synchronized (OCR.class) {
            if (instance == this) {
                instance = null;
            }
        }
        worker.shutdown();
    }

    public void recognizeGeneralBasic(GeneralBasicParams params, OnResultListener<GeneralResult> listener) {
        recognize(params, new GeneralResult(), listener, false);
    }

    public void recognizeAccurateBasic(GeneralBasicParams params, OnResultListener<GeneralResult> listener) {
        recognize(params, new GeneralResult(), listener, false);
    }

    public void recognizeGeneral(GeneralParams params, OnResultListener<GeneralResult> listener) {
        recognize(params, new GeneralResult(), listener, false);
    }

    public void recognizeAccurate(GeneralParams params, OnResultListener<GeneralResult> listener) {
        recognize(params, new GeneralResult(), listener, false);
    }

    public void recognizeGeneralEnhanced(GeneralBasicParams params, OnResultListener<GeneralResult> listener) {
        recognize(params, new GeneralResult(), listener, false);
    }

    public void recognizeWebimage(GeneralBasicParams params, OnResultListener<GeneralResult> listener) {
        recognize(params, new GeneralResult(), listener, false);
    }

    public void recognizeBankCard(BankCardParams params, OnResultListener<BankCardResult> listener) {
        recognize(params, new BankCardResult(), listener, false);
    }

    public void recognizeVehicleLicense(OcrRequestParams params, OnResultListener<OcrResponseResult> listener) {
        recognize(params, new OcrResponseResult(), listener, false);
    }

    public void recognizeDrivingLicense(OcrRequestParams params, OnResultListener<OcrResponseResult> listener) {
        recognize(params, new OcrResponseResult(), listener, false);
    }

    public void recognizeLicensePlate(OcrRequestParams params, OnResultListener<OcrResponseResult> listener) {
        recognize(params, new OcrResponseResult(), listener, false);
    }

    public void recognizeBusinessLicense(OcrRequestParams params, OnResultListener<OcrResponseResult> listener) {
        recognize(params, new OcrResponseResult(), listener, false);
    }

    public void recognizeReceipt(OcrRequestParams params, OnResultListener<OcrResponseResult> listener) {
        recognize(params, new OcrResponseResult(), listener, false);
    }

    public void recognizePassport(OcrRequestParams params, OnResultListener<OcrResponseResult> listener) {
        recognize(params, new OcrResponseResult(), listener, false);
    }

    public void recognizeQrcode(OcrRequestParams params, OnResultListener<OcrResponseResult> listener) {
        recognize(params, new OcrResponseResult(), listener, true);
    }

    public void recognizeLottery(OcrRequestParams params, OnResultListener<OcrResponseResult> listener) {
        recognize(params, new OcrResponseResult(), listener, false);
    }

    public void recognizeVatInvoice(OcrRequestParams params, OnResultListener<OcrResponseResult> listener) {
        recognize(params, new OcrResponseResult(), listener, false);
    }

    public void recognizeNumbers(OcrRequestParams params, OnResultListener<OcrResponseResult> listener) {
        recognize(params, new OcrResponseResult(), listener, false);
    }

    public void recognizeHandwriting(OcrRequestParams params, OnResultListener<OcrResponseResult> listener) {
        recognize(params, new OcrResponseResult(), listener, false);
    }

    public void recognizeBusinessCard(OcrRequestParams params, OnResultListener<OcrResponseResult> listener) {
        recognize(params, new OcrResponseResult(), listener, false);
    }

    public void recognizeCustom(OcrRequestParams params, OnResultListener<OcrResponseResult> listener) {
        recognize(params, new OcrResponseResult(), listener, false);
    }

    private <T extends OcrResponseResult> void recognize(final OcrRequestParams params, final T result,
                                                         final OnResultListener<T> listener, final boolean qrOnly) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // Only the image file is taken from params, so any other request setting has no
                // effect in this stub. The real SDK sends the request's parameters to its cloud
                // service.
                File file = params.getImageFile();
                Bitmap picture = file == null || !file.isFile() ? null : BitmapFactory.decodeFile(file.getAbsolutePath());
                if (picture == null) {
                    listener.onError(new OCRError("image unreadable: " + file));
                    return;
                }
                try {
                    result.setJsonRes(words(picture, qrOnly).toString());
                } catch (JSONException e) {
                    listener.onError(new OCRError("answer not written: " + e.getMessage()));
                    return;
                }
                listener.onResult(result);
            }
        });
    }

    private JSONObject words(Bitmap picture, boolean qrOnly) throws JSONException {
        int w = picture.getWidth();
        int h = picture.getHeight();
        int[] pixels = new int[w * h];
        picture.getPixels(pixels, 0, w, 0, 0, w, h);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        MultipleBarcodeReader reader = qrOnly ? new QRCodeMultiReader()
                : new GenericMultipleBarcodeReader(new MultiFormatReader());
        Result[] codes;
        try {
            codes = reader.decodeMultiple(image, hints);
        } catch (NotFoundException e) {
            codes = new Result[0];
        }
        JSONArray words = new JSONArray();
        for (Result code : codes) {
            words.put(new JSONObject().put("words", code.getText()));
        }
        return new JSONObject().put("log_id", logId.incrementAndGet())
                .put("words_result_num", words.length())
                .put("words_result", words);
    }
}
