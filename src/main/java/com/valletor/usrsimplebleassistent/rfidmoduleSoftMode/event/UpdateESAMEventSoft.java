/*
 * Carries one needUpdate string flag, "0" until setNeedUpdate replaces it, and returns it through
 * getNeedUpdate.
 */
package com.valletor.usrsimplebleassistent.rfidmoduleSoftMode.event;

public class UpdateESAMEventSoft {
    private String needUpdate="0";

    public String getNeedUpdate() {
        return needUpdate;
    }

    public void setNeedUpdate(String needUpdate) {
        this.needUpdate = needUpdate;
    }
}
