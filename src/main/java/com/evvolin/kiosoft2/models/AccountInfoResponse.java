/*
 * Holds the account feature flags. Gson fills each field from the JSON key of the same name, and a
 * field stays null when the reply lacks that key.
 */
package com.evvolin.kiosoft2.models;

/**
 * Account feature flags of GET api/account/info, each "0" or "1".
 */
public class AccountInfoResponse {

    private String hide_refund;
    private String referring;
    private String auto_refill;
    private String referral_ability;
    private String subaccount;

    public String getHide_refund() {
        return hide_refund;
    }

    public String getReferring() {
        return referring;
    }

    public String getAuto_refill() {
        return auto_refill;
    }

    public String getReferral_ability() {
        return referral_ability;
    }

    public String getSubaccount() {
        return subaccount;
    }
}
