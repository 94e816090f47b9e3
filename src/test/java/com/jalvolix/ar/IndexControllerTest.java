/*
 * Checks usage logging and licence handling around MaxstARAPI.init against a local server stub,
 * reading what is queued in the "Log" shared preferences. Each init is followed by waiting for
 * upload threads, so the assertions see the finished upload. The first init uploads one log. Later
 * inits go to the licence check, and the refusals are counted in preferences until the expired
 * flag reaches the engine's tracker data.
 */
package com.jalvolix.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.jalvolix.ar.sdk.MaxstAR;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IndexControllerTest {

    /**
     * The tracker-data entry that marks the licence as expired.
     */
    private static final String EXPIRED = "{\"license_expired\":1}";

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private UsageLogServerStub server;
    private SharedPreferences preferences;

    @Before
    public void start() throws Exception {
        // Waits for uploads left from an earlier test before the shadow reset, so they can't land
        // in this test's state.
        UploadThreads.await();
        ShadowMaxstARJNI.reset();
        server = new UsageLogServerStub();
        IndexController.SERVERIP = server.url();
        MaxstAR.init(activity);
        preferences = activity.getSharedPreferences("Log", Context.MODE_PRIVATE);
    }

    @After
    public void stop() throws Exception {
        UploadThreads.await();
        server.stop();
        MaxstAR.destroy();
    }

    private void init() throws InterruptedException {
        MaxstARAPI.init(activity, "app key");
        // init starts the upload on its own thread; waiting here makes the later assertions
        // deterministic.
        UploadThreads.await();
    }

    @Test
    public void firstInitUploadsOneLogAndEmptiesTheQueue() throws Exception {
        init();

        assertEquals(1, server.logs.size());
        JSONObject log = server.logs.get(0);
        // The uploaded log has exactly 12 fields; its user id is the one stored in preferences.
        assertEquals(12, log.length());
        assertEquals(preferences.getString("AppUserUid", null), log.getString("AppUserUid"));
        assertEquals("com.jalvolix.ar", log.getString("AppIdentifier"));
        assertEquals("Jalvolix AR", log.getString("AppName"));
        // A successful upload leaves the queued set empty.
        assertTrue(preferences.getStringSet("Log", null).isEmpty());
        // The first init makes no licence check.
        assertTrue(server.licenceChecks.isEmpty());
    }

    @Test
    public void refusalsAreCountedAndTheThirdFlagsTheTracker() throws Exception {
        init();
        init();
        // The second init makes one licence check, uploads no new log and counts one refusal.
        assertEquals(1, server.licenceChecks.size());
        assertEquals(1, server.logs.size());
        assertEquals(1, preferences.getInt("isExpiredCount", 0));

        init();
        init();
        // Four inits give a count of 3, since the first init counts none; the flag is still absent
        // at this point.
        assertEquals(3, preferences.getInt("isExpiredCount", 0));
        assertFalse(ShadowMaxstARJNI.trackerData.contains(EXPIRED));

        init();
        // The init after the count reaches 3 adds the expired entry to the tracker data.
        assertTrue(ShadowMaxstARJNI.trackerData.contains(EXPIRED));
    }

    @Test
    public void logsStayQueuedWhileTheServerIsDown() throws Exception {
        server.stop();
        init();

        // With the server down the log stays queued, one entry per init.
        assertEquals(1, preferences.getStringSet("Log", null).size());
        assertTrue(server.logs.isEmpty());
    }

    @Test
    public void logDataKeepsDefaultsForAbsentNullAndMistypedFields() throws Exception {
        // Parsing falls back to defaults: null or absent strings become "", and the string "maybe"
        // for a boolean gives false.
        LogData data = new LogData(new JSONObject("{\"AppUserUid\":null,\"OSVersion\":\"14\",\"isExpired\":\"maybe\"}"));
        assertEquals("", data.AppUserUid);
        assertEquals("", data.AppName);
        assertEquals("14", data.OSVersion);
        assertFalse(data.isExpired);

        assertTrue(new LogData(new JSONObject("{\"isExpired\":true}")).isExpired);
    }
}
