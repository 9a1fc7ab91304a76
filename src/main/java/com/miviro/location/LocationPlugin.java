/*
 * When the plugin initializes, it stores the app-wide location singleton in a public static field
 * for other classes to reach.
 */
package com.miviro.location;

import org.apache.cordova.CordovaPlugin;

/**
 * 定位插件：持有与 MainActivity 相同的定位单例，供 UploadGps 上传坐标。
 */
public class LocationPlugin extends CordovaPlugin {

    public static LocationUtils locationUtils;

    @Override
    protected void pluginInitialize() {
        locationUtils = LocationUtils.getInstance(cordova.getActivity());
    }
}
