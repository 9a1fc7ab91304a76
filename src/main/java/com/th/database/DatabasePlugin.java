/*
 * Cordova bridge that saves, looks up and deletes Xsrw rows through LitePal, dispatching on the
 * action name; args are read by position, and an unknown action returns false.
 */
package com.th.database;

import com.google.gson.Gson;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.litepal.LitePal;
import org.litepal.crud.callback.SaveCallback;

public class DatabasePlugin extends CordovaPlugin {
	@Override
	public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
		// 保存Xsrw
		if (action.equals("saveXsrw")) {
			final String taskId = args.getString(0);
			final String deviceId = args.getString(1);
			final String phone = args.getString(2);
			final String deffectDesc = args.getString(3);
			final String params = args.getString(4);
			Xsrw xsrw = new Xsrw();
			xsrw.setTaskId(taskId);
			xsrw.setDeviceId(deviceId);
			xsrw.setPhone(phone);
			xsrw.setDeffectDesc(deffectDesc);
			xsrw.setParams(params);
			// The save runs asynchronously, so execute returns true before the callback gets the
			// success or failure text.
			xsrw.saveAsync().listen(new SaveCallback() {
				@Override
				public void onFinish(boolean success) {
					if (success) {
						callbackContext.success("保存成功");
					} else {
						callbackContext.error("保存失败");
					}
				}
			});
			return true;
		}
		// 查询
		else if (action.equals("selXsrw")) {
			final String taskId = args.getString(0);
			final String deviceId = args.getString(1);
			final String phone = args.getString(2);
			// Runs on the calling thread; all three fields must match, and no match sends an empty
			// JSON array.
			List<Xsrw> xsrws = LitePal.where("taskId = ? and deviceId = ? and phone = ?", taskId, deviceId, phone)
					.find(Xsrw.class);
			try {
				Gson gson = new Gson();
				// Gson writes the list as JSON text, which is parsed back so Cordova receives a
				// JSONArray rather than a string.
				JSONArray jsonArray = new JSONArray(gson.toJson(xsrws));
				callbackContext.success(jsonArray);
			} catch (Exception e) {
				callbackContext.error(e.getMessage());
			}
			return true;
		}
		// 删除
		else if (action.equals("delXsrw")) {
			long deleteId = args.getLong(0);
			// Deletes by the row id in args[0]; this action sends no result to callbackContext.
			LitePal.delete(Xsrw.class, deleteId);
			return true;
		}
		return false;
	}
}
