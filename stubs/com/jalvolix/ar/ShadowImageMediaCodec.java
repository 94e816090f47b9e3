/*
 * Stand-in for the device decoder's output images, which Robolectric lacks: a shadow of MediaCodec
 * that extends Robolectric's own and answers getOutputImage with the codec's output buffer, read as
 * a YUV_420_888 image of the output format's size in packed planes (Y, then U, then V).
 */
package com.jalvolix.ar;

import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowMediaCodec;

@Implements(MediaCodec.class)
@DoNotInstrument
public class ShadowImageMediaCodec extends ShadowMediaCodec {

    /** The private native behind MediaCodec.getOutputImage and getInputImage. */
    @Implementation
    protected Image getImage(boolean input, int index) {
        ByteBuffer buffer = getBuffer(input, index).duplicate();
        buffer.clear();
        // Even input images get the output format's size, where MediaCodec uses the input format.
        MediaFormat format = getOutputFormat();
        int width = format.getInteger(MediaFormat.KEY_WIDTH);
        int height = format.getInteger(MediaFormat.KEY_HEIGHT);
        int ySize = width * height;
        int chromaSize = ySize / 4;
        return new PackedYuvImage(width, height, 0, region(buffer, 0, ySize), region(buffer, ySize, chromaSize),
                region(buffer, ySize + chromaSize, chromaSize));
    }

    private static ByteBuffer region(ByteBuffer buffer, int offset, int size) {
        buffer.limit(offset + size).position(offset);
        return buffer.slice();
    }
}
