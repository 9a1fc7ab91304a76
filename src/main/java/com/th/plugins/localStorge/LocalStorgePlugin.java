/*
 * Backs a Cordova key-value store with a LitePal table of LocalStorge rows, handling setItem,
 * getItem and removeItem. Each action looks up rows by the key in the first argument, and setItem
 * deletes existing rows before saving a new one, so a key normally maps to one row.
 */
package com.th.plugins.localStorge;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.litepal.LitePal;
import org.litepal.crud.callback.SaveCallback;

public class LocalStorgePlugin extends CordovaPlugin {
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // The old rows are deleted synchronously but the new row is saved asynchronously, so the
        // success or error callback arrives after execute has already returned true.
        if (action.equals("setItem")) {
            List<LocalStorge> rows = LitePal.where("key = ?",args.getString(0)).find(LocalStorge.class);
            if (rows != null && !rows.isEmpty()) {
                LitePal.deleteAll(LocalStorge.class, "key = ?", args.getString(0));
            }
            LocalStorge localStorge = new LocalStorge();
            localStorge.setKey(args.getString(0));
            localStorge.setValue(args.getString(1));
            localStorge.saveAsync().listen(new SaveCallback() {
                @Override
                public void onFinish(boolean success) {
                    if (success) {
                        callbackContext.success("保存成功");
                    } else {
                        callbackContext.error("保存失败");
                    }
                }
            });

        } else if (action.equals("getItem")) {
            List<LocalStorge> rows = LitePal.where("key = ?",args.getString(0)).find(LocalStorge.class);
            if (rows != null && !rows.isEmpty()) {
                // Only the first matching row is returned; a missing key gives an empty string,
                // which callers cannot tell apart from a stored empty value.
                callbackContext.success(rows.get(0).getValue());
            } else {
                callbackContext.success("");
            }

        } else if (action.equals("removeItem")) {
            List<LocalStorge> rows = LitePal.where("key = ?",args.getString(0)).find(LocalStorge.class);
            if (rows != null && !rows.isEmpty()) {
                LitePal.deleteAll(LocalStorge.class, "key = ?", args.getString(0));
            }
            // Reports success whether or not the key existed.
            callbackContext.success("删除成功");
            return true;
        } else {
            // Returning false for an unknown action lets Cordova report it to the caller as an
            // invalid action.
            return false;
        }
        return true;
    }

}
