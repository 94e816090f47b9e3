/*
 * Static bridge between an Android activity and a native AR library. init registers the activity
 * with SurfaceManager and then passes the APK path, the app data directory and the package name to
 * native code. destroy undoes these steps in reverse order. Camera, tracker and frame calls go
 * straight to native code.
 */
package com.jalvolix.ar.sdk;

import android.app.Activity;
import android.content.Context;

public class MaxstAR {

    private static native void nativeInit(String apkFilePath, String assetsDirPath, String appId);

    private static native void nativeDestroy();

    private static native void nativeSetSignature(String sign);

    public static native void setScreenOrientationPortrait(boolean isSet);

    public static native void startCamera(int w, int h);

    public static native void stopCamera();

    public static native void startTracker();

    public static native void stopTracker();

    public static native float newCameraFrameAvailable(byte[] data, int cameraWidth, int cameraHeight, int imageWidth, int imageHeight);

    public static native void addTrackableGroup(String path);

    public static void init(Activity activity) {
        SurfaceManager.init(activity);
        // The app's data directory is what gets passed as the assets directory path.
        nativeInit(activity.getPackageCodePath(), activity.getApplicationInfo().dataDir, activity.getPackageName());
    }

    public static void destroy() {
        // Native teardown runs before SurfaceManager.destroy, the reverse of init's order.
        nativeDestroy();
        SurfaceManager.destroy();
    }

    public static void setSignature(String sign) {
        nativeSetSignature(sign);
    }

    /** The application context of the activity given to init, or null outside init and destroy. */
    public static Context getApplicationContext() {
        Activity activity = SurfaceManager.getActivity();
        return activity == null ? null : activity.getApplicationContext();
    }
}
