/*
 * Stand-in for the handheld's soft 2D barcode decoder (com.zebra.adc.decoder.Barcode2DWithSoft), device
 * software that is not on any registry. scan() takes the picture in front of the scan engine's camera
 * and decodes it with zxing core on its own thread, then answers the callbacks (length >= 1: the
 * decoded bytes; 0: nothing decoded).
 */
package com.zebra.adc.decoder;

import android.content.Context;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;

public class Barcode2DWithSoft {

    public interface ScanCallback {
        void onScanComplete(int symbology, int length, byte[] data);
    }

    public interface BarcodeScanCallback {
        void onScanComplete(int symbology, int length, byte[] data);
    }

    /** What the scan engine's camera sees: ARGB pixels row by row, cameraWidth wide; null: nothing. */
    public static volatile int[] cameraPixels;
    public static volatile int cameraWidth;

    private volatile boolean opened;
    private volatile ScanCallback scanCallback;
    private volatile BarcodeScanCallback scanCallback2;
    private Thread scanThread;

    protected Barcode2DWithSoft() {
    }

    public boolean open(Context context) {
        opened = context != null;
        return opened;
    }

    public boolean close() {
        stopScan();
        opened = false;
        return true;
    }

    public void setScanCallback(ScanCallback callback) {
        scanCallback = callback;
    }

    public void setScanCallback2(BarcodeScanCallback callback) {
        scanCallback2 = callback;
    }

    public synchronized boolean scan() {
        if (!opened) {
            return false;
        }
        stopScan();
        scanThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
                int symbology = 0;
                byte[] data = new byte[0];
                int[] pixels = cameraPixels;
                int width = cameraWidth;
                if (pixels != null && width > 0) {
                    try {
                        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
                        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
                        Result r = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                                new RGBLuminanceSource(width, pixels.length / width, pixels))), hints);
                        symbology = r.getBarcodeFormat().ordinal();
                        data = r.getText().getBytes(StandardCharsets.UTF_8);
                    } catch (Exception e) {
                        data = new byte[0];
                    }
                }
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                ScanCallback c1 = scanCallback;
                if (c1 != null) {
                    c1.onScanComplete(symbology, data.length, data);
                }
                BarcodeScanCallback c2 = scanCallback2;
                if (c2 != null) {
                    c2.onScanComplete(symbology, data.length, data);
                }
            }
        });
        scanThread.start();
        return true;
    }

    public synchronized void stopScan() {
        if (scanThread != null) {
            scanThread.interrupt();
            scanThread = null;
        }
    }
}
