/*
 * Sends the current coordinates to the server at most once per gis_time_rate seconds. When the
 * locator exists but has stopped, upload restarts it and skips that round; otherwise, if a
 * position is known, it posts PHONE_NUM, MAC, X, Y and GPS_STATUS on a new thread to
 * NotificationAgain.HTTPURL with method uploadXYData.
 */
package com.th.msgpush;

import com.miviro.location.LocationPlugin;
import com.miviro.location.LocationUtils;

import org.apache.cordova.LOG;
import org.json.JSONObject;

public class UploadGps {

    /**
     * Static and starting at 0, so the first call always passes the interval check.
     */
    private static long uploadtime = 0;

    public static void upload(){
        // Example: a rate of 0 becomes 1, so the gap is 1000 ms; a rate of 5 gives 5000 ms.
        if(LocationUtils.gis_time_rate < 1){//最低1秒
            LocationUtils.gis_time_rate = 1;
        }
        boolean isGreater =(System.currentTimeMillis() - uploadtime  >= LocationUtils.gis_time_rate * 1000);
        if(isGreater){
            if(LocationPlugin.locationUtils != null && !LocationPlugin.locationUtils.isStart()){//如果定位未开启，则重新开启
                LocationPlugin.locationUtils.start();
            }else{
                // A latitude or longitude of exactly 0 counts as no position yet, so nothing is
                // sent.
                if(LocationPlugin.locationUtils != null && NotificationAgain.HTTPURL != null && NotificationAgain.USERACCOUNT != null && LocationUtils.lng != 0 && LocationUtils.lat != 0){
                    // The POST runs on its own thread, so upload returns at once and ignores the
                    // result.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            String strUrlPath = NotificationAgain.HTTPURL + "?method=uploadXYData";

                            JSONObject paramsObj = new JSONObject();

                            try {
                                paramsObj.put("PHONE_NUM",NotificationAgain.USERACCOUNT);
                                paramsObj.put("MAC",NotificationAgain.SIMID);
                                paramsObj.put("X", LocationUtils.lng);
                                paramsObj.put("Y", LocationUtils.lat);
                                paramsObj.put("GPS_STATUS", LocationPlugin.locationUtils != null && LocationPlugin.locationUtils.GPSIsOpen() ? "1":"0");

                                String encoding = "utf-8";

                                String result = HttpUtils.submitPostParams(strUrlPath,paramsObj,encoding);

                                LOG.d("UploadGps",result);
                            }catch (Exception e){
                                System.out.print(e.getMessage());
                            }
                        }
                    }).start();
                }
            }
            // Updated whether the round uploaded, restarted the locator or skipped, so the next
            // attempt waits a full interval.
            uploadtime = System.currentTimeMillis();
        }
    }
}
