package com.evvolin.kiosoft2;

import android.app.Application;

import com.evvolin.kiosoft2.config.ConfigManager;

/**
 * Loads the stored settings into AppConfig before any screen starts, and holds two app-wide
 * flags.
 */
public class MyApplication extends Application {

    /**
     * Text of the last cycle-finished notification; cleared when its dialog is dismissed.
     */
    public static String CycleFinishedInfo = "";

    /**
     * Set while an auto-refill request is in flight, so a second one is not sent.
     */
    public static boolean IsCallingAutoRefillAPI = false;

    @Override
    public void onCreate() {
        super.onCreate();
        ConfigManager.init(this);
    }
}
