/*
 * Sets a wall-clock RTC_WAKEUP alarm that broadcasts "ELITOR_CLOCK". From KITKAT on it is a single
 * alarm delivered within 10 s after time, so the caller must re-arm it; earlier versions repeat
 * every 10 s.
 */
package com.th.msgpush;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class TimerMsg {
    private AlarmManager alarmManager;
    PendingIntent pi;
    private  boolean isstart = false;
    private Context mContext;

    public TimerMsg(Context c){
        alarmManager  = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        mContext=c;
    }

    // 开启循环定时器
    public synchronized void startTimerSchedule(long time) {

        Intent intent = new Intent("ELITOR_CLOCK");

        // Request code 0 and the same action return a matching PendingIntent, so cancel(pi) clears
        // the alarm set before.
        pi = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if(alarmManager == null){
            alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        }else{
            alarmManager.cancel(pi);
        }

        if (null != pi) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Delivery falls anywhere in time..time+10000 ms, and the alarm fires only
                    // once.
                    alarmManager.setWindow(AlarmManager.RTC_WAKEUP, time,10 * 1000, pi);
                } else {
                    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time, 10 * 1000, pi);
                }

            } catch (Exception e) {
            }
        }
    }

    // 取消定时
    public void cancelTimer() {
        // Only the alarm is cancelled; pi stays for the next start.
        if (alarmManager != null && pi != null) {
            alarmManager.cancel(pi);
            alarmManager = null;
        }
    }

}
