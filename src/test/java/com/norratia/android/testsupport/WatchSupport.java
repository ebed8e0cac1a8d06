/*
 * Gives the Robolectric watch-screen tests a shared toolkit: a plain Activity that initialises
 * Norratia and launches the SDK's screens, sign-in helpers, and ways to drive the main looper,
 * find views on screen, send touches, register media and save PNGs. Work the SDK does on real
 * threads is awaited by waitUntil, which idles the main looper and sleeps in turns until a
 * condition holds or ten seconds of wall time pass. advance and settle instead move the looper's
 * virtual clock so animations and delayed messages run. Tests call startGame before launch, open,
 * signIn or signInNewPlayer, because those need the SDK initialised with an activity and keys. The
 * nested shadow gives SurfaceView a holder with a real Surface so its callbacks can be fired by
 * hand.
 */
package com.norratia.android.testsupport;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.norratia.android.Norratia;
import com.norratia.android.server.fetch.SearchResponseLoader;
import com.norratia.android.server.model.sdk.AuthTokenModel;
import com.norratia.android.ui.NorratiaActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Helpers of the watch-screen tests: a game opening the SDK's screens, sign-in, waiting, PNGs. */
public final class WatchSupport {
    /**
     * Only static helpers; the class is never instantiated.
     */
    private WatchSupport() { }

    /** Runs the main looper until the condition holds (tasks finish on real threads). */
    public static void waitUntil(String what, BooleanSupplier condition) {
        // The deadline uses wall-clock time, not the looper's clock, because the awaited work runs
        // on real threads; each wait is bounded at ten seconds.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first runs whatever the worker threads have posted to the main thread, so the
            // condition sees those results. The condition is checked before the deadline, so a
            // condition that is already true returns even after time has run out.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Fails the test with the description only once the deadline has passed and the
            // condition is still false.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                // The short sleep gives background threads time before the next idle; an interrupt
                // is rethrown unchecked so the test stops.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets animations and delayed messages run: the main looper's clock moves on by ms. */
    public static void advance(long ms) {
        // idleFor moves the looper's clock on by the duration and runs every message that falls
        // due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Lets a second pass and draws the window's views twice, as the display would: scrolling
     * animations (a pager moving to a tab) move on when their views are drawn.
     */
    public static void settle(View root) {
        advance(1000);
        // A view that is not laid out has zero width or height, which createBitmap refuses, so
        // each side is at least one pixel. The same bitmap is reused for both passes and its
        // pixels are thrown away.
        Bitmap frame = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(frame));
        advance(1000);
        root.draw(new Canvas(frame));
        // A last short step runs the messages the second draw posted.
        advance(100);
    }

    /** The views of the given type under root that are on screen, in drawing order. */
    public static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // A view counts only if it is of the type, it and all its ancestors are visible (isShown),
        // and some part of it lies in the window. Children are searched even when the parent does
        // not match, so results come parent first, then children in index order.
        if (type.isInstance(root) && root.isShown() && root.getGlobalVisibleRect(new android.graphics.Rect())) {
            found.add(type.cast(root));
        }
        // Recursion covers the whole tree below root, including grids inside pager pages.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** The view on screen whose text is the given one (a button, tab or label), or null. */
    public static TextView withText(View root, String text) {
        for (TextView view : find(root, TextView.class)) {
            // contentEquals compares characters with any CharSequence, so styled text still
            // matches a plain String; the first match in drawing order wins.
            if (text.contentEquals(view.getText())) {
                return view;
            }
        }
        return null;
    }

    /** A game activity that has initialised the SDK with the stand-in's developer key. */
    public static Activity startGame() {
        // setup takes the activity through create, start and resume, so the SDK is handed a live
        // activity.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        Norratia.whitelistAll();
        Norratia.initActivity(game);
        Norratia.initKeyAndSecret("example-key", "example-secret", "Example Game");
        return game;
    }

    /** Runs the game's call and returns the intent of the activity the SDK starts. */
    public static Intent launch(Activity game, Runnable call) {
        call.run();
        // A one-element array lets the lambda keep what it polled, since lambdas capture only
        // effectively final locals. getNextStartedActivity removes the intent it returns, so the
        // first non-null result must be kept.
        final Intent[] started = new Intent[1];
        waitUntil("the SDK to start its activity", () -> (started[0] = shadowOf(game).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Runs the game's call and builds the NorratiaActivity it starts. */
    public static ActivityController<NorratiaActivity> open(Activity game, Runnable call) {
        // The intent produced by the game's call builds NorratiaActivity, which setup then takes
        // through create, start and resume.
        return Robolectric.buildActivity(NorratiaActivity.class, launch(game, call)).setup();
    }

    /** Signs in at the stand-in and stores the result as the sign-in screen does (after startGame). */
    public static AuthTokenModel signIn(String username, String password) {
        return StandIn.signIn(username, password);
    }

    /** Creates a new player at the stand-in (no follows, no likes) and signs them in the same way. */
    public static AuthTokenModel signInNewPlayer() {
        // The name ends in the last six digits of nanoTime, so separate calls almost surely
        // differ: nanoTime 123456789012 gives fresh789012.
        String name = "fresh" + (System.nanoTime() % 1000000);
        // A null response means no account was made, and assertNotNull stops the test there.
        AuthTokenModel model = SearchResponseLoader.createProfile(name, name + "@example.com", "fresh-pass").response;
        assertNotNull(model);
        // Stores the username, token and Gson-encoded user. commit writes before returning, unlike
        // apply, so a screen opened right afterwards reads these values.
        Norratia.getSharedPreferences().edit().putString("NorratiaUsername", model.user.username)
                .putString("NorratiaAuthToken", model.auth_token)
                .putString("NorratiaUserModel", new Gson().toJson(model.user)).commit();
        return model;
    }

    /** A finger pulling the view down from its top by 600 pixels and letting go. */
    public static void pullDown(View view) {
        // One timestamp serves as both down time and event time for every event of the gesture.
        long t = SystemClock.uptimeMillis();
        // Down at x 100, y 5, then 12 moves in 50-pixel steps from y 55 to 605, and up at 605: 600
        // pixels in all.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 5, 0));
        for (int y = 55; y <= 605; y += 50) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 605, 0));
    }

    /** Lets ShadowMediaPlayer play the url for the given time, prepared at once. */
    public static void addMedia(String url, int durationMs) {
        // The second MediaInfo argument is the preparation delay; 0 makes preparation finish at
        // once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    /** Saves the view as target/screens/{name}.png (graphics mode NATIVE). */
    public static void savePng(View view, String name) {
        // A view never laid out (width 0) is measured and laid out at exactly 480 by 800 pixels so
        // the bitmap has a size; a view that is laid out keeps its own size.
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 480, 800);
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory; mkdirs does nothing when the folder
        // already exists.
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            // Any failure to write fails the test as an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    /**
     * The display's part for a SurfaceView (Robolectric's holder has no surface): its holder hands
     * out a real Surface, and {@link #createSurface} tells the holder's callbacks it exists.
     */
    @Implements(SurfaceView.class)
    public static class ShadowDisplaySurfaceView extends ShadowSurfaceView {
        /**
         * One holder per shadowed view is returned by both getHolder and getFakeSurfaceHolder. The
         * callbacks the view registers and those that createSurface fires are therefore on the
         * same object.
         */
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            // The Surface is made once, so every getSurface call returns the same object.
            private final Surface surface = new Surface(new SurfaceTexture(0));

            @Override
            public Surface getSurface() {
                return surface;
            }
        };

        @Override
        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }

        @Override
        public FakeSurfaceHolder getFakeSurfaceHolder() {
            return holder;
        }

        /**
         * Works only on a view whose shadow is this class, since the cast needs the
         * FakeSurfaceHolder it hands out. The callback list is copied first, so a callback that
         * adds or removes callbacks during surfaceCreated does not disturb the loop.
         */
        public static void createSurface(SurfaceView view) {
            SurfaceHolder holder = view.getHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(((FakeSurfaceHolder) holder).getCallbacks())) {
                callback.surfaceCreated(holder);
            }
        }
    }
}
