/*
 * Tests USBUtil against a shadowed UsbDeviceConnection whose bulk endpoints lead to FakeUhfReader:
 * OUT transfers are answered and queued, and IN transfers take queued frames with a timeout. setUp
 * builds a device with one interface, a bulk IN endpoint 0x81 and an OUT endpoint 0x01 of 64
 * bytes, and resets the shadow's static state, which all tests share. The tests go through
 * permission, open, a failed claim, a command with its parsed reply, a trigger key delivered to
 * the callback, detach broadcasts for another device and for this one, the error codes of send, a
 * reply timeout, and reopening with a single reader thread.
 */
package com.rscja.deviceapi.usb;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;
import android.os.Looper;
import android.os.Parcelable;

import com.rscja.deviceapi.FakeUhfReader;
import com.rscja.deviceapi.UHFProtocolParseUSB;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.KeyDownCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** USBUtil with a UHF reader on USB: permission, open, command and reply, trigger key, unplug. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = USBUtilTest.UsbReader.class)
public class USBUtilTest {

    /** The reader at the other end of the bulk endpoints: OUT frames are answered, IN hands out what it sent. */
    @Implements(UsbDeviceConnection.class)
    public static class UsbReader extends ShadowUsbDeviceConnection {
        /**
         * Static because Robolectric creates shadow instances itself; setUp puts a fresh reader
         * here before each test.
         */
        static FakeUhfReader reader;
        /**
         * Frames waiting for the host: replies from OUT transfers and frames a test adds directly,
         * such as key frames. setUp clears it.
         */
        static final LinkedBlockingQueue<byte[]> toHost = new LinkedBlockingQueue<byte[]>();
        /**
         * False makes claimInterface fail, so a test can simulate the interface held by another
         * driver.
         */
        static boolean claim;

        @Implementation
        protected boolean claimInterface(UsbInterface intf, boolean force) {
            return claim && super.claimInterface(intf, force);
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // An OUT transfer always reports the full length sent, even when the fake gives no
            // reply, as it does for a bad checksum.
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                byte[] reply = reader.answer(buffer);
                if (reply != null) {
                    toHost.add(reply);
                }
                return length;
            }
            // like a real transfer, an interrupt does not end the wait
            long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeout);
            byte[] data;
            // Checks the queue about every millisecond until data arrives or the timeout passes.
            while ((data = toHost.poll()) == null && System.nanoTime() < end) {
                LockSupport.parkNanos(1000000);
            }
            if (data == null) {
                // A timed-out IN transfer returns -1.
                return -1;
            }
            System.arraycopy(data, 0, buffer, 0, data.length);
            return data.length;
        }
    }

    private final Context app = RuntimeEnvironment.getApplication();
    private final USBUtil usb = new USBUtil();
    private UsbDevice device;

    @Before
    public void setUp() {
        UsbReader.reader = new FakeUhfReader();
        UsbReader.toHost.clear();
        UsbReader.claim = true;
        // A vendor-specific interface whose endpoints are 0x81, IN because of its 0x80 bit, and
        // 0x01, OUT, both bulk with 64-byte packets.
        UsbInterface intf = new UsbInterface(0, 0, "uhf", 0xFF, 0, 0);
        intf.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "uhf", 0, 0);
        config.setInterfaces(new Parcelable[]{intf});
        // Vendor 0x1234 and product 0x5678 are the ids getUsbDevice is asked to match below.
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "r", "uhf", "1",
                new UsbConfiguration[]{config}, null, false, false, false, false, false).build(new IUsbSerialReader.Default());
        usb.init(app);
    }

    @After
    public void tearDown() {
        // Closes the port after each test so the reader thread does not outlive it.
        usb.closeport();
    }

    @Test
    public void openSendReceiveKeyAndUnplug() throws Exception {
        // Added without permission, so openPort returns 1 instead of opening.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, false);
        assertEquals(device, usb.getUsbDevice(0x1234, 0x5678));
        assertEquals(1, usb.openPort(device));
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        // interface 0 held by another driver: the failed open leaves no half-open port behind
        UsbReader.claim = false;
        assertEquals(-1, usb.openPort(device));
        assertEquals(-1, usb.openPort(device));
        UsbReader.claim = true;
        // With permission and a claimable interface the open succeeds with 0.
        assertEquals(0, usb.openPort(device));

        UHFProtocolParseUSB parse = UHFProtocolParseUSB.getInstance_2();
        byte[] reply = usb.sendAndReceive(parse.getReadTagSendData(), false);
        ArrayList<UHFTAGInfo> tags = parse.parseReadTagDataEPC_TID_USER(reply);
        assertEquals(FakeUhfReader.EPC, tags.get(0).getEPC());

        final List<Integer> keys = new ArrayList<Integer>();
        usb.setKeyEventCallback(new KeyDownCallback() {
            @Override
            public void onKeyDown(int keyCode) {
                keys.add(keyCode);
            }
        });
        // Queued straight to the host as if the reader sent it; the reader thread should hand it
        // to the callback on the main thread, so the loop sleeps and drains the looper for up to
        // 50 × 20 ms, about one second.
        UsbReader.toHost.add(FakeUhfReader.keyFrame(1));
        for (int i = 0; i < 50 && keys.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, (int) keys.get(0));

        UsbDevice mouse = new UsbDevice.Builder("/dev/bus/usb/001/003", 1, 2, 0, 0, 0, "m", "mouse", "1",
                new UsbConfiguration[0], null, false, false, false, false, false).build(new IUsbSerialReader.Default());
        // Detaching a different device must leave the port open, so the next send still succeeds.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, mouse));
        shadowOf(Looper.getMainLooper()).idle();
        // 64 is the endpoint's packet size, though the asserted read-tag command is 8 bytes.
        assertEquals(64, usb.send(parse.getReadTagSendData()));
        Intent detached = new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device);
        ((Application) app).sendBroadcast(detached);
        shadowOf(Looper.getMainLooper()).idle();
        // Once this device is detached, send fails with the same -10001 code as a port never
        // opened.
        assertEquals(-10001, usb.send(parse.getReadTagSendData()));
    }

    @Test
    public void noReplyGivesNullAfterTimeoutAndClosedPortRefuses() {
        // Before any open, send returns -10001.
        assertEquals(-10001, usb.send(new byte[]{1}));
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        assertEquals(0, usb.openPort(device));
        assertEquals(-10002, usb.send(null));
        // 65 bytes is one more than the 64-byte packet size, which gives -10003, while a null
        // frame gives -10002.
        assertEquals(-10003, usb.send(new byte[65]));
        long t = System.currentTimeMillis();
        // a frame with a broken checksum: the reader stays silent
        assertNull(usb.sendAndReceive(new byte[]{(byte) 0xA5, 0x5A, 0, 8, (byte) 0xEB, 0, 0x0D, 0x0A}, false));
        // The null reply comes only after waiting at least 500 ms.
        assertTrue(System.currentTimeMillis() - t >= 500);
        // closed and opened again at once: the old reader has ended, one reads
        usb.closeport();
        assertEquals(0, usb.openPort(device));
        int readers = 0;
        for (Thread th : Thread.getAllStackTraces().keySet()) {
            // Counts live ReceiverData threads; exactly one must remain after the close and
            // immediate reopen.
            readers += th instanceof USBUtil.ReceiverData ? 1 : 0;
        }
        assertEquals(1, readers);
    }
}
