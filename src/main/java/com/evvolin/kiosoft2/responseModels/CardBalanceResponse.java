/*
 * Gson fills both strings from the card_number and card_balance keys.
 */
package com.evvolin.kiosoft2.responseModels;

/**
 * Laundry card number and balance.
 */
public class CardBalanceResponse {

    private String card_number;
    private String card_balance;

    public String getCard_number() {
        return card_number;
    }

    public String getCard_balance() {
        return card_balance;
    }
}
