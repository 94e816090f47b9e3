/* Stand-in for ARCore, which is not served here: a plain AR device with only what the SDK calls. */
package com.google.ar.core;

public enum TrackingFailureReason {
    NONE,
    BAD_STATE,
    EXCESSIVE_MOTION,
    INSUFFICIENT_FEATURES,
    INSUFFICIENT_LIGHT,
    CAMERA_UNAVAILABLE
}
