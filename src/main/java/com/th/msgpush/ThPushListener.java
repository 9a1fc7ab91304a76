/*
 * Callback pair for received messages and for receive failures.
 */
package com.th.msgpush;

public interface ThPushListener {

    void recvMsg(Object... objects);  //接收回调

    void recvErrorMsg(Object... objects);//接收失败回调
}
