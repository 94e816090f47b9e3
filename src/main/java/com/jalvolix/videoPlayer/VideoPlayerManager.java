/*
 * Keeps one VideoPlayer per video name in a static instance that init creates and release clears.
 * openVideo adds a player only for a new name. Every other per-name call does nothing for an
 * unknown name, or returns 0 for sizes.
 */
package com.jalvolix.videoPlayer;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.HashMap;

public class VideoPlayerManager {

    private static final String TAG = VideoPlayerManager.class.getSimpleName();

    private Context context;

    /**
     * Keyed by video name; entries are removed only by release.
     */
    private HashMap<String, VideoPlayer> videoPlayers = new HashMap<>();

    private static VideoPlayerManager videoManager;

    public VideoPlayerManager(Context context) {
        this.context = context;
    }

    public void openVideo(String videoName) {
        // Reopening a known name is a no-op, so its player keeps its state and no player is
        // paused.
        if (!videoPlayers.containsKey(videoName)) {
            // Pauses existing players so only the new one is left unpaused.
            for (VideoPlayer player : videoPlayers.values()) {
                player.pause();
            }
            Log.i(TAG, "Video name : " + videoName);
            videoPlayers.put(videoName, new VideoPlayer(context, videoName));
        }
    }

    /**
     * Returns 0 for a name never opened, such as one queried before openVideo.
     */
    public int getWidth(String videoName) {
        if (videoPlayers.containsKey(videoName)) {
            return videoPlayers.get(videoName).getWidth();
        }
        return 0;
    }

    public int getHeight(String videoName) {
        if (videoPlayers.containsKey(videoName)) {
            return videoPlayers.get(videoName).getHeight();
        }
        return 0;
    }

    public void setVideoTextureId(String videoName, int videoTextureId) {
        if (videoPlayers.containsKey(videoName)) {
            videoPlayers.get(videoName).setVideoTextureId(videoTextureId);
        }
    }

    public void updateVideoFrame(String videoName) {
        if (videoPlayers.containsKey(videoName)) {
            videoPlayers.get(videoName).update();
        }
    }

    public void pauseVideo(String videoName) {
        if (videoPlayers.containsKey(videoName)) {
            videoPlayers.get(videoName).pause();
        }
    }

    public void stopVideo(String videoName) {
        if (videoPlayers.containsKey(videoName)) {
            videoPlayers.get(videoName).stop();
        }
    }

    public static void init(Activity activity) {
        videoManager = new VideoPlayerManager(activity);
    }

    public static void release() {
        for (VideoPlayer player : videoManager.videoPlayers.values()) {
            player.stop();
        }
        // Stopping each player before clearing the map ends playback rather than just dropping
        // references.
        videoManager.videoPlayers.clear();
        // From here getVideoManager returns null until init runs again.
        videoManager = null;
    }

    public static VideoPlayerManager getVideoManager() {
        return videoManager;
    }
}
