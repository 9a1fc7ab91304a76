/*
 * Turns raw broadcasts into six call events. The outgoing-call broadcast only records the number.
 * A phone-state broadcast is mapped to a state code, and changes from the previous state choose
 * the callback. The fields persist only for as long as the same receiver instance gets successive
 * broadcasts. For example, IDLE→OFFHOOK→IDLE gives outgoing started then outgoing ended;
 * RINGING→OFFHOOK→IDLE gives received, answered, incoming ended; RINGING→IDLE gives received then
 * missed.
 */
package com.th.callrecoder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.Date;

/**
 * Maps the phone-state and outgoing-call broadcasts to call callbacks. The state is kept across
 * broadcasts: last call state, start time, incoming flag and the saved number.
 */
public abstract class PhonecallReceiver extends BroadcastReceiver {
	/**
	 * Refreshed on every broadcast for subclasses to use.
	 */
	protected Context mContext;

	private int lastState = TelephonyManager.CALL_STATE_IDLE;
	private Date callStartTime;
	private boolean isIncoming;
	private String savedNumber;

	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
		// 拨出电话: 只记下号码, 通话开始由 PHONE_STATE 的 OFFHOOK 报告
		if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
			// The number is kept for the OFFHOOK and IDLE callbacks that follow.
			savedNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
			return;
		}
		if (!TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
			return;
		}
		String stateStr = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
		int state;
		if (TelephonyManager.EXTRA_STATE_IDLE.equals(stateStr)) {
			state = TelephonyManager.CALL_STATE_IDLE;
		} else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(stateStr)) {
			state = TelephonyManager.CALL_STATE_OFFHOOK;
		} else if (TelephonyManager.EXTRA_STATE_RINGING.equals(stateStr)) {
			state = TelephonyManager.CALL_STATE_RINGING;
		} else {
			// Unknown state strings are dropped without changing lastState.
			return;
		}
		onCallStateChanged(context, state, number);
	}

	private void onCallStateChanged(Context context, int state, String number) {
		// Repeated broadcasts of the same state are ignored, so each transition fires once.
		if (lastState == state) {
			return;
		}
		switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				isIncoming = true;
				callStartTime = new Date();
				// This is the only place savedNumber takes the incoming number, so answered,
				// missed and ended callbacks report the number from ringing.
				savedNumber = number;
				onIncomingCallReceived(context, number, callStartTime);
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				// OFFHOOK straight after RINGING means the call was answered. From any other state
				// it is an outgoing call.
				if (lastState == TelephonyManager.CALL_STATE_RINGING) {
					// 来电接听
					isIncoming = true;
					callStartTime = new Date();
					onIncomingCallAnswered(context, savedNumber, callStartTime);
				} else {
					isIncoming = false;
					callStartTime = new Date();
					onOutgoingCallStarted(context, savedNumber, callStartTime);
				}
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				// IDLE straight after RINGING means the call was never answered. The start time is
				// when ringing began.
				if (lastState == TelephonyManager.CALL_STATE_RINGING) {
					onMissedCall(context, savedNumber, callStartTime);
				} else if (isIncoming) {
					onIncomingCallEnded(context, savedNumber, callStartTime, new Date());
				} else {
					onOutgoingCallEnded(context, savedNumber, callStartTime, new Date());
				}
				break;
		}
		// Updated only after the callback runs, so the branches above can still compare against
		// the previous state.
		lastState = state;
	}

	protected abstract void onIncomingCallReceived(Context ctx, String number, Date start);

	protected abstract void onIncomingCallAnswered(Context ctx, String number, Date start);

	protected abstract void onIncomingCallEnded(Context ctx, String number, Date start, Date end);

	protected abstract void onOutgoingCallStarted(Context ctx, String number, Date start);

	protected abstract void onOutgoingCallEnded(Context ctx, String number, Date start, Date end);

	protected abstract void onMissedCall(Context ctx, String number, Date start);
}
