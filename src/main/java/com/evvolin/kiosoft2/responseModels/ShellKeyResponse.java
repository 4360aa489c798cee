package com.evvolin.kiosoft2.responseModels;

/**
 * Shell key of the location: key id + key in hex (message), and the key wrapped for the readers (encrypted).
 */
public class ShellKeyResponse {

    private String message;
    private String encrypted;

    public String getMessage() {
        return message;
    }

    public String getEncrypted() {
        return encrypted;
    }
}
