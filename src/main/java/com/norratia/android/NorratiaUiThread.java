/*
 * Runs the SDK's worker looper: it turns requests into coded messages for WorkerHandler, launches
 * NorratiaActivity in a chosen mode, and performs one-time SDK setup. The post methods only
 * enqueue, and WorkerHandler decides on this thread what each code does. showActivity and
 * showVideo are static: they check the fatal-error flag, Norratia.isEnabled and watch-view
 * support, report the outcome through Norratia's appear notifications, and start the activity from
 * SettingsManager's activity. initialize reads the developer settings, then prepares storage,
 * device config, lifecycle hooks, settings, fonts and analytics. On a test device with a running
 * test it also records counts or the failure trace in the test config.
 */
package com.norratia.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;

import app.util.CommonUtils;
import com.norratia.android.fonts.FontLoader;
import com.norratia.android.device.DeviceConfigCache;
import com.norratia.android.device.DeviceConfigurator;
import com.norratia.android.server.model.data.TestConfigInfo;
import com.norratia.android.ui.NorratiaActivity;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Worker thread named "norratia-worker". The post methods below send to a handler that LooperThread
 * only creates in start(), so call them after start().
 */
public final class NorratiaUiThread extends LooperThread {
    /**
     * Set to true after the first attempt whose preconditions passed, whether or not that attempt
     * threw, so a failed initialization is not run again by later calls.
     */
    private volatile boolean initialized = false;
    private static volatile boolean shutdown = false;

    public NorratiaUiThread() {
        super("norratia-worker");
        setUncaughtExceptionHandler(new CrashHandler());
    }

    @Override
    protected final WorkerMessageHandler newHandler() {
        // LooperThread calls this from start() after super.start(); HandlerThread.getLooper()
        // waits until the new thread has prepared its looper, so the handler is bound to this
        // thread's queue.
        return new WorkerHandler(getLooper(), this);
    }

    /**
     * Codes 10, 11, 6, 7, 12 and 9 are read by WorkerHandler. Change them there and here together.
     */
    public final void postSave(final Object latch) {
        // The latch rides in obj untouched; what is done with it is left to WorkerHandler's code
        // 10 branch.
        final Message message = Message.obtain(handler, 10);
        message.obj = latch;
        handler.sendMessage(message);
    }

    public final void postRestore() {
        handler.sendMessage(Message.obtain(handler, 11));
    }

    public final void postShowWatchView() {
        handler.sendMessage(Message.obtain(handler, 6));
    }

    /**
     * Code 7: the METADATA_MODE screen. constraints is the JSON of a List of NorratiaMetadata and
     * sortModel a NorratiaSortModel ordinal.
     */
    public final void postMetadata(final String constraints, final String title, final int sortModel) {
        final Message message = Message.obtain(handler, 7);
        final Bundle data = new Bundle();
        data.putString("constraints", constraints);
        data.putString("title", title);
        data.putInt("sort_model", sortModel);
        message.setData(data);
        handler.sendMessage(message);
    }

    public final void postShowVideo(final String videoId) {
        // The id travels in obj, not in a Bundle, so WorkerHandler's code 12 branch reads it from
        // there.
        final Message message = Message.obtain(handler, 12);
        message.obj = videoId;
        handler.sendMessage(message);
    }

    public final void postRefresh() {
        handler.sendMessage(Message.obtain(handler, 9));
    }

    /**
     * The null constraints and title and the 0 sortModel are read only by METADATA_MODE, so
     * showUi(METADATA_MODE) would start the metadata screen with null extras.
     */
    static void showUi(final int uiMode) {
        NorratiaUiThread.showActivity(uiMode, null, null, 0);
    }

    /**
     * A fatal error blocks every mode except WATCH_ONLY_MODE. DEFAULT_MODE also needs Norratia
     * enabled, while watch-only and metadata modes need watch-view support. Every refused call
     * reports notifyViewDidNotAppear(true).
     */
    static void showActivity(final int uiMode, final String constraints, final String title, final int sortModel) {
        // WATCH_ONLY_MODE is exempt here, so a watch-only request still reaches the support check
        // below even after a fatal error.
        if (Norratia.fatalError() && uiMode != NorratiaActivity.WATCH_ONLY_MODE) {
            Norratia.NorratiaLog.logVerbose("Not showing UI because of fatal error.");
            Norratia.notifyViewDidNotAppear(true);
            return;
        }
        // Prints each term of the following condition to standard output before it is evaluated.
        System.out.printf("uiMode == NorratiaActivity.DEFAULT_MODE %b\n", uiMode == NorratiaActivity.DEFAULT_MODE);
        System.out.printf("Norratia.isEnabled() %b\n", Norratia.isEnabled());
        System.out.printf("uiMode == NorratiaActivity.WATCH_ONLY_MODE %b\n", uiMode == NorratiaActivity.WATCH_ONLY_MODE);
        System.out.printf("uiMode == NorratiaActivity.METADATA_MODE %b\n", uiMode == NorratiaActivity.METADATA_MODE);
        System.out.printf("DeviceManager.device().isWatchViewSupported() %b\n", DeviceConfigurator.device().isWatchViewSupported());
        // For example, METADATA_MODE on a device whose isWatchViewSupported() is false fails both
        // branches and falls to the else. DEFAULT_MODE with Norratia disabled does the same.
        if ((uiMode == NorratiaActivity.DEFAULT_MODE && Norratia.isEnabled()) ||
                ((uiMode == NorratiaActivity.WATCH_ONLY_MODE || uiMode == NorratiaActivity.METADATA_MODE)
                        && DeviceConfigurator.device().isWatchViewSupported())) {
            // The appear notification is sent before the activity is started, not after it is
            // shown.
            Norratia.notifyViewDidAppear();

            // The host activity from SettingsManager is both the Intent's context and the one that
            // starts NorratiaActivity.
            Activity activity = SettingsManager.getActivity();
            final Intent intent;
            switch (uiMode) {
                case NorratiaActivity.DEFAULT_MODE:
                    intent = new Intent(activity, NorratiaActivity.class);
                    intent.putExtra("mode", NorratiaActivity.DEFAULT_MODE);
                    activity.startActivity(intent);
                    break;
                case NorratiaActivity.WATCH_ONLY_MODE:
                    intent = new Intent(activity, NorratiaActivity.class);
                    intent.putExtra("mode", NorratiaActivity.WATCH_ONLY_MODE);
                    activity.startActivity(intent);
                    break;
                // Only METADATA_MODE passes constraints, title and sortModel on. The other modes
                // ignore them.
                case NorratiaActivity.METADATA_MODE:
                    intent = new Intent(activity, NorratiaActivity.class);
                    intent.putExtra("mode", NorratiaActivity.METADATA_MODE);
                    intent.putExtra("constraints", constraints);
                    intent.putExtra("title", title);
                    intent.putExtra("sort_model", sortModel);
                    activity.startActivity(intent);
                    break;
                default:
                    break;
            }
        } else {
            Norratia.notifyViewDidNotAppear(true);
        }
    }

    /**
     * VIDEO_ONLY_MODE with a video id. This path checks only watch-view support, not the
     * fatal-error flag.
     */
    public static void showVideo(final String videoId) {
        Norratia.NorratiaLog.logVerbose("received show message for specific video ID...");
        if (DeviceConfigurator.device().isWatchViewSupported()) {
            Norratia.notifyViewDidAppear();
            Activity activity = SettingsManager.getActivity();
            final Intent intent;
            intent = new Intent(activity, NorratiaActivity.class);
            // The mode and video id go in the "mode" and "videoId" extras for NorratiaActivity to
            // read.
            intent.putExtra("mode", NorratiaActivity.VIDEO_ONLY_MODE);
            intent.putExtra("videoId", videoId);
            activity.startActivity(intent);
        } else {
            Norratia.notifyViewDidNotAppear(true);
        }
    }

    /**
     * If a precondition fails, nothing is changed and initialized stays false, so a later call
     * tries again once the settings are in place.
     */
    final void initialize() {
        if (!initialized) {
            final String developerKey = SettingsManager.getDeveloperKey();
            final String developerSecret = SettingsManager.getDeveloperSecret();
            final String applicationName = SettingsManager.getApplicationName();
            final Activity activity = SettingsManager.getActivity();
            // Each of the three strings must be non-null and non-empty, and an activity must be
            // set; any one missing skips the whole setup.
            final boolean initPreconditionsOK = developerKey != null && !developerKey.equals("") &&
                    developerSecret != null && !developerSecret.equals("") &&
                    applicationName != null && !applicationName.equals("") &&
                    activity != null;
            if (initPreconditionsOK) {
                boolean initOK = true;
                boolean realTestError = false;
                String stackTrace = null;
                try {
                    // Creates the session directory first, then has cleanOldDirectories work
                    // inside it.
                    new File(CommonUtils.getSessionFilePath()).mkdirs();
                    final String sessionDir = CommonUtils.getSessionFilePath();
                    CommonUtils.cleanOldDirectories(new File(sessionDir));

                    // The device is detected before its config is loaded and before any device()
                    // query below.
                    DeviceConfigurator.detectDevice();

                    Norratia.NorratiaLog.logInfo("Fetching device configuration from server...");
                    DeviceConfigCache.loadDeviceConfig();

                    // On a test device with a running test, initStarted is bumped and written
                    // before the remaining steps. An attempt that never reaches the end therefore
                    // leaves initStarted one above initCompleted. realTestError marks that this
                    // attempt was counted.
                    if (DeviceConfigurator.device().isTestDevice() && DeviceConfigurator.device().isTestRunning()) {
                        final TestConfigInfo testConfig = CommonUtils.readTestConfig();
                        testConfig.initStarted += 1;
                        testConfig.compatibilityMode = false;
                        CommonUtils.writeTestConfig(testConfig);
                        realTestError = true;
                    }

                    // registerActivityLifecycleCallbacks and registerComponentCallbacks only exist
                    // from API 14 (ICE_CREAM_SANDWICH), so older devices skip both hooks.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        SettingsManager.getActivity().getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        SettingsManager.getActivity().registerComponentCallbacks(MemoryMonitor.getInstance());
                    }

                    // Clears the two saved recording flags at launch; commit() writes them
                    // synchronously before the settings are restored.
                    Norratia.getSharedPreferences().edit().putBoolean("was_recording", false).putBoolean("was_pause", false).commit();

                    SettingsManager.restore();

                    // Loads three weights of the same font family from the Norratia directory.
                    FontLoader.loadFont(SettingsManager.getActivity(), CommonUtils.getNorratiaDirectory(), "proximanova_light", "otf");
                    FontLoader.loadFont(SettingsManager.getActivity(), CommonUtils.getNorratiaDirectory(), "proximanova_regular", "otf");
                    FontLoader.loadFont(SettingsManager.getActivity(), CommonUtils.getNorratiaDirectory(), "proximanova_semibold", "otf");

                    // Analytics failures are caught here and logged, so they do not mark
                    // initialization as failed.
                    try {
                        AnalyticsManager.flushEvents();
                        AnalyticsManager.recordEvent(5);
                    } catch (Throwable t) {
                        Norratia.NorratiaLog.logError("Error tracking launch event!");
                        t.printStackTrace();
                    }

                } catch (Throwable t) {
                    // Any throwable from the steps above marks the attempt failed and keeps its
                    // trace for the test config. It also raises Norratia's fatal error, which then
                    // blocks showActivity for every mode but watch-only.
                    initOK = false;
                    stackTrace = formatStackTrace(t);
                    t.printStackTrace();
                    Norratia.fatalError("Error while finishing initialization!");
                }
                // Set even when the attempt failed, so the counting below and the fatal error are
                // each recorded once.
                this.initialized = true;
                // A counted init that succeeded is counted as completed.
                if (realTestError && initOK) {
                    TestConfigInfo testConfig = CommonUtils.readTestConfig();
                    testConfig.initCompleted += 1;
                    CommonUtils.writeTestConfig(testConfig);
                }
                // A counted attempt that failed stores the captured trace instead of bumping
                // initCompleted.
                if (realTestError && !initOK) {
                    TestConfigInfo testConfig = CommonUtils.readTestConfig();
                    testConfig.stackTrace = stackTrace;
                    CommonUtils.writeTestConfig(testConfig);
                }
            }
        }
    }

    /**
     * Renders the full printed trace, including causes, into one string through a StringWriter.
     */
    public static String formatStackTrace(Throwable t) {
        StringWriter stringWriter = new StringWriter();
        t.printStackTrace(new PrintWriter(stringWriter));
        return stringWriter.toString();
    }

    public final boolean isInitialized() {
        return this.initialized;
    }
}
