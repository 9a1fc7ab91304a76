/*
 * Answers the Cordova "isNetworkEnable" action by checking the active network through
 * ConnectivityManager and sending the outcome to the callback: an error string when no usable
 * connection exists, or a success string carrying the numeric network type.
 */
package com.th.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class NetworkPlugin extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Stays false for any other action, which tells Cordova that this plugin did not handle
        // it.
        boolean ret = false;
        if (action.equals("isNetworkEnable")) {
            ConnectivityManager con = (ConnectivityManager) cordova.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            // Null when there is no active default network, so the first branch below must run
            // before any method is called on it.
            NetworkInfo networkInfo = con.getActiveNetworkInfo();

            // 判断网络连接
            if (networkInfo == null) {
                callbackContext.error("networkInfo is null");
            } else if (!networkInfo.isAvailable()) {
                callbackContext.error("networkInfo is not available");
            } else if (!networkInfo.isConnected()) {
                callbackContext.error("networkInfo is not connectted");
            } else {
                // One of the ConnectivityManager TYPE_ constants, for example 1 for Wi-Fi or 0 for
                // mobile data.
                int netType = networkInfo.getType();
                callbackContext.success("networkInfo is connectted,netType = " + netType);
            }
            // Set on the error branches too, because the action was recognized and the callback
            // has already been answered.
            ret = true;
        }
        return ret;
    }
}
