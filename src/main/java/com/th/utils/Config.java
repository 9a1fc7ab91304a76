package com.th.utils;

/**
 * 编译期配置：地区决定 ISCP 隧道的接入地址，isbugger 为调试环境。
 */
public class Config {

    public static String REGION = "qinghai";

    public static boolean isbugger = false;
}
