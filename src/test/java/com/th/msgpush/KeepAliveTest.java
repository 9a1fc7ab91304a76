/*
 * Checks what PwApp sets up when it starts, the wake-ups done by the two job services, and the GPS
 * upload that setUploadXY turns on and off. Much of this state is static: DaemonHolder's service
 * class, DaemonEnv's flags, MyReceiver's flags, the LocationUtils instance, UploadGps.uploadtime
 * and NotificationAgain's settings. Each test therefore resets what it reads, by reflection or
 * plain assignment, and the upload test restores its changes in finally. The upload test feeds GPS
 * fixes through the shadow LocationManager and counts the points the back end receives.
 */
package com.th.msgpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.miviro.location.LocationForegoundService;
import com.miviro.location.LocationPlugin;
import com.miviro.location.LocationUtils;
import com.sunfusheng.daemon.DaemonHolder;
import com.th.crashlog.CrashHandler;
import com.th.peiwang.BridgeClient;
import com.th.standin.BackendStandIn;
import com.th.watchdog.DaemonEnv;
import com.th.watchdog.JobSchedulerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

/** PwApp's start, the job services and the GPS upload. */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {

    @Test
    public void appStartInstallsCrashHandlerAndWatchdog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        forgetDaemon(); // the keep-alive holder is static: only this test's starts count
        assertTrue(app instanceof PwApp);
        // The started application has already made the crash handler the default uncaught handler
        // and set up the watchdog with HorizonService.
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        assertTrue(DaemonEnv.sInitialized);
        assertSame(HorizonService.class, DaemonEnv.sServiceClass);

        // POWER_MODE "1" hands the location service to the keep-alive library at start
        app.getSharedPreferences("peiwang", Context.MODE_PRIVATE).edit().putString("POWER_MODE", "2").commit();
        // With POWER_MODE 2, running onCreate again and then starting the daemon starts no
        // service.
        app.onCreate();
        DaemonHolder.startService();
        assertNull(shadowOf(app).getNextStartedService());
        app.getSharedPreferences("peiwang", Context.MODE_PRIVATE).edit().putString("POWER_MODE", "1").commit();
        // POWER_MODE 1 registers LocationForegoundService, and DaemonHolder.startService then
        // starts it.
        app.onCreate();
        DaemonHolder.startService();
        assertEquals(LocationForegoundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        forgetDaemon(); // later tests' MainActivity would start it again
    }

    private static void forgetDaemon() throws Exception {
        java.lang.reflect.Field service = DaemonHolder.class.getDeclaredField("serviceClass");
        service.setAccessible(true);
        // Nulling the private static serviceClass leaves startService with nothing to start until
        // onCreate registers a service again.
        service.set(null, null);
    }

    @Test
    public void jobServicesWakeTheReminderAndTheTrackService() {
        Application app = RuntimeEnvironment.getApplication();
        ScheduleService schedule = Robolectric.buildService(ScheduleService.class).create().get();
        // The schedule job returns false, leaves a held wake lock and sends NOTIFICATION_AGAIN,
        // the broadcast MyReceiverTest follows.
        assertFalse(schedule.onStartJob(null));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("NOTIFICATION_AGAIN", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertFalse(schedule.onStopJob(null));

        JobSchedulerService job = Robolectric.buildService(JobSchedulerService.class).create().get();
        // The watchdog job starts HorizonService only while DaemonEnv.sInitialized is true; it
        // returns false both times.
        DaemonEnv.sInitialized = false;
        assertFalse(job.onStartJob(null));
        assertNull(shadowOf(app).getNextStartedService());
        DaemonEnv.sInitialized = true;
        assertFalse(job.onStartJob(null));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(HorizonService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void fixesUploadOnlyWhileSetUploadXYAsksOncePerInterval() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The back end keeps every posted point in points, and its url() becomes
        // NotificationAgain.HTTPURL so uploads go there.
        BackendStandIn backend = new BackendStandIn(0).start();
        try {
            shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
            // Simulated fixes need the GPS provider enabled on the shadow LocationManager and
            // fine-location permission granted.
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            java.lang.reflect.Field single = LocationUtils.class.getDeclaredField("instance");
            single.setAccessible(true);
            single.set(null, null); // the singleton outlives the application of an earlier test
            java.lang.reflect.Field uploadtime = UploadGps.class.getDeclaredField("uploadtime");
            // uploadtime is cleared before most fixes so that each one counts as a full interval
            // after the last upload.
            uploadtime.setAccessible(true);
            NotificationAgain.HTTPURL = backend.url();
            NotificationAgain.USERACCOUNT = "u1";
            NotificationAgain.SIMID = "s1";
            MyReceiver.isUpload = MyReceiver.isPratol = false; // the flags are static: earlier tests set them
            // The upload interval is set to 5 for this test and restored to 1 in finally.
            LocationUtils.gis_time_rate = 5;
            BridgeClient b = BridgeClient.start(); // MainActivity starts the location, LocationPlugin (onload) holds it
            LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            // operType, then the points the back-end holds after a fix; the second FAULTING fix comes within the interval
            String[][] steps = {{"", "0"}, {"FAULTING", "1"}, {"", "1"}, {"FAULTED", "1"}, {"PRATOLING", "2"}, {"PRATOLED", "2"}};
            // Traced: step 0 sets nothing and sends no point. FAULTING sends the first point at X
            // 117.5, since n is 1. Step 2 keeps uploadtime, so the count stays at 1. FAULTED stops
            // uploads. PRATOLING sends the second point at X 120.5, since n is 4. PRATOLED stops
            // them again.
            for (int n = 0; n < steps.length; n++) {
                if (!steps[n][0].isEmpty()) {
                    // setUploadXY reaches the plugin through ThPushPlugin's action x, with the
                    // real name as the first argument and the operType JSON as the second.
                    b.exec("ThPushPlugin", "x", "[\"setUploadXY\",\"{\\\"operType\\\":\\\"" + steps[n][0] + "\\\"}\"]", "cb" + n);
                }
                if (n != 2) uploadtime.set(null, 0L); // a full interval has passed
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(39.9);
                fix.setLongitude(116.5 + n);
                fix.setElapsedRealtimeNanos(n * 10_000_000_000L); // 10 s apart: past the location request's own interval
                shadowOf(lm).simulateLocation(fix);
                // Lets the main looper deliver the fix to the listeners before waiting.
                BridgeClient.idle();
                int expected = Integer.parseInt(steps[n][1]);
                // Waits up to three seconds for the expected count, then 200 ms more, so an extra
                // point sent late would still fail the check.
                for (int i = 0; i < 150 && backend.points.size() < expected; i++) Thread.sleep(20);
                Thread.sleep(200);
                assertEquals(steps[n][0] + " " + n, expected, backend.points.size());
            }
            String p = backend.points.get(0).toString();
            // The first point carries the account as PHONE_NUM, the SIM id as MAC, longitude as X
            // and latitude as Y, all as strings.
            for (String field : new String[]{"\"PHONE_NUM\":\"u1\"", "\"MAC\":\"s1\"", "\"X\":\"117.5\"", "\"Y\":\"39.9\"", "\"GPS_STATUS\":\"1\""}) {
                assertTrue(p, p.contains(field));
            }
            assertTrue(backend.points.get(1).toString().contains("\"X\":\"120.5\""));
        } finally {
            // Restored even when an assertion fails, since these statics outlive the test.
            LocationUtils.gis_time_rate = 1;
            MyReceiver.isUpload = MyReceiver.isPratol = false;
            backend.stop();
        }
    }
}
