/*
 * Sticky service whose only work is the single NOTIFICATION_AGAIN broadcast from onCreate; each
 * start command either keeps it running or, once the static stop flag is set, ends it.
 */
package com.th.msgpush;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * 轨迹跟踪服务：登录后由 DaemonEnv 启动并守护；创建时发出第一次 NOTIFICATION_AGAIN，
 * 此后由 MyReceiver 自行定时。sShouldStopService 为 true 时服务停止。
 */
public class HorizonService extends Service {

	public static Intent musicServiceIntent;

	public static boolean sShouldStopService;

	@Override
	public void onCreate() {
		super.onCreate();
		sendBroadcast(new Intent("NOTIFICATION_AGAIN"));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (sShouldStopService) {
			stopSelf();
			// Returning START_NOT_STICKY keeps the system from recreating the service after it
			// stops.
			return START_NOT_STICKY;
		}
		musicServiceIntent = new Intent(this, HorizonService.class);
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new Binder();
	}
}
