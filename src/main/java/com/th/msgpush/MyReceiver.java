/*
 * Handles the app's alarm and notification broadcasts. An ELITOR_CLOCK alarm either retries the
 * push socket through ThPush, at most three times a minute, or sends a heartbeat when connected,
 * and in several paths schedules the next alarm ten seconds ahead through TimerMsg. A notification
 * click brings the app forward and passes the message type to the registered listener.
 * NOTIFICATION_AGAIN schedules the next location run, may query the wait count on a worker thread,
 * hands the reply to the handler for NotificationAgain reminders, and may wake the screen.
 */
package com.th.msgpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;

import com.th.peiwang.R;
import com.miviro.location.LocationUtils;

import java.util.Map;

import org.json.JSONObject;

public class MyReceiver extends BroadcastReceiver {

	/**
	 * Static, so the reconnect window and count carry across onReceive calls on separate receiver
	 * instances.
	 */
	private static long lastReconnectTime=0;

	private static int reconnectCounts=0;

	private static Notifier.ClickListener mClickListener;
	public static boolean isUpload=false;
	public static boolean isPratol = false;
	
	private ConnectivityManager connectivityManager;
	
	private Context mContext;
	@Override
	public void onReceive( final Context context, Intent intent) {
		// launchApp and the result handler both read mContext, so it is set before either can run.
		mContext = context;
		if(intent.getAction().equals("ELITOR_CLOCK")){
			if (!ThPush.isConnect) {
				// 一分钟内最多重连三次
				long currenttimes=System.currentTimeMillis();
				// The window runs from the last attempt. Example from a fresh start: alarms at 0
				// s, 20 s and 40 s connect with counts 1, 2 and 3; one at 50 s is skipped; one at
				// 100 s is 60 s past the last try, so the count restarts at 1.
				if ((currenttimes-lastReconnectTime)<60000) {
					if (reconnectCounts<3) {
						reconnectCounts++;
						lastReconnectTime=System.currentTimeMillis();
						ThPush.socketConnect(context);
					}
				}else{
					reconnectCounts=0;
					lastReconnectTime=System.currentTimeMillis();
					ThPush.socketConnect(context);
					reconnectCounts++;
				}
				// Rescheduled whether or not a reconnect was attempted, so a skipped alarm still
				// retries ten seconds later.
				TimerMsg timerMsg = new TimerMsg(context);
				timerMsg.startTimerSchedule(System.currentTimeMillis()+10000);
			}else{
				connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
				// With no active network, no new alarm is scheduled on this path, and in both
				// branches below, only API 19 and higher reschedules.
				if (connectivityManager.getActiveNetworkInfo() != null) {
					if (connectivityManager.getActiveNetworkInfo().isConnected()) {
						ThPush.heartbeat(context);
						if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
							TimerMsg timerMsg = new TimerMsg(context);
							timerMsg.startTimerSchedule(System.currentTimeMillis()+10000);
						}
					}else{
						//无网络
						System.out.print("网络断开,重连中....");
						if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
							TimerMsg timerMsg = new TimerMsg(context);
							timerMsg.startTimerSchedule(System.currentTimeMillis()+10000);
						}
					}
				}
			}	
		} else if(intent.getAction().equals("NOTIFICATION_CLICK")){
			String msgtype = intent.getStringExtra("msgtype");
			// 唤醒启动app
			launchApp();
			if (mClickListener != null) {
				mClickListener.clickCallBack(msgtype);
			}
		} else if(intent.getAction().equals("NOTIFICATION_AGAIN")){
			//3 再次发起定位
			long timeByMill = LocationUtils.gis_time_rate * 1000L;
			TimerLocation timerLocation = new TimerLocation(mContext);
			
			// gis_time_rate counts seconds here: 30 becomes 30000 ms past elapsedRealtime.
			timerLocation.startTimerSchedule(SystemClock.elapsedRealtime()+timeByMill, 0);
			
			//2 提醒
			if(NotificationAgain.isGreaterFifteenMinutes() && NotificationAgain.HTTPURL != null && NotificationAgain.USERACCOUNT != null && NotificationAgain.SIMID != null && NotificationAgain.BIZC_TYPE != null){
				// The time is reset before the thread starts, so another broadcast inside the
				// window does not send a second query.
				NotificationAgain.resetLastTime();
				// The HTTP post runs off this thread because Android forbids network calls on the
				// main thread. A null reply becomes what 1, which the handler ignores.
				new Thread(new Runnable() {
					public void run() {
						String result = getWaitCount();
						Message msg = handler.obtainMessage();
						if (result == null) {
							msg.what = 1;
						} else {
							msg.what = 2;
							msg.obj = result;
						}
						handler.sendMessage(msg);
					}
				}).start();
			}	
			if(TimeIntervalUtil.isGreatFiveMinutes()){
				PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);     
				boolean isScreenOn = pm.isScreenOn();  
				if(!isScreenOn){
					@SuppressWarnings("deprecation")
					PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK |PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
					// Not reference counted, so the single release frees the lock.
					// ACQUIRE_CAUSES_WAKEUP turns the screen on as the lock is taken.
					wl.setReferenceCounted(false);
					wl.acquire();  
					wl.release(); 
				}
			}		
		} 
		else {
			// Any other action restarts the ten-second alarm.
			TimerMsg timerMsg = new TimerMsg(context);
			timerMsg.startTimerSchedule(System.currentTimeMillis()+10000);
		}
	}
	
	/**
	 * Returns the server reply, or null when any of the four checked fields is unset or the
	 * request throws.
	 */
	public static String getWaitCount(){		
		String result = null;

		if(NotificationAgain.HTTPURL != null && NotificationAgain.USERACCOUNT != null && NotificationAgain.SIMID != null && NotificationAgain.BIZC_TYPE != null){
			String strUrlPath = NotificationAgain.HTTPURL + "?method=getWaitTaskCountMsg";
			JSONObject object = new JSONObject();
			try {
				object.put("BIZC_TYPE", NotificationAgain.BIZC_TYPE);
				object.put("USERACCOUNT", NotificationAgain.USERACCOUNT);
				object.put("SIMID", NotificationAgain.SIMID);
				object.put("ISAPPOPENMERGE", NotificationAgain.ISAPPOPENMERGE);
				object.put("session_id", "");
				String encode = "utf-8";
				result = HttpUtils.submitPostParams(strUrlPath, object, encode);				
			} catch (Exception e) {
				
			}
		}
		return result;
	}

	public void launchApp() {
	    String pkgName = mContext.getPackageName();
	    Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(pkgName);
	    // SINGLE_TOP with REORDER_TO_FRONT brings an existing activity forward instead of stacking
	    // a new copy.
	    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
	            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	    mContext.startActivity(intent);
	}

	public static void setClickListener(Notifier.ClickListener clickListener) {
		mClickListener = clickListener;
	}
	private Handler delayHandler = new Handler();
	/**
	 * Built with the no-argument constructor, so messages are handled on the looper of the thread
	 * that created the receiver.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			String result;
			switch (msg.what) {

			case 2:
				result = (String) msg.obj;
				Map<String, Object> resultMap = NotificationAgain.handleResult(mContext,
						result, NotificationAgain.BZMENUS);
				if (resultMap != null) {
					if(resultMap.get("message").toString().length() > 0){
						NotificationAgain.notifiAgain(mContext, resultMap.get("message").toString(), "",-1);
					}
					if(resultMap.get("hasFault95598").toString().equals("1")){
						// The 95598 reminder, with its own sound resource, is posted two seconds
						// after the count reminder.
						delayHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								
										NotificationAgain.notifiAgain(mContext, "有工单超时未接单，请催办", "故障报修", R.raw.gzbxwjcs);
									}
									
								},2000);
									
					}
				}
				break;
			default:
				break;
			}
		}
	};
}
