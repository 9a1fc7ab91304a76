/*
 * Drives a secure tunnel through the ProxySocketImplFactory SDK. The constructor picks region
 * endpoints from Config.REGION; connectIscp sets up the factory and, when not connected, starts
 * worker threads that connect to the server. The factory reports back through onIscpLog, which
 * sorts messages by their text into success or failure, toasts via mHandler and tells the
 * ConnectListener. getPort then asks the factory for the local ports mapped to the app and message
 * endpoints, and a progress dialog kept in progressDialog spans these steps.
 */
package com.th.iscptools;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.evtevia.epri.iscp.ProxySocketImplFactory;
import com.evtevia.epri.iscp.ProxySocketImplFactoryCallback;
import com.th.utils.Config;
import com.th.utils.LogUtils;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class IscpTools implements ProxySocketImplFactoryCallback {

	private static final String TAG = "IscpTools";

	/**
	 * The most recently constructed instance, returned by getTools; null before the first
	 * construction.
	 */
	private static IscpTools iscpTools;
	private Activity mActivity;
	private ConnectListener mConnectListener;

	private ProxySocketImplFactory mSocketFactory;
	private ProgressDialog progressDialog;
	/**
	 * Number of IscpThread workers each connect starts; each calls connectIscpServer on its own.
	 */
	private int sslThreadNum = 2;
	private String sslIp = null;
	private String appip = null;
	private String appport = null;
	private String messageip = null;
	private String messageport = null;
	private int sslPort = -1;
	public static boolean isVPN = false;
	static {
		// Set once at class load: true for four regions, so chongqing, though it has endpoints
		// below, stays false.
		if (Config.REGION.equals("qinghai") || Config.REGION.equals("shaanxi") || Config.REGION.equals("hubei")
				|| Config.REGION.equals("heilongjiang")) {
			isVPN = true;
		}
	}

	public IscpTools(Activity activity, ConnectListener connectListener) {
		mActivity = activity;
		mConnectListener = connectListener;
		iscpTools = this;
		// For an unlisted region the endpoints stay null and sslPort -1, so getPort's parse fails
		// and it returns null.
		if (Config.REGION.equals("qinghai")) {
			sslIp = "203.0.113.1";
			appip = "192.168.0.11";
			appport = "19002";
			messageport = "19001";
			sslPort = 26000;
			// When Config.isbugger is set, this override must come before messageip copies appip,
			// so both endpoints use the same address.
			if(Config.isbugger) {
				appip = "192.168.0.17";
			}
			messageip = appip;
		} else if (Config.REGION.equals("shaanxi")) {
			sslIp = "203.0.113.2";
			appip = "203.0.113.5";
			appport = "18801";
			messageip = "203.0.113.6";
			messageport = "18803";
			sslPort = 80;
		} else if (Config.REGION.equals("hubei")) {
			sslIp = "203.0.113.3";
			appip = "172.27.6.101";
			appport = "18080";
			messageip = appip;
			messageport = "18081";
			sslPort = 20080;
		} else if (Config.REGION.equals("heilongjiang")) {
			sslIp = "203.0.113.4";
			appip = "172.16.1.241";
			appport = "8030";
			messageip = "172.16.3.135";
			messageport = "3000";
			sslPort = 6000;
		} else if (Config.REGION.equals("chongqing")) {
			sslIp = "172.18.1.170";
			sslPort = 80;
			appip = "172.18.1.170";
			appport = "17001";
			messageip = appip;
			messageport = "17003";
		}
	}

	public static IscpTools getTools() {
		return iscpTools;
	}

	public String getPort() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(mActivity);
		}
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// ProgressDialog.show builds and shows a new dialog, which replaces the field's value and
		// is the one later dismissed.
		progressDialog = ProgressDialog.show(mActivity, "提示", "正在建立本地端口连接");
		try {
			// Sleeps one second on the calling thread before querying, so the caller blocks for at
			// least that long.
			Thread.sleep(1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String result = null;
		if (mSocketFactory == null) {
			// Dismissed directly here, while the other branches post the dismiss to the UI thread.
			progressDialog.dismiss();
			result = "noconnect";
		} else {
			try {
				JSONObject object = new JSONObject();
				// Each lookup maps a remote endpoint to its local tunnel port; the result reads
				// like {"applocalport":A,"messagelocalport":M}, and any exception here leaves
				// result null.
				int applocalport = mSocketFactory.queryLocalPort(InetAddress.getByName(appip),
						Integer.parseInt(appport));
				int messagelocalport = mSocketFactory.queryLocalPort(InetAddress.getByName(messageip),
						Integer.parseInt(messageport));
				object.put("applocalport", applocalport);
				object.put("messagelocalport", messagelocalport);
				if (progressDialog != null) {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressDialog.dismiss();
						}
					});
				}
				result = object.toString();
			} catch (Exception e) {
				if (progressDialog != null) {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressDialog.dismiss();
						}
					});
				}
				e.printStackTrace();
			}
		}
		return result;
	}

	@Override
	public void onIscpLog(String message) {
		Log.d(TAG, message);
		System.err.println("IscoTools===>" + message);
		LogUtils.writeFile(message);
		// "successfully" is tested before "stopped", so a message holding both counts as success;
		// messages with neither only close the dialog.
		if (message.contains("successfully")) {
			if (progressDialog != null) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							// This sleep runs on the UI thread, keeping the dialog up one more
							// second before it is dismissed.
							Thread.sleep(1000);
						} catch (Exception e) {
							e.printStackTrace();
						}
						progressDialog.dismiss();
					}
				});
			}
			Message msg = new Message();
			// The codes 1 and 0 match the success and failure cases in mHandler.
			msg.what = 1;
			mHandler.sendMessage(msg);
			// The listener is called directly from this callback, without posting to the UI
			// thread.
			mConnectListener.success(message);
		} else if (message.contains("stopped")) {
			if (progressDialog != null) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
					}
				});
			}
			Message msg = new Message();
			msg.what = 0;
			mHandler.sendMessage(msg);
			mConnectListener.error(message);
		} else {
			if (progressDialog != null) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
					}
				});
			}
		}
	}

	@Override
	public void onIscpStop() {
		// Only logs the stop time; the listener and dialog are left untouched.
		Date now = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		String strDate = formatter.format(now);
		Log.d(TAG, strDate + " iscp background thread has stopped.");
	}

	public void connectIscp() {
		if (mSocketFactory == null) {
			// The factory is obtained and initialised once per IscpTools, with a private cache
			// directory; later calls reuse it.
			mSocketFactory = ProxySocketImplFactory.getInstance();
			mSocketFactory.init(mActivity.getDir("iscp-sdk-cache", 0), this);
		}
		// Only the not-connected state starts a connect; while connecting or connected nothing
		// happens and no dialog is shown.
		if (mSocketFactory.getStatus() == ProxySocketImplFactory.kNotConnected) {
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(mActivity);
			}
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog = ProgressDialog.show(mActivity, "提示", "正在建立安全连接");
			new ConnectIscpTask().execute(sslIp);
		} else if (mSocketFactory.getStatus() == ProxySocketImplFactory.kConnected) {
		}
	}

	public void disconnect() {
		if (mSocketFactory == null) {
			Log.d(TAG, "还没有安全连接!");
		} else if (mSocketFactory.getStatus() == ProxySocketImplFactory.kConnected) {
			Log.d(TAG, "WebViewProxyService 停止!");
			new DisconnectIscpTask().execute(sslIp);
		} else {
			Log.d(TAG, "还没有安全连接!");
		}
	}

	public String getConnectStatus() {
		String resultStr = "";
		if (mSocketFactory == null) {
			resultStr = "no create";
		} else if (mSocketFactory.getStatus() == ProxySocketImplFactory.kConnected) {
			resultStr = "connected";
		} else if (mSocketFactory.getStatus() == ProxySocketImplFactory.kNotConnected) {
			resultStr = "notconnected";
		} else if (mSocketFactory.getStatus() == ProxySocketImplFactory.kConnecting) {
			resultStr = "connecting";
		}
		// Any other status leaves the empty string.
		return resultStr;
	}

	private class ConnectIscpTask extends AsyncTask<String, Void, Integer> {
		/**
		 * The threads read the sslIp and sslPort fields; the execute argument is not used.
		 */
		protected Integer doInBackground(String... sslIpAddr) {
			Log.d(TAG, "####sslThreadnum is " + sslThreadNum);
			// Starts sslThreadNum workers and returns 0 at once; the connect outcome arrives later
			// through onIscpLog.
			for (int i = 0; i < sslThreadNum; i++) {
				new Thread(new IscpThread(mSocketFactory, sslIp, sslPort)).start();
			}
			return 0;
		}

		protected void onPostExecute(Integer ret) {

		}
	}

	private class DisconnectIscpTask extends AsyncTask<String, Void, Integer> {

		protected Integer doInBackground(String... sslIpAddr) {

			// Runs the disconnect in the background; its completion is not reported to the
			// listener.
			mSocketFactory.disconnectIscpServer();
			return 0;
		}

		protected void onPostExecute(Integer ret) {

		}
	}

	/**
	 * Created with the instance, so it uses the Looper of the thread that constructed IscpTools;
	 * it turns message codes into success or failure toasts.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				Toast.makeText(mActivity, "建立安全连接成功", Toast.LENGTH_SHORT).show();
				break;
			case 0:
				Toast.makeText(mActivity, "建立安全连接失败", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};
}
