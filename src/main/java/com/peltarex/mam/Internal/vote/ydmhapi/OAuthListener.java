package com.peltarex.mam.Internal.vote.ydmhapi;

/**
 * 单点登录结果的回调，由YDMHEntryActivity在主线程调用。
 */
public interface OAuthListener {

    /** 获取token信息失败 */
    void onAccessTokenFailed(String msg);

    /** 成功获取用户信息，userInfoJson为服务器返回的完整文本 */
    void onUserInfoSuccess(String userInfoJson);

    /** 用户信息获取失败 */
    void onUserInfoFailed(String msg);
}
