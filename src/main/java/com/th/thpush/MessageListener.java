/*
 * Success and failure callbacks, each taking any number of arguments.
 */
package com.th.thpush;

/**
 * 推送回调：服务端应答、推送消息都经由此接口返回，参数为 socket 事件的原始参数。
 */
public interface MessageListener {

    void onSuccess(Object... objects);

    void onFailure(Object... objects);
}
