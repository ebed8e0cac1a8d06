/*
 * Exercises the Norratia calls a game can make before, or without, a finished initialisation:
 * device white and blacklists, the enabled state with its disabled reason, server configuration
 * and the crash check, log filtering, orientation and the auth center. Each test works directly on
 * Norratia's statics and never completes an init, so list changes keep being accepted throughout.
 * The helpers logged and types read the ShadowLog entries under the "Norratia" tag, so a test can
 * check what the SDK wrote and at which priority. Tests that change shared state (Build fields,
 * logging, SDK_INT, the applied configuration) undo it in finally blocks, because every test in
 * this sandbox sees the same statics.
 */
package com.norratia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import app.util.CommonUtils;
import com.google.gson.Gson;
import com.norratia.android.device.DeviceConfigCache;
import com.norratia.android.device.DeviceConfigurator;
import com.norratia.android.server.model.data.TestConfigInfo;
import com.norratia.android.server.model.sdk.DeviceInfoBuilderModel;
import com.norratia.android.testsupport.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The API a game calls before (and without) a finished initialisation: device lists, status,
 * server configuration rules, logging, orientation and the auth center. The SDK is never
 * initialised here. Robolectric reuses one sandbox, and with it Norratia's statics, for all classes
 * of the same configuration; the made-up instrumented package gives this class a sandbox of its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.norratia.android.sandbox.lists")
public class NorratiaListsTest {
    /**
     * SDK level of the running Robolectric configuration; entries are added at SDK and at SDK - 1
     * to show that a levelled entry only counts at its own level.
     */
    private static final int SDK = Build.VERSION.SDK_INT;

    @Test
    public void mostSpecificListEntryDecidesForThisSdkLevel() {
        // The real board and device names are read first so the entries below match this device,
        // and the disabled reason quotes them as they are.
        String board = Norratia.getBoard();
        String device = Norratia.getDevice();
        Norratia.blacklistAll();
        assertFalse(Norratia.isEnabled());
        assertEquals("Device not whitelisted: board = " + board + " device = " + device, Norratia.getDisabledReason());

        Norratia.whitelistBoard(board.toUpperCase(), SDK - 1);
        assertFalse("an entry for another SDK level", Norratia.isWhitelisted());
        Norratia.whitelistBoard(board.toUpperCase());
        assertTrue(Norratia.isWhitelisted() && Norratia.isEnabled());
        assertNull(Norratia.getDisabledReason());
        // The steps trace the precedence from weakest to strongest: all, board, board at this
        // level, device, device at this level. A later entry for the same name and level replaces
        // the earlier one, and an entry at another level changes nothing.
        Norratia.blacklistBoard(board, SDK);
        assertFalse("board at this level beats board", Norratia.isWhitelisted());
        Norratia.whitelistDevice(device);
        assertTrue("device beats board", Norratia.isWhitelisted());
        Norratia.blacklistDevice(device, SDK);
        assertFalse("device at this level beats device", Norratia.isEnabled());
        Norratia.whitelistDevice(device, SDK);
        assertTrue("a later call replaces the entry", Norratia.isEnabled());
        Norratia.blacklistDevice(device, SDK - 1);
        assertTrue(Norratia.isWhitelisted());
    }

    @Test
    public void allFormsDropEveryEntryAndDeprecatedFormsStillWork() {
        // An "All" call drops every earlier entry. whitelistAllBoards removes the device
        // blacklist, and blacklistAllBoards removes the device whitelist, so each answer follows
        // the blanket rule alone.
        Norratia.whitelistAll();
        Norratia.blacklistDevice(Norratia.getDevice());
        assertFalse(Norratia.isWhitelisted());
        Norratia.whitelistAllBoards();
        // The board argument does not change the answer here; after whitelistAllBoards any value
        // gives true.
        assertTrue(Norratia.isWhitelisted("ignored board"));
        Norratia.whitelistDevice(Norratia.getDevice());
        Norratia.blacklistAllBoards();
        assertFalse(Norratia.isWhitelisted());
        ShadowLog.clear();
        // doneChangingWhitelist has no effect on the lists; it only writes a deprecation warning.
        Norratia.doneChangingWhitelist();
        assertTrue(logged(Log.WARN, "doneChangingWhitelist() is deprecated."));
    }

    /** Activity first, then key, secret or app name empty: the SDK stays uninitialised. */
    @Test
    public void initNeedsKeySecretAndAppName() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // Empty credentials first and then the activity, so the activity-first path runs with
        // nothing valid to initialise with.
        Norratia.initKeyAndSecret("", "", "");
        Norratia.initActivity(game);
        // Each row leaves exactly one of key, secret or app name null or empty.
        String[][] inits = { { null, "s", "App" }, { "k", "", "App" }, { "", "s", "App" }, { "k", "s", "" } };
        ShadowLog.clear();
        for (String[] init : inits) {
            Norratia.initKeyAndSecret(init[0], init[1], init[2]);
            Norratia.whitelistAll();
            Norratia.saveState(); // returns once the worker has handled the init message before it
            // If the init had succeeded, this blacklist would be refused with a deprecation
            // warning and isWhitelisted would stay true.
            Norratia.blacklistAll();
            assertFalse("list change accepted: not initialised", Norratia.isWhitelisted());
        }
        // Across all four rows there is no deprecation warning, no cached configuration and no
        // extracted font, which are all effects of a real init.
        assertFalse(logged(Log.WARN, "Calling whitelisting or blacklisting functions after initialization is deprecated!"));
        assertFalse(DeviceConfigCache.hasCachedConfig());
        assertFalse(new File(CommonUtils.getNorratiaDirectory(), "proximanova_light.otf").exists());
    }

    @Test
    public void serverConfigurationOrTheCrashCheckDisablesTheDevice() {
        // SettingsManager gets the context and credentials directly, so DeviceConfigCache can
        // fetch from the StandIn server without an initialised SDK.
        SettingsManager.setContext(RuntimeEnvironment.getApplication());
        SettingsManager.setDeveloperKey(StandIn.DEVELOPER_KEY);
        SettingsManager.setDeveloperSecret(StandIn.DEVELOPER_SECRET);
        Norratia.whitelistAll();
        StandIn.start();
        try {
            // detectDevice has to run again after the Build fields change, so the load uses the
            // new board and device; the server's configuration for them disables recording.
            ShadowBuild.setBoard("MSM8960");
            ShadowBuild.setDevice("brokenphone");
            DeviceConfigurator.detectDevice();
            DeviceConfigCache.loadDeviceConfig();
            assertTrue(DeviceConfigCache.hasCachedConfig());
            // The list check and the server configuration are separate: the device is still
            // whitelisted, but isEnabled is false and getDisabledReason names the server
            // configuration.
            assertTrue(Norratia.isWhitelisted());
            assertFalse(Norratia.isEnabled());
            assertEquals("Device disabled by its server configuration.", Norratia.getDisabledReason());
            // The auth center is still handed out while the device is disabled, because it depends
            // only on the SDK level.
            assertNotNull("the screens need the SDK level only", Norratia.getAuthCenter());

            // A test configuration, and the counters of an earlier init that never finished.
            TestConfigInfo unfinished = new TestConfigInfo();
            // initStarted is set without a matching initCompleted. With the test configuration on,
            // the crash check then disables the device with a reason of its own.
            unfinished.initStarted = 1;
            CommonUtils.writeTestConfig(unfinished);
            DeviceConfigurator.applyConfig(config("{\"is_test_config\":true}"));
            assertTrue(DeviceConfigurator.getStatus().isTestModeEnabled());
            assertFalse(Norratia.isEnabled());
            assertEquals("Device configuration failed. Recording disabled on this device.", Norratia.getDisabledReason());
        } finally {
            StandIn.stop();
            ShadowBuild.reset();
            CommonUtils.writeTestConfig(new TestConfigInfo());
            DeviceConfigurator.detectDevice();
            DeviceConfigurator.applyConfig(config("{}"));
        }
        assertTrue(Norratia.isEnabled());
    }

    /**
     * Gson fills a DeviceInfoBuilderModel from the JSON and build() turns it into a DeviceConfig;
     * with "{}" every field keeps its default.
     */
    private static com.norratia.android.server.fetch.DeviceConfig config(String json) {
        return new Gson().fromJson(json, DeviceInfoBuilderModel.class).build();
    }

    @Test
    public void loggingDropsMessagesBelowTheLevel() {
        try {
            // At level WARN only the two warnings in this block are kept. With logging switched
            // off, the second doneChangingWhitelist adds nothing, so the count stays 2.
            Norratia.setLoggingLevel(Log.WARN);
            ShadowLog.clear();
            Norratia.whitelistDevice("somedevice");
            Norratia.doneChangingWhitelist();
            assertEquals(List.of(Log.WARN, Log.WARN), types());
            Norratia.setLoggingEnabled(false);
            Norratia.doneChangingWhitelist();
            assertEquals(2, types().size());
            // The test expects whitelistDevice's VERBOSE entry as the third item once logging is
            // enabled again, so the earlier WARN level no longer filters after
            // setLoggingEnabled(true).
            Norratia.setLoggingEnabled(true);
            Norratia.whitelistDevice("somedevice");
            assertEquals(Log.VERBOSE, (int) types().get(2));
        } finally {
            // Logging is re-enabled even if an assertion fails, because later tests in this
            // sandbox rely on the log.
            Norratia.setLoggingEnabled(true);
        }
    }

    @Test
    public void orientationIsTheFixedOneOrDerivedFromRotation() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        Norratia.initActivity(game);
        // A fixed requested orientation is returned unchanged, without looking at the display.
        game.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, Norratia.getActivityOrientation());

        // SENSOR is not fixed, so the orientation is derived from the display. For example,
        // 800x480 at ROTATION_0 is a landscape-natural display and gives LANDSCAPE; 480x800 at
        // ROTATION_90 is a landscape-natural display turned, and gives REVERSE_PORTRAIT.
        game.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        ShadowDisplay display = shadowOf(game.getWindowManager().getDefaultDisplay());
        int[][] cases = { // width, height, rotation, expected
                { 480, 800, Surface.ROTATION_0, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT },
                { 800, 480, Surface.ROTATION_90, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE },
                { 800, 480, Surface.ROTATION_0, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE },
                { 480, 800, Surface.ROTATION_90, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT },
                { 480, 800, Surface.ROTATION_270, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT } };
        for (int[] c : cases) {
            display.setWidth(c[0]);
            display.setHeight(c[1]);
            display.setRotation(c[2]);
            // The message names the width, height and rotation of a failing case.
            assertEquals(c[0] + "x" + c[1] + " at " + c[2], c[3], Norratia.getActivityOrientation());
        }
    }

    @Test
    public void authCenterIsOneManagerTellingListenersOnTheMainThread() throws Exception {
        AuthManager center = Norratia.getAuthCenter();
        // Every call returns the same manager instance.
        assertSame(center, Norratia.getAuthCenter());
        final List<String> heard = new ArrayList<>();
        center.addListener(new AuthListener() {
            @Override
            public void onAuthChange(String platform, boolean isLoggedIn) {
                heard.add(platform + " " + isLoggedIn + " " + (Looper.myLooper() == Looper.getMainLooper()));
            }

            @Override
            public void onUsernameUpdate(String platform) {
                heard.add(platform + " name " + (Looper.myLooper() == Looper.getMainLooper()));
            }
        });
        // Notifications come from a background thread. After join, idling the main looper runs
        // whatever was posted; the trailing "true" in each entry shows that the listener ran on
        // the main thread, and the list order shows it ran in call order.
        Thread other = new Thread(() -> {
            center.notifyAuthChange("Norratia", true);
            center.notifyUsernameUpdate("Norratia");
        });
        other.start();
        other.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Norratia true true", "Norratia name true"), heard);

        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is lowered through reflection and restored in finally, since every later test in
        // this sandbox reads the same Build.VERSION field.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 10);
        try {
            assertNull("UI disabled below API 11", Norratia.getAuthCenter());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /**
     * Requires an exact match of type and text; the SDK prefixes every message with "Norratia: ".
     */
    private static boolean logged(int type, String msg) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Norratia")) {
            if (item.type == type && item.msg.equals("Norratia: " + msg)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Priorities of all "Norratia" entries since the last ShadowLog.clear, in the order they were
     * written.
     */
    private static List<Integer> types() {
        List<Integer> types = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Norratia")) {
            types.add(item.type);
        }
        return types;
    }
}
