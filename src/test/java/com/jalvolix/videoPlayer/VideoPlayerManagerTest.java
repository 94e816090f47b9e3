/*
 * Tests VideoPlayerManager against Robolectric's ShadowMediaPlayer. Before each test, two assets
 * are registered as 1000 ms media, the shadow of every player that gets created is collected in
 * creation order, and VideoPlayerApi is initialised. The tests check that opening one video pauses
 * the others and that reopening a video reuses its player. They also check that release stops
 * every player and clears the manager.
 */
package com.jalvolix.videoPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerManagerTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void registerVideos() throws Exception {
        for (String name : new String[] {"intro.mp4", "outro.mp4"}) {
            try (AssetFileDescriptor video = activity.getAssets().openFd(name)) {
                // MediaInfo takes a duration of 1000 ms and a preparation delay of 0, so each
                // player is prepared without waiting.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(1000, 0));
            }
        }
        // Players are indexed in the order they were created, so index 0 is intro.mp4 and index 1
        // is outro.mp4.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        VideoPlayerApi.init(activity);
    }

    /** Robolectric's player reports no size of its own: give it the size a decoder would. */
    private void setVideoSize(int player, int width, int height) {
        ReflectionHelpers.setField(players.get(player), "videoWidth", width);
        ReflectionHelpers.setField(players.get(player), "videoHeight", height);
    }

    @Test
    public void openingAnotherVideoPausesTheOthers() {
        VideoPlayerManager manager = VideoPlayerManager.getVideoManager();
        manager.openVideo("intro.mp4");
        assertEquals(State.STARTED, players.get(0).getState());
        manager.openVideo("outro.mp4");
        setVideoSize(0, 640, 360);
        setVideoSize(1, 1280, 720);

        assertEquals(640, manager.getWidth("intro.mp4"));
        assertEquals(720, manager.getHeight("outro.mp4"));
        // A name that was never opened gives 0 rather than an exception.
        assertEquals(0, manager.getWidth("never.mp4"));
        assertEquals(State.PAUSED, players.get(0).getState());
        assertEquals(State.STARTED, players.get(1).getState());

        manager.openVideo("outro.mp4");
        // Opening outro.mp4 a second time creates no third player; it restarts the one that
        // exists.
        assertEquals(2, players.size());
        assertEquals(State.STARTED, players.get(1).getState());
    }

    @Test
    public void releaseStopsEveryPlayer() {
        VideoPlayerManager manager = VideoPlayerManager.getVideoManager();
        manager.openVideo("intro.mp4");
        manager.openVideo("outro.mp4");
        VideoPlayerApi.release();

        assertEquals(State.STOPPED, players.get(0).getState());
        assertEquals(State.STOPPED, players.get(1).getState());
        // After release the manager is gone, which is why each test starts by calling init again
        // in the Before method.
        assertNull(VideoPlayerManager.getVideoManager());
    }
}
