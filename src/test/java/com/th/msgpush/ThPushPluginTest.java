package com.th.msgpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.provider.Settings;

import com.th.peiwang.BridgeClient;
import com.th.standin.BackendStandIn;
import com.th.standin.PushStandIn;
import com.th.thpush.MessageListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** ThPushPlugin's commands through Cordova's bridge, with the push and back-end stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ThPushPluginTest {

    private Application app;
    private PushStandIn push;
    private BackendStandIn backend;
    private BridgeClient b;
    private int n;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev-self");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        push = new PushStandIn(0).start();
        backend = new BackendStandIn(0).start();
        MyReceiverTest.dropPushManager();
        MyReceiverTest.setStatic(MyReceiver.class, "reconnectCounts", 0);
        b = BridgeClient.start();
    }

    @After
    public void tearDown() throws Exception {
        MyReceiverTest.dropPushManager();
        push.stop();
        backend.stop();
    }

    private List<BridgeClient.Result> call(String... args) {
        return b.exec("ThPushPlugin", "x", new JSONArray(java.util.Arrays.asList(args)).toString(), "cb" + (++n));
    }

    private List<BridgeClient.Result> pollFor(int count) {
        List<BridgeClient.Result> r = new ArrayList<>();
        for (int i = 0; i < 40 && r.size() < count; i++) r.addAll(b.poll(100));
        return r;
    }

    /** waits up to 4 s for a frame containing text */
    private boolean seen(String text) {
        for (int i = 0; i < 40; i++) {
            for (String f : push.frames()) if (f.contains(text)) return true;
            b.poll(100);
        }
        return false;
    }

    private static String one(List<BridgeClient.Result> r) {
        assertEquals(r.toString(), 1, r.size());
        return r.get(0).callbackId + " " + r.get(0).status + " " + r.get(0).keepCallback + " " + r.get(0).message;
    }

    @Test
    public void pushLoginMessagesSendTapsHeartbeatAndDisconnect() throws Exception {
        assertEquals(0, call("INITPUSH").size());
        assertEquals("cb2 1 false OK", one(call("LOGINSERVER", "{\"address\":\"" + push.url() + "\",\"username\":\"u1\"}")));
        for (int i = 0; i < 50 && !ThPush.isConnect; i++) b.poll(100);
        assertTrue(ThPush.isConnect);
        assertTrue(seen("42[\"login\",{\"customid\":\"u1\",\"appkey\":\"sampleapp\",\"bizid\":\"0\"}]"));

        assertEquals(0, call("SETCLICKLISTENER").size());
        push.push("u1", "GD001,GZBX", "1001");
        assertEquals("cb1 1 true [{\"msg\":\"GD001,GZBX\",\"messageId\":\"1001\"}]", one(pollFor(1)));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 60 && shadowOf(nm).getNotification(1001) == null; i++) b.poll(50);
        Notification shown = shadowOf(nm).getNotification(1001);
        assertTrue(shadowOf(nm).getAllNotifications().toString(), shown != null);
        assertEquals("工单编号:GD001", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        shown.contentIntent.send();
        assertEquals("cb3 1 true GZBX", one(pollFor(1)));
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
                launched.getFlags() & 0x30020000);
        shown.contentIntent.send();
        assertEquals("cb3 1 true GZBX", one(pollFor(1)));

        // a message to this user comes back as a push too; to a user who is not online it fails
        call("SENTMSG", "{\"customid\":\"u1\",\"message\":\"GD2,ZDQX,qd_checking\",\"bizid\":\"1\"}");
        List<BridgeClient.Result> r = pollFor(2);
        assertEquals(r.toString(), 2, r.size());
        assertTrue(r.toString(), r.toString().contains("cb1 status=1 keepCallback=true message=[{\"msg\":\"GD2,ZDQX,qd_checking\""));
        assertTrue(r.toString(), r.toString().contains("cb4 status=1 keepCallback=false message=[{\"success\":true"));
        call("SENTMSG", "{\"customid\":\"u2\",\"message\":\"hi\",\"bizid\":\"1\"}");
        assertTrue(one(pollFor(1)).startsWith("cb5 9 false [{\"success\":false"));
        // sends in the same millisecond get their own acks; HTTP publish keeps &, = and spaces in the text
        final Set<Integer> acked = Collections.synchronizedSet(new HashSet<Integer>());
        for (int i = 0; i < 5; i++) {
            final int k = i;
            ThPush.publishToCustomID("u2", "hi", "1", new MessageListener() {
                public void onSuccess(Object... a) { acked.add(k); }
                public void onFailure(Object... a) { acked.add(k); }
            });
        }
        for (int i = 0; i < 40 && acked.size() < 5; i++) b.poll(100);
        assertEquals(5, acked.size());
        ThPush.getThPushManager().publishToCustom("u2", "u1", "R&D a=b", "1");
        assertTrue(one(pollFor(1)).startsWith("cb1 1 true [{\"msg\":\"R&D a=b\""));

        // the clock sends a heartbeat while connected and re-arms 10 s ahead
        app.sendBroadcast(new Intent("ELITOR_CLOCK"));
        assertTrue(seen("42[\"heartbeat_ack\",{\"success\":true"));
        long at = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().getTriggerAtMs();
        assertTrue(Math.abs(at - System.currentTimeMillis() - 10000) < 2000);

        assertEquals("cb6 1 false OK", one(call("DISCONNECT")));
        assertTrue(seen(" 41"));
        assertFalse(ThPush.isConnect);

        // after a disconnect the clock connects and logs in again
        app.sendBroadcast(new Intent("ELITOR_CLOCK"));
        for (int i = 0; i < 50 && !ThPush.isConnect; i++) b.poll(100);
        assertTrue(ThPush.isConnect);
    }

    @Test
    public void settingsRingsAndReminderCommands() throws Exception {
        assertEquals("cb1 1 false OK", one(call("STARTRING")));
        assertEquals("1", NotificationAgain.isRing);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(ringPlayer()).getState());
        assertEquals("cb2 9 false 停止失败", one(call("STOPRING", "{}")));
        assertEquals("cb3 1 false OK", one(call("STOPRING", "{\"isRing\":\"0\"}")));
        assertEquals(null, ringPlayer());
        assertEquals("0", NotificationAgain.isRing);

        assertEquals("cb4 1 false OK", one(call("INIT_NOTIFICATION_AGAIN", new JSONObject()
                .put("HTTPURL", backend.url()).put("USERACCOUNT", "u1").put("SIMID", "s1").put("BIZC_TYPE", "b1").put("isRing", "0")
                .put("MENUS", "[{\"FAULT_TYPE\":\"ZDQX\",\"data\":[{\"FAULT_TYPE\":\"10\",\"data\":[]}]},{\"FAULT_TYPE\":\"gzbx\",\"data\":[]}]")
                .toString())));
        assertEquals("[10, 95598]", NotificationAgain.BZMENUS.toString());
        assertEquals("", NotificationAgain.ISAPPOPENMERGE);
        Intent service;
        do service = shadowOf(app).getNextStartedService(); while (!service.getComponent().getClassName().equals(HorizonService.class.getName()));
        assertEquals("cb5 8 false JSON error", one(call("INIT_NOTIFICATION_AGAIN", "{}")));

        assertEquals("cb6 1 false OK", one(call("LIVE_SET")));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("轨迹跟踪服务的持续运行"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BridgeClient.idle();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(b.activity).getNextStartedActivity().getAction());

        MyReceiver.isUpload = false;
        assertEquals("cb7 1 false OK", one(call("setUploadXY", "{\"operType\":\"FAULTING\"}")));
        assertTrue(MyReceiver.isUpload);
        assertEquals("cb8 1 false OK", one(call("setUploadXY", "{\"operType\":\"X\"}")));
        assertTrue(MyReceiver.isUpload);
        assertEquals("cb9 9 false 设置上传经纬度失败", one(call("setUploadXY", "{}")));

        assertEquals("cb10 1 false 0", one(call("GET_POWER_SAVE")));
        assertEquals("cb11 1 false OK", one(call("OPEN_POWER_SAVE")));
        assertEquals("cb12 1 false 1", one(call("GET_POWER_SAVE")));
        assertEquals("cb13 1 false OK", one(call("CLOSE_POWER_SAVE")));
        assertEquals("0", app.getSharedPreferences("peiwang", Context.MODE_PRIVATE).getString("POWER_MODE", null));

        assertEquals(0, call("NOPE").size());
        assertEquals("JSON error", b.exec("ThPushPlugin", "x", "[]", "cb99").get(0).message);
    }

    @Test
    public void newOrderRingsWhileOrdersWait() throws Exception {
        MyReceiverTest.setStatic(PwApp.class, "thPushListener", null); // no INITPUSH: the push still notifies
        call("LOGINSERVER", "{\"address\":\"" + push.url() + "\",\"username\":\"u1\"}");
        call("INIT_NOTIFICATION_AGAIN", new JSONObject().put("HTTPURL", backend.url()).put("USERACCOUNT", "u1").put("SIMID", "s1")
                .put("BIZC_TYPE", "b1").put("isRing", "1").put("MENUS", "[{\"FAULT_TYPE\":\"10\",\"data\":[]}]").toString());
        for (int i = 0; i < 50 && !ThPush.isConnect; i++) b.poll(100);
        push.push("u1", "GD2,GZBX", "1002");
        for (int i = 0; i < 30 && ringPlayer() == null; i++) b.poll(100);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(ringPlayer()).getState());
        call("STOPRING", "{\"isRing\":\"0\"}");
    }

    private static MediaPlayer ringPlayer() throws Exception {
        Field f = MyRing.class.getDeclaredField("mMediaPlayer");
        f.setAccessible(true);
        return (MediaPlayer) f.get(MyRing.getInstance(null));
    }
}
