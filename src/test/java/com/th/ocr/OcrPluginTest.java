package com.th.ocr;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.baidu.ocr.ui.camera.CameraActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.th.peiwang.BridgeClient;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OcrPluginTest {

    private static void assertRefused(List<BridgeClient.Result> r, String id) {
        assertEquals(1, r.size());
        assertEquals(id, r.get(0).callbackId);
        assertEquals(7, r.get(0).status);
        assertEquals("Invalid action", r.get(0).message);
        assertEquals("token还未成功获取", ShadowToast.getTextOfLatestToast());
    }

    /** Answers the latest permission dialog with a grant, as Android hands it back; returns what it asked for. */
    private static String[] grantLatestRequest(BridgeClient b) {
        ShadowActivity.IntentForResult dialog = shadowOf(b.activity).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, dialog.intent.getAction());
        String[] names = dialog.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(names);
        shadowOf(b.activity).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[names.length]));
        return names;
    }

    @Test
    public void withoutTokenActionsAreRefusedAlsoAfterThePhonePermissionIsGranted() {
        BridgeClient b = BridgeClient.start();
        // the launch's own dialog answered first: while it is open, Android cancels any other request at once
        grantLatestRequest(b);
        assertRefused(b.exec("OcrPlugin", "general_basic", "[]", "OcrPlugin1"), "OcrPlugin1");

        // the plugin asked for READ_PHONE_STATE when it was made; the grant starts the licence token fetch,
        // which the SDK stand-in refuses like the AK/SK fetch
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, grantLatestRequest(b));
        assertRefused(b.exec("OcrPlugin", "idcard", "[]", "OcrPlugin2"), "OcrPlugin2");
        // no camera or ID card screen was started
        assertNull(shadowOf(b.activity).getNextStartedActivityForResult());

        // an unknown action is taken and never answered
        assertTrue(b.exec("OcrPlugin", "foo", "[]", "OcrPlugin3").isEmpty());
        assertTrue(b.poll(50).isEmpty());
    }

    /** Starts the app and sets OcrPlugin.hasGotToken as if the OCR cloud had granted a token (the stand-in never does). */
    private static BridgeClient startBehindTheCheck() throws Exception {
        BridgeClient b = BridgeClient.start();
        Object plugin = ((CordovaWebView) field(CordovaActivity.class, "appView").get(b.activity)).getPluginManager().getPlugin("OcrPlugin");
        field(OcrPlugin.class, "hasGotToken").set(plugin, true);
        return b;
    }

    private static Field field(Class<?> owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static List<BridgeClient.Result> answer(BridgeClient b) {
        List<BridgeClient.Result> r = b.poll(100);
        for (int i = 0; i < 50 && r.isEmpty(); i++) {
            r = b.poll(100);
        }
        return r;
    }

    /** A 640x480 NV21 preview frame (the shadow camera's size), white with a QR code of text. */
    private static byte[] qrFrame(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        byte[] f = new byte[640 * 480 * 3 / 2];
        Arrays.fill(f, (byte) 0xFF);
        Arrays.fill(f, 640 * 480, f.length, (byte) 0x80);
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                if (m.get(x, y)) {
                    f[(120 + y) * 640 + 200 + x] = 0;
                }
            }
        }
        return f;
    }

    @Test
    public void behindTheCheckQrcodePictureComesBackAsTheAnswer() throws Exception {
        BridgeClient b = startBehindTheCheck();
        assertTrue(b.exec("OcrPlugin", "qrcode", "[]", "OcrPlugin1").isEmpty());
        ShadowActivity.IntentForResult started = shadowOf(b.activity).getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(127, started.requestCode);
        assertEquals("general", started.intent.getStringExtra("contentType"));
        assertEquals(FileUtil.getSaveFile(b.activity).getAbsolutePath(), started.intent.getStringExtra("outputFilePath"));

        // the camera screen as Android starts it: its surface appears, a frame comes, the shutter is pressed
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, started.intent).setup().get();
        SurfaceView preview = (SurfaceView) ((ViewGroup) ((ViewGroup) camera.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(preview.getHolder());
        }
        shadowOf((Camera) field(CameraActivity.class, "camera").get(camera)).invokePreviewCallback(qrFrame("PW-OCR-7"));
        ((ViewGroup) preview.getParent()).getChildAt(1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        assertTrue(camera.isFinishing());

        shadowOf(b.activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        List<BridgeClient.Result> r = answer(b);
        assertEquals(1, r.size());
        assertEquals("OcrPlugin1", r.get(0).callbackId);
        assertEquals(1, r.get(0).status);
        JSONObject json = new JSONObject(r.get(0).message);
        assertEquals(1, json.getInt("words_result_num"));
        assertEquals("PW-OCR-7", json.getJSONArray("words_result").getJSONObject(0).getString("words"));
    }

    @Test
    public void behindTheCheckIdcardOpensItsScreenAndBackAnswersCancel() throws Exception {
        BridgeClient b = startBehindTheCheck();
        assertTrue(b.exec("OcrPlugin", "idcard", "[]", "OcrPlugin1").isEmpty());
        ShadowActivity.IntentForResult started = shadowOf(b.activity).getNextStartedActivityForResult();
        assertEquals(IDCardActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(0, started.requestCode);

        IDCardActivity idCard = Robolectric.buildActivity(IDCardActivity.class, started.intent).setup().get();
        idCard.onBackPressed();
        assertTrue(idCard.isFinishing());
        shadowOf(b.activity).receiveResult(started.intent, shadowOf(idCard).getResultCode(), null);
        List<BridgeClient.Result> r = answer(b);
        assertEquals(1, r.size());
        assertEquals(9, r.get(0).status);
        assertEquals("操作取消", r.get(0).message);
    }
}
