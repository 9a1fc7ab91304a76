/*
 * Bridges a Cordova web app to the push client, ringtone, background service and settings code.
 * execute ignores the action name and dispatches on the command string in args[0], storing the
 * call's CallbackContext in a field when the answer comes later. recvMsg and recvErrorMsg answer
 * through the context stored by INITPUSH, and clickCallBack through the one stored by
 * SETCLICKLISTENER, so those commands must run first. INIT_NOTIFICATION_AGAIN and setUploadXY fill
 * static fields in NotificationAgain and MyReceiver that the service and UploadGps read. Repeated
 * results use keepCallback, so one JavaScript callback keeps receiving messages.
 */
package com.th.msgpush;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;

import com.th.peiwang.MainActivity;
import com.th.thpush.MessageListener;
import com.th.watchdog.DaemonEnv;
import com.th.watchdog.IntentWrapper;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThPushPlugin extends CordovaPlugin implements ThPushListener,Notifier.ClickListener {

	/**
	 * Kept open with keepCallback so every pushed message and error reaches the callback of the
	 * INITPUSH call.
	 */
	private CallbackContext mInitpushCallbackContext;
	private CallbackContext mLoginServerCallbackContext;
	private CallbackContext mSentMsgCallbackContext;
	private CallbackContext mClickCallbackContext;
	private CallbackContext mDisconnectCallbackContext;
	/**
	 * Replaced with a new PwApp on every execute call, whatever the command.
	 */
	private PwApp mPwApp;
	private MyRing myRing;

	@Override
	public boolean execute(String action, JSONArray args,
						   CallbackContext callbackContext) throws JSONException {

		mPwApp = new PwApp();

		myRing = MyRing.getInstance(cordova.getActivity());

		//退出应用
		if(args.getString(0).equals("EXITAPP")) {
			if(HorizonService.musicServiceIntent != null){
				cordova.getActivity().stopService(HorizonService.musicServiceIntent);
				HorizonService.musicServiceIntent = null;
			}
			MainActivity.ExitApp();
			callbackContext.success();
			System.exit(0);
		}else if (args.getString(0).equals("INITPUSH")) {// 第一次连接socket并登陆

			// INITPUSH sends no immediate result; the stored context is answered later by recvMsg
			// and recvErrorMsg.
			mInitpushCallbackContext = callbackContext;

			initPush();

		} else if (args.get(0).equals("LOGINSERVER")) {// 第二次连接服务器登陆

			mLoginServerCallbackContext = callbackContext;

			// args[1] is JSON text, not an object; optString yields "" for a missing key.
			JSONObject obj = new JSONObject(args.getString(1));

			String address = obj.optString("address");

			String username = obj.optString("username");

			loginMsgServer(address, username);

		} else if (args.get(0).equals("SENTMSG")) {//发送消息

			mSentMsgCallbackContext = callbackContext;

			JSONObject obj = new JSONObject(args.getString(1));

			String customid = obj.optString("customid");

			String message = obj.optString("message");

			String bizid = obj.optString("bizid");

			publishToCustomID(customid, message, bizid);

		} else if (args.get(0).equals("SETCLICKLISTENER")) {//监听点击消息提醒

			mClickCallbackContext = callbackContext;

			// No result is sent now; clickCallBack answers this stored context later.
			MyReceiver.setClickListener(this);

		} else if (args.get(0).equals("DISCONNECT")) {//退出长链接

			mDisconnectCallbackContext = callbackContext;

			disconnect();

		//播放铃声
		}else if(args.get(0).equals("STARTRING")) {
			try {
				myRing.startRing();
				callbackContext.success();
				// Only set after startRing and success both complete; if startRing throws, isRing
				// keeps its old value.
				NotificationAgain.isRing = "1";
			}catch(Exception e) {
				callbackContext.error("播放失败");
			}

		//停止播放铃声
		}else if(args.get(0).equals("STOPRING")) {
			try {
				// A missing args[1] throws and sends "停止失败" without stopping the ring; an empty
				// string skips the flag update but still stops it.
				String arg = args.getString(1);
				if(arg == null || arg.length() <= 0){
				}else{
					JSONObject obj = new JSONObject(args.getString(1));
					// getString throws when the key is absent, so {} ends in the error branch and
					// the ring keeps playing.
					String isRing = obj.getString("isRing");
					if(isRing != null && isRing.equals("1")){
						NotificationAgain.isRing = "1";
					}else{
						NotificationAgain.isRing = "0";
					}
				}
				myRing.stopRing();
				callbackContext.success();
			}catch(Exception e) {
				callbackContext.error("停止失败");
			}
		//登录成功，启动服务
		}else if(args.get(0).equals("INIT_NOTIFICATION_AGAIN")) {
			// This branch has no try, so bad JSON throws out of execute and no success is sent.
			JSONObject obj = new JSONObject(args.getString(1));

			NotificationAgain.HTTPURL = obj.optString("HTTPURL");
			NotificationAgain.MENUS = obj.optString("MENUS");
			NotificationAgain.USERACCOUNT = obj.optString("USERACCOUNT");
			NotificationAgain.SIMID = obj.optString("SIMID");
			NotificationAgain.BIZC_TYPE = obj.optString("BIZC_TYPE");
			// optString gives "" when a key is absent, so isRing becomes "" rather than "0".
			NotificationAgain.isRing = obj.optString("isRing");
			NotificationAgain.ISAPPOPENMERGE = obj.optString("ISAPPOPENMERGE");

			// BZMENUS is cleared before formatBZMenu runs; an absent MENUS is "", and new
			// JSONArray("") throws before the service starts.
			NotificationAgain.BZMENUS = new ArrayList<String>();
			JSONArray objs = new JSONArray(NotificationAgain.MENUS);
			NotificationAgain.formatBZMenu(objs);

			// The stop flag is cleared before starting, so the started service is not told to
			// stop.
			HorizonService.sShouldStopService = false;
			DaemonEnv.startServiceMayBind(HorizonService.class);

			NotificationAgain.resetLastTimeToZero();

			callbackContext.success();

		} else if (args.get(0).equals("LIVE_SET")) {// 设置保活

			// Success is sent as soon as whiteListMatters returns.
			IntentWrapper.whiteListMatters(cordova.getActivity(),"轨迹跟踪服务的持续运行");
			callbackContext.success();

		//设置上传坐标
		}else if(args.get(0).equals("setUploadXY")){
			try {
				String arg = args.getString(1);
				// An empty or unknown operType changes no flag but still reports success.
				if(arg == null || arg.length() <= 0){
				}else{
					JSONObject obj = new JSONObject(args.getString(1));
					String operType = obj.getString("operType");
					if("FAULTING".equals(operType)){//开始上传
						MyReceiver.isUpload = true;
					}else if("FAULTED".equals(operType)){//终止上传
						MyReceiver.isUpload = false;
					}else if("PRATOLING".equals(operType)) {//开始巡逻
						MyReceiver.isPratol = true;
					}else if("PRATOLED".equals(operType)) {//取消巡逻
						MyReceiver.isPratol = false;
					}
				}

				callbackContext.success();
			}catch(Exception e) {
				callbackContext.error("设置上传经纬度失败");
			}
		//点击省电图标
		}else if(args.get(0).equals("OPEN_POWER_SAVE")) {
			try {
				// Power mode lives in the "peiwang" preferences as "1" or "0"; commit writes
				// synchronously before success is sent.
				SharedPreferences sp = cordova.getActivity().getSharedPreferences("peiwang", Activity.MODE_PRIVATE);
				SharedPreferences.Editor edit = sp.edit();
				edit.putString("POWER_MODE", "1");
				edit.commit();
				callbackContext.success();
			}catch(Exception e) {
				callbackContext.error("设置失败0x01");
			}
		}else if(args.get(0).equals("CLOSE_POWER_SAVE")) {
			try {
				SharedPreferences sp = cordova.getActivity().getSharedPreferences("peiwang", Activity.MODE_PRIVATE);
				SharedPreferences.Editor edit = sp.edit();
				edit.putString("POWER_MODE", "0");
				edit.commit();
				callbackContext.success();
			}catch(Exception e) {
				callbackContext.error("设置失败0x00");
			}
		}else if(args.get(0).equals("GET_POWER_SAVE")) {
			try {
				SharedPreferences sp = cordova.getActivity().getSharedPreferences("peiwang", Activity.MODE_PRIVATE);
				// Returns "0" until OPEN_POWER_SAVE or CLOSE_POWER_SAVE has run once.
				String powerMode = sp.getString("POWER_MODE", "0");
				callbackContext.success(powerMode);
			}catch(Exception e) {
				callbackContext.error("获取失败");
			}
		}
		// True for every command, including unknown ones, which get no result at all.
		return true;
	}

	/**
	 * 连接登陆长链接
	 */
	private void initPush() {
		// Registers this plugin so the push client calls recvMsg and recvErrorMsg.
		mPwApp.setPushListener(this);

	}

	/**
	 * 设置服务器地址，以及登录
	 */
	private void loginMsgServer(String address, String username) {//连接服务器

		ThPush.setSocketAdress(address);
		ThPush.setUsername(username);

		try {
			// Waits 30 ms before reading isConnect; initmsg runs only when no connection exists.
			Thread.sleep(30);
			if (!ThPush.isConnect){
				PwApp.initmsg();
			}
			// Sent as soon as initmsg returns, or at once when already connected.
			mLoginServerCallbackContext.success();
		} catch (Exception e) {
			mLoginServerCallbackContext.error(e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * end service
	 */
	private void disconnect() {
		try {
			ThPush.disconnect();
			mDisconnectCallbackContext.success();
		} catch (Exception e) {
			mDisconnectCallbackContext.error(e.getMessage());
		}
	}

	/**
	 * 发送消息
	 */
	private void publishToCustomID(final String customID, final String message, final String bizid) {
		// The callbacks read mSentMsgCallbackContext when they run, so they answer whichever
		// SENTMSG call stored it last.
		ThPush.publishToCustomID(customID, message, bizid, new MessageListener() {
			@Override
			public void onSuccess(Object... args) {// 发送成功
				// new JSONArray(Object array) needs API 19, so below KITKAT a successful send gets
				// no reply.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					try {
						JSONArray j = new JSONArray(args);
						mSentMsgCallbackContext.success(String.valueOf(j));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(Object... args) {// 发送失败
				// Below KITKAT j stays null and String.valueOf(null) sends the text "null" as the
				// error.
				JSONArray j = null;
				try {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						j = new JSONArray(args);
					}
					mSentMsgCallbackContext.error(String.valueOf(j));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 接受到透传消息回调
	 */
	@Override
	public void recvMsg(Object... args) {
			//接收服务器返回的消息
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				try {
					JSONArray j = new JSONArray(args);
					// args ("a", 1) become the text ["a",1], sent with OK and the callback kept
					// open.
					PluginResult result = new PluginResult(PluginResult.Status.OK, String.valueOf(j));
					result.setKeepCallback(true);
					mInitpushCallbackContext.sendPluginResult(result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
	}

	/**
	 * 接受到错误消息回调
	 */
	@Override
	public void recvErrorMsg(Object... args) {
		JSONArray j = null;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				j = new JSONArray(args);
			}
			// As in onFailure, below KITKAT the error text is "null"; the callback stays open.
			PluginResult result = new PluginResult(PluginResult.Status.ERROR, String.valueOf(j));
			result.setKeepCallback(true);
			mInitpushCallbackContext.sendPluginResult(result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 点击状态栏通知内容回调
	 */
	@Override
	public void clickCallBack(String msgtype) {
		// msgtype is passed through unchanged as the OK message.
		PluginResult result = new PluginResult(PluginResult.Status.OK, msgtype);
		result.setKeepCallback(true);
		mClickCallbackContext.sendPluginResult(result);
	}
}
