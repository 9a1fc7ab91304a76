/*
 * Holds one global, mutable flag selecting the decryption mode; it is off by default.
 */
package com.valletor.usrsimplebleassistent.cfg;

public class DecryptMode {

    //标识解密方式，默认使用硬解
    public static boolean isDecryptSoftMode = false;

}
