/*
 * Tests WeChatCaptureActivity by feeding hand-built NV21 preview frames straight into the camera's
 * preview callback under Robolectric. start builds the screen with an Intent and fires
 * surfaceCreated so the screen opens the camera; camera() reaches the underlying Camera through
 * BaseCaptureActivity's private cameraManager field; feed delivers a frame and drains the main
 * looper so posted work lands before the asserts. frame fills a flat luma plane and qrFrame draws
 * a QR code into a white one, so tests can choose a decodable, plain, bright or dark picture. The
 * tests check the scan result and finish, that decoding continues after an empty frame, the flash
 * icon shown for a dark preview with its torch toggle, and the release of camera and sensor on
 * pause.
 */
package com.renvovia.plugins.barcodescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.BaseCaptureActivity;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.th.peiwang.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToneGenerator;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WeChatCaptureActivityTest {

    /**
     * Every frame built here is 640 by 480, so each buffer handed to the preview callback has this
     * size.
     */
    private static final int W = 640, H = 480;

    private ActivityController<WeChatCaptureActivity> controller;
    private WeChatCaptureActivity capture;
    private SensorManager sensorManager;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // Kept so a test can add a light sensor before start and later count or check its
        // listeners.
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /** Starts the screen with an explicit Intent, as a caller would, and lets its surface appear. */
    private void start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WeChatCaptureActivity.class);
        controller = Robolectric.buildActivity(WeChatCaptureActivity.class, intent).setup();
        capture = controller.get();
        createSurface();
    }

    /**
     * Robolectric's fake holder does not call its callbacks by itself; calling surfaceCreated on
     * each registered one is what gets the camera opened, as the previewing assert after start
     * shows.
     */
    private void createSurface() {
        SurfaceView preview = capture.findViewById(R.id.preview_view);
        SurfaceHolder holder = preview.getHolder();
        for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(holder);
        }
    }

    private Camera camera() throws Exception {
        // Reflection on BaseCaptureActivity's private cameraManager field; a rename of that field
        // breaks every test that touches the camera.
        Field f = BaseCaptureActivity.class.getDeclaredField("cameraManager");
        f.setAccessible(true);
        return ((CameraManager) f.get(capture)).getCamera().getCamera();
    }

    private void feed(byte[] frame) throws Exception {
        shadowOf(camera()).invokePreviewCallback(frame);
        // Results, finishing and flash-icon changes are posted to the main thread, so the looper
        // is drained before any assert reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** NV21 frame: Y plane all y, chroma 0x80. */
    private static byte[] frame(int y) {
        // NV21 size is W*H*3/2: 640*480 = 307200 luma bytes followed by 153600 interleaved chroma
        // bytes, 460800 in all.
        byte[] f = new byte[W * H * 3 / 2];
        Arrays.fill(f, 0, W * H, (byte) y);
        Arrays.fill(f, W * H, f.length, (byte) 0x80);
        return f;
    }

    private static byte[] qrFrame(String text) throws Exception {
        // A 240 by 240 matrix is drawn at column 200 and row 120, centring it since (640-240)/2 =
        // 200 and (480-240)/2 = 120; dark modules set luma to 0 in rows 120 to 359 and columns 200
        // to 439, and chroma stays neutral.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        byte[] f = frame(0xFF);
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                if (m.get(x, y)) {
                    f[(120 + y) * W + 200 + x] = 0;
                }
            }
        }
        return f;
    }

    @Test
    public void qrCodeInPreviewFrameReturnsScanResultAndFinishes() throws Exception {
        // Adding the sensor before start makes the screen register exactly one listener, which the
        // test counts below.
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        start();
        Camera cam = camera();
        assertTrue(shadowOf(cam).isPreviewing());
        assertEquals(1, shadowOf(sensorManager).getListeners().size());

        feed(qrFrame("PW-QR-001"));

        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        assertEquals("PW-QR-001", shadowOf(capture).getResultIntent().getStringExtra("SCAN_RESULT"));
        assertTrue(capture.isFinishing());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, cam.getParameters().getFlashMode());
        assertFalse(ShadowToneGenerator.getPlayedTones().isEmpty());
        // a bright first frame keeps the flash toggle hidden
        assertEquals(View.GONE, capture.findViewById(R.id.flash_icon).getVisibility());

        // Pausing must release the camera and unregister the light listener; the later asserts
        // check both.
        controller.pause();
        assertTrue(shadowOf(cam).isReleased());
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
    }

    @Test
    public void frameWithoutCodeLeavesScreenOpen() throws Exception {
        // no light sensor on this device: the screen opens all the same
        start();

        // A flat mid-grey frame holds no code, so the screen keeps running and sets no result.
        feed(frame(0x80));

        assertFalse(capture.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());
        assertNull(shadowOf(capture).getResultIntent());
        // the screen keeps decoding: a later frame with a code is read
        feed(qrFrame("PW-QR-002"));
        assertEquals("PW-QR-002", shadowOf(capture).getResultIntent().getStringExtra("SCAN_RESULT"));
    }

    @Test
    public void darkPreviewShowsFlashIconWhichTurnsTorchOn() throws Exception {
        start();
        Camera cam = camera();
        View flash = capture.findViewById(R.id.flash_icon);

        // A uniformly dark luma plane is what makes the flash icon appear, unlike the bright white
        // QR frame of the first test.
        feed(frame(0x0A));
        assertEquals(View.VISIBLE, flash.getVisibility());

        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, cam.getParameters().getFlashMode());

        // camera closed: a tap does nothing and does not throw
        controller.pause();
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, cam.getParameters().getFlashMode());
    }
}
