package com.jalvolix.ar;

/**
 * Implemented by clients to receive each camera frame's raw pixel buffer.
 */
public interface OnNewCameraFrameCallback {

    /**
     * Called with the raw image data of each new camera frame.
     */
    void onNewCameraFrame(byte[] data, int bufferWidth, int bufferHeight, int frameBufferTimestampNano, ColorFormat colorFormat);
}
