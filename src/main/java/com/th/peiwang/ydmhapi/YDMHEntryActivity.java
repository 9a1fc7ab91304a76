/*
 * Receives authorization results from an external OAuth app and turns them into user info for a
 * listener. onCreate builds the OauthManager against the server named in MipPlugin, registers a
 * Handler on it and passes the launch intent to the API object, which calls back onResp. A
 * successful auth code is exchanged for an access token, token success triggers the user info
 * request, and the Handler reports each final outcome to the static OAuthListener before finishing
 * the activity. The listener is static so it can be set before this activity exists and is kept
 * across instances.
 */
package com.th.peiwang.ydmhapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.peltarex.mam.Internal.sdk.BaseResponse;
import com.peltarex.mam.Internal.sdk.IYDMHAPI;
import com.peltarex.mam.Internal.sdk.IYDMHAPIEventHandler;
import com.peltarex.mam.Internal.sdk.OAuthResponse;
import com.peltarex.mam.Internal.sdk.OauthManager;
import com.peltarex.mam.Internal.sdk.SendAuth;
import com.peltarex.mam.Internal.sdk.YDMHAPIFactory;
import com.peltarex.mam.Internal.vote.ydmhapi.MipPlugin;
import com.peltarex.mam.Internal.vote.ydmhapi.OAuthListener;
import com.th.crashlog.AppManager;
import com.th.peiwang.R;

/**
 *
 * @category 接入应用权限的入口Activity
 */
public class YDMHEntryActivity extends Activity implements IYDMHAPIEventHandler{

    private static final String TAG = "YDMHEntryActivity";
    private IYDMHAPI api;
    private OauthManager mOauthManager;
    private Handler mHandler;
    /**
     * Static so it can be set before the activity launches; every outcome checks it for null, so
     * without a listener the results are simply dropped.
     */
    private static OAuthListener mOAuthListener;

    private void createHandler() {
        // Created in onCreate, so messages from OauthManager are handled on the main thread; each
        // final case finishes the activity, while token success chains into the user info request
        // and waits for its message.
        mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case OauthManager.MSG_WHAT_ACCESS_TOKEN_SUCCESS:
                        // 获取token信息的结果
                        OAuthResponse tokenSuc = (OAuthResponse) msg.obj;
                        // The token and mamid from the response are passed on with this activity
                        // as context, and the result returns as one of the two user info messages
                        // below.
                        mOauthManager.achieveUserInfo(tokenSuc.accessToken, tokenSuc.mamid,
                                YDMHEntryActivity.this);
                        break;
                    case OauthManager.MSG_WHAT_ACCESS_TOKEN_FAILED:
                        // 获取token信息的结果
                        Toast.makeText(YDMHEntryActivity.this, "获取token信息失败", Toast.LENGTH_LONG).show();
                        if (mOAuthListener != null) {
                            mOAuthListener.onAccessTokenFailed("获取token信息失败");
                        }
                        YDMHEntryActivity.this.finish();
                        break;
                    case OauthManager.MSG_WHAT_ACHIEVE_USERINFO_SUCCESS:
                        // 获取用户信息
                        //通知插件成功获取用户信息
                        if (mOAuthListener != null) {
                            mOAuthListener.onUserInfoSuccess((String) msg.obj);
                        }
                        YDMHEntryActivity.this.finish();
                        break;
                    case OauthManager.MSG_WHAT_ACHIEVE_USERINFO_FAILED:
                        // 获取用户信息
                        BaseResponse userinfoFail = (BaseResponse) msg.obj;
                        Toast.makeText(YDMHEntryActivity.this, userinfoFail.resultDesc, Toast.LENGTH_LONG).show();
                        if (mOAuthListener != null) {
                            mOAuthListener.onUserInfoFailed(userinfoFail.resultDesc);
                        }
                        YDMHEntryActivity.this.finish();
                        break;
                }
            }
        };
    }

    @Override
    public void onResp(SendAuth.Resp resp) {
        // Error codes other than these three are not handled, so the activity stays open with no
        // result.
        switch (resp.errCode) {
            case SendAuth.ErrCode.ERR_OK:
                //auth_code,获取token信息
                mOauthManager.accessToken(resp.authCode);
                break;
            case SendAuth.ErrCode.ERR_USER_CANCEL:
                // Cancel and denial finish the activity without calling the listener.
                Log.d(TAG, "取消授权");
                this.finish();
                break;
            case SendAuth.ErrCode.ERR_AUTH_DENIED:
                Log.d(TAG, "拒绝授权");
                this.finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.entry_layout);

        //将该app加入到activitylist中
        AppManager.getAppManager().addActivity(this);
        //初始化handler
        createHandler();

        boolean status = this.getSharedPreferences("pingresult",0).getBoolean("status",false);
        if (status == true) {
            mOauthManager = new OauthManager("https://"+MipPlugin.ip+MipPlugin.oauthServer);
        } else {
            mOauthManager = new OauthManager("https://"+MipPlugin.ip+MipPlugin.oauthServer);
        }

        mOauthManager.setAppid(MipPlugin.appid);
        mOauthManager.setSecretString(MipPlugin.secretString);
        mOauthManager.clearHandler();
        // The Handler must be registered before handleIntent below, since an ERR_OK response
        // starts the token request at once.
        mOauthManager.registerHandler(mHandler);

        // If no API object is created, the intent is never handled and the activity stays open
        // with no result.
        api = YDMHAPIFactory.createYDMHAPI(this, MipPlugin.appid);
        if (api != null) {
            api.handleIntent(getIntent(), this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest intent, and handling it again lets a
        // reused activity receive another authorization result.
        setIntent(intent);

        if (api != null) {
            api.handleIntent(intent, this);
        }
    }

    @Override
    protected void onDestroy() {
        //将该app从activitylist中移除
        AppManager.getAppManager().finishActivity(this);
        super.onDestroy();
    }

    /**
     * Replaces any earlier listener; passing null stops results from being reported.
     */
    public static void setOAuthListener(OAuthListener listener){
        mOAuthListener = listener;
    };


}
