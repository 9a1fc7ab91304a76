/*
 * Looks up the sensor service and attaches or detaches a listener on the default light sensor at
 * normal rate.
 */
package com.renvovia.plugins.barcodescanner;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * 光线传感器: registers and unregisters a listener on the device's light sensor.
 */
public class LightSensorUtil {

    public static SensorManager getSensorManager(Context context) {
        return (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    // 没有光线传感器的设备不注册
    public static void registerLightSensor(SensorManager sensorManager, SensorEventListener listener) {
        // Devices without a light sensor get a null sensor here, so registration is skipped.
        Sensor lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        if (lightSensor != null) {
            sensorManager.registerListener(listener, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public static void unregisterLightSensor(SensorManager sensorManager, SensorEventListener listener) {
        // Removes the listener from every sensor it is registered on, not only the light sensor.
        sensorManager.unregisterListener(listener);
    }
}
