package com.evvolin.kiosoft2.responseModels;

import java.util.List;

/**
 * A location: its service-only flag and its laundry rooms.
 */
public class LocationResponse {

    private String serviceOnly;
    private List<Room> rooms;

    public List<Room> getRooms() {
        return rooms;
    }

    public String getServiceOnly() {
        return serviceOnly;
    }

    /**
     * A laundry room: the id the readers report and its display name.
     */
    public static class Room {

        private String roomIdTrue;
        private String roomName;

        public String getRoomIdTrue() {
            return roomIdTrue;
        }

        public String getRoomName() {
            return roomName;
        }
    }
}
