/*
 * Screen that talks to a connected BLE detector over a GATT service. It picks write and
 * read/notify characteristics from the application's first discovered service, sends an init
 * command 100 ms later, and turns on indication so replies arrive. Incoming bytes reach it through
 * mGattUpdateReceiver, are turned into a hex string and handed, with the write characteristic, to
 * Process or ProcessSoft depending on DecryptMode.isDecryptSoftMode. Those classes drive the
 * protocol steps and reach this activity through their static mActivity field. Results come back
 * as EventBus events on the main thread: strings become message rows, RFID data models close the
 * screen, and ESAM events change the option button and key-state label.
 */
package com.valletor.usrsimplebleassistent;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valletor.usrsimplebleassistent.BlueToothLeService.BluetoothLeService;
import com.valletor.usrsimplebleassistent.Utils.AnimateUtils;
import com.valletor.usrsimplebleassistent.Utils.Utils;
import com.valletor.usrsimplebleassistent.adapter.MessagesAdapter;
import com.valletor.usrsimplebleassistent.bean.MService;
import com.valletor.usrsimplebleassistent.bean.Message;
import com.valletor.usrsimplebleassistent.bean.Option;
import com.valletor.usrsimplebleassistent.cfg.DecryptMode;
import com.valletor.usrsimplebleassistent.rfidmodule.Process;
import com.valletor.usrsimplebleassistent.rfidmodule.common.RfidDataModel;
import com.valletor.usrsimplebleassistent.rfidmodule.event.UpdateESAMEvent;
import com.valletor.usrsimplebleassistent.rfidmodule.lowfreqmodule.ChipInfo;
import com.valletor.usrsimplebleassistent.rfidmodule.lowfreqmodule.LowFreqCmd;
import com.valletor.usrsimplebleassistent.rfidmoduleSoftMode.ProcessSoft;
import com.valletor.usrsimplebleassistent.rfidmoduleSoftMode.common.RfidDataModelSoft;
import com.valletor.usrsimplebleassistent.rfidmoduleSoftMode.event.EsamVersion;
import com.valletor.usrsimplebleassistent.rfidmoduleSoftMode.event.UpdateESAMEventSoft;
import com.valletor.usrsimplebleassistent.rfidmoduleSoftMode.lowfreqmodule.LowFreqRfidDataModelSoft;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import me.drakeet.materialdialog.MaterialDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Holds the chosen characteristics for the life of the screen. After initBlueTooth,
 * readCharacteristic, notifyCharacteristic and indicateCharacteristic are the same object, while
 * writeCharacteristic may be a different one.
 */
public class GattDetailActivityForEpgis extends MyBaseActivity {
    // 应用实例
    private ZXApplication myApplication;
    // 特征信息
    private BluetoothGattCharacteristic readCharacteristic, writeCharacteristic, notifyCharacteristic, indicateCharacteristic;
    // RecyclerView
    RecyclerView rvMsg;
    // 注意，这里使用的是v7包下的Toolbar
    private Toolbar toolbar;
    //工具栏下面的阴影
    View topShadow;
    //底部编辑栏下面阴影，直接模拟
    View bottomShadow;
    //右上角菜单
    ImageButton btnOptions;
    /**
     * Starts the chip-info check when clicked. onCreate shows it only when the application holds
     * no chip info, and the ESAM event handlers show or hide it and change its label.
     */
    Button btnOption;
    /*
        底部编辑栏的各个控件
        属性栏
        下面输入栏
        发送按钮
        整个输入栏
        整个Content
        底部
     */
    TextView tvProperties;
    EditText etWrite;
    Button btnSend;
    RelativeLayout rlWrite;
    RelativeLayout rlContent;
    RelativeLayout rlBottom;
    //筛选用View
    View filterView;
    // 是否启用调试模式
    private boolean isDebugMode;
    //lv的数据源
    private final List<Message> list = new ArrayList<>();
    /**
     * Built in onCreate around the same list instance, so rows added to list are what the adapter
     * renders.
     */
    private MessagesAdapter adapter;

    /**
     * Copied from the application only when the application already has chip info; otherwise it
     * stays null.
     */
    private ChipInfo mChipInfo = null;

    /**
     * Set only by the single-characteristic branch of initCharacteristics.
     */
    private String properties;// 特征属性

    // 选择的Option
    private Option currentOption;

    //发送的消息是否是Hex格式
    private boolean isHexSend;

    //指示Notify的特征是否已经开启
    private boolean indicateEnable;

    private StringBuffer sb = new StringBuffer();

    /**
     * Created while the activity is constructed on the main thread, so the delayed run posted by
     * initBlueTooth also executes there; onDestroy removes it if it is still pending.
     */
    Handler handler = new Handler();

    /**
     * Any String posted on the default EventBus lands here, including the warning text posted by
     * the ESAM handlers below. It hides the read prompt and appends the text as a received row.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnProcess(String result) {
        findViewById(R.id.read_rfid_please).setVisibility(View.GONE);
        Message msg = new Message(Message.MESSAGE_TYPE.RECEIVE, result);
        notifyAdapter(msg);
    }

    /**
     * Hardware-decrypt success: the screen returns result code 1000 to the activity that launched
     * it and closes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void scanResult(RfidDataModel rfid) {
        Toast.makeText(this, "RFID\u8bc6\u522b\u6210\u529f", Toast.LENGTH_SHORT).show();
        // Finish this activity.
        setResult(1000);
        finish();
    }

    /**
     * Same handling as the hardware-mode overload, for the data model produced in soft decrypt
     * mode.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void scanResult(RfidDataModelSoft rfid) {
        Toast.makeText(this, "RFID\u8bc6\u522b\u6210\u529f", Toast.LENGTH_SHORT).show();
        // Finish this activity.
        setResult(1000);
        finish();
    }

    /*
    Called in low frequency software mode of deciphering method.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeciphering(LowFreqRfidDataModelSoft rfidData) {

    }

    /**
     * Order matters: EventBus and mActivity are set before any Bluetooth traffic, and
     * initBlueTooth must run before the chip-info branch so readCharacteristic is already chosen.
     * The init command is posted with a delay, so it runs after onCreate returns and the receiver
     * is registered.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gatt_detail);
        EventBus.getDefault().register(this);
        // The process class of the current decrypt mode gets this screen as its activity.
        if (DecryptMode.isDecryptSoftMode) {
            ProcessSoft.mActivity = this;
        } else {
            Process.mActivity = this;
        }
        initView();
        myApplication = (ZXApplication) getApplication();

        // The RecyclerView needs a layout manager before it can show any row.
        LinearLayoutManager llm = new LinearLayoutManager(this);
        rvMsg.setLayoutManager(llm);

        adapter = new MessagesAdapter(this, list);
        rvMsg.setAdapter(adapter);

        //第二次onCreate就不需要开启这个动画了
        if (savedInstanceState == null) {
            // The listener removes itself first, so the entry animation starts only once, and only
            // after filterView has been measured and laid out.
            filterView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    filterView.getViewTreeObserver().removeOnPreDrawListener(this);
                    startEndAnimation();
                    return true;
                }
            });
        }
        int sdkInt = Build.VERSION.SDK_INT;
        System.out.println("sdkInt------------>" + sdkInt);
        // MTU requests exist only from API 21. A larger MTU lets longer packets pass in a single
        // read or write, and the boolean result is not used here.
        if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
            //request 512 bytes per write/read
            if (BluetoothLeService.requestMtu(512)) {

            }
        }
        // Initialize blue tooth and filter what kind.
        initBlueTooth();
        // Obtain the chip information and make a status for process of RFID.
        if (myApplication.getChipInfo() == null) {
            // No chip info yet, so the user must start the chip-info check with this button.
            btnOption.setVisibility(View.VISIBLE);
        } else {
            btnOption.setVisibility(View.GONE);
            mChipInfo = myApplication.getChipInfo();
            // Chip info already known: indication is switched on at once. readCharacteristic is
            // null if no service was found, which prepareBroadcastDataIndicate tolerates.
            prepareBroadcastDataIndicate(readCharacteristic);
        }
        // Register the broadcast receiver.
        registerReceiver(mGattUpdateReceiver, Utils.makeGattUpdateIntentFilter());
    }

    /**
     * Binds the views and the two click handlers. It must run before anything touches rvMsg,
     * filterView or the other view fields.
     */
    private void initView() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_arrow_back_white_36dp);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) toolbar.setTitleTextColor(getColor(android.R.color.white));
        else toolbar.setTitleTextColor(getResources().getColor(android.R.color.white));

        btnOptions = findViewById(R.id.btn_options);
        btnOption = findViewById(R.id.btn_option);
        rvMsg = findViewById(R.id.lv_msg);
        tvProperties = findViewById(R.id.tv_properties);
        etWrite = findViewById(R.id.et_write);
        btnSend = findViewById(R.id.btn_send);
        rlWrite = findViewById(R.id.rl_write);
        rlContent = findViewById(R.id.rl_content);
        rlBottom = findViewById(R.id.rl_bottom);
        //阴影
        bottomShadow = findViewById(R.id.view_bottom_shadow);
        topShadow = findViewById(R.id.view_top_shadow);
        // 筛选
        filterView = findViewById(R.id.view_filter);


        // Restarts the protocol at the low-frequency chip-info check and lets nextStep send the
        // first command on writeCharacteristic. Soft mode also clears the cached chipInfo so the
        // check starts fresh; hardware mode clears nothing.
        findViewById(R.id.btn_option).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DecryptMode.isDecryptSoftMode) {
                    ProcessSoft.currentState = ProcessSoft.ProcessState.STATE_CHECK_CHIPINFO_LOW;
                    ProcessSoft.chipInfo = null;
                    ProcessSoft.nextStep(writeCharacteristic);
                } else {
                    Process.currentState = Process.ProcessState.STATE_CHECK_CHIPINFO_LOW;
                    Process.nextStep(writeCharacteristic);
                }
            }
        });
        // Bound to EmulateProductKey01, which acts only when ProcessSoft.DebugMode is on.
        findViewById(R.id.btn_Product01).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EmulateProductKey01();
            }
        });
    }

    /**
     * Uses only the first service the application holds and matches property strings from
     * Utils.getPorperties with contains. When several characteristics match, the last one wins.
     * Example: characteristic A has Read and Notify and B has Write, so write becomes B and the
     * three other roles become A. One characteristic with both Write and Notify fills all four
     * roles.
     */
    private void initBlueTooth() {
        //获取服务
        List<MService> list = new ArrayList<>();
        List<MService> services = myApplication.getServices();
        list.addAll(services);
        if (list != null && list.size() > 0) {
            MService mService = list.get(0);
            BluetoothGattService service = mService.getService();
            for (int i = 0; i < service.getCharacteristics().size(); i++) {
                BluetoothGattCharacteristic eachCharacter = service.getCharacteristics().get(i);
                String characterProperty = Utils.getPorperties(this, eachCharacter);
                //获取写特征
                if (characterProperty != null && characterProperty.contains("Write"))
                    writeCharacteristic = eachCharacter;
                //获取通知和读特征
                if (characterProperty != null && (characterProperty.contains("Read") || characterProperty.contains("Notify"))) {
                    notifyCharacteristic = eachCharacter;
                    readCharacteristic = eachCharacter;
                    indicateCharacteristic = eachCharacter;
                }
            }
            System.out.println("service---------------->" + service.getUuid().toString());
            Log.i("epgis", "prepareBroadcastDataIndicate");
            // The init command goes out 100 ms later on the main thread, after onCreate has
            // finished and the receiver is registered.
            handler.postDelayed(run, 100);
        }
    }

    /**
     * Sends the four bytes of "init" through LowFreqCmd on the chosen write characteristic.
     */
    private void sendPOPCommand() {
        LowFreqCmd.sendCommand("init".getBytes(), writeCharacteristic);
    }

    /**
     * Picks characteristics from the application's single selected characteristic. A match on the
     * fixed UUID turns on debug mode and searches the application's characteristic list; any other
     * characteristic serves as read, write, notify and indicate at once.
     */
    private void initCharacteristics() {
        BluetoothGattCharacteristic characteristic = myApplication.getCharacteristic();
        if (characteristic.getUuid().toString().equals("0003cdd0-0000-1000-8000-00805f9b0131")) {
            Log.i("epgis", "GattAttributes.USR_SERVICE");
            isDebugMode = true;
            List<BluetoothGattCharacteristic> characteristics = ((ZXApplication) getApplication()).getCharacteristics();
            for (BluetoothGattCharacteristic c : characteristics) {
                String property = Utils.getPorperties(this, c);
                // Exact equality, so a property string that names more than one property matches
                // neither branch and is skipped.
                if (property.equals("Notify"))
                    notifyCharacteristic = c;
                else if (property.equals("Write"))
                    writeCharacteristic = c;
            }
        } else {
            properties = Utils.getPorperties(this, characteristic);
            notifyCharacteristic = characteristic;
            readCharacteristic = characteristic;
            writeCharacteristic = characteristic;
            indicateCharacteristic = characteristic;
        }
    }


    /**
     * Logs a "Read" send row first. The value itself arrives later as an ACTION_DATA_AVAILABLE
     * broadcast, and only if the characteristic has PROPERTY_READ.
     */
    private void readOption() {
        Message msg = new Message(Message.MESSAGE_TYPE.SEND, "Read");
        notifyAdapter(msg);
        prepareBroadcastDataRead(readCharacteristic);
    }


    /**
     * Fades the overlay to 0.6 alpha over 200 ms while its background colour moves between the two
     * colours. When the fade ends, the list, bottom bar and shadows appear, are shifted off their
     * places by 40 dp or 56 dp, and AnimateUtils slides them back to 0 with staggered timings
     * before animate2 fades the overlay out.
     */
    private void startEndAnimation() {
        filterView.setAlpha(0);
        filterView.setVisibility(View.VISIBLE);
        // A hardware layer lets the alpha animation run without redrawing the view's content each
        // frame; animate2 resets it once the overlay is hidden.
        filterView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        ObjectAnimator animator1 = ObjectAnimator.ofInt(filterView, "backgroundColor", Color.parseColor("#0277bd"), Color.parseColor("#009688"));
        animator1.setDuration(200);
        // ArgbEvaluator blends each colour channel separately; without it, ofInt would interpolate
        // the packed integers and pass through unrelated colours.
        animator1.setEvaluator(new ArgbEvaluator());
        filterView.animate().alpha(0.6f).setDuration(200).setInterpolator(new AccelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                rvMsg.setVisibility(View.VISIBLE);
                rlBottom.setVisibility(View.VISIBLE);
                topShadow.setVisibility(View.VISIBLE);
                bottomShadow.setVisibility(View.VISIBLE);
                //prepare
                tvProperties.setTranslationY(-Utils.dpToPx(40));
                topShadow.setTranslationY(-Utils.dpToPx(40));
                bottomShadow.setAlpha(0);
                rlBottom.setTranslationY(Utils.dpToPx(56));
                btnOptions.setTranslationY(Utils.dpToPx(56));
                //animate
                AnimateUtils.translationY(rlBottom, 0, 300, 200);
                AnimateUtils.alpha(bottomShadow, 0.3f, 100, 450);
                AnimateUtils.translationY(btnOptions, 0, 300, 300);
                AnimateUtils.translationY(tvProperties, 0, 300, 300);
                AnimateUtils.translationY(topShadow, 0, 300, 300);
                // The option button gets the same 56 dp start offset and the last slide-in of the
                // sequence.
                btnOption.setTranslationY(Utils.dpToPx(56));
                AnimateUtils.translationY(btnOption, 0, 300, 500);
                animate2();
            }
        }).start();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //Android 5.0及以上不需要Toolbar的动画
        } else {
            //Toolbar淡入
            toolbar.setAlpha(0);
            AnimateUtils.alpha(toolbar, 1, 200, 0);
        }
        animator1.start();
    }

    /**
     * Fades the overlay to transparent, then releases the hardware layer and sets it GONE so it no
     * longer takes layout space or touches over the list.
     */
    private void animate2() {
        filterView.animate().alpha(0).setDuration(200).setInterpolator(new AccelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                filterView.setLayerType(View.LAYER_TYPE_NONE, null);
                filterView.setVisibility(View.GONE);
            }
        }).start();
    }

    //Update the ListView with new data
    private void notifyAdapter(Message msg) {
        // The row must be in list before notifyLastItem, and getItemCount() - 1 is then the index
        // of that new row.
        list.add(msg);
        adapter.notifyLastItem();
        rvMsg.smoothScrollToPosition(adapter.getItemCount() - 1);//scroll to last msg
    }

    // Format the msg
    private String formatMsgContent(byte[] data) {
        return "" + Utils.ByteArraytoHex(data);
    }

    // Format the msg
    private String formatMsgContent(byte[] data, ZXApplication.SERVICE_TYPE type) {
        String res = "ASSCII:" + Utils.byteToASCII(data);
        switch (type) {
            case TYPE_STR:
                res += "  (ASSCII:" + Utils.byteToASCII(data) + ")";
                break;
            case TYPE_USR_DEBUG:
                res += "  (ASSCII:" + Utils.byteToASCII(data) + ")";
                break;
            case TYPE_NUMBER:
                res += "  (int:" + Utils.ByteArrToIntStr(data) + ")";
                break;
            case TYPE_OTHER:
                res += " (HEX:" + Utils.ByteArraytoHex(data) + ")";
                break;
        }
        return res;
    }

    // menu
    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        String s = etWrite.getText().toString();
        int i = item.getItemId();
        // Switches to hex input and converts what is already typed. If Utils.isAtCmd accepts the
        // text, CRLF is appended first, so "AT" becomes the four bytes 0x41 0x54 0x0D 0x0A shown
        // as hex.
        if (i == R.id.menu_hex_send) {
            isHexSend = true;
            if (!TextUtils.isEmpty(s)) {
                if (Utils.isAtCmd(s))
                    s = s + "\r\n";
                // US-ASCII is a charset every Java platform must support, so the catch branch,
                // which clears the field, only guards the checked exception.
                try {
                    etWrite.setText(Utils.ByteArraytoHex(s.getBytes("US-ASCII")));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    etWrite.setText("");
                }
            }
        } else if (i == R.id.menu_asscii_send) {
            // Leaving hex mode clears the field instead of converting hex back to text.
            isHexSend = false;
            etWrite.setText("");
        } else if (i == R.id.menu_clear_display) {
            list.clear();
            adapter.notifyDataSetChanged();
        }
        // Returns false for every item after its own handling.
        return false;
    }

    /**
     * Tests one bit of the property mask. Example: properties 0x12 (read 0x02 plus notify 0x10) &
     * PROPERTY_READ 0x02 gives 0x02, so a read is requested; properties 0x10 gives 0 and nothing
     * is sent.
     */
    void prepareBroadcastDataRead(BluetoothGattCharacteristic characteristic) {
        final int charaProp = characteristic.getProperties();
        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
            BluetoothLeService.readCharacteristic(characteristic);
        }
    }

    /**
     * With properties 0x12, 0x12 & PROPERTY_NOTIFY 0x10 is 0x10, so notification is enabled; with
     * 0x02 the result is 0 and the call is skipped.
     */
    void prepareBroadcastDataNotify(BluetoothGattCharacteristic characteristic) {
        final int charaProp = characteristic.getProperties();
        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
            BluetoothLeService.setCharacteristicNotification(characteristic, true);
        }
    }

    void stopBroadcastDataNotify(BluetoothGattCharacteristic characteristic) {
        final int charaProp = characteristic.getProperties();
        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
            BluetoothLeService.setCharacteristicNotification(characteristic, false);
        }
    }

    /**
     * Unlike the read and notify helpers, this one accepts null, because onCreate and the receiver
     * may pass a readCharacteristic that was never found. With properties 0x12, 0x12 &
     * PROPERTY_INDICATE 0x20 is 0, so nothing is sent.
     */
    void prepareBroadcastDataIndicate(BluetoothGattCharacteristic characteristic) {
        if (characteristic == null) return;
        final int charaProp = characteristic.getProperties();
        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
            BluetoothLeService.setCharacteristicIndication(characteristic, true);
        }
    }

    void stopBroadcastDataIndicate(BluetoothGattCharacteristic characteristic) {
        final int charaProp = characteristic.getProperties();
        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
            BluetoothLeService.setCharacteristicIndication(characteristic, false);
        }
    }

    // Write a data to a BLE device
    private void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] bytes) {
        // A NullPointerException from the service call is caught and printed, so a failed write
        // does not end the activity.
        try {
            BluetoothLeService.writeCharacteristicGattDb(characteristic, bytes);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Modal alert with a single OK button that only dismisses it; used for characteristic errors
     * and disconnects.
     */
    private void showDialog(String info) {
        final MaterialDialog dialog = new MaterialDialog(GattDetailActivityForEpgis.this);
        dialog.setTitle(getString(R.string.alert))
                .setMessage(info)
                .setPositiveButton(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    /**
     * Registered in onCreate with Utils.makeGattUpdateIntentFilter and unregistered in onDestroy.
     * Each action is checked in its own if, so one intent passes through every test, and only the
     * matching branch does anything.
     */
    private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle extras = intent.getExtras();
            // Payload handling needs the value and UUID extras and a chosen readCharacteristic;
            // without all of them the data is dropped.
            if ("com.valletor.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                if (extras.containsKey("com.valletor.ble.backgroundservices.EXTRA_BYTE_VALUE")
                        && extras.containsKey("com.valletor.ble.backgroundservices.EXTRA_BYTE_UUID_VALUE")
                        && myApplication != null && readCharacteristic != null) {
                    final String uuidRequired = readCharacteristic.getUuid().toString();
                    String receivedUUID = intent.getStringExtra("com.valletor.ble.backgroundservices.EXTRA_BYTE_UUID_VALUE");
                    // isDebugMode is set only by initCharacteristics. In that mode every payload
                    // is shown as a hex row whatever its UUID, and nothing goes to the protocol
                    // classes.
                    if (isDebugMode) {
                        byte[] array = intent.getByteArrayExtra("com.valletor.ble.backgroundservices.EXTRA_BYTE_VALUE");
                        Message msg = new Message(Message.MESSAGE_TYPE.RECEIVE, formatMsgContent(array));
                        notifyAdapter(msg);
                    } else if (uuidRequired.equalsIgnoreCase(receivedUUID)) {
                        // Only data from readCharacteristic, compared without case, reaches the
                        // protocol step. writeCharacteristic is passed along so the next command
                        // can be sent at once.
                        byte[] array = intent.getByteArrayExtra("com.valletor.ble.backgroundservices.EXTRA_BYTE_VALUE");
                        //需要对数据进行处理了---这里加判断，看是什么模式
                        if (DecryptMode.isDecryptSoftMode) {
                            ProcessSoft.processResponse(formatMsgContent(array), writeCharacteristic);
                        } else {
                            Process.processResponse(formatMsgContent(array), writeCharacteristic);
                        }
                    }
                }
                if (extras.containsKey("com.valletor.ble.backgroundservices.EXTRA_DESCRIPTOR_BYTE_VALUE") && extras.containsKey("com.valletor.ble.backgroundservices.EXTRA_DESCRIPTOR_BYTE_VALUE_CHARACTERISTIC_UUID")) {
                    String uuidRequired = readCharacteristic.getUuid().toString();
                    String receivedUUID = intent.getStringExtra("com.valletor.ble.backgroundservices.EXTRA_DESCRIPTOR_BYTE_VALUE_CHARACTERISTIC_UUID");
                    final byte[] data = intent.getByteArrayExtra("com.valletor.ble.backgroundservices.EXTRA_DESCRIPTOR_BYTE_VALUE");
                }
            }
            // A failed descriptor write, which is how notify or indicate is switched on, is
            // reported with a Snackbar; success shows nothing.
            if (action.equals("com.valletor.bluetooth.le.ACTION_GATT_DESCRIPTORWRITE_RESULT")) {
                if (extras.containsKey("descriptor_write_result")) {
                    int result = extras.getInt("descriptor_write_result");
                    if (result != BluetoothGatt.GATT_SUCCESS)
                        Snackbar.make(rlContent, R.string.option_fail, Snackbar.LENGTH_LONG).show();
                }
            }
            if (action.equals("com.valletor.bluetooth.le.ACTION_GATT_CHARACTERISTIC_ERROR")) {
                if (extras.containsKey("com.valletor.ble.backgroundservices.EXTRA_CHARACTERISTIC_ERROR_MESSAGE")) {
                    String err = extras.getString("com.valletor.ble.backgroundservices.EXTRA_CHARACTERISTIC_ERROR_MESSAGE");
                    System.out.println("GattDetailActivity---------------------->err:" + err);
                    showDialog(err);
                }
            }
            // Each success broadcast asks again for indication on readCharacteristic.
            if (action.equals("com.valletor.bluetooth.le.ACTION_GATT_CHARACTERISTIC_SUCCESS")) {
                System.out.println("epgis prepareBroadcastDataIndicate ACTION_GATT_CHARACTERISTIC_WRITE_SUCCESS");
                prepareBroadcastDataIndicate(readCharacteristic);
            }
            if (action.equals("android.bluetooth.device.action.BOND_STATE_CHANGED")) {
            }
            // The service connection is closed before the user is told. The screen stays open
            // until the user leaves it.
            if (action.equals("com.valletor.bluetooth.le.ACTION_GATT_DISCONNECTED")) {
                BluetoothLeService.disconnect();
                showDialog(getString(R.string.conn_disconnected));
            }
        }
    };


    /**
     * Only indication is switched off here; notification set by prepareBroadcastDataNotify is left
     * as it is.
     */
    private void stopNotifyOrIndicate() {
        //取消开启Indicate
        if (indicateCharacteristic != null) {
            stopBroadcastDataIndicate(indicateCharacteristic);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Event delivery stops first, then indication is switched off. The pending init command is
        // removed, and the process classes drop their reference to this screen last.
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        stopNotifyOrIndicate();
        unregisterReceiver(mGattUpdateReceiver);
        handler.removeCallbacks(run);
        // Cleared only when still pointing at this instance, so a newer instance that has already
        // set itself keeps its reference.
        if (ProcessSoft.mActivity == this) ProcessSoft.mActivity = null;
        if (Process.mActivity == this) Process.mActivity = null;
    }

    /*
    Found the EPGIS board need update or initialize, result in the EPGIS board semaphore.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void scanResult(UpdateESAMEvent event) {
        // Handles the hardware-mode ESAM check result and hides the read prompt first.
        findViewById(R.id.read_rfid_please).setVisibility(View.GONE);
        // A trimmed, case-insensitive "1" means the board needs initialising; any other value, or
        // a null event, hides the button and labels it as connected.
        if (event != null && event.getNeedUpdate().trim().equalsIgnoreCase("1")) {
            // This string is delivered back to OnProcess on this same screen, so the instruction
            // appears as a received row.
            EventBus.getDefault().post("探测器未初始化，请先切换到探测器“设置--》更新秘钥”界面，然后点击下方“探测器初始化”按钮对探测器进行初始化。");
            findViewById(R.id.btn_option).setVisibility(View.VISIBLE);
            ((Button) findViewById(R.id.btn_option)).setText("探测器初始化");
        } else {
            findViewById(R.id.btn_option).setVisibility(View.GONE);
            ((Button) findViewById(R.id.btn_option)).setText("已连接");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void scanResult(UpdateESAMEventSoft event) {
        // Same handling as the hardware-mode overload for the soft-mode event.
        findViewById(R.id.read_rfid_please).setVisibility(View.GONE);
        if (event != null && event.getNeedUpdate().trim().equalsIgnoreCase("1")) {
            EventBus.getDefault().post("探测器未初始化，请先切换到探测器“设置--》更新秘钥”界面，然后点击下方“探测器初始化”按钮对探测器进行初始化。");
            findViewById(R.id.btn_option).setVisibility(View.VISIBLE);
            findViewById(R.id.read_rfid_please).setVisibility(View.GONE);
            ((Button) findViewById(R.id.btn_option)).setText("探测器初始化");
        } else {
            findViewById(R.id.btn_option).setVisibility(View.GONE);
            ((Button) findViewById(R.id.btn_option)).setText("已连接");
        }
    }

    /**
     * Jumps the soft-mode steps to obtaining the ESAM public key and sends that step on
     * writeCharacteristic.
     */
    public void EmulateUpdatePublicAndPrivateKey() {
        ProcessSoft.currentState = ProcessSoft.ProcessState.STATE_LOW_FREQ_SOFT_MODE_ESAM_PUBLIC_KEY_OBTAIN_ESAM;
        ProcessSoft.nextStep(writeCharacteristic);
    }

    /*
    Get the ESAM version
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void esamVersioin(EsamVersion event) {
        // The version only changes the key-state label while ProcessSoft.DebugMode is on;
        // otherwise only the prompt is hidden.
        findViewById(R.id.read_rfid_please).setVisibility(View.GONE);
        if (ProcessSoft.DebugMode) {
            findViewById(R.id.btn_option).setVisibility(View.GONE);
            // The trimmed version is compared without case against two fixed strings, each
            // choosing its own label; any other value chooses a third label.
            if (event.getVesion().trim().equalsIgnoreCase("00000000000000000000000000")) {
                ((TextView) findViewById(R.id.btn_KeyState)).setText("当前探测器为正式秘钥");
            } else if (event.getVesion().trim().equalsIgnoreCase("01000000000101010101010100")) {
                ((TextView) findViewById(R.id.btn_KeyState)).setText("当前探测器为测试秘钥");
            } else {
                ((TextView) findViewById(R.id.btn_KeyState)).setText("秘钥未更新成功");
            }
        }
    }

    /**
     * Does the same as the option button in soft mode, but only while ProcessSoft.DebugMode is on.
     */
    public void EmulateProductKey01() {
        if (ProcessSoft.DebugMode) {
            ProcessSoft.chipInfo = null;
            ProcessSoft.currentState = ProcessSoft.ProcessState.STATE_CHECK_CHIPINFO_LOW;
            ProcessSoft.nextStep(writeCharacteristic);
        }
    }

    /**
     * Posted by initBlueTooth with a 100 ms delay and removed in onDestroy, so the init command is
     * not sent if the screen closes first.
     */
    private Runnable run = new Runnable() {
        @Override
        public void run() {
            sendPOPCommand();

        }
    };}
