/*
 * Sets the global decrypt mode and server endpoints, then finds and connects a detector over BLE.
 * The constructor writes static state in DecryptMode, Process or ProcessSoft, and in both
 * ServerCommunication classes. startScan runs on the UI thread and either reopens the detail
 * screen or starts an LE scan. The scan callback acts on the first device matching ZXConfig's
 * names or MACs: it connects through BluetoothLeService, stores the non-generic services in
 * ZXApplication and opens GattDetailActivityForEpgis. The scanning flag links startScan and the
 * callback, so a repeat startScan during a scan does nothing and results after the first match are
 * ignored.
 */
package com.valletor.usrsimplebleassistent.Utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.valletor.usrsimplebleassistent.BlueToothLeService.BluetoothLeService;
import com.valletor.usrsimplebleassistent.GattDetailActivityForEpgis;
import com.valletor.usrsimplebleassistent.ZXApplication;
import com.valletor.usrsimplebleassistent.ZXConfig;
import com.valletor.usrsimplebleassistent.bean.MService;
import com.valletor.usrsimplebleassistent.cfg.DecryptMode;
import com.valletor.usrsimplebleassistent.rfidmodule.Process;
import com.valletor.usrsimplebleassistent.rfidmodule.common.ServerCommunication;
import com.valletor.usrsimplebleassistent.rfidmoduleSoftMode.ProcessSoft;
import com.valletor.usrsimplebleassistent.rfidmoduleSoftMode.common.ServerCommunicationSoft;

import java.util.ArrayList;
import java.util.List;

/**
 * 探测器初始化：配置加密模式和服务器地址，扫描并连接探测器（ZXConfig 中的名称或 MAC），
 * 服务发现后保存到 ZXApplication 并打开 GattDetailActivityForEpgis。
 */
public class RfidInitUtil {
    private final Activity mActivity;
    /**
     * True from startScan until the first matching result or a scan failure. It blocks a second
     * scan and further result handling.
     */
    private boolean scanning;
    /**
     * Kept so the callback stops the same scanner the scan was started on.
     */
    private BluetoothLeScanner scanner;

    /**
     * @param activity   所在界面
     * @param isSoftMode 是否软加密模式
     * @param url        服务器地址，偏好设置 "serverurl" 有值时以其为准（与 TestSoftActivity 相同）
     */
    public RfidInitUtil(Activity activity, boolean isSoftMode, String url) {
        this.mActivity = activity;
        // Static, so this choice applies to every later reader of DecryptMode, not just this
        // instance.
        DecryptMode.isDecryptSoftMode = isSoftMode;
        if (isSoftMode) {
            ProcessSoft.init();
            ProcessSoft.currentState = ProcessSoft.ProcessState.STATE_READ_READY;
        } else {
            Process.init();
        }
        // Sets the shared preferences field so getPrefString below reads stored values instead of
        // returning its default.
        PreferenceUtils._getInstance(activity);
        // A stored "serverurl" overrides url. A null or blank stored value falls back to url; for
        // example, a saved " " yields url itself.
        String base = PreferenceUtils.getPrefString("serverurl", url);
        if (base == null || base.trim().equalsIgnoreCase("")) {
            base = url;
        }
        ServerCommunicationSoft.spaceName = "http://www.evtevia.com.cn/sggis/service/gisservice";
        ServerCommunicationSoft.spaceBaseUrl = base + "/sggis/services/";
        // Both communication classes receive identical endpoint values, so the soft and hard modes
        // address the same server.
        ServerCommunication.spaceName = ServerCommunicationSoft.spaceName;
        ServerCommunication.spaceBaseUrl = ServerCommunicationSoft.spaceBaseUrl;
    }

    /**
     * 已连接时直接打开详情界面，否则扫描探测器。可在任意线程调用。
     */
    public void startScan() {
        // Posted to the UI thread so Toast, the scanner and startActivity are used from the main
        // thread whatever thread calls startScan.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ZXApplication app = (ZXApplication) mActivity.getApplication();
                // An existing connection counts only if services were also stored. A connection
                // with an empty service list falls through to a new scan.
                if (BluetoothLeService.isConnected() && app.getServices().size() > 0) {
                    openDetail();
                    return;
                }
                if (scanning) {
                    return;
                }
                BluetoothManager manager = (BluetoothManager) mActivity.getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
                // No Bluetooth manager, a missing or disabled adapter, or no LE scanner all end
                // with the same toast and no scan.
                if (adapter == null || !adapter.isEnabled() || adapter.getBluetoothLeScanner() == null) {
                    Toast.makeText(mActivity, "请打开蓝牙", Toast.LENGTH_SHORT).show();
                    return;
                }
                scanner = adapter.getBluetoothLeScanner();
                // Set before startScan so that results arriving at once are accepted by the
                // callback.
                scanning = true;
                scanner.startScan(scanCallback);
            }
        });
    }

    /**
     * First tries a name match against three ZXConfig names. When the name is null or different,
     * the address is compared case-insensitively against two configured MACs.
     */
    private boolean isDetector(BluetoothDevice device) {
        String name = device.getName();
        String address = device.getAddress();
        if (name != null && (name.equals(ZXConfig.BlueToothNameSeriaPort) || name.equals(ZXConfig.BlueToothName)
                || name.equals(ZXConfig.BlueToothNameSGC))) {
            return true;
        }
        return address != null && (address.equalsIgnoreCase(ZXConfig.BlueToothMac) || address.equalsIgnoreCase(ZXConfig.BlueToothMacSGC));
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            final BluetoothDevice device = result.getDevice();
            // Drops results once scanning is cleared, so a result delivered after stopScan cannot
            // start a second connect.
            if (!scanning || device == null || !isDetector(device)) {
                return;
            }
            // Cleared and stopped before connecting, so later results for the same device are
            // dropped.
            scanning = false;
            scanner.stopScan(this);
            Log.i("epgis", "found detector " + device.getAddress());
            BluetoothLeService.connect(mActivity, device, new BluetoothLeService.OnServicesDiscoveredListener() {
                @Override
                public void onServicesDiscovered(List<BluetoothGattService> services) {
                    // Builds a fresh list on each discovery. setServices replaces the
                    // application's list rather than appending to it.
                    List<MService> list = new ArrayList<>();
                    for (BluetoothGattService service : services) {
                        // 跳过通用服务（Generic Access 1800、Generic Attribute 1801）
                        String uuid = service.getUuid().toString();
                        // UUID.toString gives lowercase hex, so these prefixes match the standard
                        // 0x1800 and 0x1801 services in base-UUID form.
                        if (uuid.startsWith("00001800-") || uuid.startsWith("00001801-")) continue;
                        list.add(new MService(service));
                    }
                    ((ZXApplication) mActivity.getApplication()).setServices(list);
                    openDetail();
                }
            });
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Clearing the flag lets the next startScan try again. The error code only reaches the
            // log.
            scanning = false;
            Log.i("epgis", "scan failed " + errorCode);
        }
    };

    /**
     * Reached both for an existing connection and after service discovery.
     */
    private void openDetail() {
        mActivity.startActivity(new Intent(mActivity, GattDetailActivityForEpgis.class));
    }
}
