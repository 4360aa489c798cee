package com.app.hubert.guide;

import android.app.Activity;

import com.app.hubert.guide.core.Builder;

/**
 * Stand-in for the com.app.hubert.guide (NewbieGuide) library, which no registry here serves:
 * only what the app calls. Entry point of a guide overlay.
 */
public class NewbieGuide {

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }
}
