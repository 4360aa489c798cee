/*
 * Holds the two policy version strings as Gson reads them. Either is null when the reply omits its
 * key.
 */
package com.evvolin.kiosoft2.models;

/**
 * Current privacy-policy and terms-and-conditions versions of the location.
 */
public class PolicyVersionResponse {

    private String privacy_policy_version;
    private String terms_and_conditions_version;

    public String getPrivacy_policy_version() {
        return privacy_policy_version;
    }

    public String getTerms_and_conditions_version() {
        return terms_and_conditions_version;
    }
}
