/*
 * Runs the SDK's full start-up and shutdown against a StandInServer. One test gives the key before
 * the activity, then checks the launch upload, guid file, session cleanup, device configuration,
 * settings restore and the lifecycle save and restore on pause and resume. The other test gives
 * the activity first with a cached test configuration, crashes the worker thread and checks the
 * shutdown, the listener and Unity notifications, the stored stack trace and the later low-memory
 * call. Background work is awaited by polling conditions through waitUntil. Each method has its
 * own instrumented package, so each starts with fresh statics.
 */
package com.norratia.android;

import static com.norratia.android.testsupport.WatchSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;

import app.util.CommonUtils;
import com.google.gson.JsonObject;
import com.norratia.android.device.DeviceConfigCache;
import com.norratia.android.device.DeviceConfigurator;
import com.norratia.android.testsupport.StandIn;
import com.norratia.standin.StandInServer;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Starting and stopping the SDK. Each test needs a fresh SDK, so each has a sandbox (and with it
 * Norratia's statics) of its own through a made-up instrumented package.
 */
@RunWith(RobolectricTestRunner.class)
public class NorratiaStartStopTest {
    private static final String KEY = StandIn.DEVELOPER_KEY;

    @Test
    @Config(instrumentedPackages = "com.norratia.android.sandbox.init")
    public void initialiseRunsEveryStepOnceKeyAndActivityAreThere() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The stored settings are seeded to show which values init restores (the voice overlay)
        // and which it overrides (a key set earlier, and delay allocation set before the context).
        SharedPreferences settings = app.getSharedPreferences("norratiaDeveloperSettings", Context.MODE_PRIVATE);
        settings.edit().putString("DEVELOPER_KEY", "stale-key").putBoolean("VOICE_OVERLAY_ENABLED", true)
                .putBoolean("DELAY_FRAMEBUFFER_ALLOCATION", false).commit();
        File session = new File(Environment.getExternalStorageDirectory(), ".Norratia/" + KEY + "-" + app.getPackageName());
        File oldDir = new File(session, "old");
        File newDir = new File(session, "new");
        assertTrue(oldDir.mkdirs() && newDir.mkdirs());
        // The old directory is back-dated 3 * 24 * 3600 * 1000 ms = 259,200,000 ms, so it is past
        // the two-day limit, while newDir is fresh. The L on the last factor makes that
        // multiplication long.
        oldDir.setLastModified(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L);
        StandInServer server = StandIn.start();
        try {
            // Key first, no activity yet (activity first: NorratiaListsTest).
            Norratia.whitelistAll();
            Norratia.initKeyAndSecret(KEY, StandIn.DEVELOPER_SECRET, StandIn.APPLICATION_NAME);
            Norratia.setDelayAllocation(true); // no context yet: wins over the stored value
            Norratia.saveState(); // returns once the worker has tried to initialise
            Norratia.blacklistAll();
            // With a key but no activity, init does not happen, so blacklistAll is still accepted.
            assertFalse("no activity: not initialised, lists still change", Norratia.isWhitelisted());
            Norratia.whitelistAll();

            ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
            // The activity completes the pair and init runs in the background; waitUntil polls
            // until exactly one analytics upload has arrived.
            Norratia.initActivity(game.get());
            waitUntil("the launch upload", () -> server.analyticsUploads().size() == 1);
            JsonObject upload = server.analyticsUploads().get(0);
            assertEquals(KEY, upload.get("developer_key").getAsString());
            // The launch event is counted once, in the first bin of APP_LAUNCH_EVENT_V2.
            assertEquals(1, upload.getAsJsonObject("stats").getAsJsonObject("APP_LAUNCH_EVENT_V2")
                    .getAsJsonArray("bins").get(0).getAsJsonObject().get("count").getAsInt());
            File guid = new File(CommonUtils.getNorratiaDirectory(), ".guid");
            // The guid written to the .guid file is the one the upload carried.
            assertEquals(upload.get("guid").getAsString(), Files.readString(guid.toPath()));
            SharedPreferences prefs = Norratia.getSharedPreferences();
            // After the upload, the stored launch stats are reset to empty bins.
            waitUntil("the stats reset", () -> prefs.getString("APP_LAUNCH_EVENT_V2", "").contains("\"bins\":[]"));

            assertTrue(newDir.isDirectory());
            assertFalse("session directories over two days old are cleaned", oldDir.exists());
            assertTrue(logged("Detected board " + Norratia.getBoard()));
            assertEquals("Robolectric test device", DeviceConfigCache.readCachedConfig().name);
            assertEquals("OMX.google.h264.encoder", DeviceConfigurator.getVideoCodecInfo().getString("name"));
            assertFalse(prefs.getBoolean("was_recording", true));
            assertTrue("restored", SettingsManager.isVoiceOverlayEnabled());
            // The key given before the context is kept, and not replaced by the seeded
            // "stale-key".
            assertEquals("set before the context: kept", KEY, SettingsManager.getDeveloperKey());
            assertTrue(new File(CommonUtils.getNorratiaDirectory(), "proximanova_semibold.otf").length() > 0);

            ShadowLog.clear();
            Norratia.blacklistAll();
            // After init, list changes are refused: the device stays whitelisted and a deprecation
            // warning is logged.
            assertTrue("refused after init", Norratia.isWhitelisted());
            assertTrue(logged("Calling whitelisting or blacklisting functions after initialization is deprecated!"));

            // The lifecycle tracker: pausing the game saves the settings, resuming reads them back.
            game.pause();
            assertTrue(settings.getBoolean("DELAY_FRAMEBUFFER_ALLOCATION", false));
            assertEquals(KEY, settings.getString("DEVELOPER_KEY", null));
            settings.edit().putBoolean("VOICE_OVERLAY_ENABLED", false).commit();
            game.resume();
            assertFalse(SettingsManager.isVoiceOverlayEnabled());
        } finally {
            StandIn.stop();
        }
    }

    @Test
    @Config(instrumentedPackages = "com.norratia.android.sandbox.shutdown")
    public void crashOnAnSdkThreadAndLowMemoryShutTheSdkDown() throws Exception {
        StandIn.start();
        StandIn.stop(); // the hosts point at a closed port: the cached test configuration below is applied
        Application app = RuntimeEnvironment.getApplication();
        // The test configuration is written as the cached .configv2 in the norratia_sdk directory,
        // so init applies it, with is_test_config on, and counts its start and completion in the
        // test config.
        try (FileWriter w = new FileWriter(new File(app.getDir("norratia_sdk", Context.MODE_PRIVATE), ".configv2"))) {
            w.write("{\"is_test_config\":true}");
        }
        // Synchronized because the listener runs on SDK threads while the test thread reads the
        // list.
        final List<Boolean> heard = Collections.synchronizedList(new ArrayList<Boolean>());
        Norratia.addListener(new NorratiaListener() {
            public void NorratiaViewDidAppear() { }
            public void NorratiaViewDidDisappear() { }
            public void NorratiaViewDidNotAppear() { }
            public void NorratiaIsEnabledChanged(boolean enabled) {
                heard.add(enabled);
            }
        });
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        Norratia.whitelistAll();
        Norratia.initActivity(game);
        // The activity comes before the key here, the reverse of the other test.
        Norratia.initKeyAndSecret(KEY, StandIn.DEVELOPER_SECRET, StandIn.APPLICATION_NAME);
        waitUntil("the launch event", () -> Norratia.getSharedPreferences().getString("APP_LAUNCH_EVENT_V2", "").contains("\"count\":1"));
        assertEquals("a test device counts its init", 1, CommonUtils.readTestConfig().initStarted);
        // initStarted is 1 as soon as the launch event is stored; initCompleted reaches 1 only
        // later, so it is polled.
        waitUntil("the init counted as completed", () -> CommonUtils.readTestConfig().initCompleted == 1);
        assertTrue(Norratia.isEnabled());
        HandlerThread worker = thread(NorratiaUiThread.class);
        HandlerThread analytics = thread(AnalyticsService.class);

        // An uncaught exception on the worker looper ends both the worker and the analytics
        // thread, sets fatalError, disables the SDK, tells listeners false once, sends a Unity
        // message and stores the stack trace in the test config.
        new Handler(worker.getLooper()).post(() -> {
            throw new IllegalStateException("boom");
        });
        waitUntil("the SDK threads to end", () -> !worker.isAlive() && !analytics.isAlive());
        assertTrue(Norratia.fatalError());
        assertFalse(Norratia.isEnabled());
        assertEquals(List.of(false), heard);
        // The last message recorded by the UnityPlayer class on the test classpath, joined with
        // spaces.
        String[] unity = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
        assertEquals("NorratiaPrefab _NorratiaIsEnabledChanged {\"isEnabled\":false}", String.join(" ", unity));
        String trace = CommonUtils.readTestConfig().stackTrace;
        assertTrue(trace, trace.startsWith("java.lang.IllegalStateException: boom"));

        ShadowLog.clear();
        // A low-memory call after the fatal error is logged, but causes no second notification and
        // leaves the stored stack trace unchanged.
        game.onLowMemory();
        assertTrue(logged("Memory Low."));
        assertEquals("listeners are told once", List.of(false), heard);
        assertEquals(trace, CommonUtils.readTestConfig().stackTrace);
    }

    /** The running SDK thread of this type (other sandboxes have threads of the same names). */
    private static HandlerThread thread(Class<? extends LooperThread> type) {
        // Scans every live JVM thread and returns the first alive one of the given type; it fails
        // the test if none is running.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (type.isInstance(t) && t.isAlive()) {
                return (HandlerThread) t;
            }
        }
        throw new AssertionError(type.getSimpleName() + " is not running");
    }

    /**
     * Prefix match, so messages carrying extra text after the expected part still count.
     */
    private static boolean logged(String msg) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Norratia")) {
            if (item.msg.startsWith("Norratia: " + msg)) {
                return true;
            }
        }
        return false;
    }
}
