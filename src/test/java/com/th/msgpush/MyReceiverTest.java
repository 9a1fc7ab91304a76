/*
 * Sends MyReceiver's NOTIFICATION_AGAIN and ELITOR_CLOCK broadcasts and checks what follows from
 * each. For NOTIFICATION_AGAIN, that is the wait-count request to the back end, the notifications
 * built from its answer and the alarm armed for the next tick. For ELITOR_CLOCK, that is how often
 * the push socket tries to reconnect. setUp points NotificationAgain's static settings at a fresh
 * back end and zeroes the throttling clocks, because they persist across tests and would otherwise
 * suppress the request. The work runs on background threads and the main looper, so the tests
 * alternate short sleeps with looper idles until the expected effect shows.
 */
package com.th.msgpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import com.th.peiwang.R;
import com.th.standin.BackendStandIn;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

/** MyReceiver's broadcasts as Android delivers them: the wait-count reminder and the reconnect clock. */
@RunWith(RobolectricTestRunner.class)
public class MyReceiverTest {

    private Application app;
    private BackendStandIn backend;
    private NotificationManager nm;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        backend = new BackendStandIn(0).start();
        NotificationAgain.HTTPURL = backend.url();
        NotificationAgain.USERACCOUNT = "u1";
        NotificationAgain.SIMID = "s1";
        NotificationAgain.BIZC_TYPE = "b1";
        NotificationAgain.ISAPPOPENMERGE = "0";
        NotificationAgain.isRing = "0";
        NotificationAgain.BZMENUS = new ArrayList<String>();
        // The menu has two types, ZDQX with subtype 10 and gzbx marked 95598; only types in
        // BZMENUS count toward the waiting total.
        NotificationAgain.formatBZMenu(new JSONArray("[{\"FAULT_TYPE\":\"ZDQX\",\"data\":[{\"FAULT_TYPE\":\"10\",\"data\":[]}]},"
                + "{\"FAULT_TYPE\":\"gzbx\",\"95598\":\"95598\",\"data\":[]}]"));
        // With both clocks at zero, the first NOTIFICATION_AGAIN in each test sends a request.
        NotificationAgain.resetLastTimeToZero();
        MyReceiver.isUpload = false;
        setStatic(TimeIntervalUtil.class, "lastTime", 0L);
    }

    /** closes the push manager's socket (it would keep reconnecting) and forgets the manager */
    static void dropPushManager() throws Exception {
        Field m = ThPush.class.getDeclaredField("thPushManager");
        m.setAccessible(true);
        if (m.get(null) != null) {
            Field s = ThPushManager.class.getDeclaredField("socket");
            s.setAccessible(true);
            io.socket.client.Socket socket = (io.socket.client.Socket) s.get(m.get(null));
            if (socket != null) socket.close();
        }
        m.set(null, null);
        // isConnect is static and is cleared last, after the socket close has had time to act.
        Thread.sleep(200);
        ThPush.isConnect = false;
    }

    /**
     * Writes a private static field by reflection; used to reset MyReceiver's and
     * TimeIntervalUtil's clocks and counters.
     */
    static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private List<Notification> waitForNotifications(int count) throws InterruptedException {
        // Up to 250 rounds of 20 ms, about five seconds, idling the main looper each round so
        // posted notifications appear; returns whatever is shown at the end.
        for (int i = 0; i < 250 && shadowOf(nm).getAllNotifications().size() < count; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(nm).getAllNotifications();
    }

    private static String text(Notification n) {
        // Title and text joined by a slash, so one string checks both.
        return n.extras.getString(Notification.EXTRA_TITLE) + "/" + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void notificationAgainPollsTheBackEndAndReminds() throws Exception {
        // Old wake locks are cleared and the screen is set off, so the wake lock found later
        // belongs to this tick.
        ShadowPowerManager.clearWakeLocks();
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        app.sendBroadcast(new Intent("NOTIFICATION_AGAIN"));
        List<Notification> shown = waitForNotifications(1);
        assertEquals(1, shown.size());
        // The count of 3 comes from the back end's task answer, which this test leaves unchanged.
        assertEquals("温馨提醒(请及时处理)/截止当前还有:3条未接工单", text(shown.get(0)));
        assertEquals("notificationAgain", shadowOf(shown.get(0).contentIntent).getSavedIntent().getStringExtra("msgtype"));
        String post = backend.requests().get(0);
        // The wait count is requested by POST to getWaitTaskCountMsg, with the business type,
        // account, SIM, merge flag and a session id as form fields.
        assertTrue(post, post.startsWith("POST /app?method=getWaitTaskCountMsg "));
        for (String field : new String[]{"BIZC_TYPE=b1", "USERACCOUNT=u1", "SIMID=s1", "ISAPPOPENMERGE=0", "session_id="}) {
            assertTrue(post, post.contains(field));
        }
        // A successful poll also sets isUpload.
        assertTrue(MyReceiver.isUpload);

        // Two more seconds of main-looper time release the delayed reminder about overdue orders,
        // which has its own raw sound resource.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shown = shadowOf(nm).getAllNotifications();
        assertEquals(2, shown.size());
        // The two notifications come in no fixed order, so the reminder is picked by its title.
        Notification reminder = text(shown.get(0)).startsWith("故障报修") ? shown.get(0) : shown.get(1);
        assertEquals("故障报修/有工单超时未接单，请催办", text(reminder));
        assertEquals(String.valueOf(R.raw.gzbxwjcs), reminder.sound.getLastPathSegment());

        // the next tick is armed gis_time_rate seconds ahead; the screen was woken
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // The trigger check is loose: anything later than three seconds before now passes, which
        // covers the two seconds idled above.
        assertTrue(alarm.getTriggerAtMs() > SystemClock.elapsedRealtime() - 3000);
        assertEquals("NOTIFICATION_AGAIN", shadowOf(alarm.operation).getSavedIntent().getAction());
        assertEquals("bright", shadowOf(ShadowPowerManager.getLatestWakeLock()).getTag());

        // a second tick within pengding_order_time sends nothing
        app.sendBroadcast(new Intent("NOTIFICATION_AGAIN"));
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        // Still one request, because the first tick reset the clock that setUp zeroed.
        assertEquals(1, backend.requests().size());
    }

    @Test
    public void waitCountRules() throws Exception {
        String body = "{\"successful\":true,\"resultValue\":{\"GZBX\":[{\"FAULT_TYPE\":\"95598\",\"WAIT_COUNT\":null,\"DOING_COUNT\":0}],"
                + "\"ZDQX\":[{\"FAULT_TYPE\":\"10\",\"WAIT_COUNT\":2,\"DOING_COUNT\":0},{\"FAULT_TYPE\":\"11\",\"WAIT_COUNT\":5}]}}";
        // only BZMENUS types count, JSON null reads as 0; a missing menu key spoils the DLTYPES form only
        assertNull(NotificationAgain.handleResult(body, NotificationAgain.BZMENUS, NotificationAgain.DLTYPES));
        // From the body: the GZBX 95598 count is null and reads as 0, ZDQX 10 has 2, and ZDQX 11
        // has 5 but is not in the menu, so the total is 2.
        assertEquals("截止当前还有:2条未接工单", NotificationAgain.handleResult(app, body, NotificationAgain.BZMENUS).get("message"));
        // hasFault95598 is 0 because the 95598 wait count is 0.
        assertEquals("0", NotificationAgain.handleResult(app, body, NotificationAgain.BZMENUS).get("hasFault95598"));
        // handleResult only parses, so isUpload stays false; the broadcast path is what sets it.
        assertFalse(MyReceiver.isUpload);
        backend.tasks = new org.json.JSONObject("{\"GZBX\":[],\"ZDQX\":[{\"FAULT_TYPE\":\"10\",\"WAIT_COUNT\":0}],\"ZDYJ\":[],"
                + "\"PWJHDB\":[],\"ZDFW\":[],\"FQXFW\":[],\"ZZBD\":[]}");
        // getWaitCount asks the back end directly. With every DLTYPES key present and the only
        // menu count at 0, the result is the string 0.
        assertEquals("0", NotificationAgain.handleResult(MyReceiver.getWaitCount(), NotificationAgain.BZMENUS, NotificationAgain.DLTYPES));
        // An unsuccessful answer gives null rather than a message.
        assertNull(NotificationAgain.handleResult(app, "{\"successful\":false}", NotificationAgain.BZMENUS));

        NotificationAgain.USERACCOUNT = "";
        // With an empty account, the broadcast still sends a request, the second after
        // getWaitCount's, but no notification is shown.
        app.sendBroadcast(new Intent("NOTIFICATION_AGAIN"));
        for (int i = 0; i < 250 && backend.requests().size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, backend.requests().size());
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void reconnectClockTriesAtMostThreeTimesAMinute() throws Exception {
        // Both reconnect counters are zeroed and the push manager is rebuilt against an address
        // where the connection fails, so every tick that tries fails.
        setStatic(MyReceiver.class, "lastReconnectTime", 0L);
        setStatic(MyReceiver.class, "reconnectCounts", 0);
        dropPushManager();
        ThPush.setSocketAdress("http://127.0.0.1:1");
        ThPush.getThPushManager();
        int tries = 0;
        PowerManager.WakeLock init = null;
        for (int i = 0; i < 5; i++) {
            ShadowPowerManager.clearWakeLocks();
            app.sendBroadcast(new Intent("ELITOR_CLOCK"));
            shadowOf(Looper.getMainLooper()).idle();
            // A wake lock after a tick marks a reconnect try; the first try's lock is kept so its
            // release can be watched.
            if (ShadowPowerManager.getLatestWakeLock() != null && tries++ == 0) init = ShadowPowerManager.getLatestWakeLock();
            ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
            // Every tick re-arms an RTC_WAKEUP alarm about ten seconds ahead, within two seconds,
            // whether it tried or not.
            assertTrue(Math.abs(alarm.getTriggerAtMs() - System.currentTimeMillis() - 10000) < 2000);
        }
        // Five ticks within the same minute give only three tries.
        assertEquals(3, tries);
        // the first try re-initialised; its wake lock goes once the connection fails
        for (int i = 0; i < 50 && init.isHeld(); i++) Thread.sleep(100);
        assertFalse(init.isHeld());
        dropPushManager();
    }
}
