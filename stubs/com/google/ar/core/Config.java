/* Stand-in for ARCore, which is not served here: a plain AR device with only what the SDK calls. */
package com.google.ar.core;

public class Config {

    public enum DepthMode { AUTOMATIC, DISABLED }

    public enum FocusMode { AUTO }

    public enum UpdateMode { LATEST_CAMERA_IMAGE }

    public enum LightEstimationMode { ENVIRONMENTAL_HDR }

    DepthMode depthMode = DepthMode.DISABLED;
    FocusMode focusMode = FocusMode.AUTO;
    /**
     * New configs default to LATEST_CAMERA_IMAGE here, unlike ARCore, whose default is BLOCKING.
     */
    UpdateMode updateMode = UpdateMode.LATEST_CAMERA_IMAGE;
    LightEstimationMode lightEstimationMode = LightEstimationMode.ENVIRONMENTAL_HDR;

    public Config setDepthMode(DepthMode depthMode) {
        this.depthMode = depthMode;
        return this;
    }

    public Config setFocusMode(FocusMode focusMode) {
        this.focusMode = focusMode;
        return this;
    }

    public Config setUpdateMode(UpdateMode updateMode) {
        this.updateMode = updateMode;
        return this;
    }

    public Config setLightEstimationMode(LightEstimationMode lightEstimationMode) {
        this.lightEstimationMode = lightEstimationMode;
        return this;
    }
}
