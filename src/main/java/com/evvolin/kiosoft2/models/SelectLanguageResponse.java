package com.evvolin.kiosoft2.models;

/**
 * Reply of the language choice; only logged.
 */
public class SelectLanguageResponse {

    private String status;
    private String message;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
