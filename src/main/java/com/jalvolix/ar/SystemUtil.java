package com.jalvolix.ar;

import android.os.Build;

/** Facts about the device the SDK runs on. */
class SystemUtil {

    /** The device's model name. */
    static String getDeviceName() {
        // This is the model string set by the maker. It is not unique to one device.
        return Build.MODEL;
    }
}
