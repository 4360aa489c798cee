package com.evvolin.kiosoft2.responseModels;

import java.util.ArrayList;

/**
 * Operator messages newer than the last one seen, newest first.
 */
public class NewMessageResponse {

    private int status;
    private ArrayList<MsgsBean> msgs;

    public ArrayList<MsgsBean> getMsgs() {
        return msgs;
    }

    public int getStatus() {
        return status;
    }

    /**
     * One message; datetime is "yyyy-MM-dd HH:mm:ss".
     */
    public static class MsgsBean {

        private String title;
        private String body;
        private String datetime;

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        public String getDatetime() {
            return datetime;
        }
    }
}
