package com.evvolin.kiosoft2.models;

/**
 * A dryer of a room: its number and "Available", "Finished", "In Use" or "Out of order".
 */
public class Dryer {

    private String dryerName;
    private String dryerStatus;

    public String getDryerName() {
        return dryerName;
    }

    public String getDryerStatus() {
        return dryerStatus;
    }
}
