/*
 * Runs RFIDWithUHFUARTUAE against FakeUhfReader by placing the fake in DeviceAPI's static uart
 * slot before the instance is obtained, and clearing it after free. The tests switch between EPC
 * mode and EPC-with-tamper-alarm mode, check the mode byte the fake recorded, and read tags both
 * by single inventory and from frames the reader pushes on its own. Failed cases cover a refused
 * mode change and an empty field.
 */
package com.rscja.deviceapi;

import com.custom.RFIDWithUHFUARTUAE;
import com.rscja.deviceapi.entity.UHFTAGInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** RFIDWithUHFUARTUAE with UHFCustomAPI on the built-in UART reader: EPC mode and EPC plus tamper alarm. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class UartReaderTest {
    private final FakeUhfReader reader = new FakeUhfReader();
    private RFIDWithUHFUARTUAE uhf;

    @Before
    public void setUp() throws Exception {
        // The slot is set before getInstance_2 so the instance talks to this fake; tearDown resets
        // it to null after free.
        DeviceAPI.uart = reader;
        uhf = RFIDWithUHFUARTUAE.getInstance_2();
    }

    @After
    public void tearDown() {
        uhf.free();
        DeviceAPI.uart = null;
    }

    @Test
    public void tamperModeReadsUserRssiAntThenEpcModeAgain() {
        assertTrue(uhf.setEPCAndTamperAlarmMode());
        // The fake records the mode byte only while its modeStatus is 0, so 3 here proves the
        // command arrived and was accepted.
        assertEquals(3, reader.userMode);
        UHFTAGInfo tag = uhf.inventorySingleTag();
        assertEquals(FakeUhfReader.EPC, tag.getEPC());
        assertEquals("3000", tag.getPc());
        assertEquals("1234", tag.getUser());
        assertEquals("-19.90", tag.getRssi());
        assertEquals("1", tag.getAnt());
        // The reply frame is queued as if the reader sent it unasked; readTagFromBuffer takes it
        // through poll, and the next read finds the queue empty and returns null.
        reader.pushed.add(reader.answer(DeviceAPI.frame(DeviceAPI.CMD_INVENTORY_EPC_TID_USER, new byte[0])));
        assertEquals("1234", uhf.readTagFromBuffer().getUser());
        assertNull(uhf.readTagFromBuffer());
        // a one-char USER block is skipped, RSSI and ANT still follow it
        reader.user = "01AB";
        tag = uhf.inventorySingleTag();
        assertEquals("-19.90", tag.getRssi());
        assertEquals("1", tag.getAnt());

        // Switching back sends mode 0, after which inventory replies carry no USER part and
        // getUser is null.
        assertTrue(uhf.setEPCMode());
        assertEquals(0, reader.userMode);
        tag = uhf.inventorySingleTag();
        assertEquals(FakeUhfReader.EPC, tag.getEPC());
        assertNull(tag.getUser());
    }

    @Test
    public void refusedModeKeepsEpcModeAndFailedReadIsNull() {
        reader.modeStatus = 2;
        // A non-zero modeStatus makes the fake keep the old mode and reply with that status, so
        // the call returns false and the next inventory still has no USER.
        assertFalse(uhf.setEPCAndTamperAlarmMode());
        assertNull(uhf.inventorySingleTag().getUser());
        reader.modeStatus = 0;
        assertTrue(uhf.setEPCAndTamperAlarmMode());
        reader.epc = null;
        // With no tag the fake replies with status 01, and inventory returns null instead of a
        // tag.
        assertNull(uhf.inventorySingleTag());
    }
}
