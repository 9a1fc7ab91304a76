/*
 * On creation, after the base heartbeat service setup, starts the shared location singleton so
 * updates begin.
 */
package com.miviro.location;

import com.sunfusheng.daemon.AbsHeartBeatService;

/**
 * 省电模式下由 DaemonHolder 守护的定位前台服务：启动后开启定位。
 */
public class LocationForegoundService extends AbsHeartBeatService {

    @Override
    public void onCreate() {
        super.onCreate();
        LocationUtils.getInstance(this).start();
    }
}
