/*
 * Maps a fault type code to a display name and a ring id; only GZBX, gzbx and 95598 get a name.
 */
package com.th.msgpush;

/**
 * 故障类型的名称与提示音。代码中只给出了故障报修（GZBX，前台类型 gzbx，对应 95598）一种名称；
 * 其余类型没有名称，调用方以应用名代替。
 */
public class FaultUtil {

	/**
	 * 前台类型转为应用内类型，二者相同。
	 */
	public static String webToApp(String faultType) {
		return faultType;
	}

	/**
	 * 故障类型名称，未知类型返回空串。
	 */
	public static String getFaultName(String faultType) {
		// The literals call equals, so a null type falls through to the empty string.
		if ("GZBX".equals(faultType) || "gzbx".equals(faultType) || "95598".equals(faultType)) {
			return "故障报修";
		}
		return "";
	}

	/**
	 * 故障类型对应的 raw 提示音，-1 表示系统默认声音加振动。
	 */
	public static int getFaultRing(String faultType) {
		return -1;
	}
}
