/*
 * One booked machine as read back from JSON through SpUtils. Only obsolete has a setter, so the
 * other fields change only when Gson fills them.
 */
package com.evvolin.kiosoft2.RoomStatus;

/**
 * A booked machine whose cycle end is notified.
 */
public class WashStatus {
    /** "locationId_roomId_labelId". */
    private String customId;
    private boolean book;
    private boolean obsolete;
    /** End of the cycle, epoch ms. */
    private long endTime;
    private String roomName;
    private String roomId;
    /**
     * Gson uses the field name as the JSON key, so label_id must match the stored key.
     */
    private String label_id;

    public String getCustomId() {
        return customId;
    }

    public boolean getBook() {
        return book;
    }

    public boolean isObsolete() {
        return obsolete;
    }

    public void setObsolete(boolean obsolete) {
        this.obsolete = obsolete;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getRoomName() {
        return roomName;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getLabel_id() {
        return label_id;
    }
}
