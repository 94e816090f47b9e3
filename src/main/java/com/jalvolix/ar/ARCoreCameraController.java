/*
 * Wraps an ARCore session as a camera source that hands each new camera image, pose and intrinsics
 * on to CameraController. start() opens a session, configures it, picks a camera config near the
 * requested size and resumes it. update() is then called once per rendered frame on a thread with
 * a current GL context. It binds the external texture, pulls the latest frame, reads the
 * intrinsics once per session, copies the YUV image into a shared buffer and passes it on, adding
 * point cloud and plane poses when they are enabled. start(), stop() and update() are synchronized
 * and share the session, texture id, buffers and flags; helpers cover config selection,
 * depth-to-point conversion and NV21 conversion.
 */
package com.jalvolix.ar;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.ImageFormat;
import android.location.LocationManager;
import android.media.Image;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;
import android.util.Size;

import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Camera;
import com.google.ar.core.CameraConfig;
import com.google.ar.core.CameraConfigFilter;
import com.google.ar.core.CameraIntrinsics;
import com.google.ar.core.Config;
import com.google.ar.core.Frame;
import com.google.ar.core.Plane;
import com.google.ar.core.PointCloud;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingFailureReason;
import com.google.ar.core.TrackingState;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.NotYetAvailableException;
import com.google.ar.core.exceptions.UnavailableApkTooOldException;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableSdkTooOldException;
import com.jalvolix.ar.sdk.MaxstAR;
import com.jalvolix.ar.util.Vector3f;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Vector;

class ARCoreCameraController {
    private static final String TAG = "MaxstAR";

    /**
     * Floats per point in the buffer built by convertRawDepthImagesTo3dPointBuffer: x, y, z, then
     * confidence.
     */
    public static final int POSITION_FLOATS_PER_POINT = 4;

    private int cameraId;

    /**
     * Defaults only; start() overwrites both before startInternal() uses them to choose the camera
     * config.
     */
    private int preferredWidth = 640;
    private int preferredHeight = 480;

    private Session session = null;

    /**
     * A one-element array because Session.setCameraTextureNames takes an int array; -1 means no
     * texture yet, so the next update() creates one.
     */
    private int[] arcoreTextureId = new int[1];

    private final Object frameImageInUseLock = new Object();
    private final Object frameInUseLock = new Object();

    /**
     * Reused between frames while it is large enough, replaced by a fresh NV21 array when the Y
     * rows are padded, and set to null by stopThread().
     */
    private byte[] yuvBuffer = null;
    private byte[] yBuffer = null;
    private byte[] uBuffer = null;
    private byte[] vBuffer = null;

    /**
     * Set by the first update() that gets a frame after a start, and cleared by stopThread(), so
     * the intrinsics are read once per session.
     */
    private boolean cameraIntrinsicInitialize = false;

    /**
     * Camera pose from Pose.toMatrix as a 4x4 matrix, with the translation in elements 12 to 14;
     * all zeros while the camera is not tracking.
     */
    private float[] camePoseMatrix = new float[16];
    private float[] invertPoseMatrix = new float[16];
    /**
     * fx, fy, px, py of the full camera image, in pixels and unscaled, unlike the copy given to
     * CameraDevice.
     */
    private float[] intrinsic = new float[4];

    private TrackingState tracking_state = TrackingState.STOPPED;
    /**
     * Copy of the last frame's state that getFusionTrackingState() reads between updates.
     */
    private TrackingState savedTracking_state = TrackingState.STOPPED;

    private CameraSize cameraSize = new CameraSize(0, 0);

    /**
     * -1 until startInternal() selects a config; the first update() replaces it with the width
     * reported by the intrinsics.
     */
    private int cameraWidth = -1;
    private int cameraHeight = -1;

    /**
     * Path of camera positions kept by updateTrigger(), each at least 0.1 m from the one before
     * it.
     */
    private Vector<Vector3f> savedPositions = new Vector<>();

    private boolean isStop = false;
    private boolean isUpdate = false;
    private boolean isRecord = false;

    private int fps = 0;

    private String saveFolderName;
    float floatFps = 0;
    double saveTime = 0.0;
    int saveTimeInterval = 0;

    int saveQueueCount = 0;

    private LocationManager locationManager;

    private double send_latitude = 0;
    private double send_longitude = 0;
    private double send_altitude = 0;

    /**
     * update() declares locals with these same names, so these fields are written only by
     * getInterPointCloud().
     */
    private float pointClouds[];
    private int pointCloudIds[];

    /**
     * Timestamp of the newest frame passed on; update() drops any frame whose timestamp is not
     * greater.
     */
    private long lastImageTimeStamp = 0;

    private boolean isEnablePointCloud = false;
    private boolean isEnablePlane = false;

    /**
     * Becomes true the first time update() finds planes; from then on planes are read only while
     * isEnablePlane is set. stop() clears it.
     */
    private boolean isARFusionInitilaized = false;

    private long depthTimestamp = -1;

    /**
     * While true, update() does not read the ARCore point cloud for the tracker frame.
     */
    private boolean isEnableRawPointCloud = false;

    /**
     * On API 24 or higher each call replaces the static instance with a new one; below that the
     * current instance is returned, which is null if none was made.
     */
    static ARCoreCameraController create() {
        if (Build.VERSION.SDK_INT >= 24) {
            instance = new ARCoreCameraController();
        }
        return instance;
    }

    private static ARCoreCameraController instance = null;

    ARCoreCameraController() {
    }

    /**
     * An instance method that returns the static instance, which need not be this object.
     */
    public ARCoreCameraController getInstance() {
        return instance;
    }

    /**
     * Returns ResultCode values; on any failure the half-built session is released through
     * stopThread() so that a later start() can try again.
     */
    @SuppressLint("MissingPermission")
    private int startInternal() {
        if (session != null) {
            return ResultCode.UnknownError.getValue();
        }

        if (session == null) {
            arcoreTextureId[0] = -1;
            // A stop that came before this start has already ended the old session.
            isStop = false;

            Exception exception = null;
            String message = null;
            try {
                Context context = MaxstAR.getApplicationContext();
                if (context == null)
                    Log.i(TAG, "Context Null");

                session = new Session(context);
                if (session == null)
                    Log.i(TAG, "Session Null");

                Config config = session.getConfig();

                if (session.isDepthModeSupported(Config.DepthMode.AUTOMATIC)) {
                    config.setDepthMode(Config.DepthMode.AUTOMATIC);
                } else {
                    config.setDepthMode(Config.DepthMode.DISABLED);
                }

                // LATEST_CAMERA_IMAGE makes session.update() return without waiting for a new
                // image, so it can return the same frame again; update() filters those by
                // timestamp.
                config.setFocusMode(Config.FocusMode.AUTO);
                config.setUpdateMode(Config.UpdateMode.LATEST_CAMERA_IMAGE);
                config.setLightEstimationMode(Config.LightEstimationMode.ENVIRONMENTAL_HDR);

                if (session.isDepthModeSupported(Config.DepthMode.AUTOMATIC)) {
                    config.setDepthMode(Config.DepthMode.AUTOMATIC);
                } else {
                    config.setDepthMode(Config.DepthMode.DISABLED);
                }
                session.configure(config);

                // Only configs that can run at 30 or 60 fps are candidates for selection.
                CameraConfigFilter cameraConfigFilter =
                        new CameraConfigFilter(session)
                                .setTargetFps(
                                        EnumSet.of(
                                                CameraConfig.TargetFps.TARGET_FPS_30,
                                                CameraConfig.TargetFps.TARGET_FPS_60));
                List<CameraConfig> cameraConfigs = session.getSupportedCameraConfigs(cameraConfigFilter);

                Log.i(TAG, "Size of supported CameraConfigs list is " + cameraConfigs.size());
                for (int i = 0; i < cameraConfigs.size(); ++i) {
                    Size imageSize = cameraConfigs.get(i).getImageSize();
                    Log.i(TAG, "Image Size " + imageSize);
                }
                Log.i(TAG, "Preferred Size : " + preferredWidth + "," + preferredHeight);
                // If the filter yields no configs, getCameraConfigResolutions returns null. The
                // following getImageSize() call then throws, and the generic catch fails the start.
                CameraConfig selectCameraConfig = getCameraConfigResolutions(preferredWidth, preferredHeight, cameraConfigs.toArray(new CameraConfig[cameraConfigs.size()]));
                Size imageSize = selectCameraConfig.getImageSize();
                Log.i(TAG, "Selected Camera Image Size" + imageSize);
                Log.i(TAG, "Selected Camera FPS" + selectCameraConfig.getFpsRange());

                // The config's image size is recorded now, so callers can read a size before the
                // first update().
                cameraWidth = imageSize.getWidth();
                cameraHeight = imageSize.getHeight();

                // The camera config is set while the session is still paused, before the resume
                // below.
                session.setCameraConfig(selectCameraConfig);
            } catch (UnavailableApkTooOldException e) {
                message = "Please update ARCore";
                exception = e;
            } catch (UnavailableSdkTooOldException e) {
                message = "Please update this app";
                exception = e;
            } catch (UnavailableDeviceNotCompatibleException e) {
                message = "This device does not support AR";
                exception = e;
            } catch (Exception e) {
                message = "Failed to create AR session";
                exception = e;
            }

            if (message != null) {
                Log.i(TAG, message + " : " + exception.getMessage());
                // A session that could not be made or configured is dropped, and the start fails.
                stopThread();
                return ResultCode.UnknownError.getValue();
            }
        }

        // The session is resumed, paused and resumed again. If the camera is unavailable the
        // session is dropped and the start fails.
        try {
            session.resume();
            session.pause();
            session.resume();
        } catch (CameraNotAvailableException e) {
            Log.i(TAG, "Camera not available : " + e.getMessage());
            stopThread();
            return ResultCode.UnknownError.getValue();
        }

        Log.i(TAG, "Android ARCoreCamera start done");
        return ResultCode.Success.getValue();
    }

    /**
     * The requested size is stored even when a session is already open, so it applies only to the
     * next start after a stop.
     */
    public synchronized int start(int cameraId, int width, int height) {
        this.cameraId = cameraId;
        this.preferredWidth = width;
        this.preferredHeight = height;

        if (session != null) {
            return ResultCode.CameraAlreadyOpened.getValue();
        }
        return startInternal();
    }

    /**
     * Releases the session at once through stopThread() and resets recording, point-cloud, plane
     * and fusion state for the next start.
     */
    public synchronized void stop() {
        stopThread();

        isEnableRawPointCloud = false;
        // isStop is set after stopThread() has already cleared it. The next update() sees it and
        // runs stopThread() again, which then only clears the flag; a start() before it clears it.
        isStop = true;
        isRecord = false;
        fps = 0;
        floatFps = 0;
        saveTime = 0.0;
        saveTimeInterval = 0;
        saveQueueCount = 0;
        isEnablePointCloud = false;
        isEnablePlane = false;
        isARFusionInitilaized = false;
        depthTimestamp = -1;
    }

    /**
     * Pauses, closes and drops the session, then resets per-session state so that the next start
     * reopens the camera, recreates the texture and rereads the intrinsics.
     */
    private void stopThread() {
        if (session != null) {
            session.pause();
            session.close();
            session = null;

            cameraIntrinsicInitialize = false;
            arcoreTextureId[0] = -1;

            yuvBuffer = null;
        }

        isStop = false;
    }

    /**
     * Needs a current GL context. A texture is generated only when the id is -1; an id given
     * through setCameraTexture() is kept and only bound and set up. The target is
     * GL_TEXTURE_EXTERNAL_OES, the kind of texture ARCore writes camera frames to.
     */
    private void createTexture() {
        if (arcoreTextureId[0] == -1) {
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            arcoreTextureId[0] = textures[0];
        }
        int textureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
        GLES20.glBindTexture(textureTarget, arcoreTextureId[0]);
        GLES20.glTexParameteri(
                textureTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(
                textureTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(
                textureTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(
                textureTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    }

    /**
     * A non-negative id stops update() from creating its own texture; stopThread() resets the id
     * to -1 again.
     */
    public void setCameraTexture(int textureId) {
        arcoreTextureId[0] = textureId;
    }

    public int getCameraTexture() {
        return arcoreTextureId[0];
    }

    public int getCameraWidth() {
        return cameraWidth;
    }

    public int getCameraHeight() {
        return cameraHeight;
    }

    public void stopRecord() {
        isRecord = false;
        fps = 0;
    }

    public void setEnablePointCloud(boolean enable) {
        isEnablePointCloud = enable;
    }

    public void setEnablePlane(boolean enable) {
        isEnablePlane = enable;
    }

    /**
     * Each call handles at most one new frame. It returns early when stopped, when there is no
     * session or when the frame is not newer, and logs any exception instead of passing it on.
     */
    public synchronized void update(boolean isTexture) {
        if (isStop) {
            stopThread();
            return;
        }
        if (session == null) {
            return;
        }

        // Runs on the first update after each start, since startInternal() and stopThread() reset
        // the id to -1.
        if(arcoreTextureId[0] < 0) {
            createTexture();
        }
        try {
            isUpdate = true;
            // The texture name must be given to the session before session.update(), which writes
            // the camera image into it.
            session.setCameraTextureNames(arcoreTextureId);
            Frame lastFrame = session.update();
            long timeStamp = lastFrame.getTimestamp();

            // With LATEST_CAMERA_IMAGE two calls can return frames with the same timestamp; the
            // second, with an equal value, is dropped here.
            if (lastImageTimeStamp >= timeStamp) {
                return;
            }

            lastImageTimeStamp = timeStamp;

            getPointCloud(lastFrame);

            Camera camera = lastFrame.getCamera();

            if (!cameraIntrinsicInitialize) {
                CameraIntrinsics cameraIntrinsics = camera.getImageIntrinsics();

                int[] imageDimension = cameraIntrinsics.getImageDimensions();
                float[] focalLength = cameraIntrinsics.getFocalLength();
                float[] principalPoint = cameraIntrinsics.getPrincipalPoint();

                int imageWidth = imageDimension[0];
                int imageHeight = imageDimension[1];

                cameraSize.width = imageWidth;
                cameraSize.height = imageHeight;

                float fx = focalLength[0];
                float fy = focalLength[1];
                float px = principalPoint[0];
                float py = principalPoint[1];

                intrinsic[0] = fx;
                intrinsic[1] = fy;
                intrinsic[2] = px;
                intrinsic[3] = py;

                // The calibration is scaled down by a whole number so the width becomes 640 or 720
                // where possible: 1920 wide gives scale 3 and 640, 1440 gives 2 and 720, and 1000
                // stays at scale 1. Height is divided with integer division.
                int scale = 1;
                if (imageWidth % 640 == 0) {
                    scale = imageWidth / 640;
                } else if (imageWidth % 720 == 0) {
                    scale = imageWidth / 720;
                }
                CameraDevice.getInstance().setCalibrationData(imageWidth / scale, imageHeight / scale, fx / scale, fy / scale, px / scale, py / scale);
                cameraIntrinsicInitialize = true;

                cameraWidth = imageWidth;
                cameraHeight = imageHeight;
            }

            TrackingState cameraTrackingState = camera.getTrackingState();
            TrackingFailureReason trackingFailureReason = camera.getTrackingFailureReason();
            // When not tracking, the pose matrix is zeroed, so no stale pose goes out with the
            // image.
            if (cameraTrackingState == TrackingState.TRACKING) {
                Pose pose = camera.getPose();
                pose.toMatrix(camePoseMatrix, 0);
                tracking_state = TrackingState.TRACKING;
            } else {
                tracking_state = TrackingState.STOPPED;
                Arrays.fill(camePoseMatrix, 0);
            }

            if (savedTracking_state != tracking_state) {
                savedTracking_state = tracking_state;
            }

            // Tracking maps to 1 and anything else to 0; failure reasons map to 0 and 2 to 6, and
            // unlisted reasons keep 0.
            int convert_arTrackingState = 0;
            int convert_trackingFailureReason = 0;

            if (cameraTrackingState == TrackingState.TRACKING) {
                convert_arTrackingState = 1;
            }

            switch (trackingFailureReason) {
                case BAD_STATE:
                    convert_trackingFailureReason = 2;
                    break;
                case NONE:
                    convert_trackingFailureReason = 0;
                    break;
                case EXCESSIVE_MOTION:
                    convert_trackingFailureReason = 3;
                    break;
                case INSUFFICIENT_FEATURES:
                    convert_trackingFailureReason = 4;
                    break;
                case INSUFFICIENT_LIGHT:
                    convert_trackingFailureReason = 5;
                    break;
                case CAMERA_UNAVAILABLE:
                    convert_trackingFailureReason = 6;
                    break;
                default:
                    break;
            }

            ColorFormat colorFormat = ColorFormat.NONE;

            boolean isMakeImage = false;
            int imageHeight = 0;
            int imageWidth = 0;

            // try-with-resources closes the image every frame, even when the copy below throws.
            try (Image image = lastFrame.acquireCameraImage()) {
                // This exception is not a NotYetAvailableException, so it skips the copy and
                // reaches the outer catch, and the frame is dropped.
                if (image.getFormat() != ImageFormat.YUV_420_888) {
                    throw new IllegalArgumentException( "Expected image in YUV_420_888 format, got format " + image.getFormat());
                }

                imageHeight = image.getHeight();
                imageWidth = image.getWidth();
                colorFormat = ColorFormat.YUV420_888;

                Image.Plane yPlane = image.getPlanes()[0];
                Image.Plane uPlane = image.getPlanes()[1];
                Image.Plane vPlane = image.getPlanes()[2];

                int uSize =  uPlane.getBuffer().remaining();
                int vSize =  vPlane.getBuffer().remaining();
                int ySize =  yPlane.getBuffer().remaining();

                // How far the V plane falls short of half the Y size, or 0; for example a
                // 307200-byte Y plane and a 76800-byte V plane give 76800.
                int margin = 0;
                if (ySize / 2 - vSize > 0) {
                    margin = ySize / 2 - vSize;
                }

                // Padded rows are converted to NV21 natively; tightly packed planes are copied as is.
                if (yPlane.getRowStride() > imageWidth) {
                     yuvBuffer = YUV_420_888toNV21(image);
                     colorFormat = ColorFormat.YUV420sp;
                } else {
                    // The buffer grows only when a frame needs more room, with 100 spare bytes,
                    // and it is kept otherwise.
                    if (yuvBuffer == null || yuvBuffer.length < ySize + uSize + vSize) {
                        yuvBuffer = new byte[ySize + uSize + vSize + 100];
                    }

                    // Only width*height Y bytes are copied; U then starts at ySize, the Y plane's
                    // full length, and V follows U.
                    yPlane.getBuffer().get(yuvBuffer, 0, imageWidth * imageHeight);

                    if (image.getFormat() == ImageFormat.YUV_420_888) {
                        colorFormat = ColorFormat.YUV420_888;
                        uPlane.getBuffer().get(yuvBuffer, ySize, uSize);
                        vPlane.getBuffer().get(yuvBuffer, ySize + uSize, vSize);
                    } else {
                        colorFormat = ColorFormat.YUV420;
                        vPlane.getBuffer().get(yuvBuffer, ySize, vSize);
                        uPlane.getBuffer().get(yuvBuffer, ySize + vSize + margin, uSize);
                    }
                }
                isMakeImage = true;

            } catch (NotYetAvailableException e) {
                isMakeImage = false;
            }

            if (isMakeImage) {
                // The tracker frame goes out only while tracking; the fusion frame below goes out
                // for every copied image.
                if (cameraTrackingState == TrackingState.TRACKING) {
                    float[] planeCenterPoses = null;

                    int[] pointCloudIds = null;
                    float[] pointClouds = null;
                    int pointCloudCount = 0;

                    int planeCount = 0;
                    boolean makedPointCloud = false;
                    boolean makedPlane = false;

                    if (isEnablePointCloud) {
                        boolean containsNewDepthData = false;

                        // The ARCore feature point cloud is used unless raw point clouds are
                        // enabled.
                        if(!containsNewDepthData && !isEnableRawPointCloud) {
                            try (PointCloud pointCloud = lastFrame.acquirePointCloud()) {
                                IntBuffer intBuffer = pointCloud.getIds();

                                // The count comes from the ids; the points buffer holds four
                                // floats per point, so pointClouds has four times as many entries.
                                pointCloudIds = new int[intBuffer.limit()];
                                pointCloudCount = pointCloudIds.length;

                                if(pointCloudIds.length > 0) {
                                    intBuffer.get(pointCloudIds);

                                    FloatBuffer floatBuffer = pointCloud.getPoints();
                                    pointClouds = new float[floatBuffer.limit()];
                                    floatBuffer.get(pointClouds);

                                    makedPointCloud = true;
                                }
                            }
                        }
                    }

                    // Planes are read while enabled, and also on every frame until planes are
                    // first found.
                    if (isEnablePlane || !isARFusionInitilaized) {
                        Collection<Plane> planes = session.getAllTrackables(Plane.class);
                        planeCount = planes.size();

                        if (planeCount > 0) {
                            // The array is sized for every plane, but only TRACKING or subsumed
                            // planes are written. The tail stays zero, and planeCount is then set to
                            // the planes written.
                            planeCenterPoses = new float[planeCount * (4 * 4)];
                            int offset = 0;

                            for (Plane plane : planes) {
                                if (plane.getTrackingState() == TrackingState.TRACKING || plane.getSubsumedBy() != null) {
                                    Pose planePose = plane.getCenterPose();
                                    float[] modelMatirx = new float[16];
                                    planePose.toMatrix(modelMatirx, 0);
                                    System.arraycopy(modelMatirx, 0, planeCenterPoses, offset, 16);
                                    offset += 16;
                                }
                            }
                            // For example, 3 planes with 2 written leave offset 32, so planeCount
                            // becomes 2 and the last 16 floats stay zero.
                            planeCount = offset / 16;

                            makedPlane = true;
                            isARFusionInitilaized = true;
                        }
                    }

                    // Only the first width*height bytes, the Y plane at the front of both layouts,
                    // are passed, as an 8-bit gray image.
                    if (!makedPointCloud && !makedPlane) {
                        CameraController.setNewCameraFrameAndPoseAndIntrinsicAndTimestamp(yuvBuffer, imageWidth * imageHeight, imageWidth, imageHeight, ColorFormat.GRAY8.getValue(), camePoseMatrix, intrinsic, timeStamp);
                    } else {
                        CameraController.setNewCameraFrameAndPoseAndIntrinsicAndPointCloudAndPlaneAndTimestamp(yuvBuffer, imageWidth * imageHeight, imageWidth, imageHeight, ColorFormat.GRAY8.getValue(), camePoseMatrix, intrinsic, pointClouds, pointCloudIds, pointCloudCount, planeCenterPoses, planeCount, timeStamp);
                    }
                }

                if(yuvBuffer != null) {
                    // The whole buffer goes here with its real format: YUV420sp after NV21
                    // conversion, otherwise YUV420_888. The length is the array length, spare
                    // bytes included.
                    CameraController.setNewFusionCameraFrameAndPoseAndTimestamp(yuvBuffer, yuvBuffer.length, imageWidth, imageHeight, colorFormat.getValue(), camePoseMatrix, timeStamp);
                }
            }

            isUpdate = false;

            // stop() and start() wait for a running update() to finish, as all three are
            // synchronized, so the session is not paused or dropped in the middle of update().
            if(isStop) {
                stopThread();
            }

        } catch (Exception t) {
            isUpdate = false;
            Log.e(TAG, "Exception on the OpenGL thread", t);
        }
    }


    /**
     * Returns true when less than 85% of the device memory is available, for example 3 GB free out
     * of 4 GB (75%).
     */
    boolean checkMemoryUsage() {
        Context context = MaxstAR.getApplicationContext();
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        double percentAvail = mi.availMem / (double) mi.totalMem * 100.0;
        if (percentAvail < 85) {
            return true;
        }
        return false;
    }

    /**
     * Adds the current position to the path when it is more than 0.1 m from the last one. Once the
     * path is longer than 2.0 m, it takes the angle between the pose's third column and world up,
     * and clears the path when the angle is between 30 and 120 degrees; (0,0,1), for example,
     * gives 90. It returns false on every path.
     */
    boolean updateTrigger(float[] pose, TrackingState tracking_state) {
        if (tracking_state != TrackingState.TRACKING) {
            return false;
        }
        Vector3f currentPosition = new Vector3f(pose[12], pose[13], pose[14]);
        if (savedPositions.size() > 0) {
            Vector3f lastPosition = savedPositions.lastElement();
            float distance = getDistance(lastPosition, currentPosition);
            if (distance > 0.1) {
                savedPositions.add(currentPosition);
            }
        } else {
            savedPositions.add(currentPosition);
        }

        float allDistance = getAllDistacne(savedPositions);

        if (allDistance > 2.0) {
            Vector3f forward = new Vector3f(pose[8], pose[9], pose[10]);
            Vector3f world = new Vector3f(0.0f, 1.0f, 0.0f);
            double dotpro = forward.dotProduct(world);
            // acos expects a unit-length dot product; the rotation columns of a pose matrix have
            // unit length.
            double radian = Math.acos(dotpro);
            double degree = radian * 180.0 / Math.PI;
            Log.i(TAG, "" + degree);
            if (degree < 120 && degree > 30) {
                savedPositions.clear();
            }
        }
        return false;
    }

    /**
     * Straight-line distance in the pose's units.
     */
    float getDistance(Vector3f first, Vector3f second) {
        float first_x = first.x();
        float first_y = first.y();
        float first_z = first.z();
        float second_x = second.x();
        float second_y = second.y();
        float second_z = second.z();
        float squaredDistance = (first_x - second_x) * (first_x - second_x) + (first_y - second_y) * (first_y - second_y) + (first_z - second_z) * (first_z - second_z);
        return (float) Math.sqrt(squaredDistance);
    }

    /**
     * Sums the distances between consecutive positions, so fewer than two positions give 0.
     */
    float getAllDistacne(Vector<Vector3f> positions) {
        float allDistance = 0;

        for (int i = 1; i < positions.size(); i++) {
            Vector3f first = positions.get(i - 1);
            Vector3f second = positions.get(i);
            float distance = getDistance(first, second);
            allDistance += distance;
        }
        return allDistance;
    }

    int getWidth() {
        return cameraSize.width;
    }

    int getHeight() {
        return cameraSize.height;
    }

    /**
     * Returns the center pose of the first plane that is tracking or subsumed, or 16 zeros when
     * there is no session or no such plane.
     */
    float[] getPlaneMatrix() {
        float[] planeMatrix = new float[4 * 4];
        if (session != null) {
            Collection<Plane> planes = session.getAllTrackables(Plane.class);
            for (Plane plane : planes) {
                if (plane.getTrackingState() == TrackingState.TRACKING || plane.getSubsumedBy() != null) {
                    Pose planePose = plane.getCenterPose();
                    float[] modelMatirx = new float[16];
                    planePose.toMatrix(modelMatirx, 0);
                    planeMatrix = modelMatirx.clone();
                    break;
                }
            }
        }
        return planeMatrix;
    }

    void getPointCloud(Frame lastFrame) {

    }

    /**
     * Replaces both arrays only when the frame has points; otherwise the previous arrays stay.
     * Errors are logged, not thrown.
     */
    void getInterPointCloud(Frame frame) {
        if (session != null) {
            try (PointCloud pointCloud = frame.acquirePointCloud()) {
                int count = pointCloud.getPoints().remaining() / 3;
                if (count > 0) {
                    FloatBuffer floatBuffer = pointCloud.getPoints();
                    pointClouds = new float[floatBuffer.limit()];
                    floatBuffer.get(pointClouds);

                    IntBuffer intBuffer = pointCloud.getIds();
                    pointCloudIds = new int[intBuffer.limit()];
                    intBuffer.get(pointCloudIds);
                }
            } catch (Exception t) {
                Log.e(TAG, "Exception on the OpenGL thread", t);
            }
        }
    }

    /**
     * Only SUPPORTED_INSTALLED counts, so transient results such as UNKNOWN_CHECKING also return
     * false.
     */
    boolean isFusionSupported() {
        Context context = MaxstAR.getApplicationContext();
        ArCoreApk.Availability availability = ArCoreApk.getInstance().checkAvailability(context);
        if (availability != ArCoreApk.Availability.SUPPORTED_INSTALLED) {
            return false;
        }
        return true;
    }

    /**
     * Returns 1 only when the last frame was tracking and planes have been found since the last
     * stop(); -1 otherwise.
     */
    int getFusionTrackingState() {
        if (savedTracking_state == TrackingState.TRACKING) {
            if (isARFusionInitilaized) {
                return 1;
            } else {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Returns the array that update() writes, so its values change with later sessions.
     */
    float[] getFusionCameraIntrinsic() {
        return intrinsic;
    }

    /**
     * An exact match wins when texture size equals image size equals the requested size. Otherwise
     * the choice falls back by width only. Index 0 doubles as "not found", unless config 0 has the
     * requested width.
     */
    CameraConfig getCameraConfigResolutions(int cameraWidth, int cameraHeight, CameraConfig[] cameraConfigs) {
        if (cameraConfigs.length == 0) {
            return null;
        }

        for (int i = 0; i < cameraConfigs.length; i++) {
            int texture_width = cameraConfigs[i].getTextureSize().getWidth();
            int texture_height = cameraConfigs[i].getTextureSize().getHeight();
            int image_width = cameraConfigs[i].getImageSize().getWidth();
            int image_height = cameraConfigs[i].getImageSize().getHeight();
            // The texture size and the image size must match each other and the requested size in
            // both dimensions.
            if (texture_width == image_width) {
                if (cameraWidth == texture_width) {
                    if (texture_height == image_height) {
                        if (cameraHeight == texture_height) {
                            Log.i("Maxst", "" + cameraHeight);
                            return cameraConfigs[i];
                        }
                    }
                }
            }
        }

        // Fallback by width only. With widths [1920, 640, 1280] and a request of 800, nothing
        // matches, the loop below picks index 1 (640), the last config narrower than the request.
        int low_resolution_config_idx = 0;
        int select_resolution_config_idx = 0;
        int smallest_width = cameraConfigs[0].getImageSize().getWidth();
        for (int i = 1; i < cameraConfigs.length; i++) {
            int image_width = cameraConfigs[i].getImageSize().getWidth();
            if (image_width < smallest_width) {
                smallest_width = image_width;
                low_resolution_config_idx = i;
            }
            // When several configs have the requested width, the last one wins.
            if (cameraWidth == image_width) {
                select_resolution_config_idx = i;
            }
        }

        if (select_resolution_config_idx == 0 && cameraConfigs[0].getImageSize().getWidth() != cameraWidth) {
            for (int i = 1; i < cameraConfigs.length; i++) {
                int image_width = cameraConfigs[i].getImageSize().getWidth();
                if (smallest_width < cameraWidth) {
                    if (image_width < cameraWidth) {
                        select_resolution_config_idx = i;
                    }
                }
            }
        }

        // When every width is above the request, for example 320 against [1920, 640, 1280], the
        // narrowest config, 640, is returned.
        if (select_resolution_config_idx == 0) {
            if (smallest_width > cameraWidth) {
                select_resolution_config_idx = low_resolution_config_idx;
            }
        }
        return cameraConfigs[select_resolution_config_idx];
    }

    /**
     * Turns a 16-bit depth image in millimetres and its 8-bit confidence image into camera-space
     * points, sampling on a grid so that roughly pointLimit points are produced.
     */
    public static FloatBuffer convertRawDepthImagesTo3dPointBuffer( Image depth, Image confidence, CameraIntrinsics cameraTextureIntrinsics, int pointLimit) {
        Image.Plane depthImagePlane = depth.getPlanes()[0];
        ShortBuffer depthBuffer =
                depthImagePlane.getBuffer().order(ByteOrder.nativeOrder()).asShortBuffer();
        Image.Plane confidenceImagePlane = confidence.getPlanes()[0];
        ByteBuffer confidenceBuffer = confidenceImagePlane.getBuffer().order(ByteOrder.nativeOrder());

        int depthWidth = depth.getWidth();
        int depthHeight = depth.getHeight();
        int[] intrinsicsDimensions = cameraTextureIntrinsics.getImageDimensions();

        // Adjust camera intrinsics if the stated intrinsics reference a larger image.
        float fx = cameraTextureIntrinsics.getFocalLength()[0] * depthWidth / intrinsicsDimensions[0];
        float fy = cameraTextureIntrinsics.getFocalLength()[1] * depthHeight / intrinsicsDimensions[1];
        float cx = cameraTextureIntrinsics.getPrincipalPoint()[0] * depthWidth / intrinsicsDimensions[0];
        float cy = cameraTextureIntrinsics.getPrincipalPoint()[1] * depthHeight / intrinsicsDimensions[1];
        // For example, 160x120 depth with a limit of 4800 gives step 2 and a capacity of 80*60*4 =
        // 19200 floats.
        int step = calculateImageSubsamplingStep(depthWidth, depthHeight, pointLimit);
        // The buffer holds four floats per sampled pixel (x, y, z and confidence), sized from the
        // step, rounded up as the loops below also visit a last, partial cell. Pixels with zero
        // depth are skipped, so the written part can be shorter than the capacity; rewind() leaves
        // the limit at the capacity.
        FloatBuffer points = FloatBuffer.allocate((depthWidth + step - 1) / step * ((depthHeight + step - 1) / step) * POSITION_FLOATS_PER_POINT);

        for (int y = 0; y < depthHeight; y += step) {
            for (int x = 0; x < depthWidth; x += step) {
                // Depth is read as tightly packed, while confidence below uses the plane's row and
                // pixel strides.
                int depthMillimeters = depthBuffer.get(y * depthWidth + x); // Depth images are tightly packed.
                if (depthMillimeters == 0) {
                    // A depth of 0 means that this pixel has no depth measurement.
                    continue;
                }
                // For example, 1500 mm becomes 1.5 m.
                float depthMeters = (float) depthMillimeters / 1000;

                // Create each point using the point-space coordinate system from ARCore, i.e. +Y is up and +Z is towards the user.
                // Depth images are defined in a right handed coordinate system, with +Y pointing down and +Z towards the user.
                points.put(depthMeters * (x - cx) / fx);
                // Image y grows downward, so cy - y flips it so that +Y is up.
                points.put(depthMeters * (cy - y) / fy);
                points.put(-depthMeters);

                // Use the alpha channel of the point to indicate the point confidence, with 1 being "most confident" and 0 being "least confident".
                byte confidencePixelValue = confidenceBuffer.get(y * confidenceImagePlane.getRowStride() + x * confidenceImagePlane.getPixelStride());
                float confidenceNormalized = (confidencePixelValue & 0xff) / 255.0f;
                points.put(confidenceNormalized);
            }
        }
        points.rewind();
        return points;
    }

    /**
     * The side of a square cell holding about one point out of n, rounded up: 160x120 with n =
     * 4800 gives sqrt(4) = 2. n must be positive.
     */
    private static int calculateImageSubsamplingStep(int imageWidth, int imageHeight, int n) {
        return (int) Math.ceil(Math.sqrt((float) imageWidth * imageHeight / n));
    }

    /**
     * Allocates width*height*3/2 bytes plus 100 spare, e.g. 460900 for 640x480, and hands the
     * three planes, their strides and the U and V sizes to the native MaxstARJNI routine along
     * with this array, which is then returned.
     */
    protected static byte[] YUV_420_888toNV21(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int ySize = width * height;
        int uvSize = width * height / 4;

        byte[] nv21 = new byte[ySize + uvSize * 2 + 100];

        ByteBuffer yBuffer = image.getPlanes()[0].getBuffer(); // Y
        ByteBuffer uBuffer = image.getPlanes()[1].getBuffer(); // U
        ByteBuffer vBuffer = image.getPlanes()[2].getBuffer(); // V

        int uSize =  image.getPlanes()[1].getBuffer().remaining();
        int vSize =  image.getPlanes()[2].getBuffer().remaining();
        // ySize is reused for the Y plane's byte count after the output array has been sized from
        // width*height.
        ySize =  image.getPlanes()[0].getBuffer().remaining();

        int yRowStride =  image.getPlanes()[0].getRowStride();
        int yPixelStride =  image.getPlanes()[0].getPixelStride();
        int uRowStride =  image.getPlanes()[1].getRowStride();
        int uPixelStride =  image.getPlanes()[1].getPixelStride();
        int vRowStride =  image.getPlanes()[2].getRowStride();
        int vPixelStride =  image.getPlanes()[2].getPixelStride();

        MaxstARJNI.CameraDevice_yuv420888tonv21(yBuffer, uBuffer, vBuffer, nv21, width, height, yRowStride, yPixelStride, uRowStride, uPixelStride, vRowStride, vPixelStride, uSize, vSize);
        return nv21;
    }

}
