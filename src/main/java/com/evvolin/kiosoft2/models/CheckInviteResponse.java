/*
 * Holds the pending invitation list that Gson reads from the invites reply. Each entry carries its
 * apply id and the inviting main account's e-mail.
 */
package com.evvolin.kiosoft2.models;

import java.util.List;
import java.util.Objects;

/**
 * Pending sub-account invitations.
 */
public class CheckInviteResponse {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    /**
     * One invitation; equal by apply_id, so a list keeps each invitation once.
     */
    public static class DataBean {

        private String apply_id;
        private String main_email;

        public String getApply_id() {
            return apply_id;
        }

        public String getMain_email() {
            return main_email;
        }

        @Override
        public boolean equals(Object o) {
            // Compares only apply_id, so two entries with null ids count as equal. hashCode uses
            // the same field so the two stay consistent.
            return o instanceof DataBean && Objects.equals(apply_id, ((DataBean) o).apply_id);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(apply_id);
        }
    }
}
