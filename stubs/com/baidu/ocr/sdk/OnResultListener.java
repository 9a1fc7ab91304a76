/*
 * Stand-in for the OCR SDK's OnResultListener (the vendor's Android OCR SDK, not on Maven Central):
 * the answer of a token or recognition call, a result or an error.
 */
package com.baidu.ocr.sdk;

import com.baidu.ocr.sdk.exception.OCRError;

public interface OnResultListener<T> {

    void onResult(T result);

    void onError(OCRError error);
}
