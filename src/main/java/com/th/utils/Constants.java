package com.th.utils;

/**
 * 通知标题、提示文字的缺省值。
 */
public class Constants {

    // 与 strings.xml 中 app_name 一致
    public static String APP_NAME = "配网";
}
