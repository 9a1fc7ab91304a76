package com.th.msgpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.th.peiwang.R;

import org.apache.cordova.device.Device;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push message shapes (job 16): what each text becomes as a notification. */
@RunWith(RobolectricTestRunner.class)
public class NotifierTest {

    private Application app;
    private NotificationManager nm;
    private int id = 100;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Device.uuid = "dev-self";
        NotificationAgain.HTTPURL = null;
    }

    /** posts msg as a new message id; returns "title|text|msgtype|sound" or null when nothing is posted */
    private String post(String msg) {
        id++;
        new Notifier(app).notify(String.valueOf(id), msg);
        Notification n = shadowOf(nm).getNotification(id);
        if (n == null) return null;
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        return n.extras.getString(Notification.EXTRA_TITLE) + "|" + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                + "|" + tap.getStringExtra("msgtype") + "|" + (n.sound == null ? "default" : n.sound.getLastPathSegment());
    }

    @Test
    public void newOrderAndStatusShapes() {
        assertEquals("故障报修|工单编号:GD001|GZBX|default", post("GD001,GZBX"));
        assertNull(post("A__B,GZBX"));
        assertEquals("配网|(请求验收)工单编号:GD1|ZDQX|default", post("GD1,ZDQX,qd_checking"));
        assertEquals("配网|(请求审核)工单编号:GD1|audit|default", post("GD1,ZDQX,qd_auditing"));
        assertNull(post("GD1,ZDQX,qd_x"));
        assertEquals("故障报修|(审核通过)工单编号:GD1|GZBX|default", post("GD1,GZBX,success,qd_audited"));
        assertEquals("配网|(验收不合格)工单编号:GD1|ZDQX|default", post("GD1,ZDQX,failed,qd_checked"));
        assertEquals("配网|工单编号:GD1|ZDQX|default", post("GD1,ZDQX,none,qd_audited"));
        assertEquals("督办工单|工单编号：GD7|dbgd|default", post("GD7,x,eA==,dbgd"));
        // each tap keeps its own msgtype after later notifications
        assertEquals("GZBX", shadowOf(shadowOf(nm).getNotification(101).contentIntent).getSavedIntent().getStringExtra("msgtype"));
        assertEquals("ZDQX", shadowOf(shadowOf(nm).getNotification(103).contentIntent).getSavedIntent().getStringExtra("msgtype"));
    }

    @Test
    public void eventShapesDecodeBase64AndPickTheirSound() {
        assertEquals("故障报修|工单转派：GD1|GZBX|" + R.raw.zpgdll, post("GZBX,GD1,eA==,dispatch"));
        assertEquals("配网|工单退回：GD2|ZDQX|" + R.raw.gdth, post("ZDQX,GD2,eA==,returnApp"));
        assertEquals("故障报修|你好|GZBX|default", post("GZBX,GD1,5L2g5aW9,notice"));
        assertNull(post("GZBX,GD1,,notice"));
        assertEquals("配网|你好|GZBX|default", post("GZBX,GD1,5L2g5aW9,pwsbjc"));
        assertEquals("自动签到成功|你好|xsrw|" + R.raw.xszdqd, post("x,5L2g5aW9,xszdqd"));
        assertEquals("消息互动|指挥中心:你好|chatmsg#c9|default", post("a,b,5L2g5aW9,0,c9,gis"));
        assertEquals("消息互动|指挥中心:[图片]|chatmsg#c9|default", post("a,b,x,2,c9,gis"));
        assertEquals("消息互动|指挥中心:|chatmsg#c9|default", post("a,b,x,7,c9,gis"));
    }

    @Test
    public void unlockAndAcceptDependOnThisDevice() {
        assertEquals("故障报修|工单编号:GD1申请解锁成功|null|default", post("GD1,GZBX,dev-other,dev-self,1,unlock"));
        assertEquals("配网|工单编号:GD1被申请解锁失败|null|default", post("GD1,ZDQX,dev-self,dev-other,0,unlock"));
        assertNull(post("GD1,GZBX,dev-a,dev-b,1,unlock"));
        assertEquals("故障报修|(已被接单)工单编号:GD9|GZBX|default", post("accept,GZBX,dev-other,GD9,x"));
        assertNull(post("accept,GZBX,dev-self,GD9,x"));
        Device.uuid = null;
        assertEquals("故障报修|(已被接单)工单编号:GD9|GZBX|default", post("accept,GZBX,dev-self,GD9,x"));
    }
}
