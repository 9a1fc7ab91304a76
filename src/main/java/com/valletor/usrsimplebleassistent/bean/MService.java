/*
 * Holds one discovered BluetoothGattService, as built by RfidInitUtil for ZXApplication's service
 * list.
 */
package com.valletor.usrsimplebleassistent.bean;

import android.bluetooth.BluetoothGattService;

/**
 * 已发现的 GATT 服务。
 */
public class MService {
    private final BluetoothGattService service;

    public MService(BluetoothGattService service) {
        this.service = service;
    }

    public BluetoothGattService getService() {
        return service;
    }
}
