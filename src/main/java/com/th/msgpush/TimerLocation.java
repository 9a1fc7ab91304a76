/*
 * Arms a wake-up that reaches the app. On API 21–22 it schedules periodic job 1 for
 * ScheduleService through JobScheduler; elsewhere it sets one AlarmManager alarm that broadcasts
 * "NOTIFICATION_AGAIN". Each start records cycletime and replaces the previous schedule;
 * cancelTimer acts only on the alarm path.
 */
package com.th.msgpush;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class TimerLocation {
    private AlarmManager alarmManager;
    /**
     * Set only on the AlarmManager path, so cancelTimer does nothing for a JobScheduler job.
     */
    PendingIntent pi;
    private  boolean isstart = false;
    private Context mContext;
    /**
     * Public and static, so other code can read when scheduling last started.
     */
    public static long cycletime = 0;//最近一次启动定时的时间
    public TimerLocation(Context c){
        alarmManager  = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        mContext=c;
    }

    // 开启循环定时器
    public synchronized void startTimerSchedule(long time, long delay) {
        try {

            cycletime=System.currentTimeMillis();

            // Android 5.x 使用 JobScheduler 周期调度，其他版本使用 AlarmManager
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                Log.i("TimerLocation", "开启 JobService 定时");
                JobScheduler mJobScheduler = (JobScheduler)mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                // cancelAll removes every job this app scheduled, not only job 1.
                mJobScheduler.cancelAll();
                JobInfo.Builder builder = new JobInfo.Builder(1,new ComponentName(mContext.getPackageName(),ScheduleService.class.getName()));
                // Fixed 30000 ms period; time and delay are not used on this path.
                builder.setPeriodic(1000 * 30); // 设置时间间隔

                // true 表示系统重启后仍然执行 这个任务 ,默认为false
                builder.setPersisted(true);
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE); // 设置该任务必须 需要的网络条件

                builder.setRequiresCharging(false); // 设置设备必须处于通电模式。 默认为 false

                // schedule returns 1 on success and 0 on failure, so any value up to 0 is logged.
                int id= mJobScheduler.schedule(builder.build());
                if(id <= 0){
                    Log.w("TimerLocation","schedule error！");
                }
            }else{
                Log.i("TimerLocation", "开启 AlarmManager 定时");
                Intent intent = new Intent("NOTIFICATION_AGAIN");
                // Same action and request code 0 give a matching PendingIntent each time, so
                // cancel(pi) removes the previously set alarm.
                pi = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                if(alarmManager == null){
                    // After cancelTimer has cleared alarmManager, the next start fetches it again
                    // instead of cancelling.
                    alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                }else{
                    alarmManager.cancel(pi);
                }
                // Fires once; time+delay must be on the SystemClock.elapsedRealtime() scale, not
                // wall-clock time.
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,time+delay, pi);
            }

        } catch (Exception e) {
            // Failures are only logged; the caller gets no signal.
            Log.e("TimerLocation","e:"+e);
        }
    }

    // 取消定时
    public void cancelTimer() {
        if (alarmManager != null && pi != null) {
            alarmManager.cancel(pi);
            // pi is kept; clearing alarmManager makes the next start fetch the service again.
            alarmManager = null;
        }
    }
}
