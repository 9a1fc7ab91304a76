package com.valletor.usrsimplebleassistent;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;

import com.valletor.usrsimplebleassistent.BlueToothLeService.BluetoothLeService;
import com.valletor.usrsimplebleassistent.rfidmoduleSoftMode.ProcessSoft;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class GattDetailActivityForEpgisTest extends DetectorCase {

    @Test
    public void unInitialisedDetectorAsksForTheInitButtonAndTheMenuClearsTheList() {
        GattDetailActivityForEpgis gd = openDetail(true);
        // A chip-info frame carrying SERIAL and ZK must make the app offer the init button, write
        // nothing, and stay open.
        send("5590010025A0A1A2A3A4A5A6A7A8A9AAABACADAEAF" + SERIAL + ZK + "C3");
        idle(100);
        Button option = (Button) gd.findViewById(R.id.btn_option);
        assertEquals("探测器初始化", option.getText().toString());
        assertTrue(takeWrites().isEmpty());
        assertFalse(gd.isFinishing());
        // the prompt is listed; the menu clears the list
        RecyclerView list = (RecyclerView) gd.findViewById(R.id.lv_msg);
        assertTrue(list.getAdapter().getItemCount() > 0);
        shadowOf(gd).clickMenuItem(R.id.menu_clear_display);
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void initButtonUpdatesTheKeyInTwoFramesAndTheCapStopsIt() {
        GattDetailActivityForEpgis gd = openDetail(true);
        gd.findViewById(R.id.btn_option).performClick();
        // This is the frame() rule at work: the XOR of 00 A0 01 01 00 00 is A0, and NOT A0 is 5F.
        assertEquals("5500A0010100005F", awaitWrites(1, 3000).get(0));
        send("5590000001006E"); // a bare OK status holds no chip info: the chip info that follows is used
        send(frame("5590000015" + SERIAL + ZK));
        // series(0, 255) is 512 hex characters. The first 448 (bytes 00 to DF) must go in the
        // first key frame and the last 64 (bytes E0 to FF) in the second, each sent after the
        // detector's OK status.
        String key = series(0, 255);
        assertEquals(frame("5500A0020100E107" + key.substring(0, 448)), awaitWrites(1, 8000).get(0));
        // The first DecodeService request must carry keyVersion "00".
        assertEquals("00", server.requests.get(0).get("keyVersion"));
        // The OK status follows the same rule: the XOR of 90 00 00 01 00 is 91, and NOT 91 is 6E.
        send("5590000001006E");
        assertEquals(frame("5500A003010020" + key.substring(448)), awaitWrites(1, 8000).get(0));
        send("5590000001006E");
        idle(100);
        // Once the second frame is acknowledged, the process must be back in STATE_READ_READY and
        // updateESAMCount must have gone from 0 to 1.
        assertEquals(ProcessSoft.ProcessState.STATE_READ_READY, ProcessSoft.currentState);
        assertEquals(1, ZXApplication.sharePreference.getPrefInt("updateESAMCount", 0));

        // the cap: the tenth key fetched is not written
        ZXApplication.sharePreference.setPrefInt("updateESAMCount", 9);
        gd.findViewById(R.id.btn_option).performClick();
        assertEquals("5500A0010100005F", awaitWrites(1, 3000).get(0));
        send(frame("5590000015" + SERIAL + ZK));
        // With the count at 9, the limit text must be posted within 8 s, and no frame may be
        // written in the next 1.5 s.
        assertTrue(waitFor(() -> posted.contains("更新低频模块的ESAM秘钥 更新次数超过限制，请联系管理员。"), 8000));
        assertTrue(awaitWrites(1, 1500).isEmpty());
    }

    @Test
    public void deviceAuthenticationSignsAndChecksTheSession() {
        openDetail(true);
        // A chip-info frame with PK starts authentication: a pasGetServerTime request, then a
        // 16-byte write (15 given bytes plus the LRC) beginning 5500A001020008.
        send(frame("5590000015" + SERIAL + PK));
        String time = awaitWrites(1, 8000).get(0);
        assertEquals("pasGetServerTime", server.requests.get(0).get("op"));
        assertTrue(time, time.startsWith("5500A001020008") && time.equals(frame(time.substring(0, 30))));

        // The 0xA7-byte reply holds series(0, 0xA6). Bytes 00 to 07 must reach the server as
        // CardID and bytes 08 to 17 as EnR1, and the app's next frame must be 104 bytes, 208 hex
        // characters.
        send(frame("55900000A7" + series(0, 0xA6)));
        String sign = awaitWrites(1, 8000).get(0);
        assertEquals("0001020304050607", server.requests.get(1).get("CardID"));
        assertEquals("08090A0B0C0D0E0F1011121314151617", server.requests.get(1).get("EnR1"));
        assertEquals(2 * 104, sign.length());
        assertTrue(sign.startsWith("5500A104010060"));

        // The final 0x20-byte reply must be checked with pasCheckRand, the third request, and
        // answered with 5500A105010001005B00.
        send(frame("5590000020" + series(0x20, 0x3F)));
        assertEquals("5500A105010001005B00", awaitWrites(1, 8000).get(0));
        assertEquals("pasCheckRand", server.requests.get(2).get("op"));
    }

    @Test
    public void keyPairFlowWaitsForTheWholeKeyReply() {
        GattDetailActivityForEpgis gd = openDetail(true);
        // The key-pair flow is started by calling EmulateUpdatePublicAndPrivateKey directly rather
        // than through a button.
        gd.EmulateUpdatePublicAndPrivateKey();
        assertEquals("5500A0010100005F", awaitWrites(1, 3000).get(0));
        send(frame("5590000015" + SERIAL + PK));
        assertTrue(awaitWrites(1, 3000).get(0).startsWith("5500A0050100005B"));
        send(frame("5590000008" + series(0xA1, 0xA8)));
        assertTrue(awaitWrites(1, 8000).get(0).startsWith("5500A105010008"));
        send("5590000001006E");
        assertTrue(awaitWrites(1, 3000).get(0).startsWith("5500A10601000059"));
        // The 0x40-byte reply makes a 70-byte frame: 5 header bytes, 64 data bytes and the LRC. It
        // is sent as two pieces split after 20 bytes, and the success text and STATE_READ_READY
        // are checked after the second.
        String reply = frame("5590000040" + series(0, 63)); // arrives in two chunks
        send(reply.substring(0, 40));
        send(reply.substring(40));
        assertTrue(posted.contains("软加密模式 公钥私钥更新成功"));
        assertEquals(ProcessSoft.ProcessState.STATE_READ_READY, ProcessSoft.currentState);
    }

    @Test
    public void shortUhfFrameIsNoTagAndTheNextTagPasses() {
        GattDetailActivityForEpgis gd = openDetail(true);
        // frame("5590020000") is a short UHF frame with zero length. Because writes within 500 ms
        // are joined, the only frame awaited must be the acknowledgement 559002000001006C of the
        // full tag frame that follows.
        send(frame("5590020000"));
        send(frame("55900200233000E2000017221101441890ABCD" + SERIAL + PK));
        assertEquals("559002000001006C", awaitWrites(1, 3000).get(0));
        assertTrue(gd.isFinishing());
    }

    @Test
    public void broadcastsShowTheFailureAndTheDisconnection() {
        GattDetailActivityForEpgis gd = openDetail(true);
        // A characteristic-error broadcast sent from the screen itself must bring up a showing
        // dialog.
        Intent error = new Intent(BluetoothLeService.ACTION_GATT_CHARACTERISTIC_ERROR)
                .putExtra(BluetoothLeService.EXTRA_CHARACTERISTIC_ERROR_MESSAGE, "write failed");
        gd.sendBroadcast(error);
        idle(0);
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Disconnection is reported through the GATT shadow; afterwards both the shadow and
        // BluetoothLeService must report not connected.
        shadowOf(gatt).notifyDisconnection(device.getAddress());
        idle(0);
        assertFalse(shadowOf(gatt).isConnected());
        assertFalse(BluetoothLeService.isConnected());
    }
}
