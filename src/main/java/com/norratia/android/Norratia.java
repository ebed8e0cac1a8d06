/*
 * Static facade for an Android SDK. It decides through DeviceConfigurator whether the device is
 * enabled, stores setup data in SettingsManager, and posts work to one NorratiaUiThread worker
 * that is started lazily. Whitelist and blacklist changes take effect only before the worker
 * reports it is initialized; after that they log a warning and return. A lock-guarded state lets
 * only one SDK view be up at a time, and listeners hear about view appearance and enable changes.
 * fatalError sets a volatile flag that turns the SDK off for the rest of the process. When the
 * Unity player class exists, a Unity bridge is registered as a listener.
 */
package com.norratia.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;

import app.util.CommonUtils;
import com.google.gson.Gson;
import com.norratia.android.device.DeviceConfigurator;
import com.norratia.android.server.model.data.TestConfigInfo;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Every public member is static. The single private instance exists only to hold the listener set
 * and the lazily built AuthManager.
 */
public class Norratia {
    public static final String version_ = "1.9.0";
    public static final boolean ANTI_SOCIAL = true;
    /**
     * Set on first use by getInstance and never cleared afterwards.
     */
    private static Norratia instance = null;
    /**
     * Started on first use by getWorker. fatalError shuts it down but leaves the field set.
     */
    private static NorratiaUiThread worker = null;
    public static final String norratiaBaseUrl = "https://www.norratia.com/";
    /**
     * Guards state. It is assigned in the static initializer before any method can synchronize on
     * it.
     */
    private static Object lock;
    /**
     * Read by isEnabled from any thread. It is set true only in fatalError and never cleared.
     */
    private static volatile boolean disabled = false;
    /**
     * Non-null only when reflection found both the Unity player class and its three-string send
     * method.
     */
    private static UnityMessageListener unityBridge = null;
    private static String preferencesName;
    /**
     * A HashSet, so adding the same listener twice keeps one entry, and notification order is
     * unspecified.
     */
    private HashSet<NorratiaListener> listeners = new HashSet<>();
    private AuthManager authCenter;
    /**
     * Lowest Android log priority that NorratiaLog.println still writes. Messages with a lower
     * priority are dropped.
     */
    private static int loggingLevel;

    /**
     * The codes are not contiguous: 4 is skipped between EMAIL and LINE.
     */
    public class ShareTarget {
        public static final int BLANK = -1;
        public static final int FACEBOOK = 0;
        public static final int TWITTER = 1;
        public static final int YOUTUBE = 2;
        public static final int EMAIL = 3;
        public static final int LINE = 5;
        public static final int NICONICO = 6;
        public static final int KAKAOTALK = 7;
    }

    @SuppressWarnings("UnusedDeclaration")
    public static final class NorratiaLog {
        private static String tag;

        static {
            tag = "Norratia";
        }

        public static int logVerbose(String msg) {
            return println(Log.VERBOSE, tag, msg);
        }

        public static int logInfo(String msg) {
            return println(Log.INFO, tag, msg);
        }

        public static int logWarn(String msg) {
            return println(Log.WARN, tag, msg);
        }

        public static int logError(String msg) {
            return println(Log.ERROR, tag, msg);
        }

        /**
         * These variants take a caller tag that shadows the default one. The prefix and filter
         * still apply.
         */
        public static int logVerboseTagged(String tag, String msg) {
            return println(Log.VERBOSE, tag, msg);
        }

        public static int logWarnTagged(String tag, String msg) {
            return println(Log.WARN, tag, msg);
        }

        public static int logErrorTagged(String tag, String msg) {
            return println(Log.ERROR, tag, msg);
        }

        /**
         * Returns the result of Log.println, or 0 when filtered. For example, with loggingLevel at
         * Log.WARN (5), a logInfo call (INFO is 4) fails 5 <= 4 and returns 0.
         */
        private static int println(int prio, String tag, String msg) {
            if (loggingLevel <= prio) {
                return Log.println(prio, tag, "Norratia: " + msg);
            } else {
                return 0;
            }
        }
    }

    /**
     * Whether one of the SDK's views is up; only one may be at a time.
     */
    private enum ViewState {
        IDLE, VIEW_UP
    }

    public static final int STANDARD = 0;
    public static final int TRAILER = 1;
    /**
     * Read and written only under lock.
     */
    private static ViewState state = ViewState.IDLE;

    static {
        // These messages are logged before loggingLevel is assigned below. The int is still 0 at
        // that point, which is below VERBOSE (2), so they are printed.
        String device = getDevice();
        NorratiaLog.logVerbose("Device = " + device);
        String board = getBoard();
        NorratiaLog.logVerbose("Board = " + board);
        String model = Build.MODEL;
        NorratiaLog.logVerbose("Model = " + model);
        int androidVersion = Build.VERSION.SDK_INT;
        NorratiaLog.logVerbose("Android SDK = " + androidVersion);

        lock = new Object();

        try {
            // The player is looked up by name so the SDK also runs without Unity. Either lookup
            // failure leaves the bridge null.
            Class<?> unityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
            Method unitySendMessage = unityPlayer.getMethod("UnitySendMessage", String.class, String.class, String.class);
            unityBridge = new UnityMessageListener(unityPlayer, unitySendMessage);
            // Runs during class initialization and creates the singleton through addListener.
            registerUnityListener();
        } catch (ClassNotFoundException e) {
            unityBridge = null;
        } catch (NoSuchMethodException e) {
            unityBridge = null;
        }

        // Name of the private preferences file that getSharedPreferences opens.
        preferencesName = "norratiaPreferences";
        loggingLevel = Log.VERBOSE;
    }

    public static void whitelistAllBoards() {
        // Each whitelist and blacklist setter first calls warnIfInitialized. Once the worker is
        // initialized the change is dropped and only the warnings are logged.
        if (warnIfInitialized()) return;

        NorratiaLog.logVerbose("whitelistAllBoards() is deprecated. Use whitelistAll() instead.");
        DeviceConfigurator.whitelistAll();
    }

    public static void blacklistAllBoards() {
        if (warnIfInitialized()) return;

        NorratiaLog.logVerbose("blacklistAllBoards() is deprecated.  Use blacklistAll() instead.");
        DeviceConfigurator.blacklistAll();
    }

    public static void whitelistAll() {
        if (warnIfInitialized()) return;

        DeviceConfigurator.whitelistAll();
    }

    public static void blacklistAll() {
        if (warnIfInitialized()) return;

        DeviceConfigurator.blacklistAll();
    }

    public static void whitelistBoard(String board) {
        if (warnIfInitialized()) return;

        NorratiaLog.logVerbose("Whitelisting " + board);
        DeviceConfigurator.whitelistBoard(board);
    }

    public static void blacklistBoard(String board) {
        if (warnIfInitialized()) return;

        NorratiaLog.logVerbose("Blacklisting " + board);
        DeviceConfigurator.blacklistBoard(board);
    }

    public static void whitelistDevice(String device) {
        if (warnIfInitialized()) return;

        NorratiaLog.logVerbose("Whitelisting " + device);
        DeviceConfigurator.whitelistDevice(device);
    }

    public static void blacklistDevice(String device) {
        if (warnIfInitialized()) return;

        NorratiaLog.logVerbose("Blacklisting " + device);
        DeviceConfigurator.blacklistDevice(device);
    }

    public static void whitelistBoard(String device, int sdk) {
        if (warnIfInitialized()) return;

        NorratiaLog.logVerbose("Whitelisting " + device + " for sdk version " + sdk);
        // The name and SDK level go to DeviceConfigurator together, so the entry is stored with
        // that level.
        DeviceConfigurator.whitelistBoard(device, sdk);
    }

    public static void blacklistBoard(String device, int sdk) {
        if (warnIfInitialized()) return;

        NorratiaLog.logVerbose("Blacklisting " + device + " for sdk version " + sdk);
        DeviceConfigurator.blacklistBoard(device, sdk);
    }

    public static void whitelistDevice(String device, int sdk) {
        if (warnIfInitialized()) return;

        NorratiaLog.logVerbose("Whitelisting " + device + " for sdk version " + sdk);
        DeviceConfigurator.whitelistDevice(device, sdk);
    }

    public static void blacklistDevice(String device, int sdk) {
        if (warnIfInitialized()) return;

        NorratiaLog.logVerbose("Blacklisting " + device + " for sdk version " + sdk);
        DeviceConfigurator.blacklistDevice(device, sdk);
    }

    public static String getBoard() {
        // Locale.ENGLISH keeps lowercasing independent of the user's locale, so names compare the
        // same everywhere.
        return Build.BOARD.toLowerCase(Locale.ENGLISH);
    }

    public static String getDevice() {
        return Build.DEVICE.toLowerCase(Locale.ENGLISH);
    }

    public static String getDisabledReason() {
        return DeviceConfigurator.getStatus().getDisabledReason();
    }

    /**
     * The argument is ignored. The check always uses the current device.
     */
    public static boolean isWhitelisted(String board) {
        NorratiaLog.logWarn("isWhitelisted(String) is deprecated.  Use isWhitelisted() with no arguments instead.");
        return DeviceConfigurator.isWhitelisted();
    }

    public static boolean isWhitelisted() {
        return DeviceConfigurator.isWhitelisted();
    }

    /**
     * Only logs warnings and changes nothing.
     */
    public static void doneChangingWhitelist() {
        NorratiaLog.logWarn("doneChangingWhitelist() is deprecated.");
        NorratiaLog.logWarn("Perform all whitelist and blacklist modifications before initialization to enable/disable devices.");
    }

    /**
     * Many callers invoke this just for its side effect of creating the instance.
     */
    private static Norratia getInstance() {
        if (instance == null) {
            instance = new Norratia();
        }
        return instance;
    }

    /**
     * The first call also starts the worker thread. Later calls return the same worker.
     */
    private static NorratiaUiThread getWorker() {
        if (worker == null) {
            worker = new NorratiaUiThread();
            worker.start();
        }
        return worker;
    }

    /**
     * A null activity is logged but still stored, and a refresh is posted either way.
     */
    public static void initActivity(Activity activity) {
        NorratiaLog.logVerbose("initActivity called.");
        if (activity == null) {
            NorratiaLog.logVerbose("With null as argument.");
        }
        getInstance();
        SettingsManager.setActivity(activity);
        getWorker().postRefresh();
    }

    public static void initKeyAndSecret(String key, String secret, String appName) {
        NorratiaLog.logVerbose("Version = " + version());
        NorratiaLog.logVerbose("initKeyAndSecret called.");
        NorratiaLog.logVerbose("key = " + key);
        NorratiaLog.logVerbose("appName = " + appName);

        getInstance();
        configure(key, secret, appName);
    }

    /**
     * quality is only logged. Apart from that this behaves like the three-argument overload.
     */
    public static void initKeyAndSecret(String key, String secret, String appName, int quality) {
        NorratiaLog.logVerbose("Version = " + version());
        NorratiaLog.logVerbose("initKeyAndSecret called with quality.");
        NorratiaLog.logVerbose("key = " + key);
        NorratiaLog.logVerbose("appName = " + appName);
        NorratiaLog.logVerbose("quality = " + quality);

        getInstance();
        configure(key, secret, appName);
    }

    public static void setMode(long sessionTime) {
        SettingsManager.setSessionTime(sessionTime);
    }

    /**
     * Blocks the caller for up to 1000 ms while the worker counts the latch down. On timeout it
     * returns without knowing whether the save finished. An interrupt is printed and not rethrown.
     */
    public static void saveState() {
        if (isEnabled()) {
            CountDownLatch downLatch = new CountDownLatch(1);
            getInstance();
            getWorker().postSave(downLatch);
            try {
                downLatch.await(1000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlike saveState, this posts the restore and returns immediately.
     */
    public static void restoreState() {
        if (isEnabled()) {
            getInstance();
            getWorker().postRestore();
        }
    }

    private static void resetState() {
        synchronized (lock) {
            state = ViewState.IDLE;
        }
    }

    /**
     * Stays false after fatalError whatever the device status says.
     */
    public static boolean isEnabled() {
        return !disabled && DeviceConfigurator.getStatus().isEnabled();
    }

    public static void showWatchView() {
        // When the UI is disabled, reporting with popupFailed true also resets the state to IDLE.
        if (DeviceConfigurator.getStatus().isUiEnabled()) {
            synchronized (lock) {
                // Only one view may be up at a time, guarded by lock. A call from any other state
                // is rejected without resetting it. Only notifyViewDidDisappear or a failure with
                // popupFailed returns the state to IDLE.
                if (state.equals(ViewState.IDLE)) {
                    getInstance();
                    getWorker().postShowWatchView();
                    state = ViewState.VIEW_UP;
                } else {
                    NorratiaLog.logVerbose("showWatchView called with state:" + state);
                    notifyViewDidNotAppear(false);
                }
            }
        } else {
            notifyViewDidNotAppear(true);
        }
    }

    public static void showVideoWithVideoID(String videoID) {
        // Follows the same UI gate and one-view rule as showWatchView.
        if (DeviceConfigurator.getStatus().isUiEnabled()) {
            synchronized (lock) {
                if (state.equals(ViewState.IDLE)) {
                    getInstance();
                    getWorker().postShowVideo(videoID);
                    state = ViewState.VIEW_UP;
                } else {
                    NorratiaLog.logVerbose("showVideoWithVideoID called with state:" + state);
                    notifyViewDidNotAppear(false);
                }
            }
        } else {
            notifyViewDidNotAppear(true);
        }
    }

    /**
     * Opens the search screen with the given title and sort, showing the videos whose metadata
     * matches the constraints. Refused like showWatchView while another view is up.
     */
    public static void showVideosWithMetadata(List<NorratiaMetadata> constraints, String title, NorratiaSortModel sortModel) {
        if (DeviceConfigurator.getStatus().isUiEnabled()) {
            synchronized (lock) {
                if (state.equals(ViewState.IDLE)) {
                    getInstance();
                    // Gson serializes the constraint list to JSON, and a null list becomes "null".
                    // The sort is sent as its ordinal, so reordering NorratiaSortModel changes the
                    // value posted. A null sortModel throws here, before the state is set.
                    getWorker().postMetadata(new Gson().toJson(constraints), title, sortModel.ordinal());
                    state = ViewState.VIEW_UP;
                } else {
                    NorratiaLog.logVerbose("showVideosWithMetadata called with state:" + state);
                    notifyViewDidNotAppear(false);
                }
            }
        } else {
            notifyViewDidNotAppear(true);
        }
    }

    public static AuthManager getAuthCenter() {
        // Returns null when the UI is disabled. Otherwise it builds the manager once and returns
        // that same one on later calls.
        if (DeviceConfigurator.getStatus().isUiEnabled()) {
            Norratia norratia = getInstance();
            if (norratia.authCenter == null) {
                SettingsManager.getActivity();
                norratia.authCenter = new AuthManager();
            }
            return norratia.authCenter;
        }
        return null;
    }

    public static void setApplicationLink(String linkUrl) {
        SettingsManager.setApplicationLink(linkUrl);
    }

    public static void setDelayAllocation(boolean delay) {
        SettingsManager.setDelayFramebufferAllocation(delay);
    }

    public static SharedPreferences getSharedPreferences() {
        // Returns null until SettingsManager has a context.
        if (SettingsManager.getContext() != null) {
            return SettingsManager.getContext().getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        }
        return null;
    }

    /**
     * Returns the activity's requested orientation when it is one of the four fixed values.
     * Otherwise it infers the orientation from the display rotation and size. Any Throwable, such
     * as a null activity, falls back to landscape.
     */
    public static int getActivityOrientation() {
        int activityOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        try {
            Activity activity = SettingsManager.getActivity();
            int orientation = activity.getRequestedOrientation();
            if (orientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    && orientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    && orientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                    && orientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
                int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
                DisplayMetrics dm = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                int width = dm.widthPixels;
                int height = dm.heightPixels;
                boolean standardOrientation = false;
                // standardOrientation is true when the device's natural orientation is portrait,
                // meaning tall at 0 or 180 degrees or wide at 90 or 270. A square display counts
                // as not standard.
                if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
                        && height > width) {
                    standardOrientation = true;
                } else if ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
                        && width > height) {
                    standardOrientation = true;
                }

                if (standardOrientation) {
                    // Natural-portrait example: a 1920x1080 display at ROTATION_90 is wide, so it
                    // counts as standard and maps to LANDSCAPE.
                    switch (rotation) {
                        case Surface.ROTATION_0:
                            activityOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                            break;
                        case Surface.ROTATION_90:
                            activityOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                            break;
                        case Surface.ROTATION_180:
                            activityOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                            break;
                        case Surface.ROTATION_270:
                            activityOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                            break;
                        default:
                            activityOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                            break;
                    }
                } else {
                    // Natural-landscape example: a 1280x800 display at ROTATION_0 is not standard
                    // and maps to LANDSCAPE, while ROTATION_270 maps to PORTRAIT.
                    switch (rotation) {
                        case Surface.ROTATION_0:
                            activityOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                            break;
                        case Surface.ROTATION_90:
                            activityOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                            break;
                        case Surface.ROTATION_180:
                            activityOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                            break;
                        case Surface.ROTATION_270:
                            activityOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                            break;
                        default:
                            activityOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                            break;
                    }
                }
            } else {
                activityOrientation = orientation;
            }
        } catch (Throwable t) {
            NorratiaLog.logVerbose("Problem while determining activity orientation. Returning SCREEN_ORIENTATION_LANDSCAPE.");
            t.printStackTrace();
        }
        return activityOrientation;
    }

    public static String version() {
        return version_;
    }

    public static void setForegroundUploadService(boolean foreground) {
        SettingsManager.setDoForegroundUploadService(foreground);
    }

    /**
     * Creates the singleton if needed. A listener added twice is kept once.
     */
    public static void addListener(NorratiaListener listener) {
        Norratia instance = getInstance();
        instance.listeners.add(listener);
    }

    /**
     * Listeners are called only while the SDK is enabled. After fatalError they receive nothing.
     */
    public static void notifyViewDidAppear() {
        if(Norratia.isEnabled()){
            Norratia instance = getInstance();
            if (Norratia.isEnabled()) {
                for (NorratiaListener l : instance.listeners) {
                    l.NorratiaViewDidAppear();
                }
            }
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static void notifyViewDidDisappear() {
        // The reset happens before the enabled check, so a new view can be requested even while
        // disabled.
        resetState();
        if(Norratia.isEnabled()){
            Norratia instance = getInstance();
            if (Norratia.isEnabled()) {
                for (NorratiaListener l : instance.listeners) {
                    l.NorratiaViewDidDisappear();
                }
            }
        }
    }

    public static void notifyViewDidNotAppear(boolean popupFailed) {
        // With false, as the show methods pass when refusing because a view is already up, the
        // state stays VIEW_UP for that view.
        if (popupFailed) {
            resetState();
        }
        if(Norratia.isEnabled()){
            Norratia instance = getInstance();
            if (Norratia.isEnabled()) {
                for (NorratiaListener l : instance.listeners) {
                    l.NorratiaViewDidNotAppear();
                }
            }
        }
    }

    public static boolean isAntiSocial() {
        // Forces the singleton into existence before returning the constant.
        getInstance();
        return Norratia.ANTI_SOCIAL;
    }

    @SuppressWarnings("WeakerAccess")
    public static boolean usingUnity() {
        // unityBridge is set only when the Unity player was found.
        if (unityBridge != null)
            return true;
        return false;
    }

    /**
     * Called from the static initializer. It is a no-op when Unity is absent.
     */
    private static void registerUnityListener() {
        if (unityBridge != null) {
            // The bridge joins the listener set like any app listener.
            addListener(unityBridge);
        }
    }

    /**
     * Returns true once the worker is initialized, which callers use to skip their change.
     * Checking also creates the instance and starts the worker thread if neither exists yet.
     */
    private static boolean warnIfInitialized() {
        getInstance();
        if (getWorker().isInitialized()) {
            NorratiaLog.logWarn("Calling whitelisting or blacklisting functions after initialization is deprecated!");
            NorratiaLog.logWarn("Perform all whitelist and blacklist modifications before initialization to enable/disable devices.");
        }
        getInstance();
        return getWorker().isInitialized();
    }

    /**
     * The settings are stored before the refresh is posted, so the worker reads the new
     * credentials.
     */
    private static void configure(String key, String secret, String appName) {
        SettingsManager.setDeveloperKey(key);
        SettingsManager.setDeveloperSecret(secret);
        SettingsManager.setApplicationName(appName);
        getWorker().postRefresh();
    }

    /**
     * Each call logs the reason, shuts down the worker and resets the view state. Only the first
     * call, while disabled is still false, records test data, sets disabled and notifies
     * listeners. The listeners then receive false from isEnabled.
     */
    public static void fatalError(String reason) {
        NorratiaLog.logError(reason);
        NorratiaLog.logError("Shutting down.");

        // shutdown the worker.
        getInstance();
        getWorker().shutdown();

        synchronized (lock) {
            state = ViewState.IDLE;
        }

        if (!disabled) {
            if (DeviceConfigurator.getStatus().isTestModeEnabled()) {
                TestConfigInfo configInfo = CommonUtils.readTestConfig();
                // An existing stack trace is kept, so the first recorded failure wins.
                if (configInfo.stackTrace == null) {
                    configInfo.stackTrace = reason;
                }
                CommonUtils.writeTestConfig(configInfo);

                AnalyticsManager.resetStats();
            }

            // set disabled = true;
            disabled = true;
            for (NorratiaListener l : getInstance().listeners) {
                l.NorratiaIsEnabledChanged(isEnabled());
            }
        }
    }

    /**
     * Reports whether fatalError has disabled the SDK.
     */
    public static boolean fatalError() {
        return disabled;
    }

    /**
     * Expects an android.util.Log priority. Messages below it are dropped.
     */
    public static void setLoggingLevel(int loggingLevel) {
        Norratia.loggingLevel = loggingLevel;
    }

    public static void setLoggingEnabled(boolean loggingEnabled) {
        if (loggingEnabled) {
            loggingLevel = Log.VERBOSE;
        } else {
            // ASSERT is 7, so a level of 8 exceeds every priority and println drops all messages.
            loggingLevel = Log.ASSERT + 1;
        }
    }

    // Constructor
    private Norratia() {
    }
}
