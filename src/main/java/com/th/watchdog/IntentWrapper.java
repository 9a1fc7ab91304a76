/*
 * Asks the user, through a dialog, to exempt the app from battery optimization; the settings
 * request is sent only if the user confirms.
 */
package com.th.watchdog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

/**
 * 保活设置：请用户把应用加入电池优化白名单，对话框说明需要常驻的原因。
 */
public class IntentWrapper {

    public static void whiteListMatters(final Activity a, String reason) {
        // Battery optimization exemptions exist only from API 23 (M) on, so older systems return
        // at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        PowerManager pm = (PowerManager) a.getSystemService(Activity.POWER_SERVICE);
        // Already exempt: no dialog.
        if (pm.isIgnoringBatteryOptimizations(a.getPackageName())) return;
        // Example: reason "推送" yields "为了保证推送，请允许应用忽略电池优化。".
        final String message = "为了保证" + reason + "，请允许应用忽略电池优化。";
        // Dialogs must be shown on the UI thread, and the caller may be on any thread.
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(a)
                        .setTitle("需要加入白名单")
                        .setMessage(message)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int w) {
                                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                // The package: URI makes the system ask about this app only.
                                intent.setData(Uri.parse("package:" + a.getPackageName()));
                                a.startActivity(intent);
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
            }
        });
    }
}
