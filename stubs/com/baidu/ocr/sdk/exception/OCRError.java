/*
 * Stand-in for the OCR SDK's OCRError (the vendor's Android OCR SDK, not on Maven Central): the error
 * a token or recognition call answers with; its message is never null.
 */
package com.baidu.ocr.sdk.exception;

public class OCRError extends Exception {

    public OCRError(String message) {
        super(message);
    }
}
