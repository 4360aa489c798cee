package com.evvolin.kiosoft2.responseModels;

import com.evvolin.kiosoft2.models.Dryer;
import com.evvolin.kiosoft2.models.Washer;

import java.util.List;

/**
 * The machines of one room with their states ("wahsers" as the server spells it).
 */
public class RoomStatusResponse {

    private String status;
    private List<Dryer> dryers;
    private List<Washer> wahsers;

    public List<Dryer> getDryers() {
        return dryers;
    }

    public List<Washer> getWahsers() {
        return wahsers;
    }

    public String getStatus() {
        return status;
    }
}
