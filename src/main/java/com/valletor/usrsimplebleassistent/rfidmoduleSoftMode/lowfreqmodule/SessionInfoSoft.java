/*
 * Plain holder of three public session strings, each starting empty.
 */
package com.valletor.usrsimplebleassistent.rfidmoduleSoftMode.lowfreqmodule;

public class SessionInfoSoft {
    public String szserverSignInfor = "";
    public String iRand123 = "";
    public String szsessionKey = "";
}
