/*
 * Holds public, non-final static Bluetooth device names and MAC addresses, which any code can read
 * or overwrite at run time.
 */
package com.valletor.usrsimplebleassistent;

public class ZXConfig {
    public static String BlueToothNameSeriaPort = "BleSeriaPort";
    public static String BlueToothName = "BleSerialPort" ;
    public static String BlueToothMac = "11:22:33:44:55:12";
    public static String BlueToothNameSGC = "SGC";
    public static String BlueToothMacSGC = "18:12:20:00:00:06";
}
