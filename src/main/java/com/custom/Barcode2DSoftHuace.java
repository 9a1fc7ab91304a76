/*
 * Turns the decoder's asynchronous scan into a blocking call that returns the barcode text.
 * startScan sets the scanning flag, clears the stored barcode, triggers the base scan, then waits
 * on objectLock. The wait ends when MyScanCallback2 stores the decoded text, clears the flag and
 * notifies, or after 10 seconds. open registers both callbacks only when the base open succeeds,
 * and close clears the flag. getInstance_2 hands out one shared instance.
 */
package com.custom;

import android.content.Context;
import android.util.Log;

import com.zebra.adc.decoder.Barcode2DWithSoft;

import java.util.concurrent.atomic.AtomicBoolean;

public class Barcode2DSoftHuace extends Barcode2DWithSoft {
	private static String TAG= "Barcode2DSoftToHuace";
	private static Barcode2DSoftHuace single=null;
	/**
	 * Set by startScan and cleared by decode completion or close; waitScanResult skips waiting
	 * when it is already false.
	 */
	private AtomicBoolean scanning=new AtomicBoolean(false);
	private static boolean debug=false;
	//单例模式
	public static Barcode2DWithSoft getInstance() {
		return getInstance_2();
	}
	/**
	 * Creates the shared instance lazily; the method is synchronized, so the inner check already
	 * runs under a lock.
	 */
	public synchronized static Barcode2DSoftHuace getInstance_2() { 
		if (single == null) {  
			synchronized (Barcode2DSoftHuace.class) {
				if (single == null) {  
					single = new Barcode2DSoftHuace();
				}  
			}  
		}  
		return single; 
	}
	private MyScanCallback2 myScanCallback2=new MyScanCallback2();
	@Override
	public synchronized boolean open(Context ctx) {
		boolean ret=super.open(ctx);
		if(ret) {
			// Callbacks are registered only after a successful open, so a failed open leaves none
			// installed.
			setScanCallback2(myScanCallback2);
			setScanCallback(myScanCallback);
		}
		return ret;
	}
	/**
	 * Field initializers run during construction, so this is non-null before open can be called
	 * even though it is declared below open.
	 */
	private MyScanCallback myScanCallback=new MyScanCallback();
	
	@Override
	public synchronized boolean close() {
		boolean ret= super.close();
		scanning.set(false);
		return ret;
	}
	public String startScan() {
		scanning.set(true);
		// Clearing before the scan makes a timeout or a data-less completion return "" instead of
		// the previous scan's barcode.
		setBarcodeData("");
		super.scan();
		// Blocks the calling thread until the decode completes or 10 seconds pass.
		return waitScanResult();
	}
	@Override
	public void stopScan() {
		super.stopScan();
	}
	public boolean isScaning() {
		return scanning.get();
	}
	private Object objectLock=new Object();
	private String barcode="";
	private String waitScanResult() {  
        String strbarcode="";
        synchronized (objectLock) {
        	try {
				// Waits at most 10000 ms unless the decode already ended the scan; whatever barcode
				// holds then is returned. On interrupt the result stays "".
				if (scanning.get()) {
					objectLock.wait(10000);
				}
	        	strbarcode=getBarcodeData();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
        return strbarcode;
    }
	private void notifyScanResult() {
		synchronized (objectLock) {
			if(debug) {
				Log.i(TAG, "notifyScanResult");
			}
			// Wakes every thread waiting in waitScanResult.
			objectLock.notifyAll();
		}
	}
	/**
	 * Receives ScanCallback results and discards them; barcode text arrives only through
	 * MyScanCallback2.
	 */
	private class MyScanCallback implements ScanCallback{
		@Override
		public void onScanComplete(int symbology, int length, byte[] data) {
		}
	}
	private void setBarcodeData(String s) {
		if(debug) {
			Log.i(TAG, "setBarcodeData barcode="+s);
		}
		barcode=s;
	}
	private String getBarcodeData() {
		if(debug) {
			Log.i(TAG, "getBarcodeData barcode="+barcode);
		}
		return barcode;
	}
	private class MyScanCallback2 implements BarcodeScanCallback {
		@Override
		public void onScanComplete(int symbology, int length, byte[] data) {
			if (debug) {
				Log.i(TAG, "onScanComplete length=" + length);
			}
			// A length of -3 is only logged: the flag stays set and the waiter keeps waiting.
			if (length == -3) {
				Log.i(TAG, "onDecodeComplete() DECODE_STATUS_MULTI_DEC_COUNT ");
			} else {
				// Any other length ends the scan, but only a positive one stores text; for
				// example, length 5 decodes data[0..4] with the default charset.
				if (length >= 1) {
					setBarcodeData(new String(data, 0 , length));
				}
				// The flag is cleared before notifying, so a thread that reaches waitScanResult
				// later skips the wait and reads the stored barcode.
				scanning.set(false);
				notifyScanResult();
			}
		}
	}
}
