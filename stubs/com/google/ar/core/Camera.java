/* Stand-in for ARCore, which is not served here: a plain AR device with only what the SDK calls. */
package com.google.ar.core;

/** Always tracking. */
public class Camera {

    private final CameraIntrinsics intrinsics;
    private final Pose pose;

    Camera(CameraIntrinsics intrinsics, Pose pose) {
        this.intrinsics = intrinsics;
        this.pose = pose;
    }

    public CameraIntrinsics getImageIntrinsics() {
        return intrinsics;
    }

    public TrackingState getTrackingState() {
        return TrackingState.TRACKING;
    }

    public TrackingFailureReason getTrackingFailureReason() {
        return TrackingFailureReason.NONE;
    }

    public Pose getPose() {
        return pose;
    }
}
