/*
 * Checks the camera controller that feeds engine frames on each render, inside Robolectric with
 * the engine replaced by ShadowMaxstARJNI. Each test starts with a reset engine, a fresh usage-log
 * stub and both inits. Each test ends by waiting for upload threads before the server stops. The
 * tests cover frame content, start and stop rules, failure without a context, the depth-to-points
 * conversion and the choice of camera configuration.
 */
package com.jalvolix.ar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.google.ar.core.CameraConfig;
import com.google.ar.core.CameraConfigFilter;
import com.google.ar.core.CameraIntrinsics;
import com.google.ar.core.Session;
import com.jalvolix.ar.sdk.MaxstAR;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ARCoreCameraControllerTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private UsageLogServerStub server;

    @Before
    public void start() throws Exception {
        // Clears the frames and state recorded by earlier tests, so index-based checks start from
        // zero.
        ShadowMaxstARJNI.reset();
        server = new UsageLogServerStub();
        IndexController.SERVERIP = server.url();
        MaxstAR.init(activity);
        MaxstARAPI.init(activity, "app key");
    }

    @After
    public void stop() throws Exception {
        // Upload threads started by init must finish before the server stops, or a late upload
        // could hit a closed port or reach the next test.
        UploadThreads.await();
        server.stop();
        MaxstAR.destroy();
    }

    @Test
    public void eachRenderHandsTheEngineTheCameraFrame() {
        MaxstARAPI.startCamera(0, 1280, 720);
        MaxstARAPI.renderBackground();
        MaxstARAPI.renderBackground();

        // per render: the luma frame with pose and intrinsics, then the whole image
        assertEquals(4, ShadowMaxstARJNI.frames.size());
        // Index 2 is the first frame of the second render, since each render adds two frames.
        ShadowMaxstARJNI.Frame frame = ShadowMaxstARJNI.frames.get(2);
        assertEquals(1280 * 720, frame.data.length);
        assertEquals(ColorFormat.GRAY8.getValue(), frame.format);
        // Frames step by 33,333,333 ns (about 30 fps), so the second render is stamped 66,666,666.
        long timestamp = 2 * 33_333_333L;
        assertEquals(timestamp, frame.timestamp);
        for (int i = 0; i < frame.data.length; i += 997) {
            // Pixel value is column + row + timestamp in ms, cut to a byte; for i = 997 that is
            // 997 + 0 + 66 = 1063, which as a byte is 39.
            assertEquals((byte) (i % 1280 + i / 1280 + timestamp / 1_000_000), frame.data[i]);
        }
        assertEquals(0.02f, frame.pose[12], 1e-6);
        // Focal length in pixels for a 64° horizontal field of view: 1280 / (2·tan 32°) ≈ 1024.2.
        float focal = (float) (1280 / (2 * Math.tan(Math.toRadians(32))));
        assertArrayEquals(new float[] {focal, focal, 640, 360}, frame.intrinsic, 1e-3f);
        assertEquals(ColorFormat.YUV420_888.getValue(), ShadowMaxstARJNI.frames.get(3).format);

        // a 1280-wide image is reported at scale 2
        assertArrayEquals(new float[] {640, 360, focal / 2, focal / 2, 320, 180}, ShadowMaxstARJNI.calibration, 1e-3f);
    }

    @Test
    public void secondStartFindsTheCameraOpenAndStopEndsTheFrames() {
        MaxstARAPI.startCamera(0, 640, 480);
        // A second start while a session is open returns CameraAlreadyOpened.
        assertEquals(ResultCode.CameraAlreadyOpened.getValue(), ShadowMaxstARJNI.camera.start(0, 640, 480));
        // a stop and a start before the next render leave the new session running
        ShadowMaxstARJNI.camera.stop();
        assertEquals(ResultCode.Success.getValue(), ShadowMaxstARJNI.camera.start(0, 640, 480));
        MaxstARAPI.renderBackground();
        int frames = ShadowMaxstARJNI.frames.size();
        // One render after the restart gives the usual two frames.
        assertEquals(2, frames);

        MaxstARAPI.stopCamera();
        MaxstARAPI.renderBackground();
        MaxstARAPI.renderBackground();
        // After stopCamera, further renders add no frames.
        assertEquals(frames, ShadowMaxstARJNI.frames.size());
    }

    @Test
    public void startWithoutASessionFails() {
        MaxstAR.destroy(); // without the app's context no session can be made
        // The context is gone, so start returns UnknownError instead of throwing.
        assertEquals(ResultCode.UnknownError.getValue(), ARCoreCameraController.create().start(0, 640, 480));
    }

    @Test
    public void depthPointsCoverEverySampledPixel() throws Exception {
        // 5x5 pixels, all at 1 m, sampled every 2nd pixel and row: 3 x 3 points
        ByteBuffer depth = ByteBuffer.allocate(50).order(ByteOrder.nativeOrder());
        while (depth.hasRemaining()) {
            depth.putShort((short) 1000);
        }
        depth.rewind();
        ByteBuffer none = ByteBuffer.allocate(0);
        CameraIntrinsics intrinsics = new Session(activity).update().getCamera().getImageIntrinsics();
        FloatBuffer points = ARCoreCameraController.convertRawDepthImagesTo3dPointBuffer(new PackedYuvImage(5, 5, 0, depth, none, none),
                new PackedYuvImage(5, 5, 0, ByteBuffer.allocate(25), none, none), intrinsics, 7);
        // Nine points of four floats each.
        assertEquals(9 * 4, points.limit());
        // The third float of the last point is its z; depth 1 m ends up at z = -1.
        assertEquals(-1, points.get(8 * 4 + 2), 0);
    }

    @Test
    public void cameraConfigChoice() throws Exception {
        Session session = new Session(activity);
        List<CameraConfig> configs = session.getSupportedCameraConfigs(new CameraConfigFilter(session));
        Collections.reverse(configs);
        // Reversed so the list runs widest first, the order the choice is tested with.
        CameraConfig[] widestFirst = configs.toArray(new CameraConfig[0]); // 1920x1080, 1280x720, 640x480
        ARCoreCameraController controller = new ARCoreCameraController();

        // An exact width match wins even when the heights differ.
        assertEquals(1280, controller.getCameraConfigResolutions(1280, 720, widestFirst).getImageSize().getWidth());
        assertEquals(1280, controller.getCameraConfigResolutions(1280, 960, widestFirst).getImageSize().getWidth());
        // no width matches 1600: the last narrower one wins, not the widest of them
        assertEquals(640, controller.getCameraConfigResolutions(1600, 900, widestFirst).getImageSize().getWidth());
        // every one is wider than 320: the narrowest wins
        assertEquals(640, controller.getCameraConfigResolutions(320, 240, widestFirst).getImageSize().getWidth());
    }
}
