package com.jalvolix.ar;

/** The camera as the engine sees it. */
public class CameraDevice {

    private static CameraDevice instance;

    /**
     * Synchronized, so concurrent first calls create one instance and every later call returns
     * that same object.
     */
    public static synchronized CameraDevice getInstance() {
        if (instance == null) {
            instance = new CameraDevice();
        }
        return instance;
    }

    private CameraDevice() {
    }

    /** Hands the camera's calibration (image size, focal length, principal point) to the engine. */
    public void setCalibrationData(int width, int height, float fx, float fy, float cx, float cy) {
        MaxstARJNI.CameraDevice_setCalibrationData(width, height, fx, fy, cx, cy);
    }
}
