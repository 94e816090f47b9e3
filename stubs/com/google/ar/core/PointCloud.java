/* Stand-in for ARCore, which is not served here: a plain AR device with only what the SDK calls. */
package com.google.ar.core;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/** The stand-in sees no feature points, so every point cloud is empty. */
public class PointCloud implements AutoCloseable {

    public FloatBuffer getPoints() {
        return FloatBuffer.allocate(0);
    }

    public IntBuffer getIds() {
        return IntBuffer.allocate(0);
    }

    @Override
    public void close() {
    }
}
