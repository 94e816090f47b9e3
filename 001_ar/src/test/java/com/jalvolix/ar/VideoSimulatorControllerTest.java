package com.jalvolix.ar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class VideoSimulatorControllerTest {

    private static final File VIDEO = new File("/sdcard/recording.mp4");

    private final VideoSimulatorController controller = new VideoSimulatorController();
    private final AtomicInteger stops = new AtomicInteger();

    @Before
    public void registerVideo() {
        ShadowMaxstARJNI.reset();
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(VIDEO.toString()),
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240), new byte[3 * 1024]);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(1024, 320 * 240 * 3 / 2, (in, out) -> out.put(in)));
    }

    @Test
    public void setupReadsTheVideoSize() throws Exception {
        controller.setup(VIDEO, false, stops::incrementAndGet);
        assertEquals(320, (int) ReflectionHelpers.getField(controller, "videoWidth"));
        assertEquals(240, (int) ReflectionHelpers.getField(controller, "videoHeight"));
    }

    /**
     * Robolectric's codec gives no output image (getOutputImage has no shadow and answers null), so
     * no frame reaches the engine here: what runs is the decode loop to the end of stream and the stop.
     */
    @Test
    public void startDecodesToTheEndAndReportsTheStop() throws Exception {
        controller.setup(VIDEO, false, stops::incrementAndGet);
        controller.start();
        shadowOf(Looper.getMainLooper()).idle();
        controller.waitForStop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, stops.get());
    }

    @Test
    public void requestStopEndsPlayback() throws Exception {
        controller.setup(VIDEO, false, stops::incrementAndGet);
        controller.start();
        controller.requestStop();
        shadowOf(Looper.getMainLooper()).idle();
        controller.waitForStop();
        assertEquals(1, stops.get());
    }

    @Test
    public void fileWithoutVideoTrackIsRefused() {
        File audio = new File("/sdcard/audio.m4a");
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(audio.toString()),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1), new byte[16]);
        RuntimeException e = assertThrows(RuntimeException.class, () -> controller.setup(audio, false, stops::incrementAndGet));
        assertEquals("No video track found in " + audio, e.getMessage());
    }

    @Test
    public void stridedYuvBecomesNv21() {
        // 4x2 luma with rows padded to 6 bytes; chroma interleaved (pixel stride 2) as U,V,U,V
        byte[] y = {1, 2, 3, 4, 0, 0, 5, 6, 7, 8, 0, 0};
        byte[] uv = {10, 20, 11, 21};
        Image image = new StridedImage(4, 2, new Image.Plane[] {
                new StridedPlane(ByteBuffer.wrap(y), 6, 1),
                new StridedPlane(ByteBuffer.wrap(uv, 0, 3).slice(), 4, 2),
                new StridedPlane(ByteBuffer.wrap(uv, 1, 3).slice(), 4, 2)});

        byte[] nv21 = ARCoreCameraController.YUV_420_888toNV21(image);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 20, 10, 21, 11}, Arrays.copyOf(nv21, 12));
    }

    @Test
    public void speedControlPacesFramesToItsRate() {
        SpeedControlCallback callback = new SpeedControlCallback();
        callback.setFixedPlaybackRate(50);
        long start = SystemClock.elapsedRealtimeNanos();
        for (int frame = 0; frame <= 10; frame++) {
            callback.preRender(0);
            callback.postRender();
        }
        // ten frame intervals at 50 fps take 200 ms, allowing for the sleep's granularity
        double ratio = (SystemClock.elapsedRealtimeNanos() - start) / 200e6;
        assertTrue("ratio " + ratio, ratio >= 1 && ratio < 1.5);
    }

    private static class StridedImage extends Image {
        private final int width;
        private final int height;
        private final Plane[] planes;

        StridedImage(int width, int height, Plane[] planes) {
            this.width = width;
            this.height = height;
            this.planes = planes;
        }

        @Override public int getFormat() { return ImageFormat.YUV_420_888; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return planes; }
        @Override public void close() { }
    }

    private static class StridedPlane extends Image.Plane {
        private final ByteBuffer buffer;
        private final int rowStride;
        private final int pixelStride;

        StridedPlane(ByteBuffer buffer, int rowStride, int pixelStride) {
            this.buffer = buffer;
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }

        @Override public int getRowStride() { return rowStride; }
        @Override public int getPixelStride() { return pixelStride; }
        @Override public ByteBuffer getBuffer() { return buffer; }
    }
}
