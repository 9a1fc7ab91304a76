package com.valletor.usrsimplebleassistent;

import android.app.Application;

/**
 * 应用基类（BLE 检测部分补全其成员）。
 */
public class ZXApplication extends Application {
}
