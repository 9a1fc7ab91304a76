/*
 * Lets a tester choose debug or product mode, then enter and save a server URL. A start click
 * configures ProcessSoft and the server endpoints, then opens ZXMainActivity through a main-thread
 * Handler. Start is guarded by a two-second click debounce and a fixed expiry check. While the
 * activity is alive it is registered on the default EventBus and shows each decoded RFID result as
 * a toast. High-frequency summaries are also reposted on that bus as Strings.
 */
package com.valletor.usrsimplebleassistent;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.valletor.usrsimplebleassistent.Utils.PreferenceUtils;
import com.valletor.usrsimplebleassistent.cfg.DecryptMode;
import com.valletor.usrsimplebleassistent.rfidmodule.common.RfidDataModel;
import com.valletor.usrsimplebleassistent.rfidmodule.highfreqmodule.SuperHighFreqRfidDataModel;
import com.valletor.usrsimplebleassistent.rfidmodule.lowfreqmodule.LowFreqRfidDataModel;
import com.valletor.usrsimplebleassistent.rfidmoduleSoftMode.ProcessSoft;
import com.valletor.usrsimplebleassistent.rfidmoduleSoftMode.common.RfidDataModelSoft;
import com.valletor.usrsimplebleassistent.rfidmoduleSoftMode.common.ServerCommunicationSoft;
import com.valletor.usrsimplebleassistent.rfidmoduleSoftMode.highfreqmodule.SuperHighFreqRfidDataModelSoft;
import com.valletor.usrsimplebleassistent.rfidmoduleSoftMode.lowfreqmodule.LowFreqRfidDataModelSoft;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TestSoftActivity extends AppCompatActivity {
    /**
     * Time of the last start click in milliseconds; starting at 0 lets the first click pass the
     * two-second check.
     */
    long lastClickTime = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_soft);

        // These flags are static, so they outlast this activity and apply to any code that reads
        // them. Each creation turns debug mode on and high-frequency authentication off.
        ProcessSoft.DebugMode=true;
        ProcessSoft.HighFreqNeedAuth = false;


        EventBus.getDefault().register(this);

        // The two mode buttons only flip the shared static flag and restart nothing, so a change
        // affects only code that reads the flag afterwards.
        findViewById(R.id.debugMode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProcessSoft.DebugMode=true;
            }
        });
        findViewById(R.id.productMode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProcessSoft.DebugMode=false;
            }
        });
        initView();
    }


    private void startTest(ProcessSoft.ProcessState state){
        // A click within 2000 ms of the previous one is ignored, but lastClickTime is refreshed either way,
        // so rapid repeated clicks keep extending the block.
        if (System.currentTimeMillis() - lastClickTime > 2000) {
            ProcessSoft.init();
            DecryptMode.isDecryptSoftMode = true;
            ProcessSoft.currentState = state;

            ServerCommunicationSoft.spaceName = "http://www.evtevia.com.cn/sggis/service/gisservice";
            // The base URL comes from the field's current text, not the saved preference, so
            // unsaved edits still apply. The fixed path is appended as is, so a trailing slash in
            // the field gives a double slash.
            String url = ((EditText) findViewById(R.id.serverurl)).getText().toString();
            ServerCommunicationSoft.spaceBaseUrl = url + "/sggis/services/";
            // Navigation goes through the handler instead of starting the activity here; what 1000
            // selects its success branch.
            Message m = new Message();
            m.what = 1000;
            m.obj = "";
            handler.sendMessage(m);
        }
        lastClickTime = System.currentTimeMillis();
    }


    private void initView() {
        PreferenceUtils._getInstance(this);

        // If the returned value is null or only whitespace, the field keeps its layout text.
        String url = PreferenceUtils.getPrefString("serverurl", "http://203.0.113.10:18080");
        if (url != null && !url.trim().equalsIgnoreCase("")) {
            ((EditText) findViewById(R.id.serverurl)).setText(url);
        }
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saves whatever is typed, empty text included, with no validation; initView reads
                // it back on the next creation.
                String url = ((EditText) findViewById(R.id.serverurl)).getText().toString();
                PreferenceUtils._getInstance(TestSoftActivity.this);
                PreferenceUtils.setPrefString("serverurl", url);
            }
        });

        findViewById(R.id.zxButtonStart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the app refuses to start after a fixed expiry time
                if (System.currentTimeMillis() > 1602238299000L){
                    // The dialog cannot be dismissed by back or outside taps, and its only button
                    // closes the activity, so no test starts past the limit.
                    new AlertDialog.Builder(TestSoftActivity.this).setMessage("应用已过期，请联系相关人员").setCancelable(false).setNegativeButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            finish();
                        }
                    }).create().show();

                }else{
                    startTest(ProcessSoft.ProcessState.STATE_READ_READY);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the bus drops its reference to this destroyed
        // activity.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Built while the activity is constructed on the main thread, so the no-argument Handler uses
     * the main looper and can show toasts and start activities.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1000) {
                // msg.obj is appended to the toast; startTest sends an empty string, so the text
                // ends at the colon.
                Toast.makeText(getApplication(), "获取token成功:" + msg.obj, Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                intent.setClass(TestSoftActivity.this, ZXMainActivity.class);
                startActivity(intent);
            } else if (msg.what == 2000) {
                Toast.makeText(getApplication(), "获取token失败,token 为空.", Toast.LENGTH_SHORT).show();
            }
        }
    };


    /**
     * MAIN mode delivers on the UI thread whatever thread posted, as Toast requires. Only the two
     * handled subclasses produce output; any other model is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void scanResult(RfidDataModel rfid) {
        if (rfid instanceof SuperHighFreqRfidDataModel) {
            SuperHighFreqRfidDataModel shrfdm = (SuperHighFreqRfidDataModel) rfid;
            // The String repost reaches any String subscriber on the default bus; the toast below
            // also shows the decrypted value.
            EventBus.getDefault().post("超高频标签信息\r\n" +
                    "解析后\r\n" +
                    " 标签值:" + shrfdm.rfid + "\r\nSerial :" + shrfdm.serial + "\r\n tid:" + shrfdm.tid);

            Toast.makeText(this, "超高频标签信息\r\n " +
                    "解析后\r\n " +
                    "标签值:" + shrfdm.rfid + "\r\ntid :" + shrfdm.tid + "\r\nSerial :" + shrfdm.serial + "\r\n解密标签:" + shrfdm.decreateData, Toast.LENGTH_LONG).show();
        } else if (rfid instanceof LowFreqRfidDataModel) {
            LowFreqRfidDataModel lfrdm = (LowFreqRfidDataModel) rfid;
            Toast.makeText(this, "低频标签信息\r\n " +
                    "解析后\r\n " +
                    "标签值:" + lfrdm.EnData + "\r\nRand :" + lfrdm.Rand + "\r\nEnData1 :" + lfrdm.EnData1 + "\r\nSerial :" + lfrdm.serial + "\r\n version:" + lfrdm.version + "\r\n解密标签:" + lfrdm.decreateData, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same handling for the soft-mode models; EventBus chooses this overload by the class of the
     * posted event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void scanResult(RfidDataModelSoft rfid) {
        if (rfid instanceof SuperHighFreqRfidDataModelSoft) {
            SuperHighFreqRfidDataModelSoft shrfdm = (SuperHighFreqRfidDataModelSoft) rfid;
            EventBus.getDefault().post("超高频标签信息\r\n" +
                    "解析后\r\n" +
                    " 标签值:" + shrfdm.rfid + "\r\nSerial :" + shrfdm.serial + "\r\n tid:" + shrfdm.tid);

            Toast.makeText(this, "超高频标签信息\r\n " +
                    "解析后\r\n " +
                    "标签值:" + shrfdm.rfid + "\r\ntid :" + shrfdm.tid + "\r\nSerial :" + shrfdm.serial + "\r\n解密标签:" + shrfdm.decreateData, Toast.LENGTH_LONG).show();
        } else if (rfid instanceof LowFreqRfidDataModelSoft) {
            LowFreqRfidDataModelSoft lfrdm = (LowFreqRfidDataModelSoft) rfid;
            Toast.makeText(this, "低频标签信息\r\n " +
                    "解析后\r\n " +
                    "标签值:" + lfrdm.EnData + "\r\nRand :" + lfrdm.Rand + "\r\nEnData1 :" + lfrdm.EnData1 + "\r\nSerial :" + lfrdm.serial + "\r\n version:" + lfrdm.version + "\r\n解密标签:" + lfrdm.decreateData, Toast.LENGTH_LONG).show();
        }
    }
}
