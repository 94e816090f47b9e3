/*
 * Controller for a wearable display model that passes true as the third constructor argument to
 * WearableDeviceController and forwards surface, window and stereo-mode changes unchanged to it.
 */
package com.jalvolix.ar;

import android.content.Context;

class XGlassController extends WearableDeviceController {

    XGlassController(Context context, String modelName) {
        super(context, modelName, true);
    }

    @Override
    public void extendSurface(boolean isExtend) {
        super.extendSurface(isExtend);
    }

    @Override
    public void extendWindow(boolean isExtend) {
        super.extendWindow(isExtend);
    }

    @Override
    public void setStereoMode(boolean isStereo) {
        super.setStereoMode(isStereo);
    }
}
