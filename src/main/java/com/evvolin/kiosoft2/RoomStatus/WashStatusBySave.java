package com.evvolin.kiosoft2.RoomStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * The booked machines of a user, saved through SpUtils; NotificationService also takes it as an
 * EventBus event (nothing here posts it).
 */
public class WashStatusBySave {
    private List<WashStatus> washStatusList = new ArrayList<>();

    public List<WashStatus> getWashStatusList() {
        return washStatusList;
    }
}
