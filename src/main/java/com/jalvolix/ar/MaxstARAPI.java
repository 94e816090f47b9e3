package com.jalvolix.ar;

import android.app.Activity;

/** Maxst AR engine API */
public class MaxstARAPI {

  /**
   * Tracker type flag kept in the bit above the low 16 bits, 0x10000; nothing in this class reads
   * it, so callers combine it themselves.
   */
  public static final int CODE_TRACKER_MASK = 65536;

  /**
   * Initialize Maxst SDK.
   *
   * @param appKey app key
   */
  public static void init(Activity activity, String appKey) {
    // Must run before any other call here; the native layer holds all state, and the usage log
    // and licence check start once it is initialised.
    MaxstARJNI.init(activity, appKey);
    IndexController.uploadLogToServer();
  }


  /** Deinitialize Maxst SDK. */
  public static void deinit() {
    MaxstARJNI.deinit();
  }

  /**
   * Package-private, so only classes in this package can get the activity passed to init.
   */
  static Activity getActivity() {
    return MaxstARJNI.getActivity();
  }

  /**
   * Set screen orientation.
   *
   * @param orientation screen orientation
   */
  public static void setScreenOrientation(int orientation) {
    MaxstARJNI.setScreenOrientation(orientation);
  }


  /**
   * The controller object is handed to native code; call releaseCameraController to drop it.
   */
  public static void setCameraController(CameraController cameraControllerObject) {
    MaxstARJNI.setCameraController(cameraControllerObject);
  }

  public static void releaseCameraController() {
    MaxstARJNI.releaseCameraController();
  }

  public static void startCamera(int cameraId, int width, int height) {
    MaxstARJNI.startCamera(cameraId, width, height);
  }

  public static void stopCamera() {
    MaxstARJNI.stopCamera();
  }

  /**
   * Length is passed apart from the array, so native code may read only the first length bytes of
   * data.
   */
  public static void setNewCameraFrame(byte[] data, int length, int width, int height, int format) {
    MaxstARJNI.setNewCameraFrame(data, length, width, height, format);
  }

  /**
   * Start the object tracker.
   *
   * @param trackingOption tracking option.
   */
  public static void startTracker(int trackingOption) {
    // Tracking data added with addTrackerData is used only after loadTrackerData; poll
    // isTrackerDataLoadCompleted before relying on results.
    MaxstARJNI.startTracker(trackingOption);
  }

  /** Stop the object tracker. */
  public static void stopTracker() {
    MaxstARJNI.stopTracker();
  }

  /** Destroy the object tracker. */
  public static void destroyTracker() {
    MaxstARJNI.destroyTracker();
  }

  /**
   * Add tracking target data to object tracker.
   *
   * @param trackingFileName tracking file name.
   * @param isAssetPath is tracking file path. If it's true, the followed file is asset path. If it's
   *     false, this follows File API.
   */
  public static void addTrackerData(String trackingFileName, boolean isAssetPath) {
    MaxstARJNI.addTrackerData(trackingFileName, isAssetPath);
  }

  /**
   * Remove tracking data from tracker.
   *
   * @param trackingFileName tracking file name.
   */
  public static void removeTrackerData(String trackingFileName) {
    MaxstARJNI.removeTrackerData(trackingFileName);
  }

  /** Load all added tracking data for tracking. */
  public static void loadTrackerData() {
    MaxstARJNI.loadTrackerData();
  }

  /**
   * Check tracking data load completed.
   *
   * @return whether tracking data loading has completed
   */
  public static boolean isTrackerDataLoadCompleted() {
    return MaxstARJNI.isTrackerDataLoadCompleted();
  }

  /**
   * Get tracking result for current frame.
   *
   * @return tracking result.
   */
  public static String getTrackingResult(float [] pose) {
    // Native code writes the pose into the caller's array, so it must be allocated with the size
    // native code expects.
    return MaxstARJNI.getTrackingResult(pose);
  }

  /** Initialize renderer. Call when OpenGL ES is initialized. */
  public static void initRendering() {
    // Needs the current OpenGL ES context, so call it on the GL thread.
    MaxstARJNI.initRendering();
  }

  /**
   * Update renderer.
   *
   * @param width width of surface view
   * @param height height of surface view
   */
  public static void updateRendering(int width, int height) {
    MaxstARJNI.updateRendering(width, height);
  }

  /** Render camera background. */
  public static void renderBackground() {
    MaxstARJNI.renderBackground();
  }
  /**
   * Deinitialize renderer. Call when OpenGL ES context is destroyed.
   */
  public static void deinitRendering() {
    MaxstARJNI.deinitRendering();
  }

  /**
   * Fills the caller's array in place and returns nothing.
   */
  public static void getProjectionMatrix( float [] vpMatrix) {
    MaxstARJNI.getProjectionMatrix(vpMatrix);
  }
}
