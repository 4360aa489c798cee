package com.evvolin.kiosoft2.responseModels;

/**
 * Credit or bonus balance in cents; each call fills one of the two.
 */
public class BalanceResponse {

    private String creditBalance;
    private String bonusBalance;

    public String getCreditBalance() {
        return creditBalance;
    }

    public String getBonusBalance() {
        return bonusBalance;
    }
}
