package com.peltarex.mam.Internal.vote.ydmhapi;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.peltarex.mam.Internal.sdk.OauthManager;
import com.th.peiwang.ydmhapi.YDMHEntryActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 单点登录插件：ydmhAuth [ip, oauthServer, appid, secret]，
 * 成功时回调用户信息JSON文本，失败时回调失败信息。
 */
public class MipPlugin extends CordovaPlugin {

    // 授权服务器地址 "https://" + ip + oauthServer，及接入应用的appid、secret
    public static String ip;
    public static String oauthServer;
    public static String appid;
    public static String secretString;

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Returning false reports the action as unknown to Cordova.
        if (!action.equals("ydmhAuth")) {
            return false;
        }
        // Each call overwrites the previous values. A missing argument throws JSONException before
        // any state changes.
        ip = args.getString(0);
        oauthServer = args.getString(1);
        appid = args.getString(2);
        secretString = args.getString(3);

        final OAuthListener listener = new OAuthListener() {
            @Override
            public void onAccessTokenFailed(String msg) {
                callbackContext.error(msg);
            }

            @Override
            public void onUserInfoSuccess(String userInfoJson) {
                callbackContext.success(userInfoJson);
            }

            @Override
            public void onUserInfoFailed(String msg) {
                callbackContext.error(msg);
            }
        };
        // A static setter, so a newer call replaces the listener of any earlier call that is still
        // waiting.
        YDMHEntryActivity.setOAuthListener(listener);

        OauthManager oauthManager = new OauthManager("https://" + ip + oauthServer);
        oauthManager.setAppid(appid);
        oauthManager.setSecretString(secretString);
        // 未连VPN时ydmhAuth用缓存的用户信息发MSG_WHAT_ACHIEVE_USERINFO_SUCCESS，由此handler通知插件
        oauthManager.registerHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == OauthManager.MSG_WHAT_ACHIEVE_USERINFO_SUCCESS) {
                    listener.onUserInfoSuccess((String) msg.obj);
                }
            }
        });
        // Returns true even after reporting the failure, because the action itself was recognized.
        if (!oauthManager.ydmhAuth(null, cordova.getActivity())) {
            callbackContext.error("启动授权失败");
        }
        return true;
    }
}
