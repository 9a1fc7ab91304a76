/*
 * Checks CameraPlugin as a page uses it through a BridgeClient, with a local geocoder serving
 * addresses. TAKEPICTURE starts TakePictureActivity for a result. runCamera then shoots or backs
 * out of that screen, and receiveResult hands its result back to the plugin, whose answer is read
 * by polling. The tests also cover DELPICTURE, short argument lists, and permission requests
 * answered through answer. The geocoder is started before each test and stopped after it, because
 * the camera screen looks up the address it shows.
 */
package com.miviro.camera;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.miviro.standin.GeocoderStandIn;
import com.th.peiwang.BridgeClient;
import com.th.peiwang.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraPluginTest {

    /**
     * Both permissions are granted before launch, so the plugin starts the camera with no
     * permission request.
     */
    private static BridgeClient granted() {
        shadowOf((Application) RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return BridgeClient.start();
    }

    private GeocoderStandIn geocoder;

    @Before
    public void geocoder() throws Exception {
        geocoder = TakePictureActivityTest.startGeocoder();
    }

    @After
    public void stop() {
        TakePictureActivityTest.stopGeocoder(geocoder);
    }

    /** Runs the camera screen as Android starts it for the plugin, sees the address it shows; returns it once finished. */
    private static ShadowActivity runCamera(Intent started, boolean shoot, String address) {
        // The screen is built from the plugin's intent. The shutter button gives a photo;
        // onBackPressed gives a cancel. Either way the screen must finish.
        TakePictureActivity camera = Robolectric.buildActivity(TakePictureActivity.class, started).setup().get();
        assertEquals(address, TakePictureActivityTest.address(camera));
        if (shoot) {
            camera.findViewById(R.id.take_picture_shoot).performClick();
        } else {
            camera.onBackPressed();
        }
        assertTrue(camera.isFinishing());
        return shadowOf(camera);
    }

    @Test
    public void photoReachesThePageAndIsDeleted() {
        BridgeClient b = granted();
        // The arguments are lng, lat, bd09_lng and bd09_lat, in that order. The plugin answers
        // only when the camera result comes back.
        assertTrue(b.exec("CameraPlugin", "TAKEPICTURE", "[\"116.397\",\"39.909\",\"116.404\",\"39.915\"]", "C1").isEmpty());
        ShadowActivity.IntentForResult started = shadowOf(b.activity).getNextStartedActivityForResult();
        assertEquals(TakePictureActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("39.909", started.intent.getStringExtra("lat"));
        assertEquals("116.404", started.intent.getStringExtra("bd09_lng"));

        // The address comes from the bd09 pair 116.404, 39.915, not from lng/lat.
        ShadowActivity camera = runCamera(started.intent, true, "北京市东城区东华门街道1号");
        assertEquals(Activity.RESULT_OK, camera.getResultCode());
        File photo = new File(camera.getResultIntent().getStringExtra("path"));
        assertTrue(photo.isFile());
        // The photo is named IMG_ followed by two digit groups and .jpg.
        assertTrue(photo.getName(), photo.getName().matches("IMG_\\d+_\\d+\\.jpg"));

        shadowOf(b.activity).receiveResult(started.intent, camera.getResultCode(), camera.getResultIntent());
        List<BridgeClient.Result> r = b.poll(50);
        assertEquals("C1", r.get(0).callbackId);
        assertEquals(1, r.get(0).status);
        assertEquals("file://" + photo.getAbsolutePath(), r.get(0).message);

        // without the scheme nothing is deleted; with it the photo goes; a missing file still answers OK
        assertEquals("OK", b.exec("CameraPlugin", "DELPICTURE", "[\"" + photo.getAbsolutePath() + "\"]", "C2").get(0).message);
        assertTrue(photo.exists());
        for (String cb : new String[]{"C3", "C4"}) {
            r = b.exec("CameraPlugin", "DELPICTURE", "[\"" + r.get(0).message + "\"]", cb);
            assertEquals(cb + " " + 1 + " OK", r.get(0).callbackId + " " + r.get(0).status + " " + r.get(0).message);
            assertFalse(photo.exists());
        }

        // two coordinates after four: no bd09 pair is handed on, the screen shows the address of lng/lat
        b.exec("CameraPlugin", "TAKEPICTURE", "[\"121.474\",\"31.230\"]", "C5");
        started = shadowOf(b.activity).getNextStartedActivityForResult();
        assertEquals("", started.intent.getStringExtra("bd09_lng"));
        runCamera(started.intent, false, "上海市黄浦区人民大道200号");
    }

    @Test
    public void cancelBackAndMissingArgumentsAnswerErrors() {
        BridgeClient b = granted();
        // Backing out returns RESULT_CANCELED with a cancel extra, and the plugin answers status 9
        // with an empty message.
        b.exec("CameraPlugin", "TAKEPICTURE", "[\"116.397\",\"39.909\"]", "C1");
        ShadowActivity.IntentForResult started = shadowOf(b.activity).getNextStartedActivityForResult();
        assertEquals("", started.intent.getStringExtra("bd09_lng"));
        ShadowActivity camera = runCamera(started.intent, false, "北京市东城区东华门街道1号");
        assertEquals(Activity.RESULT_CANCELED, camera.getResultCode());
        assertTrue(camera.getResultIntent().getBooleanExtra("cancel", false));
        shadowOf(b.activity).receiveResult(started.intent, camera.getResultCode(), camera.getResultIntent());
        List<BridgeClient.Result> r = b.poll(50);
        assertEquals("C1 9 ", r.get(0).callbackId + " " + r.get(0).status + " " + r.get(0).message);

        // Back without a result: no Intent at all
        b.exec("CameraPlugin", "TAKEPICTURE", "[\"116.397\",\"39.909\"]", "C2");
        started = shadowOf(b.activity).getNextStartedActivityForResult();
        // A null result Intent gets the same status 9 answer.
        shadowOf(b.activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        r = b.poll(50);
        assertEquals("C2 9 ", r.get(0).callbackId + " " + r.get(0).status + " " + r.get(0).message);

        // A single coordinate fails argument parsing, which answers status 8 with "JSON error" and
        // starts no camera.
        r = b.exec("CameraPlugin", "TAKEPICTURE", "[\"116.397\"]", "C3");
        assertEquals("C3 8 JSON error", r.get(0).callbackId + " " + r.get(0).status + " " + r.get(0).message);
        assertNull(shadowOf(b.activity).getNextStartedActivityForResult());
    }

    /** Answers the permission request the plugin made, as Android's permission screen does. */
    private static void answer(BridgeClient b, int... results) {
        // Robolectric records the permission request as an activity started for a result. The
        // results array must follow the name order: CAMERA first, then WRITE_EXTERNAL_STORAGE.
        ShadowActivity.IntentForResult asked = shadowOf(b.activity).getNextStartedActivityForResult();
        String[] names = asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertEquals(Manifest.permission.CAMERA + " " + Manifest.permission.WRITE_EXTERNAL_STORAGE, names[0] + " " + names[1]);
        shadowOf(b.activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        // Idling the looper lets the plugin act on the permission result before the test checks
        // for a camera start or an answer.
        BridgeClient.idle();
    }

    @Test
    public void permissionGrantOpensTheCameraOnlyForTakePicture() throws Exception {
        // storage granted: MainActivity asks nothing at launch; the camera is still missing, a denial answers an error
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BridgeClient b = BridgeClient.start();
        // A short name for the granted code, used in the answers below.
        int g = PackageManager.PERMISSION_GRANTED;

        // The camera permission is missing, so TAKEPICTURE first asks for it and answers nothing.
        // A denied camera then gives status 9 and no camera start.
        assertTrue(b.exec("CameraPlugin", "TAKEPICTURE", "[\"116.397\",\"39.909\"]", "C1").isEmpty());
        answer(b, g, PackageManager.PERMISSION_DENIED);
        assertNull(shadowOf(b.activity).getNextStartedActivityForResult());
        List<BridgeClient.Result> r = b.poll(50);
        assertEquals("C1 9 ", r.get(0).callbackId + " " + r.get(0).status + " " + r.get(0).message);

        b.exec("CameraPlugin", "TAKEPICTURE", "[\"116.397\",\"39.909\"]", "C2");
        // When both permissions are granted, the camera starts with the plain coordinates and an
        // empty bd09 pair.
        answer(b, g, g);
        Intent started = shadowOf(b.activity).getNextStartedActivityForResult().intent;
        assertEquals(TakePictureActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("116.397", started.getStringExtra("lng"));
        assertEquals("", started.getStringExtra("bd09_lng"));

        // DELPICTURE asks first; the grant deletes the file, answers OK and opens no camera
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "a.jpg");
        assertTrue(photo.createNewFile());
        assertTrue(b.exec("CameraPlugin", "DELPICTURE", "[\"file://" + photo + "\"]", "C3").isEmpty());
        assertTrue(photo.exists());
        // The app's CAMERA permission is granted before the answer is delivered.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        answer(b, g, g);
        assertNull(shadowOf(b.activity).getNextStartedActivityForResult());
        assertFalse(photo.exists());
        r = b.poll(50);
        assertEquals("C3 1 OK", r.get(0).callbackId + " " + r.get(0).status + " " + r.get(0).message);
    }
}
