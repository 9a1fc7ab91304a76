package com.valletor.usrsimplebleassistent;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.valletor.usrsimplebleassistent.cfg.DecryptMode;
import com.valletor.usrsimplebleassistent.rfidmodule.Process;
import com.valletor.usrsimplebleassistent.rfidmoduleSoftMode.ProcessSoft;

import org.junit.After;
import org.junit.Before;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import sggis.DecodeServiceServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared setting for the detector tests: the DecodeService stand-in on 127.0.0.1 reached through the
 * "serverurl" setting, the detector played through the Bluetooth shadows, and the detector screen opened as the
 * app opens it (ZXMainActivity's scan button runs RfidInitUtil.startScan).
 */
public abstract class DetectorCase {
    static final String SERIAL = "1122334455667788";
    static final String PK = "01000000000101010101010100";
    static final String ZK = "00000000000000000000000000";

    DecodeServiceServer server;
    Detector detector;
    final List<ActivityController<?>> controllers = new ArrayList<>();
    /** Every text the app posts on its event bus (the screen lists them). */
    final List<String> posted = Collections.synchronizedList(new ArrayList<String>());

    @Subscribe
    public void onPosted(String text) {
        posted.add(text);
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

    @Before
    public void setUpDetector() throws Exception {
        server = new DecodeServiceServer(0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("serverurl", server.baseUrl()).commit();
        ProcessSoft.DebugMode = false;
        ProcessSoft.HighFreqNeedAuth = false;
        ProcessSoft.chipInfo = null;
        Process.chipInfo = null;
        Process.mHighChipInfo = null;
        detector = new Detector();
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

    <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        controllers.add(c);
        return c;
    }

    /** Scans and connects as the app does, then opens the screen it starts; "init" has gone out. */
    GattDetailActivityForEpgis openDetail(boolean softMode) {
        DecryptMode.isDecryptSoftMode = softMode;
        return open(launchScan());
    }

    /** ZXMainActivity's scan button; the detector answers the scan and connects. */
    Activity launchScan() {
        ActivityController<ZXMainActivity> main = launch(ZXMainActivity.class, null);
        ((android.view.ViewGroup) main.get().findViewById(android.R.id.content)).getChildAt(0).performClick();
        Detector.idle(0);
        detector.advertise();
        detector.connect();
        return main.get();
    }

    /** The detector answers the app's scan and connects; the screen the app starts from host opens. */
    GattDetailActivityForEpgis connectAndOpen(Activity host) {
        detector.advertise();
        detector.connect();
        return open(host);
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
        assertEquals("696E6974", detector.awaitWrites(1, 3000).get(0));
        return gd;
    }
}
