package com.evvolin.kiosoft2.responseModels;

/**
 * Result of an automatic refill: the amount added and the new account balance, in cents.
 */
public class AutoRefillResponse {

    private String refillAmount;
    private String acntBalance;

    public String getRefillAmount() {
        return refillAmount;
    }

    public String getAcntBalance() {
        return acntBalance;
    }
}
