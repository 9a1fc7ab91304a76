package com.th.callrecoder;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.apache.cordova.PermissionHelper;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Results reported by the recorder through RecordListener go to the callback of the last
 * startCallRecoder call.
 */
public class CallRecoderPlugin extends CordovaPlugin implements RecordListener {
    private Context context;
    private CallphoneRecoder callphoneRecoder;
    private Intent intent;
    private CallbackContext mCallbackContextRecoder;
    private CallbackContext mCallbackContextCall;
    private String mAction;
    private JSONArray mArgs;
    private CallbackContext callbackContext;

    /**
     * Every one of these must be granted before any action runs.
     */
    String[] permissions = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.PROCESS_OUTGOING_CALLS,
            Manifest.permission.MODIFY_AUDIO_SETTINGS};

    @Override
    public boolean execute(String action, JSONArray args,CallbackContext callbackContext) throws JSONException {
        boolean result = false;
        context = cordova.getActivity();
        // Kept so onRequestPermissionResult can replay the action once permissions are granted.
        mAction = action;
        mArgs = args;
        this.callbackContext = callbackContext;
        // With a permission missing, every action returns true and waits for the grant result.
        if (!hasPermisssion()){
            PermissionHelper.requestPermissions(this,0,permissions);
            result = true;
        }else {
            if(action.equals("startCallRecoder")){
                mCallbackContextRecoder = callbackContext;
                callphoneRecoder = CallphoneRecoder.getRecoder(context);
                callphoneRecoder.setRecordListener(this);
                String appNo = args.getString(0);
                callphoneRecoder.setDirname(appNo);
                intent = new Intent(context,CallRecoderService.class);
                context.startService(intent);
              // The callback is left open here. It is answered later by success or fail from the
              // recorder.
              result = true;
            }else if(action.equals("stopCallRecoder")){
                if(intent != null)
                    context.stopService(intent);
              result = true;
            }else if(action.equals("startCall"))  {
                mCallbackContextCall = callbackContext;
                String callnum = args.getString(0);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:"+callnum));
                context.startActivity(intent);
              result = true;
            }else if(action.equals("getRecords")){
              if(callphoneRecoder == null)
                callphoneRecoder = CallphoneRecoder.getRecoder(context);
              String appNo = args.getString(0);
              String records= callphoneRecoder.getRecords(appNo);
              if(records != null)
                callbackContext.success(records);
              else {
                callbackContext.error("error");
              }
              result = true;
            }else if(action.equals("deleteRecord")) {
                String appNo = args.getString(0);
                String filename = args.getString(1);
                if(callphoneRecoder == null)
                    callphoneRecoder = CallphoneRecoder.getRecoder(context);
                String deleteResult= callphoneRecoder.deleteRecord(appNo,filename);
                if(deleteResult.equals("SUCCESS")){
                    callbackContext.success(deleteResult);
                }else {
                    callbackContext.error(deleteResult);
                }
                result = true;
            }else {
              // Unknown actions return true without answering the callback.
              result = true;
            }
        }
        return result;
    }

    @Override
    public boolean hasPermisssion() {
        for (String p:permissions){
            if (!PermissionHelper.hasPermission(this,p))
                return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) throws JSONException {

        // A null context means execute never ran, so there is no action to replay.
        if (context == null)
            return;

        // Any denial drops the pending action, and its callback gets no reply.
        for (int r:grantResults){
            if (r == PackageManager.PERMISSION_DENIED){
                LOG.d("CallRecoderPlugin===>","Permission Denied!");
                return;
            }
        }

        // The pending action is replayed; getRecords and deleteRecord run through execute.
        if( grantResults.length > 0){
            if(mAction.equals("startCallRecoder")){
                mCallbackContextRecoder = callbackContext;
                callphoneRecoder = CallphoneRecoder.getRecoder(context);
                callphoneRecoder.setRecordListener(this);
                String appNo = mArgs.getString(0);
                callphoneRecoder.setDirname(appNo);
                intent = new Intent(context,CallRecoderService.class);
                context.startService(intent);
            }else if(mAction.equals("stopCallRecoder")){
                    if(intent != null)
                    context.stopService(intent);
            }else if(mAction.equals("startCall"))  {
                mCallbackContextCall = callbackContext;
                String callnum = mArgs.getString(0);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:"+callnum));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }else {
                execute(mAction, mArgs, callbackContext);
            }
        }
    }

  @Override
  public void success(String data) {
      // mCallbackContextRecoder is set by startCallRecoder at the same time the listener is
      // registered.
      mCallbackContextRecoder.success(data);
  }

  @Override
  public void fail(String msg) {
      mCallbackContextRecoder.error(msg);
  }
}
