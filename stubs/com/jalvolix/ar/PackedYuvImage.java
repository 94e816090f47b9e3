/*
 * Part of the stand-ins for the device (ARCore's camera, the decoder's output): a YUV_420_888 image
 * whose planes are tightly packed, Y at the image's width, U and V at half of it.
 */
package com.jalvolix.ar;

import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

public class PackedYuvImage extends Image {

    private final int width;
    private final int height;
    private final long timestamp;
    private final Plane[] planes;

    public PackedYuvImage(int width, int height, long timestamp, ByteBuffer y, ByteBuffer u, ByteBuffer v) {
        this.width = width;
        this.height = height;
        this.timestamp = timestamp;
        planes = new Plane[] {new PackedPlane(y, width), new PackedPlane(u, width / 2), new PackedPlane(v, width / 2)};
    }

    @Override
    public int getFormat() {
        return ImageFormat.YUV_420_888;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public int getTransform() {
        return 0;
    }

    @Override
    public int getScalingMode() {
        return 0;
    }

    @Override
    public Plane[] getPlanes() {
        return planes;
    }

    /**
     * Releases nothing, so the planes stay readable after close, unlike Android's Image, which
     * throws IllegalStateException on any method called after close.
     */
    @Override
    public void close() {
    }

    private static class PackedPlane extends Plane {
        private final ByteBuffer buffer;
        private final int rowStride;

        PackedPlane(ByteBuffer buffer, int rowStride) {
            this.buffer = buffer;
            this.rowStride = rowStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return 1;
        }

        @Override
        public ByteBuffer getBuffer() {
            return buffer;
        }
    }
}
