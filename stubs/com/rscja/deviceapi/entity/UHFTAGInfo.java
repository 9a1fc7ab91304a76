/*
 * Stand-in for the UHF reader SDK's tag entity (com.rscja.deviceapi.entity.UHFTAGInfo), a vendor SDK
 * that is not on any registry: the tag data the reader reports.
 */
package com.rscja.deviceapi.entity;

public class UHFTAGInfo {
    private String epc;
    private String tid;
    private String user;
    private String pc;
    private String rssi;
    private String ant;

    public String getEPC() {
        return epc;
    }

    public void setEPC(String epc) {
        this.epc = epc;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPc() {
        return pc;
    }

    public void setPc(String pc) {
        this.pc = pc;
    }

    public String getRssi() {
        return rssi;
    }

    public void setRssi(String rssi) {
        this.rssi = rssi;
    }

    public String getAnt() {
        return ant;
    }

    public void setAnt(String ant) {
        this.ant = ant;
    }
}
