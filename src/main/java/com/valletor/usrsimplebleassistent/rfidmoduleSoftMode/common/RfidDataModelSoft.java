/*
 * getData and the base parse both return the public data field unchanged, which stays null until a
 * caller assigns it.
 */
package com.valletor.usrsimplebleassistent.rfidmoduleSoftMode.common;

/**
 * 软加密模式下探测器返回数据的基类：data 为十六进制原始数据，parse 由子类解析。
 */
public class RfidDataModelSoft {
    public String data;

    public RfidDataModelSoft() {
    }

    public String getData() {
        return data;
    }

    public String parse() {
        return data;
    }
}
