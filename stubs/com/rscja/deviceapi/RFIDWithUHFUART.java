/*
 * Stand-in for the UHF reader SDK's built-in UART reader (com.rscja.deviceapi.RFIDWithUHFUART), a
 * vendor SDK that is not on any registry. EPC-mode reads go to the UART reader through DeviceAPI, and
 * the reader's frames are built and read by the project's own UHFProtocolParse.
 */
package com.rscja.deviceapi;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.exception.ConfigurationException;

public class RFIDWithUHFUART {

    protected RFIDWithUHFUART() throws ConfigurationException {
    }

    /** the reader reports the EPC only */
    public boolean setEPCMode() {
        return DeviceAPI.getInstance().UHFSetEPCUserMode((char) 0, 0, 0, 0) == 0;
    }

    public boolean free() {
        return true;
    }

    /** one tag of a running inventory, or null when the reader sent none */
    public UHFTAGInfo readTagFromBuffer() {
        DeviceAPI.Uart u = DeviceAPI.uart;
        byte[] f = u == null ? null : u.poll();
        return f == null ? null : UHFProtocolParse.getInstance().parseInventorySingleTagData(f);
    }

    /** one single inventory, or null when no tag answered */
    public UHFTAGInfo inventorySingleTag() {
        UHFProtocolParse parse = UHFProtocolParse.getInstance();
        byte[] reply = DeviceAPI.uartTransfer(parse.getInventorySingleTagSendData());
        return reply == null ? null : parse.parseInventorySingleTagData(reply);
    }
}
