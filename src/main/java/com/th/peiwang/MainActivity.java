/*
 * Hosts the Cordova web app as the main activity. onCreate adds it to the app-wide activity list,
 * starts location tracking, loads the launch page, asks for storage write permission, starts the
 * daemon service and builds the shared RFID helper. The static instance field lets the exit
 * broadcast receiver and ExitApp reach the running activity without holding a reference. The
 * lifecycle callbacks pass pause, resume and destroy to whatever status listener the screen
 * listener holds, and onDestroy also releases the Bluetooth link and the beep sounds. The loading
 * dialog methods share the dialog and its text view, so progress updates only reach a dialog after
 * showLoadingDialog has run.
 */
package com.th.peiwang;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cw.uhf_bt.plugin.RfidInstance;
import com.cw.uhf_bt.plugin.Utils;
import com.sunfusheng.daemon.DaemonHolder;
import com.th.crashlog.AppManager;
import com.th.processlive.ScreenBroadcastListener;
import com.valletor.usrsimplebleassistent.Utils.RfidInitUtil;
import com.miviro.location.LocationUtils;
import com.miviro.location.PermissionUtils;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{
    public static final String ACTION = "com.th.peiwang.MainActivity.ACTION";
    private static final String RFID_URL = "http://203.0.113.10:18080";
    /**
     * Holds the most recently created MainActivity; CustomBroadReceiver and ExitApp read it and do
     * nothing while it is null.
     */
    private static Activity instance;
    private static final boolean isSafe = false;

    /**
     * Public and static so other classes can reach the RFID helper; it is replaced each time
     * onCreate runs.
     */
    public static RfidInitUtil rfidInitUtil;

    Intent serviceIntent = null;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        // This must be set before anything sends the exit broadcast or calls ExitApp, otherwise
        // those calls have no activity to act on.
        instance = this;
        AppManager.getAppManager().addActivity(this);

        LocationUtils locationUtils = LocationUtils.getInstance(this);
        locationUtils.start();

        // enable Cordova apps to be started in the background
        Bundle extras = getIntent().getExtras();
        // When the launching intent asks for a background start, the task is moved back before the
        // page loads, so the web view still loads but stays out of sight.
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }
        // Set by <content src="index.html" /> in config.xml
        loadUrl(launchUrl);

        //监听手机是否熄屏或亮屏
        mScreenListener = new ScreenBroadcastListener(this);
        //6.0请求写入文件权限，请求码为8
        if (Build.VERSION.SDK_INT >= 23) {
            //写SD卡权限
            int writeStoragePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Runtime permission is only checked on API 23 and above; if storage write access is
            // missing, PermissionUtils makes the request and reports a grant back through
            // mPermissionGrant.
            if(writeStoragePermission != PackageManager.PERMISSION_GRANTED){
                PermissionUtils.requestPermission(MainActivity.this, PermissionUtils.CODE_WRITE_EXTERNAL_STORAGE, mPermissionGrant);
                //2.检查是否有权限,进行判断，如果没有权限，去申请
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    PermissionUtils.requestPermission(MainActivity.this, PermissionUtils.CODE_WRITE_EXTERNAL_STORAGE, mPermissionGrant);
                }
            }
        }

        //开启双进程服务
        DaemonHolder.startService();

        // The true flag and RFID_URL are handed to the helper unchanged.
        rfidInitUtil = new RfidInitUtil(MainActivity.this,true, RFID_URL);
    }

    /**
     * Receives permission results from PermissionUtils; only the storage write code shows a toast,
     * and other request codes are ignored.
     */
    private PermissionUtils.PermissionGrant mPermissionGrant = new PermissionUtils.PermissionGrant() {
        @Override
        public void onPermissionGranted(int requestCode) {
            switch (requestCode) {
                case PermissionUtils.CODE_WRITE_EXTERNAL_STORAGE:
                    Toast.makeText(MainActivity.this, "Result Permission Grant CODE_WRITE_EXTERNAL_STORAGE", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Created in onCreate; onPause, onResume and onDestroy all read it, so they rely on onCreate
     * having run first.
     */
    private ScreenBroadcastListener mScreenListener;
    private ScreenBroadcastListener.AppStatusListener mAppListener;

    /**
     * App退入后台
     */
    protected void onPause() {
        super.onPause();
        // The status listener is fetched again on every callback instead of being cached once, so
        // a listener attached later is still picked up, and null means nobody is listening.
        mAppListener = mScreenListener.getAppStatusListener();
        if (mAppListener!=null){
            mAppListener.onAppPause();
        }
    }

    /**
     * App加入前台
     */
    protected void onResume() {
        super.onResume();
        mAppListener = mScreenListener.getAppStatusListener();
        if (mAppListener!=null){
            mAppListener.onAppResume();
        }

    }

    /**
     * App销毁
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        AppManager.getAppManager().finishActivity(this);
        mAppListener = mScreenListener.getAppStatusListener();
        if (mAppListener!=null){
            mAppListener.onAppdestroy();
        }
        if (serviceIntent != null) {
            stopService(serviceIntent);
        }
        //释放蓝牙连接
        RfidInstance.getInstance(this).freeBluetooth();
        //释放声音滴滴声
        Utils.freeSound();
    }

    /**
     * 接收用户退出广播
     */
    public static class CustomBroadReceiver extends BroadcastReceiver {
        public CustomBroadReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Shows a toast, then finishes only the activity last stored in instance, if there is
            // one; other activities in the AppManager list are left alone.
            Toast.makeText(context, "收到用户退出广播", Toast.LENGTH_LONG).show();
            if (instance != null) {
                instance.finish();
            }
        }
    }


    /**
     * 下载文件后者其它状态的相关
     */
    private AlertDialog alertDialog;                                               //ProgressDialog已过时
    private TextView loading;

    /**
     * Each call inflates a new layout and replaces both alertDialog and loading, so later progress
     * updates and dismissal act on the newest dialog only.
     */
    public void showLoadingDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.loading_alert, null);
        loading = view.findViewById(R.id.loading);
        alertDialog = new AlertDialog.Builder(this).create();                      //先得到构造器
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable());        //消除圆角
        alertDialog.setCancelable(false);                                          //禁止通过返回键取消对话框
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back and search presses are consumed by returning true, so the keyboard cannot
                // close the dialog; every other key goes to the default handling.
                if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                } else {
                    // 默认返回 false
                    return false;
                }
            }
        });
        alertDialog.setView(view);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Does nothing when no dialog exists or it is already hidden, so setLoadingSize can call it on
     * completion without extra checks.
     */
    public void dismissLoadingDialog() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    /**
     * Ignored until showLoadingDialog has set loading, and for negative sizes. The percent comes
     * from the float's string form, cut one digit after the dot: 37 of 200 gives "18.5", and 1 of
     * 3 gives 33.333332, shown as "33.3".
     */
    public void setLoadingSize(int loadingSize, int totalSize) {
        if (loading != null && loadingSize >= 0 && totalSize >= 0) {
            String percent = "" + loadingSize / (float) totalSize * 100;
            percent = percent.substring(0, percent.indexOf(".") + 2);
            loading.setText("正在下载中（" + percent + "%)...");
            // Reaching or passing the total closes the dialog, so callers need not dismiss it
            // after the last update.
            if (loadingSize >= totalSize) {
                dismissLoadingDialog();
            }
        }
    }


    /**
     * Hands the stored activity to AppManager.AppExit, and does nothing if no MainActivity has
     * been created yet.
     */
    public static void ExitApp() {
        if (instance != null) {
            AppManager.AppExit(instance);
        }
    }

}
