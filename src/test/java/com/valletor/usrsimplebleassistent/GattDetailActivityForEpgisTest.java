package com.valletor.usrsimplebleassistent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class GattDetailActivityForEpgisTest extends DetectorCase {

    @Test
    public void softLowFreqTagIsDecodedAckedAndEndsTheScreen() {
        final GattDetailActivityForEpgis gd = openDetail(true);
        detector.send("5590010025A0A1A2A3A4A5A6A7A8A9AAABACADAEAF" + SERIAL + PK + "C3");
        List<String> w = detector.awaitWrites(2, 8000);
        assertEquals("55900100000001006F", w.get(0));
        assertEquals("55900100000001006F", w.get(1));
        assertTrue(Detector.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return gd.isFinishing();
            }
        }, 3000));
        assertEquals(1000, shadowOf(gd).getResultCode());
        assertEquals("pasDecodeSoft", server.requests.get(0).get("op"));
        assertEquals(SERIAL, server.requests.get(0).get("divData"));
    }
}
