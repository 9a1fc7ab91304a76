/*
 * Keeps the static settings and state behind the wait-order reminders and turns server replies
 * into reminder text. MyReceiver checks isGreaterFifteenMinutes and the HTTPURL, USERACCOUNT,
 * SIMID and BIZC_TYPE fields before it queries. It then passes the reply and BZMENUS to the
 * Context overload of handleResult, which also sets MyReceiver.isUpload. formatBZMenu fills
 * BZMENUS, so BZMENUS must already be a list before formatBZMenu or that overload runs.
 */
package com.th.msgpush;

import android.content.Context;

import com.miviro.location.LocationUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationAgain {
	private static List<String> hasDoingUploadList=null;
	/**
	 * Starts at zero, so the first interval check passes; resetLastTimeToZero restores that state.
	 */
	private static long lastTime = 0;
	public static String HTTPURL = null;
	public static String USERACCOUNT = null;
	public static String SIMID = null;
	public static String BIZC_TYPE = null;
	public static String ISAPPOPENMERGE = null;
	/**
	 * Fault types to count, filled by formatBZMenu and matched by the Context overload of
	 * handleResult.
	 */
	public static List<String> BZMENUS = null;

	public static String MENUS = null;
	public static String isRing;
	
	public static boolean isGreaterFifteenMinutes(){
		// Values below 3 are overwritten with 15 in LocationUtils itself. Example: 2 becomes 15,
		// so more than 900000 ms must have passed since lastTime.
		if(LocationUtils.pengding_order_time < 3){
			LocationUtils.pengding_order_time = 15;
		}
		return (System.currentTimeMillis() - lastTime > LocationUtils.pengding_order_time * 60 * 1000);			
	}
	
	public static void resetLastTime(){
		lastTime = System.currentTimeMillis();
	}
	public static void resetLastTimeToZero() {
		lastTime = 0;
	}
	
	public static void notifiAgain(Context context,String content,String title,int ringId){	
		Notifier notifier = new Notifier(context);
		// The current time in milliseconds, as a string, is the first argument to notifyAgain.
		notifier.notifyAgain(""+new Date().getTime(),
				content,ringId,
				title);
	}
	
	
	public static final String[] DLTYPES = { "GZBX", "ZDQX", "ZDYJ", "PWJHDB",
			"ZDFW","FQXFW","ZZBD" };

	public static String handleResult(String result, List<String> useList,
			String[] types) {
		try {
			// Returns null for empty input, a null list or types, an unsuccessful reply, a
			// negative total, or any parse error.
			if ((result == null) || (result.length() == 0)) {
				return null;
			}
			else{				
				if (useList == null) {
					return null;
				} else {
					if (types == null) {
						return null;
					} else {
						int waitcount = 0;
						// Every occurrence of the text null, even inside strings, becomes 0 before
						// parsing, so null counts read as zero.
						String msg = result.replaceAll("null", "0");
						JSONObject dataResponseJson = new JSONObject(msg);
						boolean successFul = dataResponseJson.getBoolean("successful");
						if (successFul) {
							JSONObject resultValue = dataResponseJson.getJSONObject("resultValue");
							for (int i = 0; i < types.length; i++) {
								String MenuType = types[i];
								// Each requested type must be a key of resultValue; a missing one
								// throws, and the method returns null.
								JSONArray faultTypeJsonArray = resultValue.getJSONArray(MenuType);
								for (int j = 0; j < faultTypeJsonArray.length(); j++) {
									JSONObject faultTypeJsonObj = null;
									faultTypeJsonObj = (JSONObject) faultTypeJsonArray.get(j);
									boolean isuse = false;
									for (int index = 0; index < useList.size(); index++) {
										if (faultTypeJsonObj.getString("FAULT_TYPE").equals(useList.get(index))) {											
											isuse = true;
											break;
										}										
									}
									// Example: types {GZBX}, useList [10], and GZBX entries 10
									// with WAIT_COUNT 2 and 11 with WAIT_COUNT 5 give a total of 2
									// and the count message; a total of 0 gives the string 0.
									if(isuse){
										int count = faultTypeJsonObj.getInt("WAIT_COUNT");
										waitcount = waitcount + count;
									}								
								}
							}
							if(waitcount == 0){
								return "0";
							}
							else if(waitcount > 0){
								return "截止当前还有:"+waitcount+"条未接工单";
							}					
						}
						else {
							return null;
						}
					}
				}
			}
			return null;
		} catch (Exception e) {
			return null;
		}
	}
  //做成静态进行缓存，只加载一次
  private static List<String> hasDoingUploadFaultType(){
	  if(hasDoingUploadList==null){
		  hasDoingUploadList=new ArrayList<String>();
	  }
	  if (hasDoingUploadList.size()==0) {
			//有已接单工单时标记需上传的工单类型
			hasDoingUploadList.add("10");
			hasDoingUploadList.add("11");
			hasDoingUploadList.add("12");
			hasDoingUploadList.add("13");
			hasDoingUploadList.add("20");
			hasDoingUploadList.add("22");
			hasDoingUploadList.add("23");
			hasDoingUploadList.add("24");
			hasDoingUploadList.add("27");
			hasDoingUploadList.add("28");
			hasDoingUploadList.add("21");
			hasDoingUploadList.add("30");
			hasDoingUploadList.add("31");
			hasDoingUploadList.add("95598");
			hasDoingUploadList.add("bdrw");
		}
	  return hasDoingUploadList;
  }

	public static Map<String, Object> handleResult(Context context,
			String result, List<String> useList) { 
		try {
			if ((result == null) || (result.length() == 0)) {
				return null;
			}

			if (useList == null) {
				return null;
			} else {
				int waitcount = 0;
				boolean hasDoing = false;
                int fault95598waitcount = 0;
				String msg = result.replaceAll("null", "0");
				JSONObject dataResponseJson = new JSONObject(msg);
				boolean successFul = dataResponseJson.getBoolean("successful");
				if (successFul) {
					JSONObject resultValue = dataResponseJson	.getJSONObject("resultValue");
					
					@SuppressWarnings("unchecked")
					Iterator<String> it = resultValue.keys();  
					// Every key of resultValue is visited, whatever its name, and each value must
					// be an array of objects with FAULT_TYPE.
					while (it.hasNext()) {
																	
						String menuId = it.next();  
						JSONArray TwoMenusJsonArray = resultValue.getJSONArray(menuId);

						for (int j = 0; j < TwoMenusJsonArray.length(); j++) {
								JSONObject faultTypeJsonObj = TwoMenusJsonArray.getJSONObject(j);
								String faultType = faultTypeJsonObj.getString("FAULT_TYPE");
								if(faultType.equals("95598")){
			                        // Overwritten by each 95598 entry, so the last one seen
			                        // decides hasFault95598.
			                        fault95598waitcount = faultTypeJsonObj.getInt("WAIT_COUNT");
			                    }
								for (int index = 0; index < BZMENUS.size(); index++) {
									if (faultType.equals(BZMENUS.get(index))) {
										int count = faultTypeJsonObj.getInt("WAIT_COUNT");
										waitcount = waitcount + count;
										List<String> useTypeList = hasDoingUploadFaultType();
										// Once a matched type from hasDoingUploadFaultType has a
										// DOING_COUNT above zero, later entries skip this check.
										// Until then, such a type must carry DOING_COUNT, or the
										// whole parse returns null.
										if(!hasDoing){
											for (int i = 0; i < useTypeList.size(); i++) {
											
												if(faultType.equals(useTypeList.get(i))){									
													int doingCount = faultTypeJsonObj.getInt("DOING_COUNT");
													if(doingCount > 0){
														hasDoing = true;
													}									
												}
											}
										}									
										// Stops at the first BZMENUS match, so a duplicated menu
										// entry adds WAIT_COUNT only once per reply entry.
										break;
									}
								}															
							}							
					}
					if(hasDoing){
						MyReceiver.isUpload = true;
					}
					else {
						MyReceiver.isUpload = false;
					}

					// Example: BZMENUS [95598, 11] with entries 95598 (WAIT_COUNT 1, DOING_COUNT
					// 0) and 11 (WAIT_COUNT 2, DOING_COUNT 3) gives a message with count 3,
					// hasFault95598 1, and isUpload true.
					Map<String, Object> map = new HashMap<String, Object>();

	                if(fault95598waitcount>0){
	                    map.put("hasFault95598","1");
	                }else{
	                    map.put("hasFault95598","0");
	                }

					// A zero total leaves message empty, which tells MyReceiver to skip the count
					// reminder.
					if(waitcount == 0){
						map.put("message","");
						
					}
					else if(waitcount > 0){
						map.put("message","截止当前还有:"+waitcount+"条未接工单");						
					}
					return map;
				}
				else {
					return null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	public static void formatBZMenu(JSONArray menuArray) throws JSONException {

		// Walks the tree depth first: an object whose data array is empty is a leaf and adds its
		// type, and otherwise its children are walked. Entries are appended to BZMENUS without
		// clearing it or removing duplicates.
		if (menuArray.length() > 0) {
			for (int k = 0; k < menuArray.length(); k++) {
				JSONObject dlObject = (JSONObject) menuArray.get(k);
				JSONArray flObjArray = (JSONArray) dlObject.get("data");
				if (flObjArray.length() == 0) {
					if("gzbx".equals(dlObject.getString("FAULT_TYPE"))){
						// A "gzbx" leaf stands for the 95598 type and adds it instead of its own
						// type.
						BZMENUS.add("95598");
					}else{
						BZMENUS.add(dlObject.getString("FAULT_TYPE"));//标准需处理的类型
					}
				} else {
					formatBZMenu(flObjArray);
				}
			}
		}
	}

	

}
