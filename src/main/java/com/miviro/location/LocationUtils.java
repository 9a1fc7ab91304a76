/*
 * Holds one process-wide instance that registers a single listener for GPS and network location
 * updates on the main looper. Each fix overwrites the static lat and lng. When either MyReceiver
 * flag is set, a fix also triggers UploadGps.upload. start is a no-op once any provider has been
 * registered or while fine-location permission is missing. The interval values are plain static
 * fields that callers set before start.
 */
package com.miviro.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.th.msgpush.MyReceiver;
import com.th.msgpush.UploadGps;

/**
 * 定位工具：GPS 和网络定位，最新坐标放在静态的 lat/lng 里。
 */
public class LocationUtils {

    /** 最新纬度，0 表示还没有定位 */
    public static double lat = 0;
    /** 最新经度，0 表示还没有定位 */
    public static double lng = 0;
    /** 坐标上传间隔（秒），最低 1 秒 */
    public static int gis_time_rate = 1;
    /** 待办提醒间隔（分钟），小于 3 时按 15 分钟 */
    public static int pengding_order_time = 15;

    /**
     * Built from the application context, so keeping it in a static field does not hold on to an
     * Activity.
     */
    private static LocationUtils instance;

    private Context mContext;
    private LocationManager locationManager;
    private boolean isStart = false;

    /**
     * One listener serves both providers, so fixes from either provider overwrite the same
     * coordinates.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            lat = location.getLatitude();
            lng = location.getLongitude();
            if (MyReceiver.isUpload || MyReceiver.isPratol) { // 故障处理或巡逻中才上传坐标
                UploadGps.upload();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private LocationUtils(Context context) {
        mContext = context.getApplicationContext();
        locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    public static synchronized LocationUtils getInstance(Context context) {
        if (instance == null) {
            instance = new LocationUtils(context);
        }
        return instance;
    }

    /**
     * 开启定位；没有定位权限时不开启
     */
    public synchronized void start() {
        if (isStart || locationManager == null) {
            return;
        }
        // Without the permission, isStart stays false, so a later call can register once
        // permission has been granted.
        if (mContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Seconds become milliseconds, so gis_time_rate 5 gives 5000 ms. A distance of 0 means
        // updates are not filtered by movement.
        long minTime = gis_time_rate * 1000L;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.getAllProviders().contains(provider)) {
                locationManager.requestLocationUpdates(provider, minTime, 0, locationListener, Looper.getMainLooper());
                // Set as soon as one provider exists. If the device has neither provider, start
                // can be retried.
                isStart = true;
            }
        }
    }

    public boolean isStart() {
        return isStart;
    }

    /**
     * GPS 是否打开
     */
    public boolean GPSIsOpen() {
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
