/*
 * Stand-in for the OCR SDK's BankCardParams (the vendor's Android OCR SDK, not on Maven Central): the picture
 * a recognition call reads (see OcrRequestParams).
 */
package com.baidu.ocr.sdk.model;

public class BankCardParams extends OcrRequestParams {
}
