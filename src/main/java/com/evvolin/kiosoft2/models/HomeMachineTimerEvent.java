package com.evvolin.kiosoft2.models;

import java.util.List;

/**
 * Posted by the cycle timers to the home screen. Tag 1 refreshes the list, 2 also shows or hides
 * the section, 5 saves and drops the timer of status, 14 restarts the timer of status.
 */
public class HomeMachineTimerEvent {
    private int tag;
    private List<RoomStatus> dataSet;
    private RoomStatus status;

    public HomeMachineTimerEvent(int tag, List<RoomStatus> dataSet, RoomStatus status) {
        this.tag = tag;
        this.dataSet = dataSet;
        this.status = status;
    }

    public int getTag() {
        return tag;
    }

    public List<RoomStatus> getDataSet() {
        return dataSet;
    }

    public RoomStatus getStatus() {
        return status;
    }
}
