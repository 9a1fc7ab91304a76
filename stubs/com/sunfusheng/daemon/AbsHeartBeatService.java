/*
 * Stand-in for the keep-alive library's AbsHeartBeatService (com.sunfusheng.daemon), which is not on
 * Maven Central: the base class of a service that DaemonHolder keeps running. Nothing in the app calls
 * a member of its own.
 */
package com.sunfusheng.daemon;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class AbsHeartBeatService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
