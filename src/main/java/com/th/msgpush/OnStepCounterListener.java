/*
 * Callback contract for step counter state changes and for clearing the count.
 */
package com.th.msgpush;

interface OnStepCounterListener {
    /**
     * 计步数状态变化
     */
    void onChangeStepCounter();

    /**
     * 计步清空
     */
    void onStepCounterClean();
}
