/*
 * Pairs Java and native video setup: the manager is created before native init, and native release
 * runs before all players are stopped and dropped.
 */
package com.jalvolix.videoPlayer;

import android.app.Activity;

public class VideoPlayerApi {

    private static final String TAG = VideoPlayerApi.class.getSimpleName();

    private static native void nativeInit();

    private static native void nativeRelease();

    public static void init(Activity activity) {
        VideoPlayerManager.init(activity);
        nativeInit();
    }

    public static void release() {
        nativeRelease();
        VideoPlayerManager.release();
    }
}
