/*
 * Stand-in for the UHF reader SDK's tag entity (com.rscja.deviceapi.entity.UHFTAGInfo), a vendor SDK
 * that is not on any registry: the tag data the reader reports.
 */
package com.rscja.deviceapi.entity;

public class UHFTAGInfo {
    private String epc;

    public String getEPC() {
        return epc;
    }

    public void setEPC(String epc) {
        this.epc = epc;
    }
}
