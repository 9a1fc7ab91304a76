/*
 * Takes a wake lock and broadcasts NOTIFICATION_AGAIN each time the scheduled job starts.
 */
package com.th.msgpush;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScheduleService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        WakeLockUtil.getLock(this);
        getApplication().sendBroadcast(new Intent("NOTIFICATION_AGAIN"));
        // Returning false tells JobScheduler that no work continues after this method, so the job
        // ends at once.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d("ScheduleService", "onStopJob(): params = [" + params + "]");
        // False asks JobScheduler not to reschedule.
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }
}
