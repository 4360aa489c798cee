package com.evvolin.kiosoft2;

/**
 * Sign-up screen; this code only uses its static state for the sign-up bonus code.
 */
public class RegistrationActivity extends BaseActivity {

    /**
     * True while a sign-up verification code is pending.
     */
    public static boolean RECEIVE_CODE = false;

    /**
     * Phone number entered at sign-up.
     */
    public static String REG_PHONE = "";
}
