/*
 * Shows a message log for a connected BLE device and runs an RFID reading flow through either the
 * Process or the ProcessSoft state machine, chosen by DecryptMode. onCreate registers with
 * EventBus, hands the chosen state machine this activity, and picks read and write characteristics
 * from the first stored service. It then schedules an "init" command after 500 ms and registers a
 * broadcast receiver. Data broadcasts from the read characteristic are turned into hex text and
 * passed to processResponse along with the write characteristic, so the machine can reply.
 * EventBus delivers log strings, the ESAM update flag, and high or low frequency result models; a
 * result model is packed into a result Intent with code 2000 and ends the activity.
 */
package com.valletor.usrsimplebleassistent;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.bluetooth.BluetoothDevice;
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

import com.valletor.usrsimplebleassistent.BlueToothLeService.BluetoothLeService;
import com.valletor.usrsimplebleassistent.Utils.AnimateUtils;
import com.valletor.usrsimplebleassistent.Utils.Utils;
import com.valletor.usrsimplebleassistent.adapter.MessagesAdapter;
import com.valletor.usrsimplebleassistent.bean.MService;
import com.valletor.usrsimplebleassistent.bean.Message;
import com.valletor.usrsimplebleassistent.bean.Option;
import com.valletor.usrsimplebleassistent.cfg.DecryptMode;
import com.valletor.usrsimplebleassistent.rfidmodule.Process;
import com.valletor.usrsimplebleassistent.rfidmodule.event.UpdateESAMEvent;
import com.valletor.usrsimplebleassistent.rfidmodule.highfreqmodule.SuperHighFreqRfidDataModel;
import com.valletor.usrsimplebleassistent.rfidmodule.lowfreqmodule.ChipInfo;
import com.valletor.usrsimplebleassistent.rfidmodule.lowfreqmodule.LowFreqCmd;
import com.valletor.usrsimplebleassistent.rfidmodule.lowfreqmodule.LowFreqRfidDataModel;
import com.valletor.usrsimplebleassistent.rfidmoduleSoftMode.ProcessSoft;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import me.drakeet.materialdialog.MaterialDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NewGattDetailActivityForEpgis extends MyBaseActivity {

    /**
     * Set by initBlueTooth to the last characteristic whose property text contains "Write"; every
     * command and every processResponse call writes through it.
     */
    private BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Last characteristic whose property text contains "Read" or "Notify"; incoming data
     * broadcasts are accepted only when their UUID matches this one's.
     */
    private BluetoothGattCharacteristic readCharacteristic;
    /**
     * initBlueTooth gives notify, read and indicate the same object, so indication is enabled and
     * later stopped on that one characteristic.
     */
    private BluetoothGattCharacteristic notifyCharacteristic;
    /**
     * The only characteristic onDestroy stops indication on, through stopNotifyOrIndicate.
     */
    private BluetoothGattCharacteristic indicateCharacteristic;
    private String properties;
    RecyclerView rvMsg;
    RelativeLayout rlWrite;
    RelativeLayout rlContent;
    RelativeLayout rlBottom;
    View bottomShadow;
    View topShadow;
    TextView tvProperties;
    EditText etWrite;
    ImageButton btnOptions;
    Button btnSend;
    Button btnOption;
    private Toolbar toolbar;
    /**
     * Coloured overlay that is animated once on first creation and then set to GONE.
     */
    View filterView;
    private ZXApplication myApplication;
    private boolean isHexSend;
    private boolean indicateEnable;
    /**
     * Backing list shared with MessagesAdapter; it is only changed on the main thread, by EventBus
     * MAIN handlers, the receiver and menu actions.
     */
    private final List<Message> list = new ArrayList<Message>();
    private MessagesAdapter adapter;
    /**
     * Set to true only by initCharacteristics; when true, the receiver logs every payload as hex
     * and feeds nothing to the state machines.
     */
    private boolean isDebugMode;
    private Option currentOption;

    /**
     * Any String posted on the default bus shows up as a received line, including the prompt that
     * scanResult posts itself; MAIN delivery lets notifyAdapter touch the views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnProcess(String result) {
        Message msg = new Message(Message.MESSAGE_TYPE.RECEIVE, result);
        notifyAdapter(msg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gatt_detail);
        // Registered before the state machines can run, so their posts reach this activity;
        // onDestroy pairs this with unregister.
        EventBus.getDefault().register(this);
        // Only one of the two static mActivity fields is set here; onDestroy clears whichever one
        // still points at this instance.
        if (DecryptMode.isDecryptSoftMode) {
            // 设置软件分析需要的activity
            ProcessSoft.mActivity = this;
        } else {
            // 设置硬件分析需要的activity
            Process.mActivity = this;
        }
        // Must run before the adapter is attached, because rvMsg and the other views are only
        // assigned in initView.
        initView();

        myApplication = (ZXApplication) getApplication();

        LinearLayoutManager llm = new LinearLayoutManager(this);
        rvMsg.setLayoutManager(llm);
        adapter = new MessagesAdapter(this, list);
        rvMsg.setAdapter(adapter);

        // On a restore the intro animation is skipped; the pre-draw listener removes itself, so it
        // fires once, after layout, when the views have sizes.
        if (savedInstanceState == null) {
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
        System.out.println("sdkInt------------>"+sdkInt);
       // A 512-byte MTU is requested on API 21 and later; the returned flag is not acted on.
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
           boolean requestMtu = BluetoothLeService.requestMtu(512);
           if (requestMtu) {
           }
       }

        // Has to come after myApplication is assigned, because it reads the stored service list
        // from it.
        initBlueTooth();

        // With chip info already stored, the button is hidden and indication is enabled straight
        // away on the read characteristic that initBlueTooth just chose; without it, the button
        // stays visible for the user.
        if (myApplication.getChipInfo() == null){
            btnOption.setVisibility(View.VISIBLE);
        }else {
            btnOption.setVisibility(View.GONE);
            mChipInfo = myApplication.getChipInfo();
            prepareBroadcastDataIndicate(readCharacteristic);
        }

        // The init runnable is posted to the main looper, so it cannot run before onCreate
        // returns; this receiver is therefore in place before any reply to that command arrives.
        registerReceiver(mGattUpdateReceiver, Utils.makeGattUpdateIntentFilter());
    }

    private void initView(){
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_arrow_back_white_36dp);

        // Context.getColor(int) exists only from API 23, so older devices go through Resources.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            toolbar.setTitleTextColor(getResources().getColor(android.R.color.white));
        }
        else
        {
            toolbar.setTitleTextColor(getColor(android.R.color.white));
        }

        btnOptions = findViewById(R.id.btn_options);
        btnOption = findViewById(R.id.btn_option);
        rvMsg = findViewById(R.id.lv_msg);
        tvProperties = findViewById(R.id.tv_properties);
        etWrite = findViewById(R.id.et_write);
        btnSend = findViewById(R.id.btn_send);
        rlWrite = findViewById(R.id.rl_write);
        rlContent = findViewById(R.id.rl_content);
        rlBottom = findViewById(R.id.rl_bottom);
        bottomShadow = findViewById(R.id.view_bottom_shadow);
        topShadow = findViewById(R.id.view_top_shadow);
        filterView = findViewById(R.id.view_filter);

        // Which branch a click takes depends on the current button label, which scanResult
        // switches between the initialization text and the connect text.
        findViewById(R.id.btn_option).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String btnText = "" + ((Button) findViewById(R.id.btn_option)).getText().toString();
                // For the initialization label the state machine is reset to
                // STATE_CHECK_CHIPINFO_LOW and stepped with the write characteristic; for any
                // other label the init command is sent again.
                if (btnText.trim().equalsIgnoreCase("探测器初始化")) {
                    if (DecryptMode.isDecryptSoftMode) {
                        // 软件分析POP流程
                        ProcessSoft.currentState = ProcessSoft.ProcessState.STATE_CHECK_CHIPINFO_LOW;
                        ProcessSoft.nextStep(writeCharacteristic);
                    } else {
                        // 硬件分析POP流程
                        Process.currentState = Process.ProcessState.STATE_CHECK_CHIPINFO_LOW;
                        Process.nextStep(writeCharacteristic);
                    }
                    Log.i("epgis","探测器初始化");
                }else{
                    sendPOPCommand();
                    Log.i("epgis","连接");
                }
            }
        });
    }

    /**
     * Only the first stored service is inspected, and later matches overwrite earlier ones.
     * Example: A is "Read, Notify" and B is "Write", so write is B and read, notify and indicate
     * are A. A single characteristic holding both properties fills every role.
     */
    private void initBlueTooth(){

        List<MService> list = new ArrayList<>();
        List<MService> services = myApplication.getServices();
        list.addAll(services);
        // If the service list is empty, no characteristic is assigned and the init command is
        // never scheduled.
        if (list != null && list.size() > 0){
            MService mService = list.get(0);

            BluetoothGattService service = mService.getService();
            for (int i = 0; i < service.getCharacteristics().size(); i++) {

                BluetoothGattCharacteristic eachCharacter = service.getCharacteristics().get(i);
                String characterProperty = Utils.getPorperties(this, eachCharacter);
                if (characterProperty != null && characterProperty.contains("Write")) {

                    writeCharacteristic = eachCharacter;
                }
                if (characterProperty != null && (characterProperty.contains("Read") || characterProperty.contains("Notify"))){
                    notifyCharacteristic = eachCharacter;
                    readCharacteristic = eachCharacter;
                    indicateCharacteristic = eachCharacter;
                }

            }

            System.out.println("service---------------->"+service.getUuid().toString());
            Log.i("epgis","prepareBroadcastDataIndicate");

            // The init command goes out 500 ms later on the main thread, through the run field.
            handler.postDelayed(run,500);
        }
    }
    private void sendPOPCommand() {
        // The platform default charset turns "init" into four bytes, 0x69 0x6E 0x69 0x74, because
        // all four letters are ASCII.
        LowFreqCmd.sendCommand("init".getBytes(), writeCharacteristic);
    }
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread, so run executes there.
     */
    Handler handler = new Handler();
    private Runnable run = new Runnable() {
        @Override
        public void run() {
            sendPOPCommand();
        }
    };


    /**
     * When the stored characteristic has that fixed UUID, debug mode is switched on and the roles
     * come from an exact "Notify" or "Write" property match, unlike the contains tests in
     * initBlueTooth. Any other characteristic fills all four roles by itself.
     */
    private void initCharacteristics(){
        BluetoothGattCharacteristic characteristic = myApplication.getCharacteristic();
        if (characteristic.getUuid().toString().equals("0003cdd0-0000-1000-8000-00805f9b0131")){
            Log.i("epgis","GattAttributes.USR_SERVICE");
            isDebugMode = true;

            List<BluetoothGattCharacteristic> characteristics = ((ZXApplication)getApplication()).getCharacteristics();
            for (BluetoothGattCharacteristic c : characteristics) {
                String property = Utils.getPorperties(this,c);

                if (property.equals("Notify")){
                    notifyCharacteristic = c;
                }else if(property.equals("Write")){
                    writeCharacteristic = c;
                }
            }


        }else {
            properties = Utils.getPorperties(this,characteristic);
            notifyCharacteristic = characteristic;
            readCharacteristic = characteristic;
            writeCharacteristic = characteristic;
            indicateCharacteristic = characteristic;
        }
    }





    /**
     * Adds a "Read" send entry to the log, then asks for a read only if the characteristic has the
     * READ bit.
     */
    private void readOption(){
        Message msg = new Message(Message.MESSAGE_TYPE.SEND, "Read");
        notifyAdapter(msg);
        prepareBroadcastDataRead(readCharacteristic);
    }
    /**
     * Over 200 ms the overlay fades to 0.6 alpha while its background colour moves between two
     * colours. At the end the content is revealed, the bars slide in from their offsets on
     * staggered timings, and animate2 then fades the overlay out.
     */
    private void startEndAnimation() {
        filterView.setAlpha(0f);
        filterView.setVisibility(View.VISIBLE);
        // A hardware layer is used while the alpha animates; animate2 sets it back to
        // LAYER_TYPE_NONE when it finishes.
        filterView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // An int animator needs ArgbEvaluator so each colour channel is blended on its own, rather
        // than the packed int being interpolated as one number.
        ObjectAnimator animator1 = ObjectAnimator.ofInt(filterView, "backgroundColor", Color.parseColor("#0277bd"), Color.parseColor("#009688"));
        animator1.setDuration(200);
        animator1.setEvaluator(new ArgbEvaluator());

        filterView.animate()
                .alpha(0.6f)
                .setDuration(200)
                .setInterpolator(new AccelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        rvMsg.setVisibility(View.VISIBLE);
                        rlBottom.setVisibility(View.VISIBLE);
                        topShadow.setVisibility(View.VISIBLE);
                        bottomShadow.setVisibility(View.VISIBLE);
                        // Start positions: the header pieces sit 40dp above their final place, and
                        // the bottom bar and buttons sit 56dp below it; each is then animated back
                        // to 0.
                        tvProperties.setTranslationY(-Utils.dpToPx(40));
                        topShadow.setTranslationY(-Utils.dpToPx(40));

                        bottomShadow.setAlpha(0f);
                        rlBottom.setTranslationY(Utils.dpToPx(56));
                        btnOptions.setTranslationY(Utils.dpToPx(56));
                        AnimateUtils.translationY(rlBottom, 0, 300, 200);
                        AnimateUtils.alpha(bottomShadow, 0.3f, 100, 450);
                        AnimateUtils.translationY(btnOptions,0,300,300);
                        AnimateUtils.translationY(tvProperties, 0, 300, 300);
                        AnimateUtils.translationY(topShadow, 0, 300, 300);
                        btnOption.setTranslationY(Utils.dpToPx(56));
                        AnimateUtils.translationY(btnOption,0,300,500);
                        animate2();
                    }
                })
                .start();
        // On API levels below 21 the toolbar also fades in from transparent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setAlpha(0);
            AnimateUtils.alpha(toolbar, 1f, 200, 0);
        }
        animator1.start();
    }
    /**
     * animate() hands back the same ViewPropertyAnimator that startEndAnimation used, and
     * setListener here replaces the earlier listener; without that, this fade's end would set off
     * the reveal sequence again.
     */
    private void animate2(){
        filterView.animate()
                .alpha(0f)
                .setDuration(200)
                .setInterpolator(new AccelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        filterView.setLayerType(View.LAYER_TYPE_NONE, null);
                        filterView.setVisibility(View.GONE);
                    }
                })
                .start();
    }
    /**
     * Appends the message, refreshes only the last row, and scrolls to index size minus one; with
     * a single message that is index 0.
     */
    private void notifyAdapter(Message msg) {
        list.add(msg);
        adapter.notifyLastItem();
        rvMsg.smoothScrollToPosition(adapter.getItemCount() - 1);
    }

    /**
     * Gives the whole payload as hex text; the receiver uses it for both the debug log and the
     * state-machine input.
     */
    private String formatMsgContent(byte[] data) {
        return "" + Utils.ByteArraytoHex(data);
    }

    private StringBuffer sb = new StringBuffer();
    /**
     * Always starts with the ASCII rendering, then adds a suffix chosen by type. Example:
     * TYPE_NUMBER gives "ASSCII:<ascii>  (int:<value>)", while TYPE_OTHER adds the hex instead.
     */
    private String formatMsgContent(byte[] data, ZXApplication.SERVICE_TYPE type) {
        String res = "ASSCII:"+ Utils.byteToASCII(data);
        switch (type) {
            case TYPE_STR:
                res += ("  (ASSCII:" + Utils.byteToASCII(data) + ")");
                break;
            case TYPE_USR_DEBUG:

                res += ("  (ASSCII:" + Utils.byteToASCII(data) + ")");
                break;
            case TYPE_NUMBER:
                res += ("  (int:" + Utils.ByteArrToIntStr(data) + ")");
                break;
            case TYPE_OTHER:
                res += (" (HEX:" + Utils.ByteArraytoHex(data) + ")");
                break;
        }
        return res;
    }


    /**
     * Hex send turns the current text into the hex of its US-ASCII bytes, first adding CRLF when
     * Utils.isAtCmd accepts it. Example: "AT" becomes the bytes 0x41 0x54 0x0D 0x0A. ASCII send
     * empties the field, and clear display empties the log. The method always returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        super.onOptionsItemSelected(item);
        String text = etWrite.getText().toString();
        int i = item.getItemId();
        if (i == R.id.menu_hex_send) {
            isHexSend = true;
            if (!TextUtils.isEmpty(text)) {
                if (Utils.isAtCmd(text)) {
                    text = text + "\r\n";
                }
                try {
                    // Every Java platform must support US-ASCII, so the catch branch that empties
                    // the field is not expected to run.
                    etWrite.setText(Utils.ByteArraytoHex(text.getBytes("US-ASCII")));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    etWrite.setText("");

                }
            }
        } else if (i == R.id.menu_asscii_send) {
            isHexSend = false;
            etWrite.setText("");

        } else if (i == R.id.menu_clear_display) {
            list.clear();

            // A full refresh is needed because every row was removed, not just the last one.
            adapter.notifyDataSetChanged();
        }
        return false;
    }


    void prepareBroadcastDataRead(BluetoothGattCharacteristic characteristic) {
        final int charaProp = characteristic.getProperties();
        // Bit test on the properties mask. Example: 0x12, which is READ 0x02 plus NOTIFY 0x10,
        // gives 0x12 & 0x02 = 2, so the read is issued.
        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
            BluetoothLeService.readCharacteristic(characteristic);
        }
    }
    void prepareBroadcastDataNotify(
            BluetoothGattCharacteristic characteristic) {
        final int charaProp = characteristic.getProperties();

        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
            BluetoothLeService.setCharacteristicNotification(characteristic,
                    true);
        }
    }
    void stopBroadcastDataNotify(
            BluetoothGattCharacteristic characteristic) {
        final int charaProp = characteristic.getProperties();

        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
            BluetoothLeService.setCharacteristicNotification(characteristic,
                    false);
        }
    }
    /**
     * A null characteristic is ignored. Unlike stopBroadcastDataIndicate, there is no INDICATE bit
     * test here, so any non-null characteristic is passed on to the service.
     */
    void prepareBroadcastDataIndicate(
            BluetoothGattCharacteristic characteristic) {
        if (characteristic == null) {
            return;
        }
        final int charaProp = characteristic.getProperties();
        BluetoothLeService.setCharacteristicIndication(characteristic,
                true);
    }
    void stopBroadcastDataIndicate(
            BluetoothGattCharacteristic characteristic) {
        final int charaProp = characteristic.getProperties();

        // Indication is only turned off when the INDICATE bit (0x20) is set in the properties
        // mask.
        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
            BluetoothLeService.setCharacteristicIndication(characteristic,
                    false);
        }
    }

    /**
     * A NullPointerException thrown from the service write is caught and printed, so it does not
     * crash the activity.
     */
    private void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] bytes) {
        try {
            BluetoothLeService.writeCharacteristicGattDb(characteristic,bytes);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void showDialog(String info){
        final MaterialDialog dialog = new MaterialDialog(this);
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
     * Each action is checked in its own if, so a single intent is matched against every branch; it
     * runs on the main thread because no handler is given at registration.
     */
    private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Bundle extras = intent.getExtras();
            if ("com.valletor.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                // Both the value extra and the UUID extra must be present before the payload is
                // looked at.
                if (extras
                        .containsKey("com.valletor.ble.backgroundservices.EXTRA_BYTE_VALUE")
                        && extras
                        .containsKey("com.valletor.ble.backgroundservices.EXTRA_BYTE_UUID_VALUE")
                        ) {

                    if ( myApplication != null && readCharacteristic != null) {
                        BluetoothGattCharacteristic requiredCharacteristic = readCharacteristic;
                        String uuidRequired = requiredCharacteristic.getUuid()
                                .toString();
                        String receivedUUID = intent
                                .getStringExtra("com.valletor.ble.backgroundservices.EXTRA_BYTE_UUID_VALUE");

                        // Debug mode logs every payload whatever its UUID and does not feed the
                        // state machines.
                        if (isDebugMode) {
                            byte[] array = intent
                                    .getByteArrayExtra("com.valletor.ble.backgroundservices.EXTRA_BYTE_VALUE");


                            Message msg = new Message(Message.MESSAGE_TYPE.RECEIVE, formatMsgContent(array));
                            notifyAdapter(msg);


                        } else if (uuidRequired.equalsIgnoreCase(receivedUUID)) {
                            byte[] array = intent
                                    .getByteArrayExtra("com.valletor.ble.backgroundservices.EXTRA_BYTE_VALUE");
                            if (DecryptMode.isDecryptSoftMode) {
                                // 软件分析
                                ProcessSoft.processResponse(formatMsgContent(array), writeCharacteristic);
                            } else {

                                Process.processResponse(formatMsgContent(array), writeCharacteristic);
                            }

                        }
                    }
                }

                if (extras.containsKey("com.valletor.ble.backgroundservices.EXTRA_DESCRIPTOR_BYTE_VALUE")
                        && extras
                        .containsKey("com.valletor.ble.backgroundservices.EXTRA_DESCRIPTOR_BYTE_VALUE_CHARACTERISTIC_UUID")) {
                    BluetoothGattCharacteristic requiredCharacteristic = readCharacteristic;
                    String uuidRequired = requiredCharacteristic.getUuid()
                            .toString();
                    String receivedUUID = intent
                            .getStringExtra("com.valletor.ble.backgroundservices.EXTRA_DESCRIPTOR_BYTE_VALUE_CHARACTERISTIC_UUID");
                    byte[] array = intent
                            .getByteArrayExtra("com.valletor.ble.backgroundservices.EXTRA_DESCRIPTOR_BYTE_VALUE");

                }
            }
            // A descriptor write with a status other than GATT_SUCCESS brings up a failure
            // snackbar; success is not shown.
            if (action
                    .equals("com.valletor.bluetooth.le.ACTION_GATT_DESCRIPTORWRITE_RESULT")) {
                if (extras
                        .containsKey("descriptor_write_result")) {
                    int status = extras
                            .getInt("descriptor_write_result");

                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        Snackbar.make(rlContent, R.string.option_fail, Snackbar.LENGTH_LONG).show();
                    }

                }

            }
            // The characteristic error message that came in the broadcast is shown to the user in
            // an alert dialog.
            if (action
                    .equals("com.valletor.bluetooth.le.ACTION_GATT_CHARACTERISTIC_ERROR")) {
                if (extras
                        .containsKey("com.valletor.ble.backgroundservices.EXTRA_CHARACTERISTIC_ERROR_MESSAGE")) {
                    String err = extras
                            .getString("com.valletor.ble.backgroundservices.EXTRA_CHARACTERISTIC_ERROR_MESSAGE");
                    System.out.println("GattDetailActivity---------------------->err:"+err);
                    showDialog(err);
                }
            }
            // Each success broadcast asks again for indication on the read characteristic; when
            // onCreate skipped this because no chip info was stored, this is the path that turns
            // it on.
            if (action
                    .equals("com.valletor.bluetooth.le.ACTION_GATT_CHARACTERISTIC_SUCCESS")) {
                System.out.println("epgis prepareBroadcastDataIndicate ACTION_GATT_CHARACTERISTIC_WRITE_SUCCESS");
                prepareBroadcastDataIndicate(readCharacteristic);
            }
            if (action
                    .equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {

            }
            // On disconnect the service connection is closed and the user is told in a dialog.
            if (action
                    .equals("com.valletor.bluetooth.le.ACTION_GATT_DISCONNECTED")) {
                BluetoothLeService.disconnect();
                showDialog(getString(R.string.conn_disconnected));
            }

        }
    };





    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Bus and receiver are unregistered before the static references are cleared. A reference is
     * cleared only if it still points at this instance, so one set by a newer instance stays in
     * place.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        stopNotifyOrIndicate();
        unregisterReceiver(mGattUpdateReceiver);
        if (ProcessSoft.mActivity == this) {
            ProcessSoft.mActivity = null;
        }
        if (Process.mActivity == this) {
            Process.mActivity = null;
        }
    }

    private void stopNotifyOrIndicate() {
        if (indicateCharacteristic != null) {
            stopBroadcastDataIndicate(indicateCharacteristic);
        }
    }

    /**
     * Copied from the application in onCreate when chip info is already stored there.
     */
    private ChipInfo mChipInfo = null;


    /**
     * A need-update value of "1", after trimming and ignoring case, posts a prompt that OnProcess
     * logs and shows the button with the initialization label. Any other value hides the button
     * and gives it the connect label, which sets the path a later click takes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void scanResult(UpdateESAMEvent event) {

        if (event != null && event.getNeedUpdate().trim().equalsIgnoreCase("1")) {
            EventBus.getDefault().post("探测器未初始化，请先切换到探测器“设置--》更新秘钥”界面，然后点击下方“探测器初始化”按钮对探测器进行初始化。");
            findViewById(R.id.btn_option).setVisibility(View.VISIBLE);
            ((Button) findViewById(R.id.btn_option)).setText("探测器初始化");
        }else {
            findViewById(R.id.btn_option).setVisibility(View.GONE);
            ((Button) findViewById(R.id.btn_option)).setText("连接");
        }
    }


    /**
     * Strips a leading "3000" from the event's own rfid field, so "30001234" becomes "1234". It
     * then returns the high-frequency fields, plus the sbid taken from the launching intent, with
     * result code 2000 and finishes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void highResult(SuperHighFreqRfidDataModel lastSuperHighFreqRfidDataModel) {

        if (lastSuperHighFreqRfidDataModel != null) {
            if (lastSuperHighFreqRfidDataModel.rfid.startsWith("3000")) {
                lastSuperHighFreqRfidDataModel.rfid = lastSuperHighFreqRfidDataModel.rfid.substring(4, lastSuperHighFreqRfidDataModel.rfid.length());
            }
            Intent intent = new Intent();
            intent.putExtra("isHigh", true);
            intent.putExtra("rfid", lastSuperHighFreqRfidDataModel.rfid);
            intent.putExtra("serial", lastSuperHighFreqRfidDataModel.serial);
            intent.putExtra("tid", lastSuperHighFreqRfidDataModel.tid);
            intent.putExtra("version", lastSuperHighFreqRfidDataModel.version);

            intent.putExtra("sbid", getIntent().getStringExtra("sbid"));
            setResult(2000, intent);
            finish();
        }
    }

    /**
     * Low-frequency results travel with isHigh false, and the rfid extra carries decreateData; the
     * result code 2000 and the sbid pass-through match highResult.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void lowResult(LowFreqRfidDataModel lr) {
        if (lr != null) {

            Intent intent = new Intent();
            intent.putExtra("isHigh", false);
            intent.putExtra("EnData", lr.EnData);
            intent.putExtra("rfid", lr.decreateData);
            intent.putExtra("Rand", lr.Rand);
            intent.putExtra("EnData1", lr.EnData1);
            intent.putExtra("serial", lr.serial);
            intent.putExtra("version", lr.version);
            intent.putExtra("sbid", getIntent().getStringExtra("sbid"));


            setResult(2000, intent);
            finish();
        }
    }
}
