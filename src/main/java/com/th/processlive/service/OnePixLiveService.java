/*
 * Holds the app-state flags and the push reconnect timer as statics; toLiveService creates the
 * timer once and starts the service, stopService cancels and drops the timer and stops the
 * service.
 */
package com.th.processlive.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.th.msgpush.TimerMsg;

/**
 * 保活服务：记录 App 前后台状态，持有推送重连定时器
 */
public class OnePixLiveService extends Service {

    /** 推送断线重连的定时器 */
    public static TimerMsg timerMsg;
    /** App 是否在后台 */
    public static boolean isbackground = false;
    /** App 是否打开 */
    public static boolean isappopen = false;

    public static void toLiveService(Context context) {
        // Repeated starts reuse the timer; a new one is made only after stopService has cleared
        // it.
        if (timerMsg == null) {
            timerMsg = new TimerMsg(context.getApplicationContext());
        }
        context.startService(new Intent(context, OnePixLiveService.class));
    }

    public static void stopService(Context context) {
        if (timerMsg != null) {
            timerMsg.cancelTimer();
            timerMsg = null;
        }
        // With a null context the timer is still cleared; only the stop request is skipped.
        if (context != null) {
            context.stopService(new Intent(context, OnePixLiveService.class));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
