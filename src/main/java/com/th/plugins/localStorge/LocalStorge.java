package com.th.plugins.localStorge;

import org.litepal.crud.LitePalSupport;

/**
 * One key/value row of LocalStorgePlugin (table LocalStorge, columns key and value).
 */
public class LocalStorge extends LitePalSupport {
    private String key;
    private String value;

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
