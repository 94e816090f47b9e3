package com.jalvolix.ar.sdk;

import android.app.Activity;

/** Keeps the activity given to {@link MaxstAR#init} until {@link MaxstAR#destroy}. */
class SurfaceManager {

    /**
     * Static, so only one activity is kept at a time; a later init replaces it.
     */
    private static Activity activity;

    static void init(Activity activity) {
        SurfaceManager.activity = activity;
    }

    static void destroy() {
        activity = null;
    }

    static Activity getActivity() {
        return activity;
    }
}
