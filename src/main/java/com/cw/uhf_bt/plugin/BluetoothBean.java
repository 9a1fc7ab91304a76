/*
 * Holds one device's address and display name with matching getters and setters; either field
 * stays null until it is set.
 */
package com.cw.uhf_bt.plugin;

/**
 * 扫描到的蓝牙设备（Gson 按字段名转成 JSON）
 */
public class BluetoothBean {
    private String address;
    private String name;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
