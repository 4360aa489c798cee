package com.evvolin.kiosoft2.RoomStatus;

/**
 * Fixed values of the room status and policy features.
 */
public class Constant {
    /** Lowest portal version with the privacy-policy and T&amp;C dialogs. */
    public static final String pp_tc_WBVersion = "2400";
    /** A booked machine is notified this many ms before its cycle ends. */
    public static final long NotifyTime = 300000;
    /** Page paths under AppConfig.WASHBOARD_URL, followed by the language. */
    public static final String PP_URL = "pages/pp/";
    public static final String TC_URL = "pages/tc/";
}
