/*
 * Extends the UART UHF reader with a mode in which tag reads return the EPC together with a tamper
 * alarm through UHFCustomAPI. A flag set by setEPCAndTamperAlarmMode routes readTagFromBuffer and
 * inventorySingleTag to the custom reader. A successful setEPCMode, or free, clears the flag so
 * reads fall back to the base class. getInstance_2 returns one shared instance.
 */
package com.custom;

import com.rscja.deviceapi.RFIDWithUHFUART;
import com.rscja.deviceapi.UHFCustomAPI;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.utility.StringUtility;

public class RFIDWithUHFUARTUAE extends RFIDWithUHFUART {
	private final static String TAG= StringUtility.TAG+"UHFUARTUAE";
    private static RFIDWithUHFUARTUAE  single=null;
	public static RFIDWithUHFUART getInstance() throws ConfigurationException {
		return getInstance_2();
	}
    protected RFIDWithUHFUARTUAE() throws ConfigurationException {
	}
	
	/** 静态工厂方法 */
	public synchronized static RFIDWithUHFUARTUAE getInstance_2() throws ConfigurationException {
        if (single == null) {  
            synchronized (RFIDWithUHFUARTUAE.class) {
              if (single == null) {  
            	  single = new RFIDWithUHFUARTUAE();
              }  
            }  
        }  
        return single; 
	}
	
	/**
	 * Becomes true only after setEPCAndTamperAlarm succeeds.
	 */
	private boolean isEPCAndTamperAlarmMode=false;
	
	/**
	 * On failure the flag keeps its earlier value, so the previous read mode stays active.
	 */
	public synchronized boolean setEPCAndTamperAlarmMode() {
		boolean ret=true;
		if (UHFCustomAPI.getInstance().setEPCAndTamperAlarm()) {
			isEPCAndTamperAlarmMode=true;
		}else {
			ret=false;
		}
		return ret;
	}

	@Override
	public synchronized boolean setEPCMode() {
		boolean ret=false;
		if(super.setEPCMode()){
			// The flag is cleared only when the base switch succeeds.
			isEPCAndTamperAlarmMode = false;
			ret=true;
		}
		return ret;
	}
	@Override
	public boolean free() {
		// Cleared before the base free, whatever free returns.
		isEPCAndTamperAlarmMode = false;
		return super.free();
	}

	@Override
	public synchronized UHFTAGInfo readTagFromBuffer() {
		if(isEPCAndTamperAlarmMode){
			// The buffered read and the single inventory differ only in the boolean passed to
			// readTagEPCAndTamperAlarm.
			return UHFCustomAPI.getInstance().readTagEPCAndTamperAlarm(false);
		}
		return super.readTagFromBuffer();
	}
	@Override
	public synchronized UHFTAGInfo inventorySingleTag() {
		if(isEPCAndTamperAlarmMode){
			return UHFCustomAPI.getInstance().readTagEPCAndTamperAlarm(true);
		}
		return super.inventorySingleTag();
	}


}
