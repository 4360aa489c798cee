package com.evvolin.kiosoft2.models;

/**
 * Reply of an invitation answer; the app reads only its status code.
 */
public class ValidateUserResponse {
}
