/* Stand-in for ARCore, which is not served here: a plain AR device with only what the SDK calls. */
package com.google.ar.core;

import com.jalvolix.ar.PackedYuvImage;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A YUV_420_888 camera image with tightly packed planes: a luma ramp that shifts with the
 * timestamp, and neutral chroma.
 */
class CameraImage extends PackedYuvImage {

    CameraImage(int width, int height, long timestamp) {
        super(width, height, timestamp, ramp(width, height, timestamp), neutral(width, height), neutral(width, height));
    }

    private static ByteBuffer ramp(int width, int height, long timestamp) {
        byte[] y = new byte[width * height];
        for (int i = 0; i < y.length; i++) {
            y[i] = (byte) (i % width + i / width + timestamp / 1_000_000);
        }
        return ByteBuffer.wrap(y);
    }

    private static ByteBuffer neutral(int width, int height) {
        byte[] chroma = new byte[width * height / 4];
        Arrays.fill(chroma, (byte) 128);
        return ByteBuffer.wrap(chroma);
    }
}
