/*
 * Connects a Bluetooth UHF reader to Cordova callbacks. It scans for Bluetooth devices for a fixed
 * period, connects by address and reports connection state. It also collects the distinct EPCs
 * read by single-tag inventory. Each inventory read is posted to mHandler, which adds a new EPC to
 * tagList, plays a sound and pushes the whole list to the listenerReadTags callback. Listener
 * results are sent through keep, so one JavaScript callback keeps receiving updates. The singleton
 * holds the Activity given on first creation; freeBluetooth releases the reader and drops the
 * instance so the next getInstance builds and initialises a new one.
 */
package com.cw.uhf_bt.plugin;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.rscja.deviceapi.RFIDWithUHFBluetooth;
import com.rscja.deviceapi.entity.UHFTAGInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class RfidInstance implements RFIDWithUHFBluetooth.BTStatusCallback {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed
     * instance.
     */
    private static volatile RfidInstance instance;
    private Activity activity;
    private BluetoothAdapter bluetoothAdapter;//蓝牙适配器
    /**
     * Delay after which the runnable posted by scan stops device discovery.
     */
    private static final long SCAN_PERIOD = 10000; //10 seconds
    private boolean loopFlag;//循环读数标识
    private static final int FLAG_UHFINFO = 3;
    private boolean isRuning;//盘点标识
    /**
     * Distinct by address; cleared each time a new scan starts.
     */
    private List<BluetoothBean> deviceList = new ArrayList<BluetoothBean>();//扫到的蓝牙设备列表
    private boolean isScanningBluetooth;
    /**
     * 1 after CONNECTED and 0 after DISCONNECTED; starts at 0.
     */
    private int connectState;//连接状态
    private CallbackContext listenerConnectStateCallbackContext;
    private CallbackContext listenerReadTagsCallbackContext;//监听返回的tags 回调

    //消息Handler
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                //单标签盘点返回的UHFTAGInfo
                case FLAG_UHFINFO:
                    UHFTAGInfo info = (UHFTAGInfo) msg.obj;
                    addEPCToList(info);//解析tag并放入tagList
                    // The sound plays on every read, including EPCs already in the list.
                    Utils.playSound(1);
                    break;
                default:
                    break;
            }
        }

        ;
    };

    private RfidInstance(Activity activity) {
        this.activity = activity;
        RFIDWithUHFBluetooth.getInstance().init(this.activity);
        Utils.initSound(activity);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {//判断是否支持蓝牙
            if (bluetoothAdapter.isEnabled()) {//判断蓝牙是否开启
                // Stops any discovery still running and resets the flag so the next scan call is
                // not skipped.
                RFIDWithUHFBluetooth.getInstance().stopScanBTDevices();
                isScanningBluetooth = false;
            }
        }
    }


    /**
     * The activity argument is used only when the instance is created; later calls keep the
     * original one.
     */
    public static RfidInstance getInstance(Activity activity) {
        if (instance == null) {
            synchronized (RfidInstance.class) {
                if (instance == null) {
                    instance = new RfidInstance(activity);
                }
            }
        }
        return instance;
    }

    //扫描蓝牙
    public void scanBluetooth(CallbackContext callbackContext) {
        if (bluetoothAdapter == null) {
            if (callbackContext != null) {
                callbackContext.error("该设备不支持蓝牙");
            }
            return;
        }
        // 判断版本是否是6.0以上，是的话需要运行时请求权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int checkSelfPermission = activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            // Without the permission, the scan does not start and the callback gets no result;
            // scanBluetooth has to be called again once it is granted.
            if (checkSelfPermission != PackageManager.PERMISSION_GRANTED) {
                //没有权限，申请权限
                String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
                int requestcode = 0;
                activity.requestPermissions(permissions, requestcode);
                return;
            } else {
                //有权限直接启动蓝牙
                scan(callbackContext);
            }
        } else {
            //6.0以下直接启动蓝牙
            scan(callbackContext);
        }
    }

    //启动蓝牙扫描
    private void scan(CallbackContext callbackContext) {
        //检查蓝牙是否启动，否则申请启动蓝牙
        if (!bluetoothAdapter.isEnabled()) {
            // Only asks the user to enable Bluetooth; no scan starts and no result is sent.
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivity(enableIntent);
        } else {
            // While a scan runs, a second call does nothing and its callback receives nothing;
            // results keep going to the first callback.
            if (!isScanningBluetooth) {
                deviceList.clear();
                // 在指定的时间后停止扫描
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        RFIDWithUHFBluetooth.getInstance().stopScanBTDevices();
                        isScanningBluetooth = false;
                    }
                }, SCAN_PERIOD);
                //设置正在扫描的状态
                isScanningBluetooth = true;
                //开始扫描
                RFIDWithUHFBluetooth.getInstance().scanBTDevices(new RFIDWithUHFBluetooth.ScanBTCallback() {
                    public void getDevices(final BluetoothDevice bluetoothDevice, int rssi, byte[] bytes) {
                        // Device results are moved onto the UI thread, so deviceList is changed
                        // there.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addDevice(bluetoothDevice, callbackContext);
                            }
                        });
                    }
                });
            }
        }
    }

    //连接蓝牙
    public void connect(String address) {
        RFIDWithUHFBluetooth.getInstance().stopScanBTDevices();
        isScanningBluetooth = false;
        // This also drops queued FLAG_UHFINFO messages, so tags read but not yet handled are lost.
        mHandler.removeCallbacksAndMessages(null);//为null移除全部callback和消息
        // A call made while a connection is in progress is ignored; the outcome arrives later
        // through getStatus.
        if (RFIDWithUHFBluetooth.getInstance().getConnectStatus() != RFIDWithUHFBluetooth.StatusEnum.CONNECTING) {
            //开始连接蓝牙
            RFIDWithUHFBluetooth.getInstance().connect(address, this);
        }
    }

    //断开蓝牙
    public void disconnect() {
        // Does nothing unless the reader reports CONNECTED.
        if (RFIDWithUHFBluetooth.getInstance().getConnectStatus() == RFIDWithUHFBluetooth.StatusEnum.CONNECTED) {
            //开始断开蓝牙
            RFIDWithUHFBluetooth.getInstance().disconnect();
        }
    }

    //监听蓝牙连接状态
    public void listenerConnectState(CallbackContext callbackContext) {
        listenerConnectStateCallbackContext = callbackContext;
        // Sends the current state at once and keeps the callback, so getStatus can send later
        // changes to it.
        keep(callbackContext, new PluginResult(PluginResult.Status.OK, connectState));
    }

    /**
     * EPC strings in first-read order without duplicates; cleared on disconnect.
     */
    private List<String> tagList = new ArrayList<String>();//盘点列表；

    /**
     * 读取标签
     */
    public void getTags(CallbackContext callbackContext) {
        try {
            // A one-shot result: the list is serialised by Gson into a JSON array of strings, and
            // the callback is not kept.
            JSONArray jsonArray = new JSONArray(new Gson().toJson(tagList));
            Log.e("devuser", jsonArray.toString());
            if (callbackContext != null) {
                callbackContext.success(jsonArray);
            }
        } catch (Exception e) {
            callbackContext.error(e.getMessage());
        }
    }

    //监听触发event
    public void listenerReadTags(CallbackContext callbackContext) {
        listenerReadTagsCallbackContext = callbackContext;
        // Each key event on the reader runs one single-tag inventory, but only while connected.
        RFIDWithUHFBluetooth.getInstance().setKeyEventCallback(new RFIDWithUHFBluetooth.KeyEventCallback() {
            public void getKeyEvent(int keycode) {
                if (RFIDWithUHFBluetooth.getInstance().getConnectStatus() == RFIDWithUHFBluetooth.StatusEnum.CONNECTED) {
                    inventory();
                }
            }
        });
    }


    //释放蓝牙模块
    public void freeBluetooth() {
        RFIDWithUHFBluetooth.getInstance().free();
        // The next getInstance creates a new instance and calls init again.
        instance = null;
    }

    //添加扫描到的蓝牙设备
    private void addDevice(BluetoothDevice device, CallbackContext callbackContext) {
        // Linear match by address; a device reported twice yields one entry and one result.
        boolean deviceFound = false;
        for (BluetoothBean listed : deviceList) {
            if (listed.getAddress().equals(device.getAddress())) {
                deviceFound = true;
                break;
            }
        }
        if (!deviceFound) {
            BluetoothBean bean = new BluetoothBean();
            bean.setAddress(device.getAddress());
            bean.setName(device.getName());
            deviceList.add(bean);
            try {
                JSONArray jsonArray = new JSONArray(new Gson().toJson(deviceList));
                if (callbackContext != null) {
                    // The whole list is resent each time a new device appears.
                    keep(callbackContext, new PluginResult(PluginResult.Status.OK, jsonArray));
                }
            } catch (Exception e) {
                callbackContext.error(e.getMessage());
            }
        }
    }

    @Override
    public void getStatus(final RFIDWithUHFBluetooth.StatusEnum statusEnum, final BluetoothDevice bluetoothDevice) {
        // State handling runs on the UI thread; statuses other than CONNECTED and DISCONNECTED are
        // ignored.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (statusEnum == RFIDWithUHFBluetooth.StatusEnum.CONNECTED) {
                    Log.e("devuser", "已连接");
                    connectState = 1;
                    if (listenerConnectStateCallbackContext != null) {
                        keep(listenerConnectStateCallbackContext, new PluginResult(PluginResult.Status.OK, connectState));
                    }
                } else if (statusEnum == RFIDWithUHFBluetooth.StatusEnum.DISCONNECTED) {
                    Log.e("devuser", "已断开");
                    connectState = 0;
                    if (listenerConnectStateCallbackContext != null) {
                        keep(listenerConnectStateCallbackContext, new PluginResult(PluginResult.Status.OK, connectState));
                    }
                    //关闭循环或盘点
                    loopFlag = false;
                    // After a disconnect, getTags returns an empty array until new reads arrive.
                    tagList.clear();
                }
            }
        });
    }

    //盘点标签
    public void inventory() {
        String uii = RFIDWithUHFBluetooth.getInstance().inventorySingleTag();
        // A null read posts nothing, so no sound plays and no list is pushed.
        if (uii != null) {
            UHFTAGInfo info = new UHFTAGInfo();
            // The UII is converted to an EPC here, and the list is updated later on the handler's
            // thread.
            info.setEPC(RFIDWithUHFBluetooth.getInstance().convertUiiToEPC(uii));
            Message msg = mHandler.obtainMessage(FLAG_UHFINFO);
            msg.obj = info;
            mHandler.sendMessage(msg);
        }
    }

    /**把读到的标签对象放到列表里**/
    private void addEPCToList(UHFTAGInfo tag) {
        // An empty or null EPC is dropped with no push to the listener.
        if (!TextUtils.isEmpty(tag.getEPC())) {
            // 如果存在就不放了
            boolean isExist = checkIsExist(tag.getEPC());
            if (!isExist) {
                tagList.add(tag.getEPC());
            }
            // The list is pushed even when the EPC was already present, so the listener sees every
            // read.
            try {
                JSONArray jsonArray = new JSONArray(new Gson().toJson(tagList));
                Log.e("devuser", jsonArray.toString());
                if (listenerReadTagsCallbackContext != null) {
                    keep(listenerReadTagsCallbackContext, new PluginResult(PluginResult.Status.OK, jsonArray));
                }
            } catch (Exception e) {
                listenerReadTagsCallbackContext.error(e.getMessage());
            }
        }

    }


    //监听类的回调保留callback，后续结果才能送达
    private static void keep(CallbackContext callbackContext, PluginResult result) {
        // Keeping the callback lets Cordova deliver further results to the same JavaScript
        // callback.
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
    }

    /**
     * 检查EPC是否已经在列表中存在
     *
     * @return true is exist, or not is false
     */
    private boolean checkIsExist(String strEPC) {
        boolean existFlag = false;

        // Linear search, so each read costs time proportional to the number of tags collected.
        for (int i = 0; i < tagList.size(); i++) {
            String tempStr = tagList.get(i);
            if (strEPC.equals(tempStr)) {
                existFlag = true;
                break;
            }
        }

        return existFlag;
    }

}
