/*
 * Stand-in for the UHF reader SDK's protocol interface (com.rscja.deviceapi.interfaces.IUHFProtocolParse),
 * a vendor SDK that is not on any registry: the 40 methods the project's UHFProtocolParse implements.
 */
package com.rscja.deviceapi.interfaces;

import com.rscja.deviceapi.entity.UHFTAGInfo;

import java.util.ArrayList;

public interface IUHFProtocolParse {
    byte[] getBeepSendData(boolean isOpen);
    boolean parseBeepData(byte[] inData);
    byte[] getScanBarcodeSendData();
    byte[] parseBarcodeData(byte[] inData);
    byte[] getBatterySendData();
    int parseBatteryData(byte[] inData);
    byte[] getWriteSendData(String accessPwd, int filterBank, int filterPtr, int filterCnt, String filterData, int bank, int ptr, int cnt, String writeData);
    boolean parseWriteData(byte[] inData);
    byte[] getReadSendData(String accessPwd, int filterBank, int filterPtr, int filterCnt, String filterData, int bank, int ptr, int cnt);
    String parseReadData(byte[] inData);
    byte[] getLockSendData(String accessPwd, int filterBank, int filterPtr, int filterCnt, String filterData, String lockCode);
    boolean parseLockData(byte[] inData);
    String generateLockCode(ArrayList<Integer> lockBank, int lockMode);
    byte[] getKillSendData(String accessPwd, int filterBank, int filterPtr, int filterCnt, String filterData);
    boolean parseKillData(byte[] inData);
    byte[] getProtocolSendData();
    boolean parseGetProtocolData(byte[] inData);
    byte[] setProtocolSendData(int protocol);
    boolean parseSetProtocolData(byte[] inData);
    byte[] getPowerSendData();
    int parseGetPowerData(byte[] inData);
    byte[] setPowerSendData(int power);
    boolean parseSetPowerData(byte[] inData);
    byte[] getInventorySingleTagSendData();
    UHFTAGInfo parseInventorySingleTagData(byte[] inData);
    byte[] getStopInventorySendData();
    boolean parseStopInventoryData(byte[] inData);
    byte[] getReadTagSendData();
    ArrayList<UHFTAGInfo> parseReadTagData_EPC(byte[] inData);
    ArrayList<UHFTAGInfo> parseReadTagDataEPC_TID_USER(byte[] inData);
    byte[] getStartInventoryTagSendData();
    boolean parseStartInventoryTagData(byte[] inData);
    byte[] getVersionSendData();
    String parseVersionData(byte[] inData);
    byte[] getFrequencyModeSendData();
    byte[] setFrequencyModeSendData(int freMode);
    byte parseGetFrequencyModeData(byte[] inData);
    boolean parseSetFrequencyModeData(byte[] inData);
    byte[] getTemperatureSendData();
    int parseTemperatureRecvData(byte[] inData);
}
