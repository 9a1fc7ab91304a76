package com.th.callrecoder;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.telephony.TelephonyManager;

/**
 * Started by CallRecoderPlugin's startCallRecoder. CallReceiver is registered only while this
 * service runs; CallReceiver stops it when the outgoing call ends.
 */
public class CallRecoderService extends Service {
    private CallReceiver callReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        callReceiver = new CallReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        filter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
        registerReceiver(callReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 不重启: 重启后没有 RecordListener
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(callReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
