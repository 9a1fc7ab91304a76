/*
 * Application subclass holding process-wide BLE state: the service list written by the scan flow
 * and checked before reopening the detail screen, a selected characteristic, a characteristic list
 * and chip info. onCreate stores the preference wrapper in the static sharePreference before any
 * Activity runs.
 */
package com.valletor.usrsimplebleassistent;

import android.app.Application;
import android.bluetooth.BluetoothGattCharacteristic;

import com.valletor.usrsimplebleassistent.Utils.PreferenceUtils;
import com.valletor.usrsimplebleassistent.bean.MService;
import com.valletor.usrsimplebleassistent.rfidmodule.lowfreqmodule.ChipInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用实例：保存已连接探测器的服务列表，以及秘钥更新次数等偏好设置。
 */
public class ZXApplication extends Application {
    // 偏好设置（updateESAMCount 等）
    public static PreferenceUtils sharePreference;

    // 已发现的服务
    private final List<MService> services = new ArrayList<>();
    // 选中的特征
    private BluetoothGattCharacteristic characteristic;
    /**
     * Handed out directly by getCharacteristics, so callers change this list in place.
     */
    private final List<BluetoothGattCharacteristic> characteristics = new ArrayList<>();
    // 芯片信息
    private ChipInfo chipInfo;

    public enum SERVICE_TYPE {
        TYPE_STR, TYPE_USR_DEBUG, TYPE_NUMBER, TYPE_OTHER
    }

    public ZXApplication() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Binds PreferenceUtils' static SharedPreferences at process start, so its getters read
        // stored values from the beginning.
        sharePreference = PreferenceUtils._getInstance(this);
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<MService> getServices() {
        return services;
    }

    public void setServices(List<MService> services) {
        // Copies into the existing final list, so references obtained from getServices stay valid
        // and see the new contents. A null argument just empties it.
        this.services.clear();
        if (services != null) {
            this.services.addAll(services);
        }
    }

    public ChipInfo getChipInfo() {
        return chipInfo;
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }

    public List<BluetoothGattCharacteristic> getCharacteristics() {
        return characteristics;
    }
}
