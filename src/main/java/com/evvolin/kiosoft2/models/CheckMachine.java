package com.evvolin.kiosoft2.models;

/**
 * A machine seen by the "check machines" scan, with its problem flags (1 = problem).
 */
public class CheckMachine {
    /** BLE name: prefix(2) src(7) serial(6) label(3). */
    private String machineName;
    private int xXXCheck;
    private int serialNumberCheck;
    private int labelIdCheck;
    private int srcCheck;

    public String getMachineName() {
        return machineName;
    }

    public void setMachineName(String machineName) {
        this.machineName = machineName;
    }

    public void setXXXCheck(int xXXCheck) {
        this.xXXCheck = xXXCheck;
    }

    public void setSerialNumberCheck(int serialNumberCheck) {
        this.serialNumberCheck = serialNumberCheck;
    }

    public void setLabelIdCheck(int labelIdCheck) {
        this.labelIdCheck = labelIdCheck;
    }

    /** 1 while the src matches the other machines'. */
    public void setSrcCheck(int srcCheck) {
        this.srcCheck = srcCheck;
    }
}
