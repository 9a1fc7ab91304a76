/*
 * Feeds an EAN-13 image to Barcode2DSoftHuace through the static camera fields of
 * Barcode2DWithSoft. It then checks that the blocking startScan returns the image's digits, and
 * that with no image set it returns empty text within 5 seconds.
 */
package com.custom;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.zebra.adc.decoder.Barcode2DWithSoft;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Barcode2DSoftHuace as a caller uses it: open, a blocking startScan that returns the decoded text, close. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class Barcode2DSoftHuaceTest {
    /**
     * Each test object takes its scanner from getInstance_2, and tearDown closes it after every
     * test.
     */
    private final Barcode2DSoftHuace scanner = Barcode2DSoftHuace.getInstance_2();

    @After
    public void tearDown() {
        scanner.close();
        // The pixel array is static, so clearing it keeps one test's image out of the next test.
        Barcode2DWithSoft.cameraPixels = null;
    }

    @Test
    public void startScanReturnsTheCodeInFrontOfTheCamera() {
        // The 190 by 60 matrix becomes opaque black or white ARGB pixels in row-major order, at
        // index y * width + x.
        BitMatrix m = new EAN13Writer().encode("6901234567892", BarcodeFormat.EAN_13, 190, 60);
        int[] pixels = new int[m.getWidth() * m.getHeight()];
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                pixels[y * m.getWidth() + x] = m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        // The width is set so the flat pixel array can be split back into rows.
        Barcode2DWithSoft.cameraWidth = m.getWidth();
        Barcode2DWithSoft.cameraPixels = pixels;
        assertTrue(scanner.open(RuntimeEnvironment.getApplication()));
        assertEquals("6901234567892", scanner.startScan());
    }

    @Test
    public void nothingDecodedGivesEmptyTextAtOnce() {
        assertTrue(scanner.open(RuntimeEnvironment.getApplication()));
        long t = System.currentTimeMillis();
        assertEquals("", scanner.startScan());
        // The empty answer must come back in under 5 seconds, which shows startScan does not wait
        // out a long timeout.
        assertTrue(System.currentTimeMillis() - t < 5000);
    }
}
