/*
 * Stand-in for the OCR SDK's AccessToken (the vendor's Android OCR SDK, not on Maven Central). The
 * stand-in OCR never grants a token, so none is ever made; the type is here for the listeners.
 */
package com.baidu.ocr.sdk.model;

public class AccessToken {

    private final String accessToken;

    public AccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
