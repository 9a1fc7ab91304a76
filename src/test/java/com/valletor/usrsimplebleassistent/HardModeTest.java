/*
 * Robolectric tests of the hard-decrypt path: the init button on GattDetailActivityForEpgis, and
 * the tag screen NewGattDetailActivityForEpgis. Each test alternates two steps: send feeds a
 * detector reply, and awaitWrites or next waits for the frame the app writes back. The order of
 * those calls is therefore the protocol being checked. Besides the frames, the tests check what
 * the test server was asked (server.requests), what the app posted, the updateESAMCount preference
 * and the result the tag screen hands its caller. Static state such as
 * DecryptMode.isDecryptSoftMode and Process.mHighChipInfo is set directly by the tests.
 */
package com.valletor.usrsimplebleassistent;

import android.content.Intent;

import com.valletor.usrsimplebleassistent.cfg.DecryptMode;
import com.valletor.usrsimplebleassistent.rfidmodule.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Hard mode (Process): the key updates through GD's init button, and NGD returning tags to its caller. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class HardModeTest extends DetectorCase {
    /**
     * Sent in answer to each key-write frame (A002, C2, C3) in these tests, so that the app goes
     * on to its next request.
     */
    private static final String OK = "5590000001006E";

    /**
     * Waits up to 8000 ms for a write and returns the first one. If none comes, get(0) on the
     * empty list throws, which fails the test at that step.
     */
    private String next() {
        return awaitWrites(1, 8000).get(0);
    }

    /**
     * Checks writes whose payload the test cannot predict. The write must start with prefix and be
     * exactly bytes long, at two hex digits a byte. Its last byte must also be what frame computes
     * over the rest; for example, bytes 44 means 88 characters, the last 2 being that check byte.
     */
    private static void assertFrame(String prefix, int bytes, String written) {
        assertTrue(written, written.startsWith(prefix) && written.length() == 2 * bytes);
        assertEquals(frame(written.substring(0, written.length() - 2)), written);
    }

    @Test
    public void initButtonUpdatesTheLowFreqThenTheUhfKeys() {
        // Makes the server answer with a 192-byte update key. The key write below carries it as
        // the length byte C0 (0xC0 = 192) followed by series(0, 191).
        server.updateKeyBytes = 192;
        GattDetailActivityForEpgis gd = openDetail(false);
        gd.findViewById(R.id.btn_option).performClick();
        assertEquals("5500A0010100005F", next());
        // A chip-info reply ending in eight zero bytes leads to the low-frequency key write A002.
        send(frame("5590000010" + SERIAL + "0000000000000000"));
        assertEquals(frame("5500A0020100C0" + series(0, 191)), next());
        send(OK);
        assertEquals("5500A0010100005F", next());
        // The same reply, now ending in 0100000000000000, sends the app on to the UHF commands C0,
        // C1, C2 and C3 instead of another A002.
        send(frame("5590000010" + SERIAL + "0100000000000000"));
        assertEquals("5500C0000100003E", next());
        send(frame("5590000010" + SERIAL + "0001020304050607"));
        assertEquals("5500C1000100003F", next());
        // The eight bytes of this reply reach the server as szRand in its second request, and the
        // answer goes out as a 109-byte C2 frame.
        send(frame("5590000008A1A2A3A4A5A6A7A8"));
        assertFrame("5500C20001006503", 109, next());
        assertEquals("A1A2A3A4A5A6A7A8", server.requests.get(1).get("szRand"));
        send(OK);
        assertEquals("5500C1000100003F", next());
        // A second C1 reply leads to a 44-byte C3 frame; after its OK, the app asks C000 again.
        send(frame("5590000008B1B2B3B4B5B6B7B8"));
        assertFrame("5500C300010024", 44, next());
        send(OK);
        assertEquals("5500C0000100003E", next());
        assertEquals(3, ZXApplication.sharePreference.getPrefInt("updateESAMCount", 0));

        // chip info known (formal key), UHF chip info not: one UHF chip-info request, not two
        Process.mHighChipInfo = null;
        gd.findViewById(R.id.btn_option).performClick();
        // The size check, not just the first write, is what shows that no second chip-info request
        // followed within 4000 ms.
        List<String> w = awaitWrites(1, 4000);
        assertEquals(1, w.size());
        assertEquals("5500C0000100003E", w.get(0));
    }

    @Test
    public void readerNotSeatedAndTheCapStopTheUpdate() {
        GattDetailActivityForEpgis gd = openDetail(false);
        gd.findViewById(R.id.btn_option).performClick();
        assertEquals("5500A0010100005F", next());
        // This reply differs from OK in one byte and makes the app post 请将读头插入到底座 (insert the
        // reader into its base).
        send("5590000001036D");
        assertTrue(waitFor(() -> posted.contains("请将读头插入到底座。"), 3000));
        // With the counter at 9, the press still sends the chip-info request. After the reply,
        // however, nothing is written within 4000 ms and the counter becomes 10.
        ZXApplication.sharePreference.setPrefInt("updateESAMCount", 9);
        gd.findViewById(R.id.btn_option).performClick();
        assertEquals("5500A0010100005F", next());
        send(frame("5590000010" + SERIAL + "0000000000000000"));
        assertTrue(awaitWrites(1, 4000).isEmpty());
        assertEquals(10, ZXApplication.sharePreference.getPrefInt("updateESAMCount", 0));
    }

    /**
     * Starts the tag screen in hard mode with sbid S1 and returns it only after its opening write
     * 696E6974 has been seen. A screen that first writes anything else fails here.
     */
    private NewGattDetailActivityForEpgis openNew() {
        DecryptMode.isDecryptSoftMode = false;
        launchScan();
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), NewGattDetailActivityForEpgis.class)
                .putExtra("sbid", "S1");
        NewGattDetailActivityForEpgis ngd = launch(NewGattDetailActivityForEpgis.class, intent).get();
        assertEquals("696E6974", awaitWrites(1, 4000).get(0));
        return ngd;
    }

    @Test
    public void newScreenReturnsTheUhfTagWith2000() {
        NewGattDetailActivityForEpgis ngd = openNew();
        // The result intent below gives back parts of this frame: the 12-byte EPC after 3000 as
        // rfid, the 8 bytes after SERIAL as version, and the last 8 bytes as tid.
        String uhf = frame("55900000263000E2000017221101441890ABCD" + SERIAL + "0100000000000000E280110520007788");
        send(uhf.substring(0, uhf.length() - 2) + "00"); // a wrong LRC: no tag
        idle(100);
        // A frame with a bad check byte only posts the UHF CRC-failure message, and the screen
        // stays open.
        assertTrue(posted.contains("超高频标签信息CRC16校验失败"));
        assertFalse(ngd.isFinishing());
        send(uhf);
        idle(100);
        ShadowActivity s = shadowOf(ngd);
        assertTrue(ngd.isFinishing());
        // A good frame finishes the screen with result code 2000, the tag fields in the extras and
        // the sbid it was started with.
        assertEquals(2000, s.getResultCode());
        Intent r = s.getResultIntent();
        assertTrue(r.getBooleanExtra("isHigh", false));
        assertEquals("E2000017221101441890ABCD", r.getStringExtra("rfid"));
        assertEquals("E280110520007788", r.getStringExtra("tid"));
        assertEquals("0100000000000000", r.getStringExtra("version"));
        assertEquals("S1", r.getStringExtra("sbid"));
    }

    @Test
    public void newScreenDecodesTheLowFreqTagAndStaysOnAServerError() {
        final NewGattDetailActivityForEpgis ngd = openNew();
        // The low-frequency frame holds series(0xA0, 0xAF), two 8-byte groups, SERIAL and the
        // version. The first group goes to the server as xData, and the 16-byte block comes back
        // as EnData.
        String lf = frame("5590010030" + series(0xA0, 0xAF) + "0102030405060708" + "1112131415161718" + SERIAL + "0100000000000000");
        send(lf.substring(0, lf.length() - 2) + "00"); // a wrong LRC: not decoded
        assertTrue(posted.contains("低频标签信息CRC16校验失败"));
        // With code 9999 the server answers with an error; the screen sends its request and stays
        // open.
        server.code = "9999";
        send(lf);
        waitFor(() -> server.requests.size() == 1, 5000);
        idle(300);
        assertFalse(ngd.isFinishing());
        assertEquals("0102030405060708", server.requests.get(0).get("xData"));
        assertEquals("1", server.requests.get(0).get("keyVersion"));

        // Clearing code lets the same frame succeed, so the screen finishes with isHigh false and
        // an 18-character rfid.
        server.code = null;
        send(lf);
        assertTrue(waitFor(() -> ngd.isFinishing(), 5000));
        Intent r = shadowOf(ngd).getResultIntent();
        assertFalse(r.getBooleanExtra("isHigh", true));
        assertEquals(18, r.getStringExtra("rfid").length());
        assertEquals(series(0xA0, 0xAF), r.getStringExtra("EnData"));
    }

    @Test
    public void newScreenWithoutAReadCharacteristicIgnoresData() {
        DecryptMode.isDecryptSoftMode = false;
        launchScan();
        // the detector's first service offers no read/notify characteristic
        ((ZXApplication) RuntimeEnvironment.getApplication()).getServices().get(0).getService()
                .getCharacteristics().removeIf(c -> (c.getProperties() & 2) != 0);
        // Characteristics with bit 2 (BluetoothGattCharacteristic.PROPERTY_READ) were removed from
        // the first service above. A valid UHF frame sent below must therefore leave this screen
        // open.
        NewGattDetailActivityForEpgis ngd = launch(NewGattDetailActivityForEpgis.class,
                new Intent(RuntimeEnvironment.getApplication(), NewGattDetailActivityForEpgis.class)).get();
        assertEquals("696E6974", awaitWrites(1, 4000).get(0));
        send(frame("55900000263000E2000017221101441890ABCD" + SERIAL + "0100000000000000E280110520007788"));
        assertFalse(ngd.isFinishing());
    }
}
