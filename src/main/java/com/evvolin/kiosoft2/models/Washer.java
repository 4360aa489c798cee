package com.evvolin.kiosoft2.models;

/**
 * A washer of a room: its number and "Available", "Finished", "In Use" or "Out of order".
 */
public class Washer {

    private String washerName;
    private String washerStatus;

    public String getWasherName() {
        return washerName;
    }

    public String getWasherStatus() {
        return washerStatus;
    }
}
