/*
 * getData and the base parse both return the public data field as is, which stays null until a
 * caller assigns it.
 */
package com.valletor.usrsimplebleassistent.rfidmodule.common;

/**
 * 探测器返回数据的基类：data 为十六进制原始数据，parse 由子类解析。
 */
public class RfidDataModel {
    public String data;

    public RfidDataModel() {
    }

    public String getData() {
        return data;
    }

    public String parse() {
        return data;
    }
}
