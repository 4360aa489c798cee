/*
 * Gson reads the refund list from the reply's data key; it is null when absent.
 */
package com.evvolin.kiosoft2.responseModels;

import com.evvolin.kiosoft2.models.RefundHistory;

import java.util.List;

/**
 * The signed-in user's refund requests.
 */
public class RefundHistoryResponse {

    private List<RefundHistory> data;

    public List<RefundHistory> getData() {
        return data;
    }
}
