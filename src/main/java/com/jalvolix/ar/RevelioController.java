/*
 * Wearable controller built with true as the superclass's third argument; its three overrides pass
 * each call unchanged to WearableDeviceController.
 */
package com.jalvolix.ar;

import android.content.Context;

class RevelioController extends WearableDeviceController {
	RevelioController(Context context, String modelName) {
		super(context, modelName, true);
	}

	@Override
	public void extendSurface(boolean wearableOnly) {
		super.extendSurface(wearableOnly);
	}

	@Override
	public void extendWindow(boolean use) {
		super.extendWindow(use);
	}

	@Override
	public void setStereoMode(boolean useStereo) {
		super.setStereoMode(useStereo);
	}
}
