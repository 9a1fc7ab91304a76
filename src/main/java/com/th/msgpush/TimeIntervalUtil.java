/*
 * Limits an action to once per five minutes; lastTime starts at 0, so the first call returns true.
 */
package com.th.msgpush;

public class TimeIntervalUtil {
    private static final long fiveMinutes = 5*60*1000;
    private static long lastTime = 0;

    /**
     * 是否超过五分钟
     */
    public static boolean isGreatFiveMinutes(){

        boolean isGreat = false;

        //获取当前系统毫秒数，判断当前时间与上次记录的时间差是否大于5分钟
        long currentTime = System.currentTimeMillis();

        // Example: true at t, false at t+4 min, true at t+6 min, which becomes the new base.
        if(currentTime - lastTime > fiveMinutes){
            lastTime = System.currentTimeMillis();
            isGreat = true;
        }

        return isGreat;
    }
}
