/*
 * Pairs the UHFProtocolParse and UHFProtocolParseUSB command builders with FakeUhfReader: each
 * test builds a command frame, passes it to the fake's answer, and parses the reply frame, so both
 * sides of the frame format are exercised together. Some sent frames are compared byte for byte as
 * hex. Failure cases cover a flipped checksum bit, a truncated reply, a reply with a non-zero
 * status, a command the fake refuses, and argument checks that throw IllegalArgumentException.
 */
package com.rscja.deviceapi;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.utility.StringUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** UHFProtocolParse and UHFProtocolParseUSB as a reader driver uses them: build a command, parse the reply. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class UHFProtocolParseTest {
    /**
     * JUnit builds a new test instance per test, so clearing epc in one test cannot affect
     * another.
     */
    private final FakeUhfReader reader = new FakeUhfReader();
    private final UHFProtocolParse parse = UHFProtocolParse.getInstance();

    @Test
    public void commandsGoToTheReaderAndRepliesAreParsed() {
        byte[] beep = parse.getBeepSendData(true);
        assertEquals("A55A000AE40301EC0D0A", StringUtility.bytes2HexString2(beep, beep.length));
        assertTrue(parse.parseBeepData(reader.answer(beep)));
        assertEquals(0x50, parse.parseBatteryData(reader.answer(parse.getBatterySendData())));

        UHFTAGInfo tag = parse.parseInventorySingleTagData(reader.answer(parse.getInventorySingleTagSendData()));
        assertEquals(FakeUhfReader.EPC, tag.getEPC());
        assertEquals("3000", tag.getPc());
        assertEquals("-19.90", tag.getRssi());

        // The fake stores the power byte from the set command, so the following get must return
        // the same 25.
        assertTrue(parse.parseSetPowerData(reader.answer(parse.setPowerSendData(25))));
        assertEquals(25, parse.parseGetPowerData(reader.answer(parse.getPowerSendData())));
        // The last argument asks for 6 words; the fake returns 6*4 = 24 hex chars of its TID
        // string, which is the whole string.
        assertEquals("E2801105200074CF085C0A4B",
                parse.parseReadData(reader.answer(parse.getReadSendData("00000000", 0, 0, 0, null, 2, 0, 6))));
        assertEquals("V2.1", parse.parseVersionData(reader.answer(parse.getVersionSendData())));
        assertEquals(30, parse.parseTemperatureRecvData(reader.answer(parse.getTemperatureSendData())));
        // The buffered-tag command reaches the fake's EPC-mode tag list, whose first record must
        // carry the fake's EPC.
        List<UHFTAGInfo> buffered = parse.parseReadTagData_EPC(reader.answer(parse.getReadTagSendData()));
        assertEquals(FakeUhfReader.EPC, buffered.get(0).getEPC());

        assertEquals("080200", parse.generateLockCode(new ArrayList<Integer>(Arrays.asList(16)), 16));
        assertEquals("03C050", parse.generateLockCode(new ArrayList<Integer>(Arrays.asList(32, 48)), 64));
    }

    @Test
    public void usbReaderTagListAndSingleInventory() {
        UHFProtocolParseUSB usb = UHFProtocolParseUSB.getInstance_2();
        byte[] cmd = usb.getReadTagSendData();
        assertEquals("A55A0008EBE30D0A", StringUtility.bytes2HexString2(cmd, cmd.length));
        // The USB tag-list command gets the full PC, EPC and RSSI record, and the parser must
        // yield exactly one tag.
        ArrayList<UHFTAGInfo> tags = usb.parseReadTagDataEPC_TID_USER(reader.answer(cmd));
        assertEquals(1, tags.size());
        assertEquals(FakeUhfReader.EPC, tags.get(0).getEPC());
        assertEquals(FakeUhfReader.EPC, usb.parseInventorySingleTagData(reader.answer(usb.getInventorySingleTagSendData())).getEPC());
        try {
            // Unlike the serial parser, which returns null on bad input, this USB parser throws on
            // an empty array.
            usb.parseReadTagDataEPC_TID_USER(new byte[0]);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void badChecksumShortFailedRepliesAndIllegalArguments() {
        byte[] reply = reader.answer(parse.getInventorySingleTagSendData());
        byte[] bad = reply.clone();
        // The byte third from the end is the checksum, just before the two trailer bytes, so one
        // flipped bit must make the parse return null.
        bad[bad.length - 3] ^= 1;
        assertNull(parse.parseInventorySingleTagData(bad));
        // Cutting the last four bytes drops the trailer and checksum, which must also give null.
        assertNull(parse.parseInventorySingleTagData(Arrays.copyOf(reply, reply.length - 4)));
        reader.epc = null;
        assertNull(parse.parseInventorySingleTagData(reader.answer(parse.getInventorySingleTagSendData())));
        // A set-power reply whose status byte is 1 reads as failure.
        assertFalse(parse.parseSetPowerData(DeviceAPI.frame(DeviceAPI.CMD_SET_POWER + 1, new byte[]{1})));
        // a command frame with a broken checksum gets no answer
        byte[] cmd = parse.getPowerSendData();
        cmd[cmd.length - 3] ^= 1;
        assertNull(reader.answer(cmd));

        try {
            // 31 is refused while 25 was accepted above, so the range check sits between them.
            parse.setPowerSendData(31);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // A six-char access password is refused with this exact message, while the eight-char
            // one above was accepted.
            parse.getReadSendData("000000", 0, 0, 0, null, 1, 2, 6);
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("accessPwd illegal !", expected.getMessage());
        }
    }
}
