package com.evvolin.kiosoft2.responseModels;

/**
 * The server's confirmation of a machine receipt (16 hex), sent to the reader as FC.
 */
public class VerifyTokenResponse {

    private String token;

    public String getToken() {
        return token;
    }
}
