/*
 * Keeps static settings from initialize and uses them in startServiceMayBind, which starts the
 * given service, binds to it so a lost connection restarts it, and on Lollipop and later schedules
 * a persisted periodic job. Calls before initialize do nothing, so initialize must come first.
 */
package com.th.watchdog;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

/**
 * 保活环境：记住要守护的服务及唤醒间隔；启动服务时同时绑定它，并用 JobScheduler 按间隔拉起。
 */
public class DaemonEnv {

    static final int JOB_ID = 2;

    public static Context sApp;
    public static Class<? extends Service> sServiceClass;
    public static int sWakeUpInterval = 6 * 60 * 1000;
    public static boolean sInitialized;

    public static void initialize(Context app, Class<? extends Service> serviceClass, int wakeUpInterval) {
        sApp = app;
        sServiceClass = serviceClass;
        // Zero or negative keeps the default 6 * 60 * 1000 = 360000 ms.
        if (wakeUpInterval > 0) sWakeUpInterval = wakeUpInterval;
        sInitialized = true;
    }

    public static void startServiceMayBind(final Class<? extends Service> serviceClass) {
        if (!sInitialized) return;
        final Intent i = new Intent(sApp, serviceClass);
        sApp.startService(i);
        // Each call adds another binding, and each disconnect repeats the start, bind and
        // schedule.
        sApp.bindService(i, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // 服务被杀后重新拉起
                startServiceMayBind(serviceClass);
            }
        }, Context.BIND_AUTO_CREATE);
        // 定时任务：到点由 JobSchedulerService 再次拉起服务
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            JobScheduler scheduler = (JobScheduler) sApp.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // The fixed JOB_ID means each schedule call replaces the earlier job instead of adding
            // one.
            JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, new ComponentName(sApp, JobSchedulerService.class));
            builder.setPeriodic(sWakeUpInterval);
            builder.setPersisted(true);
            scheduler.schedule(builder.build());
        }
    }
}
