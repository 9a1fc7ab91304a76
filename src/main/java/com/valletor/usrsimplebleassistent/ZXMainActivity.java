/*
 * Screen whose only view is one button. Creation builds an RfidInitUtil from the current decrypt
 * mode and the stored or default server URL, and each tap calls startScan.
 */
package com.valletor.usrsimplebleassistent;

import android.os.Bundle;
import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.valletor.usrsimplebleassistent.Utils.PreferenceUtils;
import com.valletor.usrsimplebleassistent.Utils.RfidInitUtil;
import com.valletor.usrsimplebleassistent.cfg.DecryptMode;

/**
 * 测试主界面：手动扫描并连接探测器，连接后打开详情界面（与 RfidInitUtil.startScan 相同的流程）。
 */
public class ZXMainActivity extends Activity {
    private RfidInitUtil rfidInitUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the getPrefString call below, which otherwise returns the fallback
        // without reading storage.
        PreferenceUtils._getInstance(this);
        // Passing DecryptMode's current value keeps the mode already set, while the constructor
        // re-runs the matching Process init.
        rfidInitUtil = new RfidInitUtil(this, DecryptMode.isDecryptSoftMode,
                PreferenceUtils.getPrefString("serverurl", "http://203.0.113.10:18080"));
        Button scan = new Button(this);
        scan.setText("扫描探测器");
        scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rfidInitUtil.startScan();
            }
        });
        setContentView(scan);
    }
}
