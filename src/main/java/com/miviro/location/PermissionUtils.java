/*
 * Handles only the write-storage request code: it runs the callback at once when the permission is
 * already held, and otherwise asks the system.
 */
package com.miviro.location;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * 6.0 运行时权限申请
 */
public class PermissionUtils {

    /** 请求码为 8：写 SD 卡权限 */
    public static final int CODE_WRITE_EXTERNAL_STORAGE = 8;

    public interface PermissionGrant {
        void onPermissionGranted(int requestCode);
    }

    public static void requestPermission(Activity activity, int requestCode, PermissionGrant permissionGrant) {
        // Any other request code is ignored without calling back.
        if (activity == null || requestCode != CODE_WRITE_EXTERNAL_STORAGE) {
            return;
        }
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (Build.VERSION.SDK_INT < 23 || activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            permissionGrant.onPermissionGranted(requestCode);
        } else {
            // The answer comes through the activity's permission result callback, not through
            // permissionGrant.
            activity.requestPermissions(new String[]{permission}, requestCode);
        }
    }
}
