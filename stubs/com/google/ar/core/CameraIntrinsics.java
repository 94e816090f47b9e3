/* Stand-in for ARCore, which is not served here: a plain AR device with only what the SDK calls. */
package com.google.ar.core;

/** A pinhole camera with a 64 degree horizontal field of view, its principal point at the centre. */
public class CameraIntrinsics {

    private final int width;
    private final int height;

    CameraIntrinsics(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int[] getImageDimensions() {
        return new int[] {width, height};
    }

    public float[] getFocalLength() {
        float focal = (float) (width / (2 * Math.tan(Math.toRadians(32))));
        return new float[] {focal, focal};
    }

    public float[] getPrincipalPoint() {
        return new float[] {width / 2f, height / 2f};
    }
}
