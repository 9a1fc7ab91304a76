/*
 * Runs the client side of an authorization-code login. ydmhAuth either replays a cached user-info
 * reply or hands a SendAuth.Req to an IYDMHAPI; accessToken exchanges the returned auth code for
 * tokens; achieveUserInfo fetches the user-info JSON and caches it. Both network calls run on a
 * new thread of their own and report back only through Handler messages, whose what codes are the
 * MSG_WHAT constants and whose obj is a response object or the raw JSON string. The Handler sits
 * in a static field, so all instances share it, and results are dropped while none is registered.
 * Call setAppid, setSecretString and registerHandler before the calls that read those fields,
 * because each worker thread reads them when it runs.
 */
package com.peltarex.mam.Internal.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 供应云授权管理类，用于获取授权的用户信息。
 */

public class OauthManager {

    private static final String TAG = OauthManager.class.getSimpleName();

    /**
     * Base URL to which the paths /access_token and /userinfo are appended directly, so a trailing
     * slash here would give a double slash in the request URL.
     */
    private String mOauthServer;
    /**
     * Sent as app_id in the token request and passed to the factory in ydmhAuth; it stays empty
     * until setAppid is called.
     */
    private String appid = "";
    /**
     * Because this field is static, registerHandler or clearHandler on any instance changes the
     * receiver for every instance, including threads that are already running.
     */
    private static Handler mHandler;
    /**
     * Sent as the secret query parameter of the token request; it stays empty until
     * setSecretString is called.
     */
    private String secretString = "";
    /**
     * Token messages carry an OAuthResponse, user-info failures carry a BaseResponse, and
     * user-info success carries the raw JSON String.
     */
    public static final int MSG_WHAT_ACCESS_TOKEN_SUCCESS = 0X01;
    public static final int MSG_WHAT_ACCESS_TOKEN_FAILED = 0X02;
    public static final int MSG_WHAT_ACHIEVE_USERINFO_SUCCESS = 0X03;
    public static final int MSG_WHAT_ACHIEVE_USERINFO_FAILED = 0X04;

    public OauthManager(String oauthServer){
        this.mOauthServer = oauthServer;
    }

    public void registerHandler(Handler mAuthHandler) {
        this.mHandler = mAuthHandler;
    }

    /**
     * Threads that are still running finish their work after this, but their messages are skipped
     * by the null checks.
     */
    public void clearHandler() {
        this.mHandler = null;
    }


    public void setAppid(final String newAppid) {
        this.appid = newAppid;
    }


    public void setSecretString(final String newSecretString) {
        this.secretString = newSecretString;
    }


    /*通过云网盟授权申请成功返回的授权码,请求本云系统的access_token*/
    public void accessToken(final String authCode){
        // Created once per call and filled in on whichever thread finishes. Every failure path
        // overwrites resultDesc with the same fixed failure text, so the server's msg survives
        // only on success.
        final OAuthResponse response = new OAuthResponse();
        // An empty or null code fails at once on the calling thread, and no thread is started.
        if (TextUtils.isEmpty(authCode)) {
            if (mHandler != null) {
                response.resultDesc = "用户信息获取失败";
                mHandler.sendMessage(mHandler.obtainMessage(MSG_WHAT_ACCESS_TOKEN_FAILED, response));
            }
        }else {
            // Android forbids network I/O on the main thread, so each call starts its own thread
            // and returns immediately.
            new Thread() {
                @Override
                public void run() {
                    // Values are appended as given. For example, server base, appid a, secret s
                    // and code c give
                    // base/access_token?app_id=a&secret=s&auth_code=c&grant_type=authorization_code.
                    String url = new StringBuilder(mOauthServer)
                            .append("/access_token").append("?")
                            .append("app_id").append("=").append(appid).append("&")
                            .append("secret").append("=").append(secretString).append("&")
                            .append("auth_code").append("=").append(authCode).append("&")
                            .append("grant_type").append("=").append("authorization_code")
                            .toString();

                    InputStream connIn = null;
                    HttpURLConnection conn = null;
                    BufferedReader bf = null;

                    try {
                        // A null connection is reported as a token failure and ends the thread;
                        // the finally block still runs after the return.
                        conn = HttpConnectionManager.getHttpConnection(url);
                        if (conn == null) {
                            if (mHandler != null) {
                                response.resultDesc = "用户信息获取失败";
                                mHandler.sendMessage(mHandler.obtainMessage(MSG_WHAT_ACCESS_TOKEN_FAILED, response));
                            }
                            return;
                        }
                        // Both timeouts are 30 seconds, given in milliseconds. A timeout surfaces
                        // as an IOException and so becomes a failure message.
                        conn.setConnectTimeout(30 * 1000);
                        conn.setReadTimeout(30 * 1000);
                        conn.setInstanceFollowRedirects(true);

                        // getResponseCode performs the request. Any status other than 200 is
                        // treated as a failure, and the body is not read.
                        int res = conn.getResponseCode();

                        if (HttpURLConnection.HTTP_OK == res) {
                            String responseStr = "";
                            connIn = conn.getInputStream();
                            bf = new BufferedReader(new InputStreamReader(connIn, "utf-8"));
                            String str;
                            // readLine drops line breaks, so a multi-line body is joined into one
                            // line before it is parsed.
                            while ((str = bf.readLine()) != null) {
                                responseStr += str;
                            }
                            try {
                                JSONObject jsonObject = new JSONObject(responseStr);
                                // getString throws JSONException if code or msg is missing, which
                                // sends control to the failure branch.
                                final String code = jsonObject.getString("code");
                                final String desc = jsonObject.getString("msg");
                                // 存储获得code及desc
                                response.resultCode = code;
                                response.resultDesc = desc;
                                // Only code 000000 counts as success. The data object must then
                                // hold access_token, expires_in, mamid and scope, while
                                // refresh_token is optional and becomes an empty string when
                                // absent.
                                if ("000000".equals(response.resultCode)) {//成功
                                    JSONObject jo = jsonObject.getJSONObject("data");
                                    response.accessToken = jo.getString("access_token");
                                    response.expiresIn = jo.getString("expires_in");
                                    response.refreshToken = jo.optString("refresh_token");
                                    response.mamid = jo.getString("mamid");
                                    response.scope = jo.getString("scope");
                                    if (mHandler != null) {
                                        mHandler.sendMessage(mHandler.obtainMessage(MSG_WHAT_ACCESS_TOKEN_SUCCESS, response));
                                    }
                                } else if (mHandler != null) {
                                    response.resultDesc = "用户信息获取失败";
                                    mHandler.sendMessage(mHandler.obtainMessage(MSG_WHAT_ACCESS_TOKEN_FAILED, response));
                                }
                            } catch (JSONException e) {
                                // A malformed body or a missing required field ends up here as a
                                // token failure.
                                e.printStackTrace();
                                if (mHandler != null) {
                                    response.resultDesc = "用户信息获取失败";
                                    mHandler.sendMessage(mHandler.obtainMessage(MSG_WHAT_ACCESS_TOKEN_FAILED, response));
                                }
                            }
                        } else if (mHandler != null) {
                            response.resultDesc = "用户信息获取失败";
                            mHandler.sendMessage(mHandler.obtainMessage(MSG_WHAT_ACCESS_TOKEN_FAILED, response));
                        }

                    } catch (IOException e) {
                        // Connection, timeout and stream errors all produce the same failure
                        // message as a bad status.
                        e.printStackTrace();
                        if (mHandler != null) {
                            response.resultDesc = "用户信息获取失败";
                            mHandler.sendMessage(mHandler.obtainMessage(MSG_WHAT_ACCESS_TOKEN_FAILED, response));
                        }
                    } finally {
                        // Closes the reader, then the stream it wraps, then disconnects. Each step
                        // is null-checked because a failure can happen before the variable is set.
                        if (bf != null) {
                            try {
                                bf.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        if (connIn != null) {
                            try {
                                connIn.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        if (conn != null) {
                            conn.disconnect();
                        }
                    }
                }
            }.start();
        }
    }

    /*通过自己的access_token, 请求开发者需要的用户信息*/
    public void achieveUserInfo(final String accessToken, final String userId, final Context context){
        // Unlike accessToken, failures carry a plain BaseResponse and success carries the raw body
        // String, so the receiver must check what before casting obj.
        final BaseResponse response = new BaseResponse();
        // Both the token and the user id must be non-empty; otherwise a failure is posted on the
        // calling thread.
        if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(userId)) {
            if (mHandler != null) {
                response.resultDesc = "用户信息获取失败";
                mHandler.sendMessage(mHandler.obtainMessage(MSG_WHAT_ACHIEVE_USERINFO_FAILED, response));
            }
        }else {
            new Thread() {
                @Override
                public void run() {
                    // The user id is sent as the mamid parameter next to the token, e.g.
                    // base/userinfo?access_token=t&mamid=u.
                    String url = new StringBuilder(mOauthServer)
                            .append("/userinfo").append("?")
                            .append("access_token").append("=").append(accessToken).append("&")
                            .append("mamid").append("=").append(userId)
                            .toString();

                    InputStream connIn = null;
                    HttpURLConnection conn = null;
                    BufferedReader bf = null;

                    try {
                        conn = HttpConnectionManager.getHttpConnection(url);
                        if (conn == null) {
                            if (mHandler != null) {
                                response.resultDesc = "用户信息获取失败";
                                mHandler.sendMessage(mHandler.obtainMessage(MSG_WHAT_ACHIEVE_USERINFO_FAILED, response));
                            }
                            return;
                        }
                        conn.setConnectTimeout(30 * 1000);
                        conn.setReadTimeout(30 * 1000);
                        conn.setInstanceFollowRedirects(true);

                        int res = conn.getResponseCode();

                        if (HttpURLConnection.HTTP_OK == res) {
                            String responseStr = "";
                            connIn = conn.getInputStream();
                            bf = new BufferedReader(new InputStreamReader(connIn, "utf-8"));
                            String str;
                            while ((str = bf.readLine()) != null) {
                                responseStr += str;
                            }
                            try {
                                JSONObject jsonObject = new JSONObject(responseStr);
                                final String code = jsonObject.getString("code");
                                final String desc = jsonObject.getString("msg");
                                // 存储获得code及desc
                                response.resultCode = code;
                                response.resultDesc = desc;
                                if ("000000".equals(response.resultCode)) {//成功
                                    // 校验 data 字段存在
                                    jsonObject.getJSONObject("data");
                                    if (mHandler != null) {
                                        // The handler gets the whole reply text, not the parsed
                                        // data object; this is the same form ydmhAuth later
                                        // replays from storage.
                                        mHandler.sendMessage(mHandler.obtainMessage(MSG_WHAT_ACHIEVE_USERINFO_SUCCESS, responseStr));
                                    }
                                    // 将 userResponse 写到本地文件
                                    if (context!=null){
                                        // clear() wipes every other key in the userIdentity
                                        // preferences before the reply is stored, and commit
                                        // writes synchronously on this worker thread. Nothing is
                                        // stored when context is null.
                                        SharedPreferences sp = context.getSharedPreferences("userIdentity", Context.MODE_PRIVATE);
                                        sp.edit().clear().putString("userResponse", responseStr).commit();
                                    }
                                } else if (mHandler != null) {
                                    response.resultDesc = "用户信息获取失败";
                                    mHandler.sendMessage(mHandler.obtainMessage(MSG_WHAT_ACHIEVE_USERINFO_FAILED, response));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (mHandler != null) {
                                    response.resultDesc = "用户信息获取失败";
                                    mHandler.sendMessage(mHandler.obtainMessage(MSG_WHAT_ACHIEVE_USERINFO_FAILED, response));
                                }
                            }
                        } else if (mHandler != null) {
                            response.resultDesc = "用户信息获取失败";
                            mHandler.sendMessage(mHandler.obtainMessage(MSG_WHAT_ACHIEVE_USERINFO_FAILED, response));
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                        if (mHandler != null) {
                            response.resultDesc = "用户信息获取失败";
                            mHandler.sendMessage(mHandler.obtainMessage(MSG_WHAT_ACHIEVE_USERINFO_FAILED, response));
                        }
                    } finally {
                        if (bf != null) {
                            try {
                                bf.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        if (connIn != null) {
                            try {
                                connIn.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        if (conn != null) {
                            conn.disconnect();
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * 供应云【应用应单点登录】
     *
     * @param iydmhapi
     * @param context
     * @return 授权成功Boolean为true，反之为false
     */
    public boolean ydmhAuth(IYDMHAPI iydmhapi, Context context) {

        // Without a context, neither the cache nor the request can be reached, so the method
        // returns false at once.
        if (null == context) {
            return false;
        }

        //沒有打開vpn時，不回調授權，直接從sharedPreferences中獲取用戶身份信息。
        if (!checkVpnNetwork(context)) {
            // When no VPN link is reported, a cached reply from achieveUserInfo is posted as a
            // user-info success and the auth request is skipped. If nothing is cached or no
            // handler is registered, control falls through and the request is sent anyway.
            SharedPreferences sp = context.getSharedPreferences("userIdentity", Context.MODE_PRIVATE);
            String userResponseStr = sp.getString("userResponse", "");
            if (!TextUtils.isEmpty(userResponseStr) && mHandler != null) {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_WHAT_ACHIEVE_USERINFO_SUCCESS,userResponseStr));
                return true;
            }
        }
        // A null api gets a default implementation built with the current appid, so setAppid must
        // be called before this.
        if (iydmhapi == null) {
            iydmhapi = YDMHAPIFactory.createYDMHAPI(context,appid);
        }

        // Scope and state are fixed values. SendAuth.Resp reads its mState from the same bundle
        // key that this state is written under.
        final SendAuth.Req req = new SendAuth.Req();
        req.mScope = "snsapi_userinfo";
        req.mState = "ydmh_login";


        // True means only that the request was handed off. The auth code arrives later in a
        // SendAuth.Resp through handleIntent, and accessToken takes that code.
        return iydmhapi.sendReq(req);
    }

    /**
     * 查询是否链路vpn
     */
    private boolean checkVpnNetwork(Context context) {
        // Asks a content provider through ContentResolver.call with the method checkvpnnetwork;
        // the boolean of the same name in the returned Bundle is the answer.
        Bundle vbundle = new Bundle();
        final Uri CONTENT_URI_ENCRYPTVPN = Uri
                .parse("content://com.evtevia.vpn_client.provider");
        try {
            // An unknown provider authority makes call throw IllegalArgumentException, which is
            // read as no VPN link.
            vbundle = context.getContentResolver().call(CONTENT_URI_ENCRYPTVPN,
                    "checkvpnnetwork", null, vbundle);
        } catch (IllegalArgumentException e) {
            // 未安装VPN客户端（未知的provider）
            return false;
        }
        // A null reply and a missing key both count as false, because getBoolean defaults to
        // false.
        return vbundle != null && vbundle.getBoolean("checkvpnnetwork");

    }

}
