/*
 * Keeps one lazily created partial wake lock per process and makes sure it is held when returned;
 * release is left to the caller.
 */
package com.th.msgpush;

import android.content.Context;
import android.os.PowerManager;

/**
 * 共用一把 PARTIAL_WAKE_LOCK，保证定时任务期间 CPU 不休眠。
 */
public class WakeLockUtil {

	private static PowerManager.WakeLock wakeLock;

	public static synchronized PowerManager.WakeLock getLock(Context context) {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "peiwang:schedule");
			// Without reference counting, one release frees it however many calls acquired it.
			wakeLock.setReferenceCounted(false);
		}
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}
		return wakeLock;
	}
}
