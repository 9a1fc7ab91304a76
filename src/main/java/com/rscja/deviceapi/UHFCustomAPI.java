/*
 * Wraps DeviceAPI as a single shared instance for reading tags whose EPC comes with tamper-alarm
 * data held in USER memory. setEPCAndTamperAlarm puts the reader into that mode.
 * readTagEPCAndTamperAlarm then fetches one response frame, either through a single inventory or
 * from the received-frame buffer. parseEPCAndTamperAlarm decodes that frame into a UHFTAGInfo with
 * PC, EPC, USER hex, RSSI in dBm and antenna number. The buffered path reuses the instance field
 * uhfdata, cleared before each read.
 */
package com.rscja.deviceapi;

import android.util.Log;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.utility.StringUtility;

import java.text.DecimalFormat;
import java.util.Arrays;

public class UHFCustomAPI {
    private final static String TAG = StringUtility.TAG + "UHFUARTUAE";

    private static UHFCustomAPI single = null;

    public static synchronized UHFCustomAPI getInstance()
    {
        // The lazy creation runs under the class lock, so only one instance is ever built.
        if (null == single)
        {
            synchronized (UHFCustomAPI.class) {
                if (null == single)
                {
                    single = new UHFCustomAPI();
                }
            }
        }
        return single;
    }

	protected DeviceAPI getDeviceAPI()
	{
		return DeviceAPI.getInstance();
	}
	
	private UHFCustomAPI()
	{
	}
	
	private char[] uhfdata = new char[512];
	
    public synchronized boolean setEPCAndTamperAlarm()
    {
		//设置保存EPCTAMPER到USER
		int result = getDeviceAPI().UHFSetEPCUserMode((char) 0x03, 32, 0x01, 0);
		// A result of 0 means success. Any other code is logged and reported as false.
		if(result != 0)
		{
			Log.e(TAG, "setEPCAndTamperAlarm() err :" + result);
			return false;
		}
		return true;
    }


    private UHFTAGInfo parseEPCAndTamperAlarm(char[] uhfdata)
    {
    	if (uhfdata.length < 3)
    	{
    		return null;
    	}
    	UHFTAGInfo info = new UHFTAGInfo();
		// Frame layout: [0] status, [2] length of PC+EPC, PC at 3-4, EPC up to epcEnd, then a USER
		// length char, USER data, two RSSI chars and two antenna chars. epcEnd < 5 rejects frames too
		// short for the PC.
		int epcEnd = uhfdata[2] + 3;		//EPC结束位置
		if (epcEnd < 5 || epcEnd >= uhfdata.length)
		{
			return null;
		}
		// The char at epcEnd gives the USER length. For example, uhfdata[2]=14 gives epcEnd=17
		// with the EPC at 5..16, and uhfdata[17]=4 gives userEnd=22 with the USER data at 18..21.
		int userEnd = epcEnd + 1 + uhfdata[epcEnd];	//USER结束位置
		if (userEnd > uhfdata.length)
		{
			return null;
		}
    	char[] ant_data;
    	char[] rssi;
    	char[] pc;
    	String strAnt;
   		String strRssi;
		String strPc;
    	char[] user = null;
    	int antBegin;
		// USER is kept only when longer than one char. Otherwise it is skipped and the RSSI block
		// starts right after it.
		if(userEnd - (epcEnd + 1) > 1)
		{
			user = Arrays.copyOfRange(uhfdata, epcEnd + 1, userEnd);
			info.setUser(StringUtility.chars2HexString(user, user.length));
			antBegin = userEnd;
		}
		else
		{
			info.setUser("");
			antBegin = userEnd;
		}
		// Needs two RSSI chars and two antenna chars after USER, so with antBegin=22 the frame
		// must hold at least 26 chars.
		if (antBegin + 4 > uhfdata.length)
		{
			return null;
		}
		rssi = Arrays.copyOfRange(uhfdata, antBegin, antBegin + 2);
		ant_data = Arrays.copyOfRange(uhfdata, antBegin + 2, antBegin + 4);

		pc = Arrays.copyOfRange(uhfdata, 3, 5);
		char[] epc = Arrays.copyOfRange(uhfdata, 5, epcEnd);

		// The antenna number is little-endian: {0x01,0x00} gives "1".
		strAnt = "" + (((ant_data[1] & 0xff) << 8) | (ant_data[0])& 0xff);	
		strRssi = StringUtility.chars2HexString(rssi, rssi.length);
		String strdBm="N/A";
		int rssiPower = Integer.parseInt(strRssi , 16);
        
        // If each char renders as two hex digits, RSSI chars {0xFF,0xB5} give 65461, so dBm is
        // (65535-65461)/10 = 7.4, shown as "-7.40".
        float dBm = (65535 - rssiPower) / 10f;
        
        // A value of 0 or below, or 200 or above, leaves the RSSI as "N/A". For example, 65535
        // gives 0.
        if((dBm < 200) && (dBm > 0))
        {
        	DecimalFormat fnum=new DecimalFormat("##0.00");
    		strdBm="-"+fnum.format(dBm);
        }
		
		strPc = StringUtility.chars2HexString(pc, pc.length);
		String strEpc = StringUtility.chars2HexString(epc, epc.length);

		info.setAnt(strAnt);
		info.setRssi(strdBm);
		info.setPc(strPc);
		info.setEPC(strEpc);
		
		return info;
    }

    /**
     * @param single   true:single poll
     *                 false:no single poll
     * @return null:failure
     * !null:success
     */
    public UHFTAGInfo readTagEPCAndTamperAlarm(boolean single)
    {
		if(!single)
		{
			// Clears the shared buffer so bytes left from an earlier, longer frame cannot be
			// parsed as part of this one.
			for (int k = 0; k < uhfdata.length; k++)
			{
				uhfdata[k] = 0x00;
			}
			// -1 means no frame was received. A non-zero status char also yields null.
			if (getDeviceAPI().UHFGetReceived_EX2(uhfdata) != -1) {
				if (uhfdata[0] == 0x00) {
					return parseEPCAndTamperAlarm(uhfdata);
				}
			}
			return null;
		}
    	// This local array shadows the field, so the single-poll path never touches the shared
    	// buffer.
    	char[] uhfdata = getDeviceAPI().UHFInventorySingleEPCTIDUSER();
		if (null != uhfdata && uhfdata.length > 0)
		{
			if (uhfdata[0] == 0x00)
			{
				return parseEPCAndTamperAlarm(uhfdata);
			}
		}

		return null;
    }
}
