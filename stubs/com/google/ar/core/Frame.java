/* Stand-in for ARCore, which is not served here: a plain AR device with only what the SDK calls. */
package com.google.ar.core;

import android.media.Image;

import com.google.ar.core.exceptions.NotYetAvailableException;

public class Frame {

    private final long timestamp;
    private final Camera camera;
    private final int width;
    private final int height;

    Frame(long timestamp, Camera camera, int width, int height) {
        this.timestamp = timestamp;
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Camera getCamera() {
        return camera;
    }

    public Image acquireCameraImage() throws NotYetAvailableException {
        // Never throws, unlike ARCore, which may throw NotYetAvailableException.
        return new CameraImage(width, height, timestamp);
    }

    public PointCloud acquirePointCloud() {
        return new PointCloud();
    }
}
