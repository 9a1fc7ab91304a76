/*
 * Registers a screen on/off receiver on the application context when constructed and hands out a
 * fixed AppStatusListener whose callbacks write the background and open flags of
 * OnePixLiveService. The destroy callback also unregisters the receiver, so the object's life runs
 * from construction to onAppdestroy.
 */
package com.th.processlive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.th.processlive.service.OnePixLiveService;

/**
 * 监听手机熄屏、亮屏，并把 App 的前后台状态交给保活服务
 */
public class ScreenBroadcastListener {

    public interface AppStatusListener {
        void onAppPause();

        void onAppResume();

        void onAppdestroy();
    }

    private Context mContext;
    /**
     * Assumed on until the first screen broadcast arrives.
     */
    private boolean isScreenOn = true;

    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                isScreenOn = true;
            } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                isScreenOn = false;
            }
        }
    };

    private AppStatusListener appStatusListener = new AppStatusListener() {
        @Override
        public void onAppPause() {
            OnePixLiveService.isbackground = true;
        }

        @Override
        public void onAppResume() {
            // Resume clears the background flag and marks the app open; pause leaves isappopen as
            // it was.
            OnePixLiveService.isbackground = false;
            OnePixLiveService.isappopen = true;
        }

        @Override
        public void onAppdestroy() {
            OnePixLiveService.isappopen = false;
            try {
                // Must be the same context that registered the receiver.
                mContext.unregisterReceiver(screenReceiver);
            } catch (IllegalArgumentException e) {
                // 已经注销
            }
        }
    };

    public ScreenBroadcastListener(Context context) {
        // The application context keeps the registration from holding an activity, and
        // unregistering later uses the same context.
        mContext = context.getApplicationContext();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        mContext.registerReceiver(screenReceiver, filter);
    }

    public AppStatusListener getAppStatusListener() {
        return appStatusListener;
    }
}
