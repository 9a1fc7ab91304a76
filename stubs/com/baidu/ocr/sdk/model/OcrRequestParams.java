/*
 * Stand-in for the OCR SDK's OcrRequestParams (the vendor's Android OCR SDK, not on Maven Central):
 * the picture a recognition call reads. GeneralBasicParams, GeneralParams and BankCardParams are the
 * same with their own names.
 */
package com.baidu.ocr.sdk.model;

import java.io.File;

public class OcrRequestParams {

    private File imageFile;

    public void setImageFile(File imageFile) {
        this.imageFile = imageFile;
    }

    public File getImageFile() {
        return imageFile;
    }
}
