/*
 * Drives one JUnit test end to end. It starts the StandInServer and hands it to the SDK, gives
 * media urls a fixed 30-second duration in Robolectric's player, then has screen press each game
 * button in turn. screen waits for the started activity, brings it up itself and runs a block of
 * press, type and step calls against it, and step waits for text and saves a PNG through save.
 * Failures are collected in failed rather than thrown, so every screen is tried before the single
 * assertion at the end.
 */
package com.norratia.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.norratia.android.ui.NorratiaActivity;
import com.norratia.android.ui.ReplayActivity;
import com.norratia.standin.StandInServer;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (see README): starts the server stand-in, runs the example game on
 * Robolectric, presses each of its buttons, follows the activity each one starts and saves a PNG
 * of every screen reached under target/screens/. It fails when a screen cannot be reached or does
 * not show the text its step expects.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ExampleRun {
    /**
     * Built once in run; screen looks up each button in this activity's window.
     */
    private ExampleGameActivity game;
    /**
     * The activity of the screen under test, or null while none has been built; press, type and
     * step all act on it.
     */
    private ActivityController<? extends Activity> screen;
    /**
     * Holds one entry per screen that threw and one per step whose text never showed.
     */
    private final List<String> failed = new ArrayList<>();

    @Test
    public void run() throws Exception {
        StandInServer server = StandInServer.start();
        try {
            // Done before the game activity is built, because building it runs onCreate, which
            // sets the SDK up.
            server.useForSdk();
            registerMedia(server);
            game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
            // Registering the replay's paths gives them a 30000 ms duration, which the last screen
            // expects to see as 0:30.
            addMedia(game.replay().video_uri);
            addMedia(game.replay().voice_uri);
            settle(1000);
            save(game.getWindow().getDecorView(), "1-game");

            // The first block signs in. The later blocks open the same screen again and expect the
            // signed-in username to be pressable, so they rely on that sign-in outlasting this
            // activity.
            screen("Watch videos", NorratiaActivity.class, () -> {
                step("Any% in 12 minutes", "2-watch");
                press("PROFILE");
                step("Sign in to see your profile and videos.", "2-watch-profile");
                press("Sign in");
                type("Username", "player1");
                type("Password", "secret123");
                step("Forgot your password?", "2-watch-sign-in");
                press("Sign in");
                step("player1", "2-watch-signed-in");
            });
            screen("Watch videos", NorratiaActivity.class, () -> {
                press("player1");
                step("Boss fight, no damage", "2-watch-profile-player1");
                press("Notifications");
                step("nightowl followed you", "2-watch-notifications");
            });
            screen("Watch videos", NorratiaActivity.class, () -> {
                press("Search");
                // Setting the text alone starts no search, so the editor action is sent by hand,
                // as the keyboard's search key would send it.
                type("Search videos", "castle").onEditorAction(EditorInfo.IME_ACTION_SEARCH);
                step("Castle build timelapse", "2-watch-search");
            });
            screen("Watch video " + ExampleGameActivity.VIDEO_ID, NorratiaActivity.class, () -> {
                settle(2000);
                View root = screen.get().getWindow().getDecorView();
                // A bare ACTION_DOWN at the window's centre, with no ACTION_UP, dispatched from
                // the root so it reaches whichever view lies there.
                root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, root.getWidth() / 2, root.getHeight() / 2, 0));
                step("Any% in 12 minutes", "3-video");
                press("Exit fullscreen");
                step("Teach me the skip please", "3-video-details");
            });
            screen("Speedruns, most viewed", NorratiaActivity.class, () -> step("First clear of World 1", "4-speedruns"));
            // 0:30 is the 30000 ms duration registered for the replay video.
            screen("Watch my replay", ReplayActivity.class, () -> step("0:30", "5-replay"));
            save(game.getWindow().getDecorView(), "6-game-after");
        } finally {
            // Stopped before the assertion, so a failing run still stops the server.
            server.stop();
        }
        System.out.println("Messages to the Unity player:");
        for (String[] m : UnityPlayer.messages) {
            System.out.println("  " + m[0] + " " + m[1] + " " + m[2]);
        }
        assertTrue("screens that failed: " + failed, failed.isEmpty());
    }

    /** The stand-in's video urls, as Robolectric's media player (the device here) knows them. */
    private static void registerMedia(StandInServer server) throws Exception {
        // Reads standin-data.json from beside the StandInServer class and registers one url per
        // entry of its videos array; for example, id v2 gives baseUrl/media/v2.mp4.
        try (InputStreamReader in = new InputStreamReader(StandInServer.class.getResourceAsStream("standin-data.json"), "UTF-8")) {
            for (JsonElement v : JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("videos")) {
                addMedia(server.baseUrl() + "/media/" + v.getAsJsonObject().get("id").getAsString() + ".mp4");
            }
        }
    }

    private static void addMedia(String url) {
        // MediaInfo(30000, 0) means a 30000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(30000, 0));
    }

    /** Presses the game's button, runs the activity it starts through the steps, and closes it. */
    private void screen(String button, Class<? extends Activity> expected, ThrowingRunnable steps) throws Exception {
        // Cleared first, so a failure before the new activity is built does not make the finally
        // block close the previous activity again.
        screen = null;
        try {
            // Only a visible view with a click listener and exactly this text counts.
            assertTrue(button, find(game.getWindow().getDecorView(), button, true).performClick());
            Intent intent = null;
            // Polls for up to 10 s, settling 50 ms between looks, because the click may start the
            // activity from another thread or from a later looper task.
            for (long end = System.currentTimeMillis() + 10000; intent == null && System.currentTimeMillis() < end; settle(50)) {
                intent = shadowOf(game).getNextStartedActivity();
            }
            assertNotNull(button + " started no activity", intent);
            assertEquals(expected.getName(), intent.getComponent().getClassName());
            // Robolectric only records the started intent and does not run the activity itself, so
            // the activity is built here from that intent and its extras reach it.
            screen = Robolectric.buildActivity(expected, intent);
            screen.setup();
            settle(200);
            // Robolectric draws in software, where a TextureView never gets its surface: hand
            // each one a surface and tell its listener, as the compositor would.
            for (TextureView texture : textures(screen.get().getWindow().getDecorView(), new ArrayList<>())) {
                texture.setSurfaceTexture(new SurfaceTexture(false));
                if (texture.getSurfaceTextureListener() != null) {
                    texture.getSurfaceTextureListener().onSurfaceTextureAvailable(texture.getSurfaceTexture(), texture.getWidth(), texture.getHeight());
                }
            }
            steps.run();
        } catch (Throwable t) {
            t.printStackTrace();
            failed.add(button + " (" + t + ")");
        } finally {
            if (screen != null) {
                // Closed as a user leaving it: finished, then destroyed.
                screen.get().finish();
                screen.pause().stop().destroy();
                settle(200);
            }
        }
    }

    /** Waits until the screen shows the text, then saves it (and its dialog, if one is up). */
    private void step(String text, String name) throws Exception {
        View root = screen.get().getWindow().getDecorView();
        // Polls every 100 ms for up to 10 s, always searching this root view, so text that appears
        // only in a dialog window is not found.
        for (long end = System.currentTimeMillis() + 10000; find(root, text, false) == null && System.currentTimeMillis() < end; ) {
            settle(100);
        }
        // Waits a further second after the text appears, so the rest of the screen can fill in
        // before the picture.
        settle(1000);
        // A missing text is recorded, but the screen is still saved, so the PNG shows what was
        // there instead.
        if (find(root, text, false) == null) {
            failed.add(name + " does not show \"" + text + "\"");
        }
        save(root, name);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            save(dialog.getWindow().getDecorView(), name + "-dialog");
            // Dismissed so the next step saves the screen without it; the isShowing check skips a
            // dialog that is already dismissed.
            dialog.dismiss();
        }
    }

    private void press(String text) throws Exception {
        assertTrue(text, find(screen.get().getWindow().getDecorView(), text, true).performClick());
        settle(200);
    }

    /** Types into the empty field with this hint. */
    private TextView type(String hint, String text) {
        // Finds the field by its hint, so it must still be empty; once text is set, the hint no
        // longer matches.
        TextView field = (TextView) find(screen.get().getWindow().getDecorView(), hint, false);
        field.setText(text);
        return field;
    }

    /** The first visible (clickable) view showing exactly this text (or this hint while empty), or null. */
    private static View find(View view, String text, boolean clickable) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals compares the text as a CharSequence, so styled text matches by its
        // characters; the hint counts only while the text is empty.
        if (view instanceof TextView && (!clickable || view.hasOnClickListeners()) && (text.contentEquals(((TextView) view).getText())
                || ((TextView) view).getText().length() == 0 && text.equals(String.valueOf(((TextView) view).getHint())))) {
            return view;
        }
        // Searches depth-first in child order: a parent is tried before its children, and earlier
        // children before later ones.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text, clickable);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Runs the main looper for the given time while the SDK's threads and the stand-in work. */
    private static void settle(long millis) throws InterruptedException {
        // Runs at least once. Each round advances the main looper's clock by 20 ms and sleeps 20
        // ms of real time so that other threads progress too; a wait of 1000 takes about 50
        // rounds.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** Draws the window's view into target/screens/NAME.png. */
    private static void save(View root, String name) throws Exception {
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // A TextureView drawn in software clears what lies under it; it shows no frame here anyway.
        List<TextureView> textures = textures(root, new ArrayList<>());
        textures.forEach(texture -> texture.setVisibility(View.INVISIBLE));
        root.draw(new Canvas(bitmap));
        textures.forEach(texture -> texture.setVisibility(View.VISIBLE));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
    }

    private static List<TextureView> textures(View view, List<TextureView> found) {
        // Only the TextureView's own visibility is checked, so one inside a hidden parent is still
        // collected.
        if (view instanceof TextureView && view.getVisibility() == View.VISIBLE) {
            found.add((TextureView) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            textures(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }
}
