package com.elderex.webviewactivity;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * Second Cordova screen opened by WebViewplugin openApp: loads the "locationurl" extra with the
 * "title" extra as its title. Its page reaches the same plugins, so getLoginInfo gives it what the
 * main page set.
 */
public class WebviewActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));
        loadUrl(getIntent().getStringExtra("locationurl"));
    }

    @Override
    protected void loadConfig() {
        super.loadConfig();
        // 显示标题栏
        preferences.set("ShowTitle", true);
    }
}
