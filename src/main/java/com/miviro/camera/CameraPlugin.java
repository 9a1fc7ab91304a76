/*
 * Bridges script calls to a native camera screen and to file deletion. execute saves the callback,
 * action and arguments in fields, then either answers at once or leaves the answer to the
 * permission callback or to onActivityResult. A picture launches TakePictureActivity with
 * coordinate extras, and denial, cancel and failure all end in an empty error. The fields hold one
 * pending call, so a second execute before the first finishes replaces the callback the first
 * would have answered.
 */
package com.miviro.camera;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.json.JSONArray;
import org.json.JSONException;

public class CameraPlugin extends CordovaPlugin {

    /**
     * Both the all-granted check and every permission request use this list, so adding an entry
     * gates both actions on it.
     */
    String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};// 要申请的权限

    private CallbackContext mCallbackContext;
    String lng = "";
    String lat = "";
    String bd09_lng = "";
    String bd09_lat = "";


    String filePath = "";
    String mAction = "";
    JSONArray mArgs;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException {


        // Saved so onRequestPermissionResult can replay this same call and onActivityResult can
        // answer it.
        mCallbackContext = callbackContext;
        mAction = action;
        mArgs = args;

        if (action.equals("TAKEPICTURE")) { // 开启拍照

            lng = args.getString(0);
            lat = args.getString(1);
            // Cleared on each call so a two-argument call never reuses coordinates from an earlier
            // one; only exactly four arguments fill them.
            bd09_lng = bd09_lat = "";

            if (args.length() == 4) {
                bd09_lng = args.getString(2);

                bd09_lat = args.getString(3);
            }


            // check permissions
            if (hasPermisssion()) {
                Intent intent = new Intent(cordova.getActivity(), TakePictureActivity.class);
                intent.putExtra("lng", lng);
                intent.putExtra("lat", lat);
                intent.putExtra("bd09_lng", bd09_lng);
                intent.putExtra("bd09_lat", bd09_lat);
                Log.e("eee", args.get(0) + "..." + args.get(1));
                // Returns without answering; the picture path arrives later through
                // onActivityResult under request code 0.
                cordova.startActivityForResult(this, intent, 0);
            } else {
                PermissionHelper.requestPermissions(this, 0, permissions);
            }
        } else if (action.equals("DELPICTURE")) {//删除图片
            //check permissions
            if (hasPermisssion()) {

                filePath = args.getString(0);

                if (filePath != null) {
                    if (filePath.startsWith("file://")) {
                        filePath = filePath.replace("file://", "");
                        File file = new File(filePath);
                        if (file.exists() && !file.isDirectory()) {
                            file.delete();
                        }
                    }
                }

            } else {
                PermissionHelper.requestPermissions(this, 0, permissions);
                // The permission callback reruns execute, which then deletes and answers.
                return true; // 授权后再删除并回答
            }
            callbackContext.success();
        }
        return true;
    }

    // 检查权限
    @Override
    public boolean hasPermisssion() {
        boolean b = true;

        // Stops at the first permission not held, so the result is true only when every entry is
        // granted.
        for (String p : permissions) {
            if (!PermissionHelper.hasPermission(this,
                    p)) {
                b = false;
                break;
            }
        }
        return b;
    }

    // 申请权限
    @Override
    public void requestPermissions(int requestCode) {
        PermissionHelper.requestPermissions(this, requestCode,
                permissions);
    }

    // 处理权限申请返回结果
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) throws JSONException {
        // A single denied entry ends the request with an empty error, so neither the camera nor
        // the delete runs.
        for (int r : grantResults) {
            if (r == PackageManager.PERMISSION_DENIED) {
                mCallbackContext.error("");
                return;
            }
        }
        // Any action other than a picture is replayed through execute, after checking that the
        // grant really left every permission held.
        if (!mAction.equals("TAKEPICTURE")) { // 只有拍照申请的权限才打开相机，删除图片的授权后再删除
            if (hasPermisssion()) {
                execute(mAction, mArgs, mCallbackContext);
            } else {
                mCallbackContext.error("");
            }
            return;
        }
        Intent intent = new Intent(cordova.getActivity(), TakePictureActivity.class);
        intent.putExtra("lng", lng);
        intent.putExtra("lat", lat);
        intent.putExtra("bd09_lng", bd09_lng);
        intent.putExtra("bd09_lat", bd09_lat);
        cordova.startActivityForResult(this, intent, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        try {
            // A null intent throws here and is answered by the catch with an empty error.
            boolean success = intent.getBooleanExtra("success", false);
            if (success) {
                String path = intent.getStringExtra("path");
                path = "file://" + path;
                mCallbackContext.success(path);
            } else {
                boolean cancel = intent.getBooleanExtra("cancel", false);
                if (cancel) {
                    // cancel
                    mCallbackContext.error("");
                } else {
                    // failed
                    mCallbackContext.error("");
                }
            }
        } catch (Exception e) {
            mCallbackContext.error("");
        }

    }

}
