/*
 * Sets up crash handling, a watchdog service and the LitePal database at application start, and a
 * location foreground daemon when power mode is "1". initmsg() uses the context saved in
 * onCreate(), so it must run only after the application is created. It starts the keep-alive
 * service, initialises push and registers a callback. That callback forwards each message to an
 * optional foreground listener and hands every message text of one to six comma fields to a fresh
 * Notifier.
 */
package com.th.msgpush;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.sunfusheng.daemon.DaemonHolder;
import com.th.crashlog.CrashHandler;
import com.th.processlive.service.OnePixLiveService;
import com.th.thpush.MessageListener;
import com.th.watchdog.DaemonEnv;
import com.valletor.usrsimplebleassistent.ZXApplication;
import com.miviro.location.LocationForegoundService;

import org.json.JSONArray;
import org.json.JSONException;
import org.litepal.LitePal;

public class PwApp extends ZXApplication {

	private static Context mContext;

	@Override
	public void onCreate() {
		mContext = this;
		CrashHandler.getInstance().init(this);
		// Runs before super.onCreate(), so ZXApplication's own setup comes after the watchdog is
		// configured.
		DaemonEnv.initialize(this, HorizonService.class, 60 * 1000);
		super.onCreate();
		LitePal.initialize(this);
		SharedPreferences settings = getSharedPreferences("peiwang", MODE_PRIVATE);
		// Defaults to "0" when never stored; only "1" starts the location daemon.
		String powerMode = settings.getString("POWER_MODE", "0");
		if ("1".equals(powerMode)) DaemonHolder.init(this, LocationForegoundService.class);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
	}

	public static void initmsg() {
		OnePixLiveService.toLiveService(mContext);
        ThPushManager thPushManager = ThPush.getThPushManager();
		ThPush.initThPush(mContext);
        thPushManager.setMessageCb(new MessageListener() {
            @Override
            public void onSuccess(Object... object) {//接收到消息
				System.out.println("接收到消息");
                if (object == null) return;
                // The listener, once INITPUSH has set it, gets messages only in the foreground, but
                // notifications below are posted in either state, with or without a listener.
                if (thPushListener != null && !OnePixLiveService.isbackground)
                	thPushListener.recvMsg(object);
                // new JSONArray(Object) exists only from API 19 on; it wraps the varargs array,
                // and an element that is not a JSONObject throws JSONException, which ends the
                // loop for the remaining elements.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    try {
                        JSONArray array = new JSONArray(object);

                        for (int i = 0; i < array.length(); i++) {
							String text = array.getJSONObject(i).optString("msg");
                            String[] messageStr = text.split(",");
							// Texts with one to six comma fields go on; an empty text still counts
							// as one field.
							if (messageStr.length == 2||messageStr.length==1||messageStr.length==6||messageStr.length==5||messageStr.length==3||messageStr.length==4) {
								Notifier notifier = new Notifier(PwApp.mContext);
								notifier.notify(array.getJSONObject(i).optString("messageId"), text);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Object... object) {//接收到错误消息
                // Error callbacks reach only a registered listener, and only while the app is in
                // the foreground.
                if (object == null || thPushListener == null) return;
				if (!OnePixLiveService.isbackground)
                thPushListener.recvErrorMsg(object);
            }
        });
	}

    /**
     * Static, so a listener set through any instance is the one every callback uses; null until
     * set.
     */
    private static ThPushListener thPushListener;

    public void setPushListener(ThPushListener listener) {
        thPushListener = listener;
    }
}
