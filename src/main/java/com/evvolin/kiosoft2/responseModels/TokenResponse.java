package com.evvolin.kiosoft2.responseModels;

/**
 * A balance token, 60 hex characters.
 */
public class TokenResponse {

    private String token;

    public String getToken() {
        return token;
    }
}
