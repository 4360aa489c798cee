package com.evvolin.kiosoft2.models;

/**
 * A started machine cycle shown under "My cycles"; saved as JSON with the cycle list.
 */
public class RoomStatus {
    /** The machine's 18-character BLE name; "VM..." is a vending machine. */
    private String deviceName;
    private String saveTimeLanguage;
    private String roomId;
    /** Room name with the room_name_ or room_number_ prefix. */
    private String roomName;
    private boolean showName;
    private String labelId;
    private String uln;
    private String machineId;
    /** Ms left of the cycle, or of the finished hour while inHour. */
    private long remainingTime;
    private String machineType;
    private boolean dryer;
    private String machineStatus;
    /** Finished, shown as such for an hour. */
    private boolean inHour;

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setSaveTimeLanguage(String saveTimeLanguage) {
        this.saveTimeLanguage = saveTimeLanguage;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public void setShowName(boolean showName) {
        this.showName = showName;
    }

    public String getLabelId() {
        return labelId;
    }

    public void setLabelId(String labelId) {
        this.labelId = labelId;
    }

    public String getUln() {
        return uln;
    }

    public void setUln(String uln) {
        this.uln = uln;
    }

    public String getMachineId() {
        return machineId;
    }

    public void setMachineId(String machineId) {
        this.machineId = machineId;
    }

    public long getRemainingTime() {
        return remainingTime;
    }

    public void setRemainingTime(long remainingTime) {
        this.remainingTime = remainingTime;
    }

    public String getMachineType() {
        return machineType;
    }

    public void setMachineType(String machineType) {
        this.machineType = machineType;
    }

    public boolean isDryer() {
        return dryer;
    }

    public void setDryer(boolean dryer) {
        this.dryer = dryer;
    }

    public void setMachineStatus(String machineStatus) {
        this.machineStatus = machineStatus;
    }

    public boolean isInHour() {
        return inHour;
    }

    public void setInHour(boolean inHour) {
        this.inHour = inHour;
    }
}
