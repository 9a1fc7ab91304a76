/*
 * Holds a result code and a description, both empty strings until a response sets them.
 */
package com.peltarex.mam.Internal.sdk;

public class BaseResponse {

    public String resultCode = "";
    public String resultDesc = "";

    public BaseResponse() {
    }
}
