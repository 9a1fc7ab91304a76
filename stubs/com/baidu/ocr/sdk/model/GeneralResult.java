/*
 * Stand-in for the OCR SDK's GeneralResult (the vendor's Android OCR SDK, not on Maven Central): a
 * recognition answer as its JSON text (see OcrResponseResult).
 */
package com.baidu.ocr.sdk.model;

public class GeneralResult extends OcrResponseResult {
}
