/*
 * Cordova entry point that maps action names to methods on the shared RfidInstance, which is built
 * with the plugin's activity on first use. The listener actions and getTags pass the callback on
 * for results. An unknown action returns false, which Cordova reports as an invalid action.
 */
package com.cw.uhf_bt.plugin;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class RfidPlugin extends CordovaPlugin {
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean flag=true;
        if (action.equals("listenerConnectState")) {
            //返回蓝牙连接状态
            RfidInstance.getInstance(this.cordova.getActivity()).listenerConnectState(callbackContext);
        } else if (action.equals("scanBluetooth")) {
            //扫描蓝牙
            RfidInstance.getInstance(this.cordova.getActivity()).scanBluetooth(callbackContext);
        } else if (action.equals("connectBluetooth")) {
            //连接蓝牙
            String address = args.optString(0);
            // optString gives "" when the argument is missing, and that is passed straight to
            // connect. This action, like disconnectBluetooth and searchTag, sends nothing to
            // callbackContext; results reach JavaScript only through the listener callbacks.
            RfidInstance.getInstance(this.cordova.getActivity()).connect(address);
        } else if (action.equals("disconnectBluetooth")) {
            //断开蓝牙
            RfidInstance.getInstance(this.cordova.getActivity()).disconnect();
        } else if (action.equals("searchTag")) {
            //单个标签盘点
            RfidInstance.getInstance(this.cordova.getActivity()).inventory();
        } else if (action.equals("getTags")) {
            //获取Tags
            RfidInstance.getInstance(this.cordova.getActivity()).getTags(callbackContext);
        } else if (action.equals("listenerReadTags")) {
            //监听返回标签
            RfidInstance.getInstance(this.cordova.getActivity()).listenerReadTags(callbackContext);
        } else {
            // Returning false makes Cordova send an invalid-action error to the caller.
            flag = false;
        }
        return flag;
    }
}
