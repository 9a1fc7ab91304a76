/*
 * Cordova bridge for the secure tunnel: connect builds a new IscpTools with this plugin as its
 * ConnectListener, and the other actions query or stop that instance. Each action keeps its
 * callback in a field. Connection outcomes arrive later through success and error, which answer
 * the callback of the latest connect.
 */
package com.th.iscptools;

import android.Manifest;
import android.content.pm.PackageManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.apache.cordova.PermissionHelper;
import org.json.JSONArray;
import org.json.JSONException;

public class IscpPlugin extends CordovaPlugin implements ConnectListener {
	private final String TAG = "IscpPlugin";
	private CallbackContext conCallbackContext;
	private CallbackContext disConnectCallbackContext;
	private CallbackContext portCallbackContext;
	private CallbackContext statusCallbackContext;
	private IscpTools iscpTools;
	String permissions[] = { Manifest.permission.WRITE_EXTERNAL_STORAGE };

	@Override
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
		if (action.equals("connect")) {
			conCallbackContext = callbackContext;
			// The permission request is asynchronous, so the connect starts at once either way;
			// once all permissions are granted, onRequestPermissionResult connects again.
			if (!this.hasPermisssion()) {
				PermissionHelper.requestPermissions(this, 0, permissions);
			}
			// Each connect replaces any earlier IscpTools with a fresh one.
			iscpTools = new IscpTools(cordova.getActivity(), this);
			iscpTools.connectIscp();
		} else if (action.equals("disconenct")) {
			disConnectCallbackContext = callbackContext;
			// The disconnect itself runs in a background task, so success means only that it was
			// started or skipped; before any connect iscpTools is null and the exception is
			// answered with "error".
			try {
				iscpTools.disconnect();
				disConnectCallbackContext.success();
			} catch (Exception e) {
				disConnectCallbackContext.error("error");
			}
		} else if (action.equals("queryport")) {
			portCallbackContext = callbackContext;
			// Blocks about one second; returns "noconnect" without a factory, or null if a port
			// lookup failed. Before any connect there is no IscpTools, answered as "noconnect" too.
			String portStr = iscpTools != null ? iscpTools.getPort() : "noconnect";
			if (portStr != null) {
				if (portStr.equals("noconnect")) {
					portCallbackContext.error("noconnect");
					return false;
				} else {
					portCallbackContext.success(portStr);
				}
			} else {
				portCallbackContext.error("error");
				return false;
			}
		} else if (action.equals("getStatus")) {
			statusCallbackContext = callbackContext;
			String status;
			if (iscpTools != null) {
				// getConnectStatus gives "connected", "notconnected", "connecting", "no create" or
				// an empty string.
				status = iscpTools.getConnectStatus();
			} else {
				status = "no create";
			}
			if (status != null) {
				statusCallbackContext.success(status);
			} else {
				statusCallbackContext.error("error");
				return false;
			}
		} else {
			callbackContext.error("action is null");
			return false;
		}
		return true;
	}

	/**
	 * Called when the activity will start interacting with the user.
	 *
	 * @param multitasking
	 *            Flag indicating if multitasking is turned on for app
	 */
	@Override
	public void onResume(boolean multitasking) {
		super.onResume(multitasking);
	}

	@Override
	public boolean hasPermisssion() {
		for (String p : permissions) {
			// Any missing permission gives false; an empty list gives true.
			if (!PermissionHelper.hasPermission(this, p)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
		for (int r : grantResults) {
			// A single denial stops here; an empty result array skips the connect below.
			if (r == PackageManager.PERMISSION_DENIED) {
				LOG.d(TAG, "Permission Denied!");
				return;
			}
		}
		if (grantResults.length > 0) {
			if (iscpTools == null) {
				iscpTools = new IscpTools(cordova.getActivity(), this);
			}
			iscpTools.connectIscp();
		}
	}

	@Override
	public void success(String log) {
		conCallbackContext.success(log);
	}

	@Override
	public void error(String log) {
		conCallbackContext.error(log);
	}
}
