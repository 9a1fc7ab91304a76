/*
 * Runs as a scheduled job that asks DaemonEnv to start its configured service class, possibly by
 * binding, but only after DaemonEnv reports initialization.
 */
package com.th.watchdog;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

/**
 * Job scheduling
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class JobSchedulerService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        if (DaemonEnv.sInitialized) {
            DaemonEnv.startServiceMayBind(DaemonEnv.sServiceClass);
        }
        // Returning false tells the system the work is already finished, so nothing keeps running
        // after this method returns.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
