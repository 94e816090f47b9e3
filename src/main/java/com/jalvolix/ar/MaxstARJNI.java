/*
 * Declares the Java side of the native engine: camera start and stop, frame input, calibration,
 * tracker data and state, rendering and the projection matrix, and licence queries. The class
 * keeps no state of its own. The engine holds everything between calls, so the order of calls
 * matters: tracker data must be loaded before tracking, and calibration must be set before the
 * projection matrix means anything.
 */
package com.jalvolix.ar;

import android.app.Activity;

import java.nio.ByteBuffer;

/** JNI binding of the native AR engine; every member is implemented in the engine's library. */
class MaxstARJNI {

    static {
        // Runs once when the class is first used; if the library can't be found, that first use
        // fails with UnsatisfiedLinkError.
        System.loadLibrary("MaxstAR");
    }

    static native void init(Activity activity, String appKey);

    static native void deinit();

    static native Activity getActivity();

    static native void setScreenOrientation(int orientation);

    static native void setCameraController(CameraController cameraController);

    static native void releaseCameraController();

    static native void startCamera(int cameraId, int width, int height);

    static native void stopCamera();

    /**
     * Only the first length bytes of data are taken as the frame.
     */
    static native void setNewCameraFrame(byte[] data, int length, int width, int height, int format);

    static native void setNewCameraFrameAndPoseAndIntrinsicAndTimestamp(byte[] data, int length, int width, int height,
            int format, float[] pose, float[] intrinsic, long timestamp);

    static native void setNewFusionCameraFrameAndPoseAndTimestamp(byte[] data, int length, int width, int height,
            int format, float[] pose, long timestamp);

    static native void setNewCameraFrameAndPoseAndIntrinsicAndPointCloudAndPlaneAndTimestamp(byte[] data, int length,
            int width, int height, int format, float[] pose, float[] intrinsic, float[] pointClouds, int[] pointCloudIds,
            int pointCloudCount, float[] planeCenterPoses, int planeCount, long timestamp);

    /**
     * The engine keeps these six values in this order: width, height, fx, fy, cx, cy.
     */
    static native void CameraDevice_setCalibrationData(int width, int height, float fx, float fy, float cx, float cy);

    /**
     * Repacks the three YUV_420_888 planes into the caller's nv21 array, using each plane's row
     * and pixel stride to step through its buffer.
     */
    static native void CameraDevice_yuv420888tonv21(ByteBuffer yBuffer, ByteBuffer uBuffer, ByteBuffer vBuffer,
            byte[] nv21, int width, int height, int yRowStride, int yPixelStride, int uRowStride, int uPixelStride,
            int vRowStride, int vPixelStride, int uSize, int vSize);

    static native void startTracker(int trackingOption);

    static native void stopTracker();

    static native void destroyTracker();

    static native void addTrackerData(String trackingFileName, boolean isAssetPath);

    static native void removeTrackerData(String trackingFileName);

    static native void loadTrackerData();

    /**
     * The flag goes false after any add or remove and true again only after loadTrackerData.
     */
    static native boolean isTrackerDataLoadCompleted();

    /**
     * Returns the result as JSON and writes the pose into the array; when no target is recognised
     * the array is zeroed.
     */
    static native String getTrackingResult(float[] pose);

    static native void initRendering();

    static native void updateRendering(int width, int height);

    static native void renderBackground();

    static native void deinitRendering();

    /**
     * Before any calibration the matrix comes back all zeros.
     */
    static native void getProjectionMatrix(float[] projectionMatrix);

    static native String getVersion();

    static native int getOriginalLicenseType();

    static native int getLicenseType();

    static native String JWT_encode_Index(String json);
}
