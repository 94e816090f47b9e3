/*
 * Runs the SDK's calls in the order an app makes them, inside a Robolectric activity, and prints
 * each result instead of checking it. The steps are: start both inits against a local usage-log
 * server stub, load a texture, load tracker data, start the tracker and the camera, render a few
 * frames, open a video, and wait for the usage log. Teardown then runs roughly in reverse: video,
 * camera, tracker, engine, context and finally the server.
 */
package com.jalvolix.ar;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;

import com.jalvolix.ar.sdk.MaxstAR;
import com.jalvolix.videoPlayer.VideoPlayerApi;
import com.jalvolix.videoPlayer.VideoPlayerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * What an app does with the SDK, printing what comes back. Robolectric is its host here, so it
 * runs through JUnit: {@code mvn -B test -Dtest=ArExample}. It is no test and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ArExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UsageLogServerStub server = new UsageLogServerStub();
        // The usage log is uploaded to SERVERIP after init, so this must be set before
        // MaxstARAPI.init or the upload misses the stub.
        IndexController.SERVERIP = server.url();

        // MaxstAR.init comes first because it keeps the application context; without that context
        // the camera can't make its session (see startWithoutASessionFails).
        MaxstAR.init(activity);
        MaxstARAPI.init(activity, "example app key");

        Bitmap texture = Texture.loadTextureFromApk("example.png", activity.getAssets());
        System.out.println("texture example.png: " + texture.getWidth() + "x" + texture.getHeight());
        // A missing asset makes loadTextureFromApk return null, so this line prints null rather
        // than throwing.
        System.out.println("texture missing.png: " + Texture.loadTextureFromApk("missing.png", activity.getAssets()));

        MaxstARAPI.addTrackerData("example.2dmap", true);
        // Any add or remove clears the engine's load-completed flag, so loadTrackerData must
        // follow the last addTrackerData.
        MaxstARAPI.loadTrackerData();
        System.out.println("tracker data loaded: " + MaxstARAPI.isTrackerDataLoadCompleted());
        MaxstARAPI.startTracker(1);
        // Each renderBackground hands the engine two frames, a luma frame with pose and intrinsics
        // and then the whole image, so the three renders below print six engine frames.
        MaxstARAPI.startCamera(0, 640, 480);
        for (int i = 0; i < 3; i++) {
            MaxstARAPI.renderBackground();
        }
        // The engine writes a 4x4 pose into the 16-float array and returns JSON with the tracker
        // state, the data count and the trackables.
        System.out.println("tracking result: " + MaxstARAPI.getTrackingResult(new float[16]));
        for (ShadowMaxstARJNI.Frame frame : ShadowMaxstARJNI.frames) {
            System.out.println("engine frame: " + frame.width + "x" + frame.height + ", format " + frame.format
                    + ", " + frame.data.length + " bytes, timestamp " + frame.timestamp);
        }

        // Robolectric's player decodes nothing: register the clip and the size a decoder would report
        try (AssetFileDescriptor clip = activity.getAssets().openFd("clip.mp4")) {
            // MediaInfo(3000, 0) is a 3000 ms duration with no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        // The listener runs for each player created, so it must be registered before openVideo; it
        // makes getVideoWidth and getVideoHeight report 320x180.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            ReflectionHelpers.setField(shadow, "videoWidth", 320);
            ReflectionHelpers.setField(shadow, "videoHeight", 180);
        });
        VideoPlayerApi.init(activity);
        VideoPlayerManager videoManager = VideoPlayerManager.getVideoManager();
        videoManager.openVideo("clip.mp4");
        System.out.println("video clip.mp4: " + videoManager.getWidth("clip.mp4") + "x"
                + videoManager.getHeight("clip.mp4"));

        // the usage log goes up a second after init, on a thread of its own
        for (int i = 0; i < 50 && server.logs.isEmpty(); i++) {
            // Polls at most 50 times at 100 ms, about 5 s in all, and stops as soon as one log has
            // arrived.
            Thread.sleep(100);
        }
        System.out.println("usage logs received by the server: " + server.logs.size());

        VideoPlayerApi.release();
        MaxstARAPI.stopCamera();
        MaxstARAPI.stopTracker();
        MaxstARAPI.destroyTracker();
        MaxstARAPI.deinit();
        MaxstAR.destroy();
        server.stop();
    }
}
