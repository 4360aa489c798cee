package com.evvolin.kiosoft2.config;

/**
 * Session and location settings in memory. ConfigManager loads every field from the preference
 * of the same name and writes both on each save; the initial values are the defaults.
 */
public class AppConfig {
    /** Base URL of the server (API "api/..." and pages "pages/..."), ends with "/". */
    public static String WASHBOARD_URL = "http://127.0.0.1:8080/";
    /** Bearer session of the signed-in user. */
    public static String SESSION = "";
    public static String SRC = "";
    public static String USER_ID = "";
    public static String USER_NAME = "";
    public static String LOCATION_ID = "";
    public static String LAUNDRY_PORTAL_VERSION = "0";
    public static String MACHINE_METHOD = "1";
    public static String SERVICE_ONLY = "0";
    public static String VENDOR_ID = "";
    public static String CURRENT_LANGUAGE = "en";
    /** "0" refuses starts without network; loaded from the raw preference "offline". */
    public static String OFFLINE = "1";
    /** Balances in cents. */
    public static String CREDIT_BALANCE = "0";
    public static String BONUS_BALANCE = "0";
    public static String ACNT_BALANCE = "0";
    public static String CARD_NO = "";
    public static String CARD_BALANCE = "0";
    public static String REFERRED = "0";
    public static String AMOUNT_REFERRED = "0";
    public static String SHOW_PIRVACY = "0";
    /** Balance tokens (hex): current, new format, old format. */
    public static String VALUE_TOKEN = "";
    public static String VALUE_TOKEN_NEW = "";
    public static String VALUE_TOKEN_OLD = "";
    /** Hex receipt of the last start, verified with the server. */
    public static String TOKEN_LIST = "";
    public static String SHELL_KEY = "";
    public static String SHELL_KEY_ENCRYPT = "";
    public static String HIDE_REFUND = "0";
    public static String REFERRING = "0";
    public static String AUTO_REFILL = "0";
    public static String REFERAL_Ability = "1";
}
