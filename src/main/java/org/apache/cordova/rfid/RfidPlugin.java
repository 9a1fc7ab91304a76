/*
 * Cordova plugin that starts an RFID scan on request and hands the first tag read back to
 * JavaScript. execute stores the callback context and registers the instance on the default
 * EventBus, then asks the activity's shared scanner helper to start scanning, so events posted
 * afterwards reach this object. The two scanResult handlers run on the main thread. They turn a
 * high- or low-frequency tag model, in hard or soft mode, into a JSON object through formatData,
 * answer the stored context, and unregister. onDestroy drops any registration still held.
 */
package org.apache.cordova.rfid;

import android.util.Log;

import com.th.peiwang.MainActivity;
import com.valletor.usrsimplebleassistent.rfidmodule.common.RfidDataModel;
import com.valletor.usrsimplebleassistent.rfidmodule.highfreqmodule.SuperHighFreqRfidDataModel;
import com.valletor.usrsimplebleassistent.rfidmodule.lowfreqmodule.LowFreqRfidDataModel;
import com.valletor.usrsimplebleassistent.rfidmoduleSoftMode.common.RfidDataModelSoft;
import com.valletor.usrsimplebleassistent.rfidmoduleSoftMode.highfreqmodule.SuperHighFreqRfidDataModelSoft;
import com.valletor.usrsimplebleassistent.rfidmoduleSoftMode.lowfreqmodule.LowFreqRfidDataModelSoft;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RfidPlugin extends CordovaPlugin {

    /**
     * Holds the context from the latest execute call, so a newer call replaces the one an
     * outstanding scan will answer.
     */
    private CallbackContext callbackContext;
    private static long now = System.currentTimeMillis();

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;
        // Other actions still return true, but nothing ever answers their callback.
        if(action.equals("scanRfid")){
            // Avoids a second registration when scanRfid is called again before a result arrives,
            // which EventBus would reject with an exception.
            if(!EventBus.getDefault().isRegistered(this)){
                EventBus.getDefault().register(this);
            }
            // With no scanner helper the plugin stays registered but no scan starts, so the
            // callback waits for a result posted from elsewhere.
            if(MainActivity.rfidInitUtil != null){
                MainActivity.rfidInitUtil.startScan();
            }
        }
        return true;
    }

    /**
     * The handlers pass isSupperHighFreq as "1" for high-frequency models and "0" for
     * low-frequency ones.
     */
    private JSONObject formatData(String rfid,String serial,String decreateData,String isSupperHighFreq) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("rfid",rfid);
        jsonObject.put("serial",serial);
        jsonObject.put("decreateData",decreateData);
        jsonObject.put("isSupperHighFreq",isSupperHighFreq);
        return jsonObject;
    }


    /**
     * 接受新的扫描过来的事件
     *
     * @param rfid RfidDataModel
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void scanResult(RfidDataModel rfid) {
        // Subtypes matching neither branch are ignored without answering or unregistering, so the
        // subscription stays active.
        if (rfid instanceof SuperHighFreqRfidDataModel) {
            SuperHighFreqRfidDataModel shrfdm = (SuperHighFreqRfidDataModel) rfid;
            try {
                JSONObject jsonObject = formatData(shrfdm.rfid,shrfdm.serial,shrfdm.decreateData,"1");
                callbackContext.success(jsonObject);
            } catch (JSONException e) {
                callbackContext.error("获取标签信息失败");
            }
            // Unregistering after the answer means later scan events are ignored until execute
            // registers again.
            EventBus.getDefault().unregister(RfidPlugin.this);
        } else if (rfid instanceof LowFreqRfidDataModel) {
            LowFreqRfidDataModel lfrdm = (LowFreqRfidDataModel) rfid;
            Log.e("rfidlog", "==111111===低频标签信息\r\n 解析后\r\n 标签值:" + lfrdm.EnData + "\r\nRand :"
                    + lfrdm.EnData + "\r\nEnData1 :" + lfrdm.EnData1 + "\r\nSerial :" + lfrdm.serial
                    + "\r\n version:" + lfrdm.version + "\r\n解密标签:" + lfrdm.decreateData);
            try {
                // Low-frequency tags supply EnData as the rfid value, where high-frequency tags
                // use their rfid field.
                JSONObject jsonObject = formatData(lfrdm.EnData,lfrdm.serial,lfrdm.decreateData,"0");
                callbackContext.success(jsonObject);
            } catch (JSONException e) {
                callbackContext.error("获取标签信息失败");
            }
            EventBus.getDefault().unregister(RfidPlugin.this);
        }

    }

    // Soft-mode results also end the subscription after reporting
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void scanResult(RfidDataModelSoft rfid) {
        // Same keys and flags as the hard-mode handler; other soft subtypes are likewise dropped
        // while the subscription stays active.
        if (rfid instanceof SuperHighFreqRfidDataModelSoft) {
            SuperHighFreqRfidDataModelSoft shrfdm = (SuperHighFreqRfidDataModelSoft) rfid;
            try {
                JSONObject jsonObject = formatData(shrfdm.rfid,shrfdm.serial,shrfdm.decreateData,"1");
                callbackContext.success(jsonObject);
            } catch (JSONException e) {
                callbackContext.error("获取标签信息失败");
            }
            EventBus.getDefault().unregister(RfidPlugin.this);
        } else if (rfid instanceof LowFreqRfidDataModelSoft) {
            LowFreqRfidDataModelSoft lfrdm = (LowFreqRfidDataModelSoft) rfid;
            Log.e("rfidlog", "==22222===低频标签信息\r\n 解析后\r\n 标签值:" + lfrdm.EnData + "\r\nRand :"
                    + lfrdm.EnData + "\r\nEnData1 :" + lfrdm.EnData1 + "\r\nSerial :" + lfrdm.serial
                    + "\r\n version:" + lfrdm.version + "\r\n解密标签:" + lfrdm.decreateData);
            try {
                JSONObject jsonObject = formatData(lfrdm.EnData,lfrdm.serial,lfrdm.decreateData,"0");
                callbackContext.success(jsonObject);
            } catch (JSONException e) {
                callbackContext.error("获取标签信息失败");
            }
            EventBus.getDefault().unregister(RfidPlugin.this);
        }

    }

    @Override
    public void onDestroy() {
        // Guarded because a delivered result has usually unregistered this instance already.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
