/* Stand-in for ARCore, which is not served here: a plain AR device with only what the SDK calls. */
package com.google.ar.core;

import android.util.Range;
import android.util.Size;

public class CameraConfig {

    public enum TargetFps {
        TARGET_FPS_30(30),
        TARGET_FPS_60(60);

        final int fps;

        TargetFps(int fps) {
            this.fps = fps;
        }
    }

    private final Size imageSize;
    final TargetFps targetFps;

    CameraConfig(Size imageSize, TargetFps targetFps) {
        this.imageSize = imageSize;
        this.targetFps = targetFps;
    }

    public Size getImageSize() {
        return imageSize;
    }

    /** The camera texture has the image's size on this device. */
    public Size getTextureSize() {
        return imageSize;
    }

    public Range<Integer> getFpsRange() {
        return new Range<>(targetFps.fps, targetFps.fps);
    }
}
