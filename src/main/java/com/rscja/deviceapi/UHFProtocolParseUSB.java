/*
 * Singleton parser for a USB-attached UHF module. It supplies the fixed command that asks for
 * buffered tag data and turns the module's replies into tag objects. Each raw reply first goes
 * through a native receive helper on DeviceAPI. The framed payload is then sliced, and each tag
 * record is handed to the inherited parserUhfTagBuff_EPC_TID_USER.
 */
package com.rscja.deviceapi;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.utility.StringUtility;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 
 * USB接口模组协议解析类
 *
 */
public class UHFProtocolParseUSB extends UHFProtocolParse {
	private static UHFProtocolParseUSB single = null;
	
	public static UHFProtocolParse getInstance() {
	 	return getInstance_2();
	}
	
	protected UHFProtocolParseUSB(){}
	
	/**
	 * Creates the shared instance on the first call and returns the same object afterwards;
	 * getInstance delegates here so callers get it typed as the base parser.
	 */
	public static synchronized UHFProtocolParseUSB getInstance_2() {
		if (single == null) {
			synchronized (UHFProtocolParseUSB.class) {
				if (single == null) {
					single = new UHFProtocolParseUSB();
				}
			}
		}
		return single;
	}

	@Override
	public byte[] getReadTagSendData() {
		// Fixed request frame for reading buffered tag data; it is sent as-is, with no per-call
		// fields.
		String hex="A55A0008EBE30D0A";
		return StringUtility.hexString2Bytes(hex);
	} 

	@Override
	public ArrayList<UHFTAGInfo> parseReadTagDataEPC_TID_USER(byte[] inData) {
		if (inData == null || inData.length ==0) {
			throw new IllegalArgumentException();
		}
		// The native helper unpacks the reply; as used below, byte 0 is a status (0x00 means
		// success) and byte 1 is a payload length.
		byte[] data=DeviceAPI.getInstance().UHFUSBGetTagsDataRecvData(inData, inData.length);
		
		if (data != null && data.length > 0)
			PrintLog("parseReadTagDataEPC_TID_USER  data[0]" + data[0]);
		
		ArrayList<UHFTAGInfo> list =new ArrayList<UHFTAGInfo>();
		
		if(data!=null && data.length>0 && data[0]==0x00){
			// len covers the payload plus two extra bytes after it; for example data[1]=0x10 gives
			// len 18 and needs at least 20 bytes in data, and a shorter reply returns null rather
			// than an empty list.
			int len=(data[1]&0xFF)+2;
			PrintLog("parseReadTagDataEPC_TID_USER len:" + len);
			if(data.length<len+2)
				return null;
			data=Arrays.copyOfRange(data, 2, len+2);
			PrintLog("parseReadTagDataEPC_TID_USER Data:");
			PrintLog(data, data.length);
			
			// Byte 0 is the tag count and byte 1 the first record's length; each later record's
			// length is the byte right after the previous record, so with tempLen 12 record 0 is
			// bytes 2..13, byte 14 gives the next length and record 1 starts at 15.
			int count = data[0] & 0xFF;//标签个数
			int tempLen = data[1] & 0xFF;//每条标签数据的长度
			
			int startIndex = 2;
			int endIndex = startIndex + tempLen;
			UHFTAGInfo info = null;
			PrintLog("parseReadTagDataEPC_TID_USER 标签个数："+ count);
			//循环解析标签数据
			for(int k=0; k<count; k++){
				// Stops early when a record would run past the payload, keeping the tags parsed so
				// far.
				if (data.length< endIndex){
					break;
				}
				byte[] tempData = Arrays.copyOfRange(data, startIndex, endIndex);//取出单条标签数据
				info = parserUhfTagBuff_EPC_TID_USER(tempData);//解析单条标签数据
				if(info!=null)
					list.add(info);
				tempLen = data[endIndex]&0xFF;
				startIndex = endIndex+1;
				endIndex = startIndex+tempLen;

				PrintLog("parseReadTagDataEPC_TID_USER Data:");
				PrintLog("第" + k + "张标签：" + (info != null ? info.getEPC() : null));
			}

		}
		// Callers get null, never an empty list, when nothing was parsed or the status byte was
		// not 0x00.
		if(list.size()<=0){
			list= null;
		}
		return list;
	}

	@Override
	public UHFTAGInfo parseInventorySingleTagData(byte[] inData) {
		if (inData == null || inData.length ==0) {
			throw new IllegalArgumentException();
		}
		byte[] data=DeviceAPI.getInstance().UHFInventorySingleRecvData(inData, inData.length);
		UHFTAGInfo info =null;
		PrintLog("解析后的数据:");
		PrintLog(inData);
		if(data!=null && data.length>0 && data[0]==0x00){
			// Byte 1 is the length of the single tag record after the two header bytes; a missing
			// reply or non-zero status leaves info null.
			int len=data[1]&0xFF;
			data=Arrays.copyOfRange(data, 2, len+2);
			
			info =parserUhfTagBuff_EPC_TID_USER(data);
		}
		return info;
	}


}
