/*
 * Holds a version string, empty by default, which the constructor sets and the getter and setter
 * read and replace.
 */
package com.valletor.usrsimplebleassistent.rfidmoduleSoftMode.event;

public class EsamVersion {
    //版本号
    public String vesion = "";

    public EsamVersion(String vesion) {
        this.vesion = vesion;
    }

    public String getVesion() {
        return vesion;
    }

    public void setVesion(String vesion) {
        this.vesion = vesion;
    }
}
