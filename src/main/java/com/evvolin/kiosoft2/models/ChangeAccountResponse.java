package com.evvolin.kiosoft2.models;

import java.util.List;

/**
 * Main accounts that the signed-in sub account may switch to.
 */
public class ChangeAccountResponse {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    /**
     * One main account: its id (sent as main_id) and e-mail.
     */
    public static class DataBean {

        private String id;
        private String email;

        public String getId() {
            return id;
        }

        public String getEmail() {
            return email;
        }
    }
}
