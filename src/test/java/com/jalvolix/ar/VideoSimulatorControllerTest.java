/*
 * Tests VideoSimulatorController's playback under Robolectric, and also the NV21 conversion in
 * ARCoreCameraController and the pacing of SpeedControlCallback. Each playback test registers a
 * recording with ShadowMediaExtractor and a fake decoder with ShadowMediaCodec, and that decoder
 * records each frame it produces in decoded. The test then reads what reached the engine from the
 * static lists of ShadowMaxstARJNI and compares the two. The controller must get setup before
 * start, and play then idles the main looper on both sides of waitForStop so that work posted
 * there gets to run.
 */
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
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class VideoSimulatorControllerTest {

    /**
     * The path need not exist on disk, because ShadowMediaExtractor serves whatever track was
     * registered under this name.
     */
    private static final File VIDEO = new File("/sdcard/recording.mp4");
    /**
     * Each video sample is this many bytes long, and it is also the decoder's input buffer size,
     * so one sample fills exactly one input buffer.
     */
    private static final int SAMPLE = 1024;

    private final VideoSimulatorController controller = new VideoSimulatorController();
    /**
     * Counts calls to the stop callback given to setup; each finished playback should add exactly
     * one.
     */
    private final AtomicInteger stops = new AtomicInteger();
    /**
     * Holds each frame the fake decoder produced, in decoding order, so that engine frames can be
     * compared with the decoder's real output.
     */
    private final List<byte[]> decoded = new ArrayList<>();

    @Before
    public void registerVideo() {
        // The shadow keeps static state from earlier tests, so it is cleared before anything is
        // registered.
        ShadowMaxstARJNI.reset();
        registerVideo(VIDEO, 320, 240, 3);
    }

    /** A video track of one sample per frame, and a decoder that fills each frame from its sample. */
    private void registerVideo(File file, int width, int height, int frames) {
        byte[] samples = new byte[frames * SAMPLE];
        for (int i = 0; i < samples.length; i++) {
            // Every byte of sample k is k + 1, so with three frames the samples read as all 1s,
            // all 2s and all 3s, and each decoded frame gets a different first byte.
            samples[i] = (byte) (i / SAMPLE + 1);
        }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.toString()),
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height), samples);
        // YUV 4:2:0 holds a full luma plane plus two quarter-size chroma planes: 320 * 240 * 3 / 2
        // = 115200 bytes.
        int frameSize = width * height * 3 / 2;
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(SAMPLE, frameSize, (in, out) -> {
            // An input buffer with no bytes in it produces no frame and adds nothing to decoded,
            // so the list counts only real samples.
            if (in.hasRemaining()) {
                byte[] frame = new byte[frameSize];
                byte first = in.get();
                for (int i = 0; i < frameSize; i++) {
                    // Each frame starts at its own sample's first byte, so frame 0 reads 1, 2, 3,
                    // ... and frame 1 reads 2, 3, 4, ...; the two frames therefore differ at every
                    // offset.
                    frame[i] = (byte) (first + i % 251);
                }
                out.put(frame);
                decoded.add(frame);
            }
        }));
    }

    @Test
    public void setupReadsTheVideoSize() throws Exception {
        controller.setup(VIDEO, false, stops::incrementAndGet);
        // Reads private fields by name, so renaming videoWidth or videoHeight in the controller
        // breaks this test.
        assertEquals(320, (int) ReflectionHelpers.getField(controller, "videoWidth"));
        assertEquals(240, (int) ReflectionHelpers.getField(controller, "videoHeight"));
    }

    @Test
    public void startHandsEachDecodedFrameToTheEngineAndReportsTheStop() throws Exception {
        controller.setup(VIDEO, false, stops::incrementAndGet);
        play();
        assertEquals(1, stops.get());
        // Three samples give three decoded frames, and each one should reach the engine exactly
        // once.
        assertEquals(3, decoded.size());
        assertEquals(3, ShadowMaxstARJNI.frames.size());
        for (int i = 0; i < 3; i++) {
            ShadowMaxstARJNI.Frame frame = ShadowMaxstARJNI.frames.get(i);
            assertEquals(320, frame.width);
            assertEquals(240, frame.height);
            assertEquals(ColorFormat.YUV420_888.getValue(), frame.format);
            // Only the first frameSize bytes are compared, because the data handed to the engine
            // may be longer than one decoded frame.
            assertArrayEquals(decoded.get(i), Arrays.copyOf(frame.data, decoded.get(i).length));
        }
    }

    @Test
    public void fusionHandsEachFrameWithItsPoseAndSetsTheCalibrationOnce() throws Exception {
        File recording = new File("/sdcard/fusion.mp4");
        // A second recording at 1280x720 with two frames; the pose track below is added to this
        // same file as a second track.
        registerVideo(recording, 1280, 720, 2);
        // each data sample: an 8-byte header, then width, height, fx, fy, cx, cy and 16 pose values;
        // zero-padded to the 1024 bytes the controller reads at a time
        ByteBuffer data = ByteBuffer.allocate(2 * SAMPLE);
        // The fx, fy, cx and cy of each sample. They differ between the two samples, so the test
        // can tell which one the calibration came from.
        float[][] intrinsics = {{1001, 1003, 641, 361}, {1201, 1203, 651, 371}};
        float[][] poses = new float[2][16];
        for (int f = 0; f < 2; f++) {
            StringBuilder values = new StringBuilder("1280,720");
            for (float value : intrinsics[f]) {
                values.append(',').append(value);
            }
            for (int i = 0; i < 16; i++) {
                // Frame 0 gets 0.5 to 15.5 and frame 1 gets 16.5 to 31.5, so a pose paired with
                // the wrong frame fails the test.
                poses[f][i] = f * 16 + i + 0.5f;
                values.append(',').append(poses[f][i]);
            }
            // Skips the 8-byte header of sample f, which lands at 8 for frame 0 and at 1032 for
            // frame 1; the header and the padding stay zero from allocate.
            data.position(f * SAMPLE + 8);
            // StringBuilder writes floats as, for example, "1001.0", so the text reads
            // "1280,720,1001.0,1003.0,641.0,361.0,0.5,...".
            data.put(values.toString().getBytes(StandardCharsets.UTF_8));
        }
        MediaFormat dataFormat = new MediaFormat();
        dataFormat.setString(MediaFormat.KEY_MIME, "application/pose");
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(recording.toString()), dataFormat, data.array());

        // With true, the expected result is two engine frames per decoded frame, gray first and
        // then colour.
        controller.setup(recording, true, stops::incrementAndGet);
        play();

        // 1280 wide gives scale 2, set from the first sample alone
        assertArrayEquals(new float[] {640, 360, 500, 501, 320, 180}, ShadowMaxstARJNI.calibration, 0);
        assertEquals(4, ShadowMaxstARJNI.frames.size());
        for (int f = 0; f < 2; f++) {
            ShadowMaxstARJNI.Frame gray = ShadowMaxstARJNI.frames.get(2 * f);
            assertEquals(ColorFormat.GRAY8.getValue(), gray.format);
            // The gray frame is exactly the luma plane, which is the first 1280 * 720 bytes of the
            // decoded frame.
            assertArrayEquals(Arrays.copyOf(decoded.get(f), 1280 * 720), gray.data);
            assertArrayEquals(poses[f], gray.pose, 0);
            // Unlike the calibration, each gray frame carries its own sample's intrinsics,
            // unscaled.
            assertArrayEquals(intrinsics[f], gray.intrinsic, 0);
            ShadowMaxstARJNI.Frame colour = ShadowMaxstARJNI.frames.get(2 * f + 1);
            assertEquals(ColorFormat.YUV420_888.getValue(), colour.format);
            assertEquals(1280, colour.width);
            assertArrayEquals(poses[f], colour.pose, 0);
            assertArrayEquals(decoded.get(f), Arrays.copyOf(colour.data, decoded.get(f).length));
        }
    }

    private void play() throws Exception {
        controller.start();
        // Idling lets the main looper run the work the controller posted to it. The second idle
        // runs whatever was posted as playback ended, before the tests read stops.
        shadowOf(Looper.getMainLooper()).idle();
        controller.waitForStop();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void requestStopEndsPlayback() throws Exception {
        controller.setup(VIDEO, false, stops::incrementAndGet);
        controller.start();
        // Stopping right after start, before the looper has run, must still end playback and call
        // the stop callback exactly once.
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
        // A file with only an audio track makes setup throw, and the message names the file.
        RuntimeException e = assertThrows(RuntimeException.class, () -> controller.setup(audio, false, stops::incrementAndGet));
        assertEquals("No video track found in " + audio, e.getMessage());
    }

    @Test
    public void stridedYuvBecomesNv21() {
        // 4x2 luma with rows padded to 6 bytes; chroma interleaved (pixel stride 2) as U,V,U,V
        byte[] y = {1, 2, 3, 4, 0, 0, 5, 6, 7, 8, 0, 0};
        byte[] uv = {10, 20, 11, 21};
        // The U plane sees 10, 20, 11 and the V plane sees 20, 11, 21. With pixel stride 2, U
        // reads 10 and 11 and V reads 20 and 21, from a single chroma row.
        Image image = new StridedImage(4, 2, new Image.Plane[] {
                new StridedPlane(ByteBuffer.wrap(y), 6, 1),
                new StridedPlane(ByteBuffer.wrap(uv, 0, 3).slice(), 4, 2),
                new StridedPlane(ByteBuffer.wrap(uv, 1, 3).slice(), 4, 2)});

        byte[] nv21 = ARCoreCameraController.YUV_420_888toNV21(image);
        // The padding bytes of each luma row are dropped, then V and U alternate. The 12 bytes
        // compared are 4 * 2 * 3 / 2, one whole NV21 frame.
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 20, 10, 21, 11}, Arrays.copyOf(nv21, 12));
    }

    @Test
    public void speedControlPacesFramesToItsRate() {
        SpeedControlCallback callback = new SpeedControlCallback();
        callback.setFixedPlaybackRate(50);
        long start = SystemClock.elapsedRealtimeNanos();
        // Eleven frames make ten intervals, each of 20 ms at 50 fps.
        for (int frame = 0; frame <= 10; frame++) {
            callback.preRender(0);
            callback.postRender();
        }
        // ten frame intervals at 50 fps take 200 ms, allowing for the sleep's granularity
        double ratio = (SystemClock.elapsedRealtimeNanos() - start) / 200e6;
        // Elapsed time must be at least 200 ms and under 300 ms.
        assertTrue("ratio " + ratio, ratio >= 1 && ratio < 1.5);
    }

    /**
     * An Image whose planes take whatever strides the caller gives, unlike PackedYuvImage, whose
     * planes are always tightly packed.
     */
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
