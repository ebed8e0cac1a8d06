/*
 * Drives Norratia's static API as a game would, against StandIn's server. startGame builds a plain
 * resumed Activity, registers LISTENER, initialises the SDK, waits for the first analytics upload,
 * and then clears the recorded events so each test sees only its own. The tests cover launches of
 * NorratiaActivity one screen at a time, view events reaching the listener and
 * UnityPlayer.messages in the same order, settings written to preferences, and analytics uploads
 * on pause and resume only once 12 hours have passed. closeView frees the view slot after each
 * test. Background work is awaited with waitUntil and latches.
 */
package com.norratia.android;

import static com.norratia.android.testsupport.WatchSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import app.util.CommonUtils;
import com.google.gson.JsonObject;
import com.norratia.android.testsupport.StandIn;
import com.norratia.android.ui.NorratiaActivity;
import com.norratia.android.ui.fragments.TabbedFragment;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The API of an initialised SDK, called as a game calls it, against the server stand-in. The
 * made-up instrumented package gives this class a sandbox (and Norratia statics) of its own; the
 * first test's game start initialises the worker, later ones find it initialised.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.norratia.android.sandbox.api")
public class NorratiaApiTest extends StandIn.PerClass {
    /**
     * Static so it outlives test instances; synchronized so the listener's appends and the test's
     * reads don't race.
     */
    private static final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
    private static final NorratiaListener LISTENER = new NorratiaListener() {
        public void NorratiaViewDidAppear() { heard.add("Appear"); }
        public void NorratiaViewDidDisappear() { heard.add("Disappear"); }
        public void NorratiaViewDidNotAppear() { heard.add("NotAppear"); }
        public void NorratiaIsEnabledChanged(boolean enabled) { heard.add("Enabled " + enabled); }
    };
    private Activity game;

    @Before
    public void startGame() {
        // setup() drives the activity through create, start and resume.
        game = Robolectric.buildActivity(Activity.class).setup().get();
        Norratia.addListener(LISTENER);
        Norratia.whitelistAll();
        Norratia.initActivity(game);
        Norratia.initKeyAndSecret(StandIn.DEVELOPER_KEY, StandIn.DEVELOPER_SECRET, StandIn.APPLICATION_NAME);
        // The initialisation's work is finished before any test body runs.
        waitUntil("the initialisation's analytics upload", () -> !server.analyticsUploads().isEmpty());
        // Discards events from initialisation.
        heard.clear();
        UnityPlayer.messages.clear();
    }

    @After
    public void closeView() {
        // Without this the next test's show call would be refused, as the one-view test shows.
        Norratia.notifyViewDidDisappear();
    }

    @Test
    public void showWatchViewOpensTheWatchScreen() {
        Norratia.showWatchView();
        Intent intent = startedActivity();
        // -1 makes a missing mode extra fail the comparison.
        assertEquals(NorratiaActivity.WATCH_ONLY_MODE, intent.getIntExtra("mode", -1));
        ActivityController<NorratiaActivity> screen = Robolectric.buildActivity(NorratiaActivity.class, intent).setup();
        assertTrue(shown(screen.get()) instanceof TabbedFragment);
        SharedPreferences prefs = Norratia.getSharedPreferences();
        // The UI-open counter in preferences reaches 1 once the screen has opened.
        waitUntil("the UI-open event", () -> prefs.getString("UI_OPEN_EVENT_V2", "").contains("\"count\":1"));
        // Finishing and destroying the screen yields the Disappear event, so exactly Appear then
        // Disappear are heard.
        screen.get().finish(); screen.pause().stop().destroy();
        assertEquals(List.of("Appear", "Disappear"), heard);
    }

    @Test
    public void showVideoWithAnUnknownIdShowsOnlyTheGradientBackground() {
        Norratia.showVideoWithVideoID("no-such-video");
        ActivityController<NorratiaActivity> screen = Robolectric.buildActivity(NorratiaActivity.class, startedActivity()).setup();
        AtomicBoolean fetched = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> fetched.set(true)); // runs once the video's fetch is over
        waitUntil("the video's fetch", fetched::get);
        shadowOf(Looper.getMainLooper()).idle(); // and its answer is handled
        // No fragment is shown for an unknown video, only the gradient background.
        assertNull(shown(screen.get()));
        View main = screen.get().findViewById(CommonUtils.getResourceId("id", "norratia_main"));
        assertEquals(CommonUtils.getResourceId("drawable", "norratia_background_gradient"), shadowOf(main.getBackground()).getCreatedFromResId());
        screen.get().finish(); screen.pause().stop().destroy();
    }

    @Test
    public void oneViewAtATimeAndEveryEventReachesListenersAndUnity() {
        Norratia.showWatchView();
        startedActivity();
        Norratia.showVideoWithVideoID("v1"); // refused: the watch view is up
        Norratia.notifyViewDidDisappear();
        Norratia.showVideoWithVideoID("v1");
        assertEquals("v1", startedActivity().getStringExtra("videoId"));
        int sdk = Build.VERSION.SDK_INT;
        // Lowered just for this call and restored in finally, so later tests see the real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 10);
        try {
            Norratia.showVideoWithVideoID("v3"); // refused: no UI below API 11, and the state is freed
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        Norratia.showWatchView();
        startedActivity();
        // Three starts were consumed (watch, v1, watch); none are left, so the refused calls
        // started nothing.
        assertNull(shadowOf(game).getNextStartedActivity());

        // Traced: watch view Appear, v1 refused NotAppear, notify Disappear, v1 Appear, v3 below
        // API 11 NotAppear, watch view Appear again because the slot was freed.
        List<String> events = List.of("Appear", "NotAppear", "Disappear", "Appear", "NotAppear", "Appear");
        assertEquals(events, heard);
        List<String> unity = new ArrayList<>();
        for (String[] m : UnityPlayer.messages) {
            assertEquals("NorratiaPrefab", m[0]);
            // Each message goes to NorratiaPrefab with an empty argument; stripping the method's
            // _NorratiaViewDid prefix gives the same names as the listener.
            assertEquals("", m[2]);
            unity.add(m[1].replace("_NorratiaViewDid", ""));
        }
        assertEquals(events, unity);
        assertTrue(Norratia.usingUnity());
    }

    @Test
    public void settingsAreStoredAndSaveStateWaitsForTheWorker() {
        Norratia.setApplicationLink("https://example.com/game");
        Norratia.setDelayAllocation(true);
        Norratia.setForegroundUploadService(false);
        // Developer settings live in their own preferences file, apart from
        // Norratia.getSharedPreferences.
        SharedPreferences settings = game.getSharedPreferences("norratiaDeveloperSettings", Context.MODE_PRIVATE);
        assertEquals("https://example.com/game", settings.getString("APPLICATION_LINK", null));
        assertTrue(settings.getBoolean("DELAY_FRAMEBUFFER_ALLOCATION", false));
        assertFalse(settings.getBoolean("DO_FOREGROUND_UPLOAD_SERVICE", true));
        long start = System.nanoTime();
        Norratia.saveState();
        assertTrue("the worker counted the latch down, no timeout", System.nanoTime() - start < 950_000_000L);
    }

    @Test
    public void statsUploadOnceTheLastUploadIsOver12HoursOldThenReset() throws InterruptedException {
        SharedPreferences prefs = Norratia.getSharedPreferences();
        int uploads = server.analyticsUploads().size();
        // Seconds, the unit lastDataUpload is stored in.
        long now = System.currentTimeMillis() / 1000;
        // 11 hours ago, under 12, so no upload is due.
        prefs.edit().putLong("lastDataUpload", now - 11 * 3600).commit();
        // Counted under REPLAY_EVENT_V2, going by the assertions below; recordEvent(4) is counted
        // under VIDEO_VIEW_EVENT_V2.
        AnalyticsManager.recordEvent(2);
        Norratia.saveState(); // the pause uploads only when due
        AnalyticsManager.recordEvent(4); // counted after the pause was handled
        waitUntil("the view event", () -> prefs.getString("VIDEO_VIEW_EVENT_V2", "").contains("\"count\":1"));
        analyticsIdle(); // its own write of lastDataUpload comes before the one below
        // The pause did not upload.
        assertEquals(uploads, server.analyticsUploads().size());
        assertTrue(prefs.getString("REPLAY_EVENT_V2", "").matches("\\{\"name\":\"REPLAY_COUNT\",\"bins\":\\[\\{\"day\":\\d+,\"count\":1}]}"));

        // 13 hours ago, so the resume uploads.
        prefs.edit().putLong("lastDataUpload", now - 13 * 3600).commit();
        AnalyticsManager.recordEvent(2);
        Norratia.restoreState(); // the resume uploads when due
        waitUntil("the upload", () -> server.analyticsUploads().size() == uploads + 1);
        JsonObject stats = server.analyticsUploads().get(uploads).getAsJsonObject("stats");
        // Two replays: the first round's, never uploaded, and this one.
        assertEquals(2, count(stats, "REPLAY_EVENT_V2"));
        assertEquals(1, count(stats, "VIDEO_VIEW_EVENT_V2"));
        // After the upload the bins are emptied and lastDataUpload moves to now or later.
        waitUntil("the reset", () -> prefs.getString("REPLAY_EVENT_V2", "").contains("\"bins\":[]")
                && prefs.getLong("lastDataUpload", 0) >= now);
    }

    /** Waits until the analytics worker has handled all that was sent to it. */
    private static void analyticsIdle() throws InterruptedException {
        // Released by a runnable posted to the worker's handler, which runs only after everything
        // queued before it.
        CountDownLatch idle = new CountDownLatch(1);
        // Reaches AnalyticsManager's private static instance and its worker by reflection.
        LooperThread worker = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(AnalyticsManager.class, "instance"), "worker");
        worker.handler.post(idle::countDown);
        assertTrue(idle.await(5, TimeUnit.SECONDS));
    }

    private static int count(JsonObject stats, String key) {
        // The count of the first bin.
        return stats.getAsJsonObject(key).getAsJsonArray("bins").get(0).getAsJsonObject().get("count").getAsInt();
    }

    private Intent startedActivity() {
        final Intent[] started = new Intent[1];
        // A one-element array lets the lambda store the intent. getNextStartedActivity consumes
        // each intent, so calls return successive starts.
        waitUntil("the SDK to start its activity", () -> (started[0] = shadowOf(game).getNextStartedActivity()) != null);
        assertEquals(NorratiaActivity.class.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    private static Fragment shown(NorratiaActivity activity) {
        // The fragment now in rootViewContainer, or null if none is there.
        return activity.getSupportFragmentManager().findFragmentById(CommonUtils.getResourceId("id", "rootViewContainer"));
    }
}
