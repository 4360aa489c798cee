package com.evvolin.kiosoft2.responseModels;

/**
 * Reply of the machine-check upload; the app reads only its status code.
 */
public class NormalResponse {
}
