package com.elderex.webviewactivity;

import android.content.Intent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Actions are checked independently; the three known actions return true, any other ends in
 * super.execute, whose return value (false) is what Cordova sees.
 */
public class WebViewplugin extends CordovaPlugin {
    
	/**
	 * Static, so the value outlives plugin instances for the life of the process. It stays empty
	 * until setLoginInfo runs.
	 */
	private static String logininfo ="";
	public CallbackContext mCallbackContext;
	@Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, JSONArray args,final CallbackContext callbackContext) throws JSONException {
    	if(action.equals("openApp")){
    		// optString gives "" for a missing argument instead of throwing.
    		String path =  args.optString(0);
    		String title =  args.optString(1);
    		
     	   	Intent intent = new Intent(cordova.getActivity(),WebviewActivity.class);
     	   	intent.putExtra("locationurl", path);
     	   	intent.putExtra("title", title);
     	   	cordova.getActivity().startActivity(intent);
    	}
    	if(action.equals("setLoginInfo")){
    		logininfo = args.optString(0);
    	}
    	if(action.equals("getLoginInfo")){
    		mCallbackContext = callbackContext;
    		mCallbackContext.success(logininfo);    
    	}
    	if(action.equals("openApp") || action.equals("setLoginInfo") || action.equals("getLoginInfo")){
    		return true;
    	}
    	return super.execute(action, args, callbackContext);
    }
}
