package com.th.ocr;

import android.app.Activity;

/**
 * 身份证识别页面。OcrPlugin 只用请求码 0 启动它，不传参数，也不读它的结果；返回键关闭时
 * (RESULT_CANCELED) 插件回答 "操作取消"。
 */
public class IDCardActivity extends Activity {
}
