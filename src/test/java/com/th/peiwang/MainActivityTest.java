/*
 * Robolectric tests of the page host activity and the helpers it starts. Most tests begin with
 * BridgeClient.start(), which launches MainActivity and exposes its activity, its controller, and
 * exec/poll for Cordova bridge calls. Assertions read state through Robolectric shadows (loaded
 * URL, requested permission, toasts, dialogs, started services) and through static fields of
 * AppManager, OnePixLiveService and LocationUtils. Some of those statics outlive a single test, so
 * the location test resets its singleton by reflection before use.
 */
package com.th.peiwang;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.miviro.location.LocationUtils;
import com.miviro.location.PermissionUtils;
import com.th.crashlog.AppManager;
import com.th.processlive.service.OnePixLiveService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchLoadsThePageAsksForStorageAndAnswersThroughTheBridge() {
        BridgeClient b = BridgeClient.start();
        assertTrue(b.activity instanceof MainActivity);
        // The WebView is looked up by the view id 100 and must have loaded BridgeClient.ORIGIN.
        assertEquals(BridgeClient.ORIGIN, shadowOf((android.webkit.WebView) b.activity.findViewById(100)).getLastLoadedUrl());
        // Storage is not granted here, so the launch must request a permission with request code
        // 8; the same code is expected back in permissionAlreadyGrantedIsReportedAtOnce.
        assertEquals(8, shadowOf(b.activity).getLastRequestedPermission().requestCode);
        assertNotNull(MainActivity.rfidInitUtil);
        assertSame(b.activity, AppManager.getAppManager().currentActivity());

        // exec returns a call's results synchronously; only the message prefix is fixed, since the
        // network type follows it.
        List<BridgeClient.Result> r = b.exec("NetworkPlugin", "isNetworkEnable", "[]", "N1");
        assertEquals(1, r.size());
        assertEquals("N1", r.get(0).callbackId);
        assertEquals(1, r.get(0).status);
        assertTrue(r.get(0).message, r.get(0).message.startsWith("networkInfo is connectted,netType = "));

        // An unknown feature name must be answered with status 2 and "Class not found" rather than
        // an exception.
        List<BridgeClient.Result> missing = b.exec("Nope", "x", "[]", "N2");
        assertEquals(2, missing.get(0).status);
        assertEquals("Class not found", missing.get(0).message);
    }

    @Test
    public void storageAlreadyGrantedAsksNothing() {
        // Granting before start means no request is made, so the last requested permission stays
        // null.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BridgeClient b = BridgeClient.start();
        assertNull(shadowOf(b.activity).getLastRequestedPermission());
    }

    @Test
    public void lifecycleReachesTheKeepAliveFlags() {
        BridgeClient b = BridgeClient.start();
        // pause and resume must toggle OnePixLiveService.isbackground, while isappopen stays true
        // as long as the activity lives.
        b.controller.pause();
        assertTrue(OnePixLiveService.isbackground);
        b.controller.resume();
        assertFalse(OnePixLiveService.isbackground);
        assertTrue(OnePixLiveService.isappopen);
        b.controller.pause().stop().destroy();
        // isappopen is checked only after 200 ms of the main looper's scheduled work, so a delayed
        // clear after destroy passes; AppManager must also stop reporting the destroyed activity
        // as current.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        assertFalse(OnePixLiveService.isappopen);
        assertFalse(AppManager.getAppManager().currentActivity() == b.activity);
    }

    @Test
    public void logoutBroadcastFinishesTheActivity() {
        BridgeClient b = BridgeClient.start();
        // The receiver is called directly with an Intent carrying MainActivity.ACTION rather than
        // through a registered broadcast; a toast and finishing are expected.
        new MainActivity.CustomBroadReceiver().onReceive(b.activity.getApplicationContext(), new Intent(MainActivity.ACTION));
        assertEquals("收到用户退出广播", ShadowToast.getTextOfLatestToast());
        assertTrue(b.activity.isFinishing());
    }

    @Test
    public void loadingDialogShowsProgressAndClosesWhenDone() {
        MainActivity a = (MainActivity) BridgeClient.start().activity;
        a.showLoadingDialog();
        // Progress 50 of 100 must read 50.0%; a negative size (-1) must leave the text and the
        // dialog as they are, and 100 of 100 must dismiss it.
        a.setLoadingSize(50, 100);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView loading = dialog.findViewById(R.id.loading);
        assertEquals("正在下载中（50.0%)...", loading.getText().toString());
        a.setLoadingSize(-1, 100);
        assertEquals("正在下载中（50.0%)...", loading.getText().toString());
        assertTrue(dialog.isShowing());
        a.setLoadingSize(100, 100);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void locationNeedsItsPermissionAndKeepsTheLastFix() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // getInstance returns the held static instance, so clearing it makes the next call build
        // one for this test's application.
        java.lang.reflect.Field single = LocationUtils.class.getDeclaredField("instance");
        single.setAccessible(true);
        single.set(null, null); // the singleton outlives the application of an earlier test
        LocationUtils location = LocationUtils.getInstance(app);
        location.start();
        // Without ACCESS_FINE_LOCATION, start() must not start.
        assertFalse(location.isStart());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.LocationManager lm = (android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        // With the permission granted and the GPS provider enabled, start() must succeed and
        // GPSIsOpen must report true.
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        location.start();
        assertTrue(location.isStart());
        assertTrue(location.GPSIsOpen());
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9042);
        fix.setLongitude(116.4074);
        shadowOf(lm).simulateLocation(fix);
        // The simulated fix is delivered through the main looper, so it is idled before the static
        // lat/lng are read; a delta of 0 demands the exact values.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(39.9042, LocationUtils.lat, 0);
        assertEquals(116.4074, LocationUtils.lng, 0);
    }

    @Test
    public void permissionAlreadyGrantedIsReportedAtOnce() {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity a = (MainActivity) BridgeClient.start().activity;
        final int[] granted = {0};
        // With the permission already granted, the callback must run before requestPermission
        // returns and receive the same request code 8.
        PermissionUtils.requestPermission(a, 8, new PermissionUtils.PermissionGrant() {
            @Override
            public void onPermissionGranted(int requestCode) {
                granted[0] = requestCode;
            }
        });
        assertEquals(8, granted[0]);
    }

    @Test
    public void keepAliveServiceOwnsTheReconnectTimer() {
        Application app = RuntimeEnvironment.getApplication();
        // toLiveService must start OnePixLiveService and create the static timerMsg; stopService,
        // given no Context, must still clear it to null.
        OnePixLiveService.toLiveService(app);
        assertEquals(OnePixLiveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNotNull(OnePixLiveService.timerMsg);
        OnePixLiveService.stopService((android.content.Context) null);
        assertNull(OnePixLiveService.timerMsg);
    }
}
