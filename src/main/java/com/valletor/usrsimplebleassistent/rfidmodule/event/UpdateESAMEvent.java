/*
 * Event holder for a needUpdate flag string, which stays "0" until a sender sets it.
 */
package com.valletor.usrsimplebleassistent.rfidmodule.event;

public class UpdateESAMEvent {

    private String needUpdate ="0";

    public String getNeedUpdate() {
        return needUpdate;
    }

    public void setNeedUpdate(String needUpdate) {
        this.needUpdate = needUpdate;
    }
}
