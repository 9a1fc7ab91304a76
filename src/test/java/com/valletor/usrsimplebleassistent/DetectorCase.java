package com.valletor.usrsimplebleassistent;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.valletor.usrsimplebleassistent.Utils.Utils;
import com.valletor.usrsimplebleassistent.cfg.DecryptMode;
import com.valletor.usrsimplebleassistent.rfidmodule.Process;
import com.valletor.usrsimplebleassistent.rfidmoduleSoftMode.ProcessSoft;
import com.valletor.usrsimplebleassistent.rfidmoduleSoftMode.common.RfidCommonSoft;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import sggis.DecodeServiceServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The detector tests' setting: the DecodeService stand-in on 127.0.0.1 behind the "serverurl" setting, and the BLE
 * detector played through Robolectric's Bluetooth shadows: it answers the app's LE scan, offers its service (fff1
 * read/notify/indicate, fff2 write), sends frames as notifications and records the frames the app writes (the
 * chunks of one write joined; writes are 1 s apart). Screens open as the app opens them (RfidInitUtil.startScan).
 */
public abstract class DetectorCase {
    static final String SERIAL = "1122334455667788";
    static final String PK = "01000000000101010101010100";
    static final String ZK = "00000000000000000000000000";

    DecodeServiceServer server;
    BluetoothDevice device;
    BluetoothGatt gatt;
    private BluetoothAdapter adapter;
    private BluetoothGattCharacteristic notifyChar;
    private BluetoothGattCallback appCallback;
    private final List<String> writes = new ArrayList<>();
    private long lastWrite;
    final List<ActivityController<?>> controllers = new ArrayList<>();
    /** Every text the app posts on its event bus (the screens list them). */
    final List<String> posted = Collections.synchronizedList(new ArrayList<String>());

    @Subscribe
    public void onPosted(String text) {
        posted.add(text);
    }

    @Before
    public void setUpDetector() throws Exception {
        server = new DecodeServiceServer(0);
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("serverurl", server.baseUrl()).commit();
        ProcessSoft.DebugMode = false;
        ProcessSoft.chipInfo = null;
        Process.chipInfo = null;
        Process.mHighChipInfo = null;
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ZXConfig.BlueToothMacSGC);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDownDetector() {
        for (ActivityController<?> c : controllers) {
            c.pause().stop().destroy();
        }
        EventBus.getDefault().unregister(this);
        server.stop();
    }

    /** A detector frame: the hex given (from the leading 55) and its LRC, NOT(XOR of every byte after 55). */
    static String frame(String hex) {
        int x = 0;
        for (int i = 2; i < hex.length(); i += 2) {
            x ^= Integer.parseInt(hex.substring(i, i + 2), 16);
        }
        return hex + String.format("%02X", ~x & 0xFF);
    }

    /** Bytes from..to as hex. */
    static String series(int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i <= to; i++) {
            sb.append(String.format("%02X", i & 0xFF));
        }
        return sb.toString();
    }

    <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        controllers.add(c);
        return c;
    }

    /** ZXMainActivity's scan button, the detector answers and connects; then the screen the app starts opens. */
    GattDetailActivityForEpgis openDetail(boolean softMode) {
        DecryptMode.isDecryptSoftMode = softMode;
        return open(launchScan());
    }

    Activity launchScan() {
        ActivityController<ZXMainActivity> main = launch(ZXMainActivity.class, null);
        ((ViewGroup) main.get().findViewById(android.R.id.content)).getChildAt(0).performClick();
        idle(0);
        connect();
        return main.get();
    }

    GattDetailActivityForEpgis connectAndOpen(Activity host) {
        connect();
        return open(host);
    }

    /** Answers the app's LE scan; after its connectGatt offers the detector service and reports the connection. */
    void connect() {
        advertise(device);
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        ShadowBluetoothGatt sg = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(uuid("fff0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // fff1: read, notify, indicate, with its 2902 descriptor; fff2: write, write without response
        notifyChar = new BluetoothGattCharacteristic(uuid("fff1"), 2 | 16 | 32, 0);
        notifyChar.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), 16));
        service.addCharacteristic(notifyChar);
        service.addCharacteristic(new BluetoothGattCharacteristic(uuid("fff2"), 4 | 8, 0));
        sg.addDiscoverableService(service);
        appCallback = sg.getGattCallback();
        sg.setGattCallback(new Recorder());
        sg.notifyConnection(device.getAddress());
        idle(0);
    }

    BluetoothDevice advertise(BluetoothDevice d) {
        for (ScanCallback cb : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            cb.onScanResult(1, new ScanResult(d, null, -50, 0));
        }
        return d;
    }

    BluetoothDevice device(String mac) {
        return adapter.getRemoteDevice(mac);
    }

    private static UUID uuid(String short16) {
        return UUID.fromString("0000" + short16 + "-0000-1000-8000-00805f9b34fb");
    }

    GattDetailActivityForEpgis open(Activity host) {
        // as Android does: a finished screen is destroyed before the next one opens
        for (Iterator<ActivityController<?>> it = controllers.iterator(); it.hasNext(); ) {
            ActivityController<?> c = it.next();
            if (c.get().isFinishing()) {
                c.pause().stop().destroy();
                it.remove();
            }
        }
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(GattDetailActivityForEpgis.class.getName(), started.getComponent().getClassName());
        GattDetailActivityForEpgis gd = launch(GattDetailActivityForEpgis.class, started).get();
        assertEquals("696E6974", awaitWrites(1, 3000).get(0));
        return gd;
    }

    /** The detector sends one frame (hex) on fff1. */
    void send(String hex) {
        notifyChar.setValue(RfidCommonSoft.hexStringToBytes(hex.replace(" ", "")));
        appCallback.onCharacteristicChanged(gatt, notifyChar);
        idle(0);
    }

    /** The frames the app has written since the last call. */
    List<String> takeWrites() {
        synchronized (writes) {
            List<String> w = new ArrayList<>(writes);
            writes.clear();
            return w;
        }
    }

    /** Waits (at most ms) until the app has written n frames, and takes them. */
    List<String> awaitWrites(int n, long ms) {
        waitFor(() -> {
            synchronized (writes) {
                return writes.size() >= n && System.currentTimeMillis() - lastWrite > 300;
            }
        }, ms);
        return takeWrites();
    }

    /** Runs the main looper, letting worker threads run, until cond holds or ms pass. */
    static boolean waitFor(Callable<Boolean> cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        try {
            while (!cond.call()) {
                if (System.currentTimeMillis() > end) {
                    return false;
                }
                idle(20);
                Thread.sleep(20);
            }
            return true;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Records the app's writes on fff2 and hands every event on to the app's callback. */
    private final class Recorder extends BluetoothGattCallback {
        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (c != notifyChar) {
                String hex = Utils.ByteArraytoHex(c.getValue());
                synchronized (writes) {
                    long now = System.currentTimeMillis();
                    if (writes.isEmpty() || now - lastWrite > 500) {
                        writes.add(hex);
                    } else {
                        writes.set(writes.size() - 1, writes.get(writes.size() - 1) + hex);
                    }
                    lastWrite = now;
                }
            }
            appCallback.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            appCallback.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            appCallback.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            appCallback.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            appCallback.onMtuChanged(g, mtu, status);
        }
    }
}
