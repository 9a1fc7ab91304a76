/*
 * Reports whether the running app is debuggable by testing the FLAG_DEBUGGABLE bit of its
 * ApplicationInfo flags, and returns false if reading them throws.
 */
package com.altelin.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class ApkUtils {
    /**
     * 判断当前应用程序是否是debug状态
     */
    public static  boolean isApkDebugable(Context context) {
        try {
            ApplicationInfo info= context.getApplicationInfo();
            return (info.flags&ApplicationInfo.FLAG_DEBUGGABLE)!=0;
        } catch (Exception e) {

        }
        return false;
    }
}
