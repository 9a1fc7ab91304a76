/*
 * Plays the device's default ringtone in a loop through one shared instance. startRing builds and
 * prepares a MediaPlayer only when none exists, then starts it; stopRing releases it and clears
 * the field, so the next startRing builds a fresh player.
 */
package com.th.msgpush;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;

public class MyRing{
	
	Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
	private MediaPlayer mMediaPlayer;

	private static MyRing myRing = null;
	
	private Context context;
	
	private MyRing(Context context){
		this.context=context;
	}
	/**
	 * 单例模式
	 * @param context
	 * @return
	 */
	public static MyRing getInstance(Context context){
		// The context from the first call is kept; later calls return that instance and ignore
		// their argument.
		if(myRing == null){
			myRing = new MyRing(context);
		}
		return myRing;
	}
	
	public void startRing() throws Exception{
		if(mMediaPlayer==null){
			mMediaPlayer = new MediaPlayer();
			try {
				mMediaPlayer.setDataSource(context,uri);
				mMediaPlayer.setLooping(true);
				mMediaPlayer.prepare();
			} catch (Exception e) {
				// A half-built player is released, so the next startRing builds a fresh one.
				mMediaPlayer.release();
				mMediaPlayer = null;
				throw e;
			}
		}
		mMediaPlayer.start();
	}
	
	public void stopRing() throws Exception{
		if(mMediaPlayer!=null){
			mMediaPlayer.pause();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}
}
