/*
 * Plays a video file as a simulated camera feed. It decodes the video track with an asynchronous
 * MediaCodec and hands each decoded YUV frame to CameraController, optionally with calibration and
 * pose values parsed from a data track in the same file. setup must run first, on a thread with a
 * Looper, to store the file and create the handler; start then reopens the file and drives
 * decoding through codec callbacks. End of stream, a stop request or a codec error leads to
 * endPlayback, which releases everything, wakes waitForStop and posts playbackStopped to the setup
 * thread. The frame buffer and calibration flag persist across frames.
 */
package com.jalvolix.ar;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

public class VideoSimulatorController {

    private static final boolean VERBOSE = true;
    /**
     * Message code that LocalHandler turns into a playbackStopped call.
     */
    private static final int MSG_PLAY_STOPPED = 0;
    public static final String TAG = VideoSimulatorController.class.getName();

    private MediaCodec codec;
    private MediaExtractor extractor;
    private MediaExtractor metadataExtractor;
    private MediaFormat videoFormat = null;

    /**
     * Set to a fixed rate in start; preRender and postRender bracket the release of each decoded
     * frame.
     */
    private SpeedControlCallback frameCallback;
    private int videoWidth;
    private int videoHeight;

    /**
     * Frame bytes handed to CameraController, kept across frames and only grown on the direct-copy
     * path, so its length can exceed the current frame's data.
     */
    private byte[] yuvBuffer = null;

    /**
     * Kept from setup because start opens the file again by path.
     */
    private File videoFile;

    /**
     * Written by requestStop from another thread and read in the output callback, hence volatile.
     */
    private volatile boolean isStopRequested;
    private final Object stopLock = new Object();
    /**
     * Guarded by stopLock; set by endPlayback and waited on by waitForStop.
     */
    private boolean stopped;

    private LocalHandler localHandler;
    private PlayerFeedback feedback;

    /**
     * Stays -1 until start finds the video track; each input sample's track is checked against it.
     */
    private int videoTrackIndex = -1;

    private boolean isFusionEnable;
    /**
     * Calibration is pushed to CameraDevice once, from the first frame that carries metadata.
     */
    private boolean isCalibrationDataInitialized;

    /**
     * Runs on the Looper of the thread that created it in setup, so playbackStopped is called
     * there; any other message code throws.
     */
    private static class LocalHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            switch (what) {
                case MSG_PLAY_STOPPED: {
                    PlayerFeedback fb = (PlayerFeedback) msg.obj;
                    fb.playbackStopped();
                    break;
                }
                default:
                    throw new RuntimeException("Unknown msg " + what);
            }
        }
    }

    public interface PlayerFeedback {
        void playbackStopped();
    }

    /**
     * Must run before start and on a thread with a Looper, since the no-argument Handler
     * constructor needs one. The extractor here only reads width and height and is released before
     * returning; a file without a video track throws.
     */
    public void setup(File videoFile, boolean isEnable, PlayerFeedback feedback) throws IOException {
        this.videoFile = videoFile;
        isFusionEnable = isEnable;
        frameCallback = new SpeedControlCallback();
        localHandler = new LocalHandler();
        this.feedback = feedback;

        /*
         * Open the file once to read the size of its video track.
         */
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(videoFile.toString());
            int trackIndex = selectTrack(extractor, MimeType.VIDEO);
            if (trackIndex < 0) {
                throw new RuntimeException("No video track found in " + videoFile);
            }
            extractor.selectTrack(trackIndex);

            MediaFormat format = extractor.getTrackFormat(trackIndex);
            videoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
            videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);

            Log.d(TAG, "Video size is " + videoWidth + "x" + videoHeight);
        } finally {
            if (extractor != null) {
                extractor.release();
            }
        }
    }

    /**
     * Opens the file again and starts asynchronous decoding. Frames are then delivered through the
     * callback until requestStop or end of stream. When the file, a track or a decoder is missing,
     * what was opened is released and the exception is thrown on.
     */
    public void start() throws IOException {
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(videoFile.toString());
            // The index is kept in the field so the input callback can check each sample's track.
            videoTrackIndex = selectTrack(extractor, MimeType.VIDEO);
            if (videoTrackIndex < 0) {
                throw new RuntimeException("No video track found in " + videoFile);
            }
            extractor.selectTrack(videoTrackIndex);

            videoFormat = extractor.getTrackFormat(videoTrackIndex);
            videoWidth = videoFormat.getInteger(MediaFormat.KEY_WIDTH);
            videoHeight = videoFormat.getInteger(MediaFormat.KEY_HEIGHT);
            // Playback is fixed at 60 frames per second whatever the file's own rate; the same
            // value goes into the codec format and the speed callback.
            int videoFrameRate = 60;

            // Asks the decoder for flexible YUV 4:2:0 output, which the output callback reads
            // through Image planes.
            videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, 6000);
            videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, videoFrameRate);
            videoFormat.setInteger(MediaFormat.KEY_CAPTURE_RATE, videoFrameRate);
            videoFormat.setInteger(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 16666);
            videoFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
            videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

            frameCallback.setFixedPlaybackRate(videoFrameRate);

            // With fusion on, a second extractor walks the data track, advanced once per decoded
            // frame in the output callback.
            if (isFusionEnable) {
                metadataExtractor = new MediaExtractor();
                metadataExtractor.setDataSource(videoFile.toString());
                int dataTrackIndex = selectTrack(extractor, MimeType.APPLICATION);
                if (dataTrackIndex < 0) {
                    throw new RuntimeException("No data track found in " + videoFile);
                }
                metadataExtractor.selectTrack(dataTrackIndex);

                MediaFormat otherFormat = metadataExtractor.getTrackFormat(dataTrackIndex);
                String metadataMime = otherFormat.getString(MediaFormat.KEY_MIME);
                Log.d(TAG, "metadataMime: " + metadataMime);
            }

            String mimeType = videoFormat.getString(MediaFormat.KEY_MIME);
            codec = MediaCodec.createDecoderByType(mimeType);
            codec.setCallback(new MediaCodec.Callback() {
                @Override
                public void onInputBufferAvailable(@NonNull MediaCodec codec, int index) {
                    ByteBuffer codecInputBuffer = codec.getInputBuffer(index);

                    // Reads the next sample of the selected track into the codec's buffer; a
                    // negative size means no samples remain.
                    int sampleSize = extractor.readSampleData(codecInputBuffer, 0);

                    if (sampleSize < 0) {
                        // End of stream is signalled with an empty buffer flagged EOS, which later
                        // reaches the output callback and ends playback.
                        codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        Log.d(TAG, "sent input EOS");
                    } else {
                        if (extractor.getSampleTrackIndex() != videoTrackIndex) {
                            assert (false);
                            Log.w(TAG, "WEIRD: got sample from track " + extractor.getSampleTrackIndex() + ", expected " + videoTrackIndex);
                        }
                        long presentationTimeUs = extractor.getSampleTime();
                        codec.queueInputBuffer(index, 0, sampleSize, presentationTimeUs, 0);
                        // Advancing only after queueing keeps the sample time read above matched
                        // to the data just queued.
                        extractor.advance();
                    }
                }

                @Override
                public void onOutputBufferAvailable(@NonNull MediaCodec codec, int id, @NonNull MediaCodec.BufferInfo info) {
                    // Output arriving after a stop request, and the EOS buffer itself, ends
                    // playback instead of delivering a frame.
                    if (!isStopRequested && (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {

                        Image image = codec.getOutputImage(id);
                        // A buffer without an image is returned unrendered and the frame is
                        // skipped.
                        if (image == null) {
                            codec.releaseOutputBuffer(id, false);
                            return;
                        }

                        Image.Plane[] planes = image.getPlanes();
                        Image.Plane yPlane = planes[0];
                        Image.Plane uPlane = planes[1];
                        Image.Plane vPlane = planes[2];

                        // Remaining byte counts are taken before any copy moves the buffer
                        // positions; they size the buffer and set the plane offsets.
                        int uRemainingSize = uPlane.getBuffer().remaining();
                        int vRemainingSize = vPlane.getBuffer().remaining();
                        int yRemainingSize = yPlane.getBuffer().remaining();

                        int padding = 0;
                        // Padding is how far the V plane falls short of half the Y plane; it is
                        // left as a gap before the U data in the V-first layout below.
                        if (yRemainingSize / 2 - vRemainingSize > 0) {
                            padding = yRemainingSize / 2 - vRemainingSize;
                        }

                        ColorFormat colorformat;
                        // Rows wider than the frame mean the planes carry stride padding, so the
                        // image goes through the NV21 conversion helper instead of a straight
                        // copy.
                        if (yPlane.getRowStride() > videoWidth) {
                            yuvBuffer = ARCoreCameraController.YUV_420_888toNV21(image);
                            colorformat = ColorFormat.YUV420sp;
                        } else {
                            int yuvBufferSize = yRemainingSize + uRemainingSize + vRemainingSize;
                            // The buffer is reused while large enough; otherwise it is replaced
                            // with one holding 100 extra bytes.
                            if (yuvBuffer == null || yuvBuffer.length < yuvBufferSize) {
                                yuvBuffer = new byte[yuvBufferSize + 100];
                            }

                            // Copies exactly width*height luma bytes to the front, which is the
                            // span the grayscale hand-off below passes on.
                            yPlane.getBuffer().get(yuvBuffer, 0, videoWidth * videoHeight);
                            // For YUV_420_888 images U follows Y, then V; any other format stores
                            // V first, then the padding gap, then U.
                            if (image.getFormat() == ImageFormat.YUV_420_888) {
                                colorformat = ColorFormat.YUV420_888;
                                uPlane.getBuffer().get(yuvBuffer, yRemainingSize, uRemainingSize);
                                vPlane.getBuffer().get(yuvBuffer, yRemainingSize + uRemainingSize, vRemainingSize);
                            } else {
                                colorformat = ColorFormat.YUV420;
                                vPlane.getBuffer().get(yuvBuffer, yRemainingSize, vRemainingSize);
                                uPlane.getBuffer().get(yuvBuffer, yRemainingSize + vRemainingSize + padding, uRemainingSize);
                            }
                        }

                        if (isFusionEnable) {
                            // Each data sample is read into a fresh 1024-byte buffer.
                            final int maxSize = 1024;
                            ByteBuffer buffer = ByteBuffer.allocate(maxSize);
                            int dataSampleSize = metadataExtractor.readSampleData(buffer, 0);
                            if (dataSampleSize > 0) {
                                // The first 8 bytes are skipped; the rest is read as UTF-8 text of
                                // comma-separated numbers: width, height, four intrinsics, then 16
                                // pose values, 22 in all.
                                buffer.position(8);
                                CharBuffer charBuffer = Charset.forName("UTF-8").decode(buffer);
                                String metadata = charBuffer.toString();
                                String[] values = metadata.split(",");

                                assert (values.length == 22);

                                if (values != null && values.length > 0) {
                                    // One wall-clock timestamp in milliseconds is shared by both
                                    // hand-offs of this frame.
                                    long time = System.currentTimeMillis();
                                    int idx = 0;
                                    long inputWidth = Long.parseLong(values[idx++]);
                                    assert (inputWidth == videoWidth);
                                    long inputHeight = Long.parseLong(values[idx++]);
                                    assert (inputHeight == videoHeight);

                                    int calibrationParamsCount = 4;
                                    float[] focalLengthAndOpticalCenter = new float[calibrationParamsCount];
                                    for (int i = 0; i < calibrationParamsCount; i++) {
                                        focalLengthAndOpticalCenter[i] = Float.parseFloat(values[idx++]);
                                    }

                                    int poseDataSize = 16;
                                    float[] pose = new float[poseDataSize];
                                    for (int i = 0; i < poseDataSize; i++) {
                                        pose[i] = Float.parseFloat(values[idx++]);
                                    }

                                    // The scale is the width divided by 640, or else by 720, when
                                    // either divides it evenly, and 1 otherwise; the intrinsics
                                    // are divided the same way and truncated. For 1920x1080 with
                                    // fx 1500 the scale is 3, giving 640x360 and fx 500; 1440 wide
                                    // gives scale 2; 1000 wide keeps scale 1.
                                    if (!isCalibrationDataInitialized) {
                                        int coreImageWidth = (int) inputWidth;
                                        int coreImageHeight = (int) inputHeight;
                                        int scale = 1;
                                        if (coreImageWidth % 640 == 0) {
                                            scale = coreImageWidth / 640;
                                        } else if (coreImageWidth % 720 == 0) {
                                            scale = coreImageWidth / 720;
                                        }
                                        int calculatedCoreImageWidth = coreImageWidth / scale;
                                        int calculatedCoreImageHeight = coreImageHeight / scale;
                                        int calculatedFx = (int) (focalLengthAndOpticalCenter[0] / scale);
                                        int calculatedFy = (int) (focalLengthAndOpticalCenter[1] / scale);
                                        int calculatedCx = (int) (focalLengthAndOpticalCenter[2] / scale);
                                        int calculatedCy = (int) (focalLengthAndOpticalCenter[3] / scale);

                                        CameraDevice cameraDevice = CameraDevice.getInstance();
                                        cameraDevice.setCalibrationData(calculatedCoreImageWidth, calculatedCoreImageHeight, calculatedFx, calculatedFy, calculatedCx, calculatedCy);
                                        isCalibrationDataInitialized = true;
                                    }

                                    // The Y plane alone goes out as an 8-bit gray frame with the
                                    // pose and the unscaled intrinsics; the next call passes the
                                    // whole buffer in its detected colour format.
                                    CameraController.setNewCameraFrameAndPoseAndIntrinsicAndTimestamp(yuvBuffer, videoWidth * videoHeight,
                                            videoWidth, videoHeight, ColorFormat.GRAY8.getValue(), pose, focalLengthAndOpticalCenter, time);

                                    CameraController.setNewFusionCameraFrameAndPoseAndTimestamp(yuvBuffer, yuvBuffer.length, videoWidth, videoHeight, colorformat.getValue(), pose, time);
                                }
                            }

                            // The data track advances once per frame even when no sample was read.
                            metadataExtractor.advance();

                        } else {
                            // Without fusion the whole buffer is passed, so the length given can
                            // include bytes beyond the frame data.
                            CameraController.setNewCameraFrame(yuvBuffer, yuvBuffer.length, videoWidth, videoHeight, colorformat.getValue());
                        }

                        // The pacing callback sees each frame's presentation time before the
                        // buffer is released, and postRender runs after the release.
                        frameCallback.preRender(info.presentationTimeUs);
                        codec.releaseOutputBuffer(id, false);
                        frameCallback.postRender();
                    } else {
                        endPlayback(codec);
                    }
                }

                @Override
                public void onError(@NonNull MediaCodec codec, @NonNull MediaCodec.CodecException e) {
                    Log.e(TAG, "MediaCodec " + codec.getName() + " onError:", e);
                    // A codec error ends playback the same way as end of stream.
                    endPlayback(codec);
                }

                @Override
                public void onOutputFormatChanged(@NonNull MediaCodec codec, @NonNull MediaFormat format) {
                    Log.d(TAG, "Output Format changed");
                }
            });
            // No output surface is given, so frames are read as Images in the output callback;
            // setCallback has to come before configure for asynchronous mode.
            codec.configure(videoFormat, null, null, 0);
            codec.start();

        } catch (IOException | RuntimeException e) {

            // Whatever was opened so far is released before rethrowing, so a failed start holds no
            // codec or extractor.
            Log.e(TAG, "Unable to play movie", e);
            if (codec != null) {
                codec.stop();
                codec.release();
                codec = null;
            }
            releaseExtractors();
            throw e;
        }
    }

    /**
     * Ends playback at end of stream, on a stop request or on a decoder error: stops and releases
     * the decoder and the extractors, wakes waitForStop and reports playbackStopped.
     */
    private void endPlayback(MediaCodec codec) {
        if (codec != null) {
            codec.stop();
            codec.release();
        }
        releaseExtractors();
        // stopped is set under the lock so a waiter cannot miss the notification between its check
        // and its wait.
        synchronized (stopLock) {
            stopped = true;
            stopLock.notifyAll();
        }
        // The listener is called on the handler's thread, not on the codec callback thread.
        localHandler.sendMessage(localHandler.obtainMessage(MSG_PLAY_STOPPED, feedback));
    }

    /** Releases the video and data extractors that start opened, whichever way playback ends. */
    private void releaseExtractors() {
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
        if (metadataExtractor != null) {
            metadataExtractor.release();
            metadataExtractor = null;
        }
    }

    /**
     * Only sets a flag; the decoder shuts down when its next output buffer arrives, so callers
     * follow up with waitForStop.
     */
    public void requestStop() {
        isStopRequested = true;
    }

    /**
     * Blocks until endPlayback has run; interrupts are ignored and the wait continues.
     */
    public void waitForStop() {
        synchronized (stopLock) {
            while (!stopped) {
                try {
                    stopLock.wait();
                } catch (InterruptedException ie) {
                    // discard
                }
            }
        }
    }

    /**
     * Returns the index of the first track whose MIME type starts with the type's description
     * followed by a slash, or -1 when none does; each track inspected is logged.
     */
    private static int selectTrack(MediaExtractor extractor, MimeType type) {
        int numTracks = extractor.getTrackCount();
        for (int i = 0; i < numTracks; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);

            if (mime.startsWith(type.getDescription() + "/")) {
                Log.d(TAG, "Extractor selected track " + i + " (" + mime + "): " + format);
                return i;
            }
            Log.d(TAG, "Extractor selected track " + i + " (" + mime + "): " + format);
        }

        return -1;
    }
}
