/*
 * Manages one USB connection to a reader: it finds and opens the device, claims interface 0,
 * assigns endpoints by direction and starts a background thread that reads packets continuously.
 * Each packet read is scanned for a key-press frame, which is posted to the main thread and the
 * registered KeyDownCallback, and its bytes are appended to a shared byte queue.
 * sendAndReceive(bytes, isInventory) writes one padded packet and then assembles the reply from
 * that queue up to the first CR LF. init must run before openPort, and closeport stops the reader
 * thread before releasing the connection.
 */
package com.rscja.deviceapi.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.rscja.deviceapi.interfaces.KeyDownCallback;
import com.rscja.utility.StringUtility;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class USBUtil {
	private Context context;
	private UsbDeviceConnection usbConnection;
	private UsbDevice usbDevice;
	private UsbInterface usbInterface;
	private UsbManager usbManager;
	private UsbEndpoint usbEndpointIn;
	private UsbEndpoint usbEndpointOut;
	private PendingIntent mPermissionIntent;
	/**
	 * Timeout in milliseconds for each bulk write in send.
	 */
	private final int timeOut = 500;
	private KeyDownCallback keyEventCallback = null;
	private UsbReceiver usbReceiver = null;
	private String TAG = "DeviceAPI_USBUtil";
	/**
	 * Volatile because the reader thread and getQueueData both loop on it while other threads
	 * change it.
	 */
	private volatile boolean isRunning = false;
	private ReceiverData receiverDataThread = null;
	private final boolean isPassive = true;
	private final boolean isDebug = false;
	
	private final int MSG_KEYDOWN = 0;
	/**
	 * Bound to the main looper, so onKeyDown runs on the UI thread even though key frames are
	 * detected on the reader thread.
	 */
	Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_KEYDOWN:
				log("getKeyData 按下按键：keycode=" + msg.arg1);
				if (keyEventCallback != null)
					keyEventCallback.onKeyDown(msg.arg1);
				break;
			}
		};
	};

	
	public void setKeyEventCallback(KeyDownCallback keyEventCallback) {
		this.keyEventCallback = keyEventCallback;
	}

	/**
	 * Returns 0 when already connected or once opened with the reader thread started, and 1 when
	 * permission was missing and has just been requested; the receiver only logs the grant, so
	 * openPort must be called again afterwards. Returns -1 for a null device, a failed open or an
	 * unclaimable interface.
	 */
	public int openPort(UsbDevice usbDevice) {
		if (usbConnection != null) {
			log("usb已经连接.");
			return 0;
		}

		// Runs before any check, so context must already be set by init; the permission intent it
		// creates is what requestPermission needs below.
		registerReceiver(context);

		if (usbDevice == null) {
			return -1;
		}

		// USB device interface
		this.usbDevice = usbDevice;
		usbInterface = usbDevice.getInterface(0);

		if (!hasPermission(usbDevice)) {
			log("openPort 没有 USB 权限.");
			requestPermission(usbDevice);
			return 1;
		}

		usbConnection = usbManager.openDevice(usbDevice);
		
		if (usbConnection == null) {
			log("openPort usbConnection == null.");
			return -1;
		}

		// Claims with force set, detaching a kernel driver if needed; on failure the connection is
		// closed and cleared so a later openPort starts over.
		if (!usbConnection.claimInterface(usbInterface, true)) {

			usbConnection.close();
			usbConnection = null;

			log("openPort 没有找到 USB 设备接口.");
			return -1;
		}
		log("openPort 找到 USB 设备接口.");

		// Assign endpoints
		int numberEndpoints = usbInterface.getEndpointCount();

		UsbEndpoint end;
		// Any endpoint that is not IN is taken as OUT, and when several share a direction the last
		// one wins.
		for (int i = 0; i < numberEndpoints; i++) {
			end = usbInterface.getEndpoint(i);

			if (end.getDirection() == UsbConstants.USB_DIR_IN) {
				usbEndpointIn = end;
				log("openPort usbEndpointIn = " + end);
			} else {
				usbEndpointOut = end;
				log("openPort  usbEndpointOut = " + end);
			}
		}
		

		startReceiverThread();

		return 0;
	}

	/**
	 * Stops the reader thread first so it is no longer using the connection when it is closed; the
	 * receiver is unregistered even when no connection exists.
	 */
	public synchronized void closeport() {
		stopReceiverThread();
		unRegisterReceiver();

		if (this.usbConnection == null) {
			log("closeport usbConnection == null");
			return;
		}

		try {
			this.usbConnection.releaseInterface(usbInterface);
			this.usbConnection.close();
			usbConnection = null;
			usbEndpointIn = null;
			usbEndpointOut = null;
			usbInterface = null;
			log("closeport Device closed.");

		} catch (Exception e) {
			log("closeport Exception: " + e.getMessage());
		}
	}

	/**
	 * Blocking single read through UsbRequest; the returned array is always the full
	 * max-packet-size buffer, with zeros after the bytes actually received.
	 */
	public byte[] receive() {
		byte[] receiveBytes = null;
		log("receive data==================================>");
		if (this.usbConnection != null && this.usbEndpointIn != null) {
			int inMax = getInputMax();
			ByteBuffer byteBuffer = ByteBuffer.allocate(inMax);
			UsbRequest usbRequest = new UsbRequest();
			usbRequest.initialize(this.usbConnection, this.usbEndpointIn);
			usbRequest.queue(byteBuffer, inMax);
			log("receive usbConnection.requestWait()........");

			// requestWait returns whichever request completed, so only a match with this request
			// counts as a result.
			if (this.usbConnection.requestWait() == usbRequest) {
				usbRequest.close();
				receiveBytes = byteBuffer.array();
				if (receiveBytes != null) {
					getKeyData(receiveBytes);
				} else {
					log("receive null");
				}
			} else {
				log("receive null (usbConnection.requestWait() != usbRequest)");
			}
		} else {
			log("receive usbConnection==null || usbEndpointIn==null");
		}

		return receiveBytes;
	}

	/**
	 * Returns -10001 when not open, -10002 for null bytes, -10003 when bytes exceed one max
	 * packet, and otherwise the bulkTransfer result, which is the byte count or negative on
	 * failure.
	 */
	public int send(byte[] bytes) {
		log("send");
		if (this.usbConnection != null && this.usbEndpointOut != null) {
			int outMax = getOutMax();
			if (bytes == null) {
				log("send bytes==null");
				return -10002;
			}

			if (bytes.length > outMax) {
				log("send  bytes.length=" + bytes.length + "  ,outMax=" + outMax);
				return -10003;
			}

			// Pads to exactly one max-size packet with zeros; for example a 9-byte command on a
			// 64-byte endpoint is sent as 64 bytes.
			byte[] sendData = new byte[outMax];

			System.arraycopy(bytes, 0, sendData, 0, bytes.length);
			log("send data==================================>");
			log("send data="+StringUtility.bytes2HexString2(sendData, sendData.length));
			int result = this.usbConnection.bulkTransfer(this.usbEndpointOut, sendData, sendData.length, timeOut);
			log("send result=" + result);
			return result;
		} else {
			log("send usbConnection==null || usbEndpointOut==null");
			return -10001;
		}

	}
	
	private synchronized byte[] sendAndReceive(byte[] bytes){
		log("sendAndReceive");
		int result = send(bytes);
		byte[] data = null;
		if(result>0){
			SystemClock.sleep(10);
			data = receive();
			if(data!=null && data.length>0){
			}else{
				data = null;
			}
		}
		
		return data;
	}

	/**
	 * Non-inventory commands first clear the queue and frame state so the reply is not mixed with
	 * earlier bytes, while inventory calls keep what is buffered. Only a positive send result
	 * leads to waiting up to 500 ms for a CR LF frame; otherwise the result is null.
	 */
	public synchronized byte[] sendAndReceive(byte[] bytes,boolean isInventory) {
		log("sendAndReceive isInventory="+isInventory);
		if(!isInventory){
			cleanCache();
		}
		
		int result = send(bytes);
		byte[] data = null;
		if(result>0){
			data=getQueueData(500);
			log("接受返回的数据：");
			log(data);
		}
		
		return data;
	}

	private boolean hasPermission(UsbDevice usbDevice) {
		return usbManager.hasPermission(usbDevice);
	}

	private void requestPermission(UsbDevice usbDevice) {
		if (usbDevice != null) {
			if (usbManager.hasPermission(usbDevice)) {
				log("requestPermission 已经获取到权限");
			} else {
				if (mPermissionIntent != null) {
					usbManager.requestPermission(usbDevice, mPermissionIntent);
					log("requestPermission 请求USB权限");
				} else {
					log("requestPermission 请注册USB广播");
				}
			}
		}
	}

	private int getOutMax() {
		int outMax = 0;
		if (usbEndpointOut == null) {
			outMax = 0;
		} else {
			outMax = usbEndpointOut.getMaxPacketSize();
			log("usbEndpointOut   outMax=" + outMax);
		}
		return outMax;
	}

	private int getInputMax() {
		int inMax = 0;
		if (this.usbEndpointIn == null) {
			inMax = 0;
		} else {
			inMax = this.usbEndpointIn.getMaxPacketSize();
			log("usbEndpointIn   inMax=" + inMax);
		}
		return inMax;
	}

	/**
	 * Must be called before openPort and getUsbDevice, which use context and usbManager without
	 * null checks.
	 */
	public synchronized void init(Context context) {
		this.context = context;
		this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
	}

	/**
	 * A null context gives null; otherwise every attached device is listed, and the manager is
	 * created here if init has not run.
	 */
	public synchronized List<UsbDevice> getDeviceList(Context context) {
		if (context == null) {
			return null;
		}
		if (usbManager == null) {
			usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		}
		HashMap<String, UsbDevice> usbDeviceList = usbManager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = usbDeviceList.values().iterator();
		List<UsbDevice> list = new ArrayList<UsbDevice>();
		while (deviceIterator.hasNext()) {
			UsbDevice usbDevice = deviceIterator.next();
			list.add(usbDevice);
			log("getDeviceList getDeviceName=" + usbDevice.getDeviceName());
		}
		return list;
	}

	public UsbDevice getUsbDevice(int vendorId, int productId) {
		UsbDevice usbDevice = null;

		HashMap<String, UsbDevice> usbDeviceList = usbManager.getDeviceList();

		Iterator<UsbDevice> deviceIterator = usbDeviceList.values().iterator();

		while (deviceIterator.hasNext()) {

			usbDevice = deviceIterator.next();
			int ret_vid = usbDevice.getVendorId();
			int ret_pid = usbDevice.getProductId();

			if (ret_vid == (vendorId) && ret_pid == (productId)) {
				log("getUsbDevice getDeviceName= " + usbDevice.getDeviceName());
				return usbDevice;
			}
		}
		log("getUsbDevice 没有对应的设备");
		return null;
	}

	/**
	 * Each object is created at most once until unRegisterReceiver clears it; the permission
	 * intent and the filter use the same action, so permission replies reach UsbReceiver.
	 */
	private void registerReceiver(Context context) {
		if (mPermissionIntent == null) {
			mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.rscja.USB_PERMISSION"), 0);
		}

		if (usbReceiver == null) {
			usbReceiver = new UsbReceiver();
			IntentFilter filter = new IntentFilter("com.rscja.USB_PERMISSION");
			filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
			filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
			context.registerReceiver(usbReceiver, filter);
		}
	}

	/**
	 * Unregisters through the context stored by init.
	 */
	private void unRegisterReceiver() {
		mPermissionIntent = null;
		if (usbReceiver != null) {
			context.unregisterReceiver(usbReceiver);
			usbReceiver = null;
		}
	}
	
	class UsbReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			log("UsbReceiver action:" + action);

			if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				log("usb拔出");
				UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				// Only the detach of the device that was opened closes the port; other devices are
				// ignored.
				if (usbDevice != null && usbDevice.equals(USBUtil.this.usbDevice)) {
					closeport();
				}

			} else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				log("usb插入");
			} else if ("com.rscja.USB_PERMISSION".equals(action)) {
				boolean permission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
				log("usb 获取权限返回 permission= " + permission);
			}
		}
	}

	// Scans received bytes for a key frame and posts the key code to the main thread
	private void getKeyData(byte[] data) {
		if (data == null)
			return;

		final int len = data.length;
		int tempData = 0;

		final int start = 0;
		final int headF = 1;
		final int headS = 2;
		final int cmd_02_1 = 3;

		final int cmd_02 = 4;

		final int keyValue = 5;

		final int verify = 6;

		final int end_1 = 7;
		final int end_2 = 8;
		final int end = 9;
		int status = 0;

		int keycode = 0;
		int verCode = 0;
		final int keyCode2 = 11;

		// State machine over the packet: C8 8C 00 09 E6 key check 0D 0A, where A5 5A may replace
		// C8 8C and key must be 01 or 02. check must equal 00^09^E6^key, so key 01 needs 0xEE and
		// key 02 needs 0xED.
		for (int k = 0; k < len; k++) {
			tempData = data[k] & 0xFF;

			switch (status) {
			case start:// 0
				if (tempData == 0xC8) {
					status = headF;

				} else {
					status = 0;
				}
				if (status == 0) {
					if (tempData == 0xA5) {
						status = keyCode2;
					} else {
						status = 0;
					}
				}
				break;
			case headF:// 1
				if (tempData == 0x8C) {
					status = headS;
				} else {
					status = 0;
				}
				break;
			case headS:// 2
				if (tempData == 0x00) {
					status = cmd_02_1;
				} else {
					status = 0;
				}
				break;
			case cmd_02_1:// 3
				if (tempData == 0x09) {
					status = cmd_02;
				} else {
					status = 0;
				}
				break;
			case cmd_02:// 4
				if (tempData == 0xE6) {
					status = keyValue;
				} else {
					status = 0;
				}
				break;
			case keyValue:// 5
				if (tempData == 0x01 || tempData == 0x02) {
					status = verify;
				} else {
					status = 0;
				}
				keycode = data[k];
				break;

			case verify:// 6
				verCode = verCode ^ 0x00 ^ 0x09 ^ 0xE6 ^ keycode;
				if (tempData == verCode) {
					status = end_1;
				} else {
					status = 0;
				}
				break;

			case end_1:// 7
				if (tempData == 0x0D) {
					status = end_2;
				} else {
					status = 0;
				}
				break;

			case end_2:// 8
				if (tempData == 0x0A) {
					status = end;
				} else {
					status = 0;
				}
				break;

			case keyCode2:// 11
				if (tempData == 0x5A) {
					status = headS;
				} else {
					status = 0;
				}
				break;

			default:
				break;
			}

			// The first complete frame ends the scan, so at most one key press is posted per
			// packet.
			if (status == end) {
				break;
			}
		}

		if (status == end) {
			Message msg = handler.obtainMessage(MSG_KEYDOWN, keycode, -1);
			handler.sendMessage(msg);
		}
	}

	/**
	 * Clears the cache before starting so bytes left from an earlier session cannot end up in a
	 * reply.
	 */
	private void startReceiverThread() {
		log("startReceiverThread receiverDataThread=" + receiverDataThread);
		if (receiverDataThread == null) {
			cleanCache();
			isRunning = true;
			receiverDataThread = new ReceiverData();
			receiverDataThread.start();
		}
	}

	/**
	 * Clearing isRunning also ends any getQueueData call that is waiting.
	 */
	private void stopReceiverThread() {
		isRunning = false;
		if (receiverDataThread != null) {
			// The loop also ends on isRunning; each read times out after 200 ms, which bounds the
			// wait here before the connection may be closed or a new reader started.
			receiverDataThread.interrupt();
			try {
				receiverDataThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			receiverDataThread = null;
		}
	}

	/**
	 * inMax is read once when the thread starts, so the endpoints must be assigned first, as
	 * openPort does before calling startReceiverThread. Any exception is logged and the loop keeps
	 * running while isRunning holds.
	 */
	class ReceiverData extends Thread {

		@Override
		public void run() {
			final int inMax = getInputMax();

			byte[] receiveBytes = new byte[inMax];

			while (isRunning) {
				try {
					if (usbEndpointIn != null) {
						Arrays.fill(receiveBytes, (byte) 0);
						// Reads with a 200 ms timeout so the loop rechecks isRunning; bulkTransfer
						// returns a negative value on timeout, and only positive lengths are used.
						int len = usbConnection.bulkTransfer(usbEndpointIn, receiveBytes, receiveBytes.length, 200);

						if (len > 0) {
							final byte[] data = Arrays.copyOfRange(receiveBytes, 0, len);
							log(data);
							
							// Key frames are detected and then also queued, so they can appear
							// inside command replies.
							getKeyData(data);
							setQueueData(data);
						}
						Thread.sleep(2);
					} else {
						log("ReceiverData == null");
						break;
					}
				} catch (Exception ex) {
					logE("ReceiverData == ex=" + ex.toString());
				}
			}
		}
	}

	/**
	 * Byte queue capped at 10240 entries; add throws once it is full.
	 */
	private LinkedBlockingQueue<Byte> queueReceive = new LinkedBlockingQueue<Byte>(10240);

	private void setQueueData(byte[] data) {
		for (int k = 0; k < data.length; k++) {
			try {
				queueReceive.add(data[k]);
			} catch (IllegalStateException ex) {
				logE("数据满了发生异常,清空列表数据. setQueueData ex=" + ex.toString());
				queueReceive.clear();
			}
		}
	}

	private boolean isComplete = false;

	// 判断当前字节和上一个字节是否是结束标记
	private byte lastByte = 0;

	/**
	 * Bytes of the frame being assembled by getQueueData; cleared at the start of each call and by
	 * cleanCache.
	 */
	private ArrayList<Byte> frameBytes = new ArrayList<>();

	/**
	 * Polls bytes into frameBytes and returns everything up to and including the first CR LF (13,
	 * 10), leaving later bytes queued for the next call. Returns null once timeOut ms have passed
	 * or isRunning turns false.
	 */
	private byte[] getQueueData(int timeOut) {
		long startTime = System.currentTimeMillis();
		frameBytes.clear();
		while (isRunning) {
			while (!queueReceive.isEmpty()) {
				byte bData = queueReceive.poll();
				frameBytes.add(bData);

				if (lastByte == 13 && bData == 10) {
					byte[] b = new byte[frameBytes.size()];
					for (int k = 0; k < frameBytes.size(); k++) {
						b[k] = frameBytes.get(k);
					}
					return b;
				}
				lastByte = bData;

				if ((System.currentTimeMillis() - startTime) > timeOut) {
					break;
				}
			}

			if ((System.currentTimeMillis() - startTime) > timeOut) {
				break;
			}

			try {
				// Sleeps 1 ms between checks while the queue is empty, to avoid a busy spin until
				// the timeout.
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Resets the queue and frame state; sendAndReceive calls it for non-inventory commands and
	 * startReceiverThread calls it before each start.
	 */
	void cleanCache() {
		log("cleanCache()");
		frameBytes.clear();
		queueReceive.clear();
		lastByte = 0;
	}

	private void logE(String logInfo) {
		if (logInfo != null) {
			Log.e(TAG, logInfo);
		}
	}

	/**
	 * Debug logging is a no-op here; only logE writes to Logcat.
	 */
	private void log(String msg) {
	}

	private void log(byte[] hexData) {
	}
}
