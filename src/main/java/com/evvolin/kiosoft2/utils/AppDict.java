package com.evvolin.kiosoft2.utils;

/**
 * Build flavour switches.
 */
public class AppDict {

    /** True only in the PILIP build (refill through QrCodeActivity, no refund menu); false in this one. */
    public static boolean isPILIP() {
        return false;
    }
}
