/* Stand-in for ARCore, which is not served here: a plain AR device with only what the SDK calls. */
package com.google.ar.core;

import android.content.Context;
import android.util.Size;

import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.UnavailableApkTooOldException;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableSdkTooOldException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** A device with three camera sizes at 30 fps and no depth; each update gives a new frame. */
public class Session {

    private final List<CameraConfig> cameraConfigs = Arrays.asList(
            new CameraConfig(new Size(640, 480), CameraConfig.TargetFps.TARGET_FPS_30),
            new CameraConfig(new Size(1280, 720), CameraConfig.TargetFps.TARGET_FPS_30),
            new CameraConfig(new Size(1920, 1080), CameraConfig.TargetFps.TARGET_FPS_30));

    private Config config = new Config();
    private CameraConfig cameraConfig = cameraConfigs.get(0);
    private int frameCount;

    public Session(Context context)
            throws UnavailableApkTooOldException, UnavailableSdkTooOldException, UnavailableDeviceNotCompatibleException {
        // as with ARCore, a session needs the app's context
        Objects.requireNonNull(context, "context");
    }

    public Config getConfig() {
        return config;
    }

    public boolean isDepthModeSupported(Config.DepthMode depthMode) {
        return depthMode == Config.DepthMode.DISABLED;
    }

    public void configure(Config config) {
        // Stores any config, even unsupported AUTOMATIC depth; ARCore throws
        // UnsupportedConfigurationException.
        this.config = config;
    }

    public List<CameraConfig> getSupportedCameraConfigs(CameraConfigFilter filter) {
        List<CameraConfig> supported = new ArrayList<>();
        for (CameraConfig cameraConfig : cameraConfigs) {
            if (filter.targetFps.contains(cameraConfig.targetFps)) {
                supported.add(cameraConfig);
            }
        }
        return supported;
    }

    public void setCameraConfig(CameraConfig cameraConfig) {
        this.cameraConfig = cameraConfig;
    }

    public void resume() throws CameraNotAvailableException {
    }

    public void pause() {
    }

    /** The stand-in holds no camera or tracking resources to release. */
    public void close() {
    }

    /** The stand-in draws into no texture. */
    public void setCameraTextureNames(int[] textureIds) {
    }

    /** Gives the next frame, 1/30 s after the previous one, the camera moving 1 cm along x a frame. */
    public Frame update() throws CameraNotAvailableException {
        // Works without resume(); ARCore throws SessionPausedException on a paused session.
        frameCount++;
        int width = cameraConfig.getImageSize().getWidth();
        int height = cameraConfig.getImageSize().getHeight();
        Camera camera = new Camera(new CameraIntrinsics(width, height), new Pose(0.01f * frameCount, 0, 0));
        return new Frame(frameCount * 33_333_333L, camera, width, height);
    }

    /** The stand-in finds no trackables. */
    public <T> Collection<T> getAllTrackables(Class<T> filterType) {
        return Collections.emptyList();
    }
}
