/*
 * Stand-in for the OCR SDK's OcrResponseResult (the vendor's Android OCR SDK, not on Maven Central):
 * a recognition answer as its JSON text. GeneralResult and BankCardResult are the same with their
 * own names.
 */
package com.baidu.ocr.sdk.model;

public class OcrResponseResult {

    private String jsonRes;

    public void setJsonRes(String jsonRes) {
        this.jsonRes = jsonRes;
    }

    public String getJsonRes() {
        return jsonRes;
    }
}
