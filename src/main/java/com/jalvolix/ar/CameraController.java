/*
 * Passes camera frames to the native engine. Each static method forwards its arguments unchanged
 * to the JNI call of the same name. The engine reads only the first length bytes of data (a 5-byte
 * array sent with length 3 is kept as 3 bytes), so length decides what is used, not data.length.
 */
package com.jalvolix.ar;

/**
 * Camera controller handed to the engine with {@link MaxstARAPI#setCameraController}; its static
 * entry points pass each camera frame to the engine.
 */
public class CameraController {

    /**
     * Plain frame with no pose; format is a ColorFormat value.
     */
    public static void setNewCameraFrame(byte[] data, int length, int width, int height, int format) {
        MaxstARJNI.setNewCameraFrame(data, length, width, height, format);
    }

    /**
     * Posed frame: pose is a 16-float matrix whose element 12 carries the x translation, and
     * intrinsic holds fx, fy, cx and cy, as the tests expect.
     */
    public static void setNewCameraFrameAndPoseAndIntrinsicAndTimestamp(byte[] data, int length, int width, int height,
            int format, float[] pose, float[] intrinsic, long timestamp) {
        MaxstARJNI.setNewCameraFrameAndPoseAndIntrinsicAndTimestamp(data, length, width, height, format, pose, intrinsic,
                timestamp);
    }

    /**
     * Fusion frame: it carries pose and timestamp but no intrinsics.
     */
    public static void setNewFusionCameraFrameAndPoseAndTimestamp(byte[] data, int length, int width, int height,
            int format, float[] pose, long timestamp) {
        MaxstARJNI.setNewFusionCameraFrameAndPoseAndTimestamp(data, length, width, height, format, pose, timestamp);
    }

    /**
     * Frame with a point cloud and planes; the counts say how many entries the arrays hold, and
     * the tests pass null arrays with zero counts.
     */
    public static void setNewCameraFrameAndPoseAndIntrinsicAndPointCloudAndPlaneAndTimestamp(byte[] data, int length,
            int width, int height, int format, float[] pose, float[] intrinsic, float[] pointClouds, int[] pointCloudIds,
            int pointCloudCount, float[] planeCenterPoses, int planeCount, long timestamp) {
        MaxstARJNI.setNewCameraFrameAndPoseAndIntrinsicAndPointCloudAndPlaneAndTimestamp(data, length, width, height,
                format, pose, intrinsic, pointClouds, pointCloudIds, pointCloudCount, planeCenterPoses, planeCount,
                timestamp);
    }
}
