/* Stand-in for ARCore, which is not served here: a plain AR device with only what the SDK calls. */
package com.google.ar.core;

/** The stand-in finds no planes, so nothing implements this. */
public interface Plane {
    TrackingState getTrackingState();

    Plane getSubsumedBy();

    Pose getCenterPose();
}
