/*
 * Base activity that inflates menu_gatt_detail into the options menu of each subclass.
 */
package com.valletor.usrsimplebleassistent;

import android.support.v7.app.AppCompatActivity;
import android.view.Menu;

/**
 * 详情界面的基类：AppCompat 主题下的 Activity，提供右上角菜单（Hex 发送、ASCII 发送、清屏）。
 */
public class MyBaseActivity extends AppCompatActivity {

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_gatt_detail, menu);
        // Returning true lets the menu be shown.
        return true;
    }
}
