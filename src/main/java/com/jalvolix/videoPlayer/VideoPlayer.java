package com.jalvolix.videoPlayer;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;

/**
 * Plays one video into a SurfaceTexture on a GL texture. The video name is one of the app's
 * assets, where the AR content that names it is shipped (as Texture reads its images), not a file
 * path: that is why the player is given a Context.
 */
class VideoPlayer {

    private static final String TAG = VideoPlayer.class.getSimpleName();

    private final MediaPlayer mediaPlayer = new MediaPlayer();

    private SurfaceTexture surfaceTexture;

    /** Opens and prepares the video, then plays it; a video that can't be opened is only logged. */
    VideoPlayer(Context context, String videoName) {
        // The descriptor is closed when this block ends, after prepare and start.
        try (AssetFileDescriptor fileDescriptor = context.getAssets().openFd(videoName)) {
            mediaPlayer.setDataSource(fileDescriptor);
            mediaPlayer.prepare();
            // Playback starts here, before setVideoTextureId gives the player a surface.
            mediaPlayer.start();
        } catch (IOException e) {
            // The object is still constructed after a failed open, so the other methods then act
            // on a player that holds no video.
            Log.e(TAG, "Unable to open " + videoName, e);
        }
    }

    int getWidth() {
        return mediaPlayer.getVideoWidth();
    }

    int getHeight() {
        return mediaPlayer.getVideoHeight();
    }

    /** The video renders into a SurfaceTexture made on this GL texture. */
    void setVideoTextureId(int videoTextureId) {
        surfaceTexture = new SurfaceTexture(videoTextureId);
        Surface surface = new Surface(surfaceTexture);
        mediaPlayer.setSurface(surface);
        // The SurfaceTexture is kept in the field, not this Surface, because update latches frames
        // through it.
        surface.release();
    }

    /** Latches the newest frame into the texture; call it on the GL thread. */
    void update() {
        // Before setVideoTextureId there is no texture, so update does nothing.
        if (surfaceTexture != null) {
            surfaceTexture.updateTexImage();
        }
    }

    void pause() {
        mediaPlayer.pause();
    }

    void stop() {
        mediaPlayer.stop();
    }
}
