/*
 * Stand-in for the keep-alive library's DaemonHolder (com.sunfusheng.daemon), which is not on Maven
 * Central: init remembers the service to keep alive, startService starts it (nothing before init).
 */
package com.sunfusheng.daemon;

import android.content.Context;
import android.content.Intent;

public class DaemonHolder {

    private static Context context;
    private static Class<? extends AbsHeartBeatService> serviceClass;

    public static void init(Context ctx, Class<? extends AbsHeartBeatService> service) {
        context = ctx.getApplicationContext();
        serviceClass = service;
    }

    public static void startService() {
        if (context != null && serviceClass != null) {
            context.startService(new Intent(context, serviceClass));
        }
    }
}
