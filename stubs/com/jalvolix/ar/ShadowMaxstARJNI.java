/*
 * Stand-in for the native AR engine, whose library can't be had: a Robolectric shadow of
 * MaxstARJNI that keeps what the SDK hands to the engine, so that later calls answer from it. It
 * recognises no target, and it has no licence for anyone.
 */
package com.jalvolix.ar;

import android.app.Activity;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@Implements(MaxstARJNI.class)
@DoNotInstrument
public class ShadowMaxstARJNI {

    /** A camera frame as the engine received it; pose, intrinsic and timestamp where given. */
    public static class Frame {
        public final byte[] data;
        public final int width;
        public final int height;
        public final int format;
        public final float[] pose;
        public final float[] intrinsic;
        public final long timestamp;

        Frame(byte[] data, int length, int width, int height, int format, float[] pose, float[] intrinsic,
                long timestamp) {
            this.data = Arrays.copyOf(data, length);
            this.width = width;
            this.height = height;
            this.format = format;
            this.pose = pose == null ? null : pose.clone();
            this.intrinsic = intrinsic == null ? null : intrinsic.clone();
            this.timestamp = timestamp;
        }
    }

    public static Activity activity;
    public static String appKey;
    public static CameraController cameraController;
    public static int screenOrientation;
    public static ARCoreCameraController camera;
    public static final List<String> trackerData = new ArrayList<>();
    public static boolean trackerDataLoaded;
    /** "none" until the tracker starts, then "started", "stopped" or, once destroyed, "none" again. */
    public static String trackerState = "none";
    public static int trackingOption;
    public static final List<Frame> frames = new ArrayList<>();
    /** width, height, fx, fy, cx, cy */
    public static float[] calibration;
    public static int surfaceWidth;
    public static int surfaceHeight;

    /** Robolectric resets no shadow given in robolectric.properties: a test calls this first. */
    public static synchronized void reset() {
        activity = null;
        appKey = null;
        cameraController = null;
        screenOrientation = 0;
        camera = null;
        trackerData.clear();
        trackerDataLoaded = false;
        trackerState = "none";
        trackingOption = 0;
        frames.clear();
        calibration = null;
        surfaceWidth = 0;
        surfaceHeight = 0;
    }

    /** The engine's library is not loaded. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static synchronized void init(Activity activity, String appKey) {
        ShadowMaxstARJNI.activity = activity;
        ShadowMaxstARJNI.appKey = appKey;
    }

    @Implementation
    protected static synchronized void deinit() {
        activity = null;
        appKey = null;
    }

    @Implementation
    protected static synchronized Activity getActivity() {
        return activity;
    }

    @Implementation
    protected static synchronized void setScreenOrientation(int orientation) {
        screenOrientation = orientation;
    }

    @Implementation
    protected static synchronized void setCameraController(CameraController controller) {
        cameraController = controller;
    }

    @Implementation
    protected static synchronized void releaseCameraController() {
        cameraController = null;
    }

    /** The engine opens the camera through ARCore. */
    @Implementation
    protected static void startCamera(int cameraId, int width, int height) {
        camera = ARCoreCameraController.create();
        camera.start(cameraId, width, height);
    }

    @Implementation
    protected static void stopCamera() {
        if (camera != null) {
            camera.stop();
        }
    }

    /** Each render pulls the camera's newest frame. */
    @Implementation
    protected static void renderBackground() {
        if (camera != null) {
            camera.update(true);
        }
    }

    @Implementation
    protected static synchronized void setNewCameraFrame(byte[] data, int length, int width, int height, int format) {
        frames.add(new Frame(data, length, width, height, format, null, null, 0));
    }

    @Implementation
    protected static synchronized void setNewCameraFrameAndPoseAndIntrinsicAndTimestamp(byte[] data, int length,
            int width, int height, int format, float[] pose, float[] intrinsic, long timestamp) {
        frames.add(new Frame(data, length, width, height, format, pose, intrinsic, timestamp));
    }

    @Implementation
    protected static synchronized void setNewFusionCameraFrameAndPoseAndTimestamp(byte[] data, int length, int width,
            int height, int format, float[] pose, long timestamp) {
        frames.add(new Frame(data, length, width, height, format, pose, null, timestamp));
    }

    @Implementation
    protected static synchronized void setNewCameraFrameAndPoseAndIntrinsicAndPointCloudAndPlaneAndTimestamp(
            byte[] data, int length, int width, int height, int format, float[] pose, float[] intrinsic,
            float[] pointClouds, int[] pointCloudIds, int pointCloudCount, float[] planeCenterPoses, int planeCount,
            long timestamp) {
        frames.add(new Frame(data, length, width, height, format, pose, intrinsic, timestamp));
    }

    @Implementation
    protected static synchronized void CameraDevice_setCalibrationData(int width, int height, float fx, float fy,
            float cx, float cy) {
        calibration = new float[] {width, height, fx, fy, cx, cy};
    }

    /** NV21: the Y plane, then V and U interleaved, read through each plane's strides. */
    @Implementation
    protected static void CameraDevice_yuv420888tonv21(ByteBuffer yBuffer, ByteBuffer uBuffer, ByteBuffer vBuffer,
            byte[] nv21, int width, int height, int yRowStride, int yPixelStride, int uRowStride, int uPixelStride,
            int vRowStride, int vPixelStride, int uSize, int vSize) {
        int out = 0;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                nv21[out++] = yBuffer.get(yBuffer.position() + row * yRowStride + col * yPixelStride);
            }
        }
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < width / 2; col++) {
                nv21[out++] = vBuffer.get(vBuffer.position() + row * vRowStride + col * vPixelStride);
                nv21[out++] = uBuffer.get(uBuffer.position() + row * uRowStride + col * uPixelStride);
            }
        }
    }

    @Implementation
    protected static synchronized void startTracker(int option) {
        trackingOption = option;
        trackerState = "started";
    }

    @Implementation
    protected static synchronized void stopTracker() {
        trackerState = "stopped";
    }

    /** A destroyed tracker drops its data. */
    @Implementation
    protected static synchronized void destroyTracker() {
        trackerState = "none";
        trackerData.clear();
        trackerDataLoaded = false;
    }

    @Implementation
    protected static synchronized void addTrackerData(String trackingFileName, boolean isAssetPath) {
        trackerData.add(trackingFileName);
        trackerDataLoaded = false;
    }

    /** An empty name removes all the data. */
    @Implementation
    protected static synchronized void removeTrackerData(String trackingFileName) {
        if (trackingFileName.isEmpty()) {
            trackerData.clear();
        } else {
            trackerData.remove(trackingFileName);
        }
        trackerDataLoaded = false;
    }

    @Implementation
    protected static synchronized void loadTrackerData() {
        trackerDataLoaded = true;
    }

    @Implementation
    protected static synchronized boolean isTrackerDataLoadCompleted() {
        return trackerDataLoaded;
    }

    /** No target is recognised, so the pose is cleared and the result lists no trackables. */
    @Implementation
    protected static synchronized String getTrackingResult(float[] pose) {
        Arrays.fill(pose, 0);
        try {
            return new JSONObject()
                    .put("state", trackerState)
                    .put("trackerData", trackerData.size())
                    .put("dataLoaded", trackerDataLoaded)
                    .put("frames", frames.size())
                    .put("trackables", new JSONArray())
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected static synchronized void updateRendering(int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
    }

    @Implementation
    protected static synchronized void deinitRendering() {
        surfaceWidth = 0;
        surfaceHeight = 0;
    }

    /**
     * A column-major OpenGL projection from the camera's calibration, its image filling the
     * rendering surface (cropped to the surface's aspect); all zeros before any calibration.
     */
    @Implementation
    protected static synchronized void getProjectionMatrix(float[] matrix) {
        Arrays.fill(matrix, 0);
        if (calibration == null) {
            return;
        }
        float width = calibration[0];
        float height = calibration[1];
        float scaleX = 1;
        float scaleY = 1;
        if (surfaceWidth > 0 && surfaceHeight > 0) {
            float aspectRatio = (surfaceWidth / (float) surfaceHeight) / (width / height);
            if (aspectRatio > 1) {
                scaleY = aspectRatio;
            } else {
                scaleX = 1 / aspectRatio;
            }
        }
        float near = 0.03f;
        float far = 1000f;
        matrix[0] = 2 * calibration[2] / width * scaleX;
        matrix[5] = 2 * calibration[3] / height * scaleY;
        matrix[8] = (1 - 2 * calibration[4] / width) * scaleX;
        matrix[9] = (2 * calibration[5] / height - 1) * scaleY;
        matrix[10] = -(far + near) / (far - near);
        matrix[11] = -1;
        matrix[14] = -2 * far * near / (far - near);
    }

    @Implementation
    protected static String getVersion() {
        return "1.0.0";
    }

    /** No licence: no code of 0 to 3. */
    @Implementation
    protected static int getOriginalLicenseType() {
        return -1;
    }

    @Implementation
    protected static int getLicenseType() {
        return -1;
    }

    /** An unsigned token ("alg": "none") carrying the JSON as it is. */
    @Implementation
    protected static String JWT_encode_Index(String json) {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(json.getBytes(StandardCharsets.UTF_8)) + ".";
    }
}
