/*
 * Checks the MaxstARAPI wrapper, the camera controller and the helpers against ShadowMaxstARJNI,
 * which records what reaches the engine. Each test starts from a reset shadow and ends by waiting
 * for any upload thread that init started. The tests cover the hold on the activity and the camera
 * controller, frame truncation to length, the reload rule for tracker data, tracking state, the
 * projection matrix, the lifetime of the context and asset textures.
 */
package com.jalvolix.ar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

import com.jalvolix.ar.sdk.MaxstAR;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MaxstARAPITest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Before
    public void resetEngine() {
        // Clears recorded frames, tracker data and rendering state, so each test sees a fresh
        // engine.
        ShadowMaxstARJNI.reset();
    }

    @After
    public void waitForUpload() throws InterruptedException {
        // Tests that call init start an upload thread; it must finish before the next test.
        UploadThreads.await();
    }

    @Test
    public void initKeepsActivityAndCameraControllerUntilDeinit() {
        CameraController controller = new CameraController();
        MaxstARAPI.init(activity, "app key");
        MaxstARAPI.setCameraController(controller);
        MaxstARAPI.setScreenOrientation(2);
        assertSame(activity, MaxstARAPI.getActivity());
        assertSame(controller, ShadowMaxstARJNI.cameraController);
        assertEquals(2, ShadowMaxstARJNI.screenOrientation);

        MaxstARAPI.releaseCameraController();
        MaxstARAPI.deinit();
        // deinit drops the activity, and releaseCameraController drops the controller.
        assertNull(MaxstARAPI.getActivity());
        assertNull(ShadowMaxstARJNI.cameraController);
    }

    @Test
    public void engineKeepsOnlyTheGivenLengthOfAFrame() {
        MaxstARAPI.setNewCameraFrame(new byte[] {1, 2, 3, 4, 5}, 3, 3, 1, ColorFormat.GRAY8.getValue());
        ShadowMaxstARJNI.Frame frame = ShadowMaxstARJNI.frames.get(0);
        // Only the first length (3) bytes of the 5-byte array are kept.
        assertArrayEquals(new byte[] {1, 2, 3}, frame.data);
        assertEquals(ColorFormat.GRAY8.getValue(), frame.format);
    }

    @Test
    public void trackerDataMustBeLoadedAgainAfterEachChange() throws Exception {
        MaxstARAPI.addTrackerData("a.2dmap", true);
        // Adding data without loading leaves the flag false.
        assertFalse(MaxstARAPI.isTrackerDataLoadCompleted());
        MaxstARAPI.loadTrackerData();
        assertTrue(MaxstARAPI.isTrackerDataLoadCompleted());
        MaxstARAPI.addTrackerData("b.2dmap", true);
        // A new add clears the flag again until the next load.
        assertFalse(MaxstARAPI.isTrackerDataLoadCompleted());
        MaxstARAPI.removeTrackerData("a.2dmap");
        assertEquals(1, ShadowMaxstARJNI.trackerData.size());
        MaxstARAPI.removeTrackerData("");
        // Removing with an empty name clears all remaining tracker data.
        assertTrue(ShadowMaxstARJNI.trackerData.isEmpty());
    }

    @Test
    public void trackingResultFollowsTheTrackerAndRecognisesNoTarget() throws Exception {
        float[] pose = new float[16];
        pose[0] = 7;
        MaxstARAPI.addTrackerData("a.2dmap", true);
        MaxstARAPI.loadTrackerData();
        MaxstARAPI.startTracker(1);
        JSONObject result = new JSONObject(MaxstARAPI.getTrackingResult(pose));
        assertEquals("started", result.getString("state"));
        assertEquals(1, result.getInt("trackerData"));
        assertEquals(0, result.getJSONArray("trackables").length());
        // No target is recognised, so the pose is zeroed even though element 0 was 7.
        assertArrayEquals(new float[16], pose, 0);

        MaxstARAPI.stopTracker();
        assertEquals("stopped", new JSONObject(MaxstARAPI.getTrackingResult(pose)).getString("state"));
        MaxstARAPI.destroyTracker();
        result = new JSONObject(MaxstARAPI.getTrackingResult(pose));
        assertEquals("none", result.getString("state"));
        // destroyTracker also clears the tracker data, so the count drops to 0.
        assertEquals(0, result.getInt("trackerData"));
    }

    @Test
    public void projectionMatrixComesFromCalibrationAndSurface() {
        float[] matrix = new float[16];
        MaxstARAPI.getProjectionMatrix(matrix);
        // Without calibration the matrix is all zeros.
        assertArrayEquals(new float[16], matrix, 0);

        CameraDevice.getInstance().setCalibrationData(640, 480, 500, 500, 320, 240);
        MaxstARAPI.initRendering();
        MaxstARAPI.updateRendering(640, 480);
        MaxstARAPI.getProjectionMatrix(matrix);
        // matrix[0] = 2·fx / width = 1000/640 and matrix[5] = 2·fy / height = 1000/480; -1 at
        // index 11 marks a perspective projection.
        assertEquals(1000f / 640, matrix[0], 1e-6);
        assertEquals(1000f / 480, matrix[5], 1e-6);
        assertEquals(-1, matrix[11], 0);

        // a wider surface crops the image top and bottom
        MaxstARAPI.updateRendering(1280, 480);
        MaxstARAPI.getProjectionMatrix(matrix);
        assertEquals(1000f / 640, matrix[0], 1e-6);
        // At 1280x480 the surface is twice as wide relative to its height as the 640x480 image, so
        // the image is cropped vertically and the y scale doubles.
        assertEquals(1000f / 480 * 2, matrix[5], 1e-5);
        MaxstARAPI.deinitRendering();
        // deinitRendering resets the surface size to 0.
        assertEquals(0, ShadowMaxstARJNI.surfaceWidth);
    }

    @Test
    public void cameraControllerHandsEachFrameToTheEngine() {
        byte[] data = {9, 8, 7, 6};
        float[] pose = new float[16];
        pose[12] = 0.5f;
        float[] intrinsic = {500, 500, 1, 1};
        CameraController.setNewCameraFrame(data, 4, 2, 2, ColorFormat.GRAY8.getValue());
        CameraController.setNewCameraFrameAndPoseAndIntrinsicAndTimestamp(data, 2, 2, 1, 1, pose, intrinsic, 11);
        CameraController.setNewFusionCameraFrameAndPoseAndTimestamp(data, 4, 2, 2, 4, pose, 12);
        CameraController.setNewCameraFrameAndPoseAndIntrinsicAndPointCloudAndPlaneAndTimestamp(data, 4, 2, 2, 1, pose,
                intrinsic, null, null, 0, null, 0, 13);

        assertEquals(4, ShadowMaxstARJNI.frames.size());
        ShadowMaxstARJNI.Frame posed = ShadowMaxstARJNI.frames.get(1);
        // Length 2 keeps only {9, 8}.
        assertArrayEquals(new byte[] {9, 8}, posed.data);
        assertEquals(0.5f, posed.pose[12], 0);
        assertArrayEquals(intrinsic, posed.intrinsic, 0);
        assertEquals(11, posed.timestamp);
        assertEquals(12, ShadowMaxstARJNI.frames.get(2).timestamp);
        assertEquals(13, ShadowMaxstARJNI.frames.get(3).timestamp);
    }

    @Test
    public void applicationContextLastsFromInitToDestroy() {
        // Null before MaxstAR.init; this relies on no earlier test leaving the context set.
        assertNull(MaxstAR.getApplicationContext());
        MaxstAR.init(activity);
        assertSame(activity.getApplicationContext(), MaxstAR.getApplicationContext());
        MaxstAR.destroy();
        assertNull(MaxstAR.getApplicationContext());
    }

    @Test
    public void textureLoadsFromAssetsAndMissingGivesNull() {
        Bitmap bitmap = Texture.loadTextureFromApk("marker.png", activity.getAssets());
        // The asset marker.png is 8x4 pixels.
        assertEquals(8, bitmap.getWidth());
        assertEquals(4, bitmap.getHeight());
        assertNull(Texture.loadTextureFromApk("missing.png", activity.getAssets()));
    }
}
