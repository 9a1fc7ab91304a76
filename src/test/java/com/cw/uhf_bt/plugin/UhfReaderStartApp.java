package com.cw.uhf_bt.plugin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;

import com.rscja.deviceapi.RFIDWithUHFBluetooth;
import com.th.peiwang.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * StartApp on a handheld with Bluetooth on and a UHF reader "UHF-R2" at 00:11:22:33:44:55
 * (FakeBtReader, one tag E2000017221101441890ABCD in its field). The reader answers every scan the app starts,
 * and its trigger is pressed once, 1 s after each link comes up.
 * Run: mvn -B -q test -Dtest=UhfReaderStartApp -Dcalls=examples/uhf.calls
 */
@RunWith(RobolectricTestRunner.class)
public class UhfReaderStartApp {

    @Test
    public void run() throws Exception {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        final FakeBtReader reader = new FakeBtReader("00:11:22:33:44:55", "UHF-R2");
        Thread hand = new Thread(new Runnable() {
            @Override
            public void run() {
                Set<ScanCallback> seen = new HashSet<ScanCallback>();
                long linkUp = 0;
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        Thread.sleep(20);
                        for (ScanCallback cb : new ArrayList<ScanCallback>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
                            if (seen.add(cb)) {
                                reader.advertise();
                            }
                        }
                        boolean connected = RFIDWithUHFBluetooth.getInstance().getConnectStatus() == RFIDWithUHFBluetooth.StatusEnum.CONNECTED;
                        if (!connected) {
                            linkUp = 0;
                        } else if (linkUp == 0) {
                            linkUp = System.currentTimeMillis();
                        } else if (linkUp > 0 && System.currentTimeMillis() - linkUp >= 1000) {
                            System.out.println("(the reader's trigger is pressed)");
                            reader.pressTrigger();
                            linkUp = -1;
                        }
                    } catch (InterruptedException e) {
                        return;
                    } catch (RuntimeException e) {
                        // the scan set changed while it was read; look again
                    }
                }
            }
        });
        hand.setDaemon(true);
        hand.start();
        try {
            new StartApp().run();
        } finally {
            hand.interrupt();
        }
    }
}
