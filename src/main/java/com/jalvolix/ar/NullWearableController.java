/*
 * Wearable controller built with false as its superclass's third constructor argument.
 */
package com.jalvolix.ar;

import android.content.Context;

class NullWearableController extends WearableDeviceController {
    NullWearableController(Context context, String modelName) {
        super(context, modelName, false);
    }
}
