package com.evvolin.kiosoft2.models;

/**
 * One refund request: date, display-ready amount, card number and status "0".."4".
 */
public class RefundHistory {

    private String date;
    private String money;
    private String bankCard;
    private String status;

    public String getDate() {
        return date;
    }

    public String getMoney() {
        return money;
    }

    public String getBankCard() {
        return bankCard;
    }

    public String getStatus() {
        return status;
    }
}
