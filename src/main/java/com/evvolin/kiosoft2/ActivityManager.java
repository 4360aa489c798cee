package com.evvolin.kiosoft2;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's open activities; BaseActivity adds each one on create and removes it on destroy.
 */
public class ActivityManager {

    private static final ActivityManager instance = new ActivityManager();

    private final List<Activity> activities = new ArrayList<>();

    public static ActivityManager getInstance() {
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * Finishes every open activity. finish() only destroys them later, so the list is not
     * changed while it is walked.
     */
    public void removeAllActivity() {
        for (Activity activity : activities) {
            activity.finish();
        }
        activities.clear();
    }
}
