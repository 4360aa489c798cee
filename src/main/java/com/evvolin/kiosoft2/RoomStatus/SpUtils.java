/*
 * Reads and writes room-status and policy values as strings in the same preference file that
 * ConfigManager uses, so both share one store. Writes use apply(), which updates the in-memory
 * values at once and saves to disk in the background.
 */
package com.evvolin.kiosoft2.RoomStatus;

import android.content.Context;
import android.content.SharedPreferences;

import com.evvolin.kiosoft2.config.ConfigManager;
import com.google.gson.Gson;

/**
 * Room status and policy values, kept in the ConfigManager preference file.
 */
public class SpUtils {

    private static SharedPreferences getSp(Context context) {
        return context.getSharedPreferences(ConfigManager.PREFERENCE_FILE, Context.MODE_PRIVATE);
    }

    /** The user's booked machines, null when none were saved. */
    public static WashStatusBySave getWashStatusBySave(Context context, String userId) {
        // Gson returns null for the null default, which gives the null result.
        return new Gson().fromJson(getSp(context).getString("WashStatusBySave_" + userId, null), WashStatusBySave.class);
    }

    public static void putWashStatusBySave(Context context, WashStatusBySave washStatusBySave, String userId) {
        // Each call replaces the user's whole saved list. For example, user id 42 is stored under
        // "WashStatusBySave_42", which keeps each user's bookings apart.
        getSp(context).edit().putString("WashStatusBySave_" + userId, new Gson().toJson(washStatusBySave)).apply();
    }

    /** The privacy-policy version the user accepted, "" before the first. */
    public static String getPPVersion(Context context) {
        return getSp(context).getString("PPVersion", "");
    }

    public static void putPPVersion(Context context, String version) {
        getSp(context).edit().putString("PPVersion", version).apply();
    }

    /**
     * As with the privacy-policy version, "" means no terms version has been accepted yet.
     */
    public static String getTCVersion(Context context) {
        return getSp(context).getString("TCVersion", "");
    }

    public static void putTCVersion(Context context, String version) {
        getSp(context).edit().putString("TCVersion", version).apply();
    }
}
