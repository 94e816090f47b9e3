/* Stand-in for ARCore, which is not served here: a plain AR device with only what the SDK calls. */
package com.google.ar.core;

import android.content.Context;

public class ArCoreApk {

    public enum Availability {
        SUPPORTED_INSTALLED
    }

    private static final ArCoreApk INSTANCE = new ArCoreApk();

    public static ArCoreApk getInstance() {
        return INSTANCE;
    }

    public Availability checkAvailability(Context context) {
        return Availability.SUPPORTED_INSTALLED;
    }
}
