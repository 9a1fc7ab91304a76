package com.th.callrecoder;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;

import java.util.Date;

import org.apache.cordova.LOG;

/**
 * Only outgoing calls are recorded. Incoming calls just switch to speaker when answered.
 */
public class CallReceiver extends PhonecallReceiver {
	private CallphoneRecoder callphoneRecoder;
	
	// 收到电话
	@Override
	protected void onIncomingCallReceived(Context context, String number, Date start) {
		LOG.d("CallReceiver===>","onIncomingCallReceived!");

	}

	// 接听电话
	@Override
	protected void onIncomingCallAnswered(Context context, String number, Date start) {
		setSpeaker();
		LOG.d("CallReceiver===>","onIncomingCallAnswered!");
	}

	// 挂电话
	@Override
	protected void onIncomingCallEnded(Context context, String number, Date start, Date end) {
		LOG.d("CallReceiver===>","onIncomingCallEnded!");
	}

	// 拨出电话
	@Override
	protected void onOutgoingCallStarted(Context context, String number, Date start) {
		LOG.d("CallReceiver===>","onOutgoingCallStarted!");
		setSpeaker();		
		// getRecoder returns the shared instance, so onOutgoingCallEnded stops the same recorder
		// started here.
		callphoneRecoder = CallphoneRecoder.getRecoder(mContext);
		callphoneRecoder.startRecorder();
	}

	// 拨出电话结束
	@Override
	protected void onOutgoingCallEnded(Context context, String number, Date start, Date end) {
		LOG.d("CallReceiver===>","onOutgoingCallEnded!");
		callphoneRecoder = CallphoneRecoder.getRecoder(mContext);
		callphoneRecoder.stopRecord();
		// Stops the service started by the plugin's startCallRecoder, so recording covers a single
		// outgoing call.
		Intent intent = new Intent(context,CallRecoderService.class);
		context.stopService(intent);
	}

	// 错过电话
	@Override
	protected void onMissedCall(Context context, String number, Date start) {
		LOG.d("CallReceiver===>","onMissedCall!");
	}

	/**
	 * The first setMode is overridden at once depending on API level. Speaker and maximum
	 * voice-call volume are set only when the speaker was off.
	 */
	private void setSpeaker(){
		AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setMode(AudioManager.MODE_IN_CALL);

		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		else
			audioManager.setMode(AudioManager.MODE_NORMAL);

		if(!audioManager.isSpeakerphoneOn()){
			audioManager.setSpeakerphoneOn(true);
			audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
					audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
		}


	}
}
