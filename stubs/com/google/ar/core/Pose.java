/* Stand-in for ARCore, which is not served here: a plain AR device with only what the SDK calls. */
package com.google.ar.core;

/** A translation with no rotation. */
public class Pose {

    private final float tx;
    private final float ty;
    private final float tz;

    Pose(float tx, float ty, float tz) {
        this.tx = tx;
        this.ty = ty;
        this.tz = tz;
    }

    /** Writes the pose as a column-major 4x4 matrix. */
    public void toMatrix(float[] dest, int offset) {
        for (int i = 0; i < 16; i++) {
            dest[offset + i] = i % 5 == 0 ? 1 : 0;
        }
        dest[offset + 12] = tx;
        dest[offset + 13] = ty;
        dest[offset + 14] = tz;
    }
}
