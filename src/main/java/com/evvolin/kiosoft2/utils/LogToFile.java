/*
 * Writes each warning both to logcat and, with a timestamp, appended to a file in the app's
 * internal files directory.
 */
package com.evvolin.kiosoft2.utils;

import android.util.Log;

import com.evvolin.kiosoft2.config.ConfigManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logs a line to logcat and appends it to files/log.txt.
 */
public class LogToFile {
    private static final String LOG_FILE = "log.txt";

    public static void w(String tag, String message) {
        Log.w(tag, message);
        File file = new File(ConfigManager.getContext().getFilesDir(), LOG_FILE);
        // Append mode keeps earlier lines, and try-with-resources closes the writer on each call.
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + " W/" + tag + ": " + message + "\n");
        } catch (IOException e) {
            // A failed write is only logged, while the logcat line has already gone out.
            Log.e(tag, "LogToFile", e);
        }
    }
}
