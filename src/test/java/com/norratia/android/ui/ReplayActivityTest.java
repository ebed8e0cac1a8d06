/*
 * Checks that ReplayActivity, given a Gson-serialised ReplayVideoPlayerIntentModel, makes a media
 * player for the video and, when a voice uri is given, one for the voice. It starts playback only
 * once the video's texture is available and every player is prepared. ShadowMediaPlayer's create
 * listener records each player's shadow in creation order, and the assertions rely on index 0
 * being the video and index 1 the voice. Before each test the video is registered with no
 * preparation delay and the voice with a 300 ms delay. advance then moves the looper's clock
 * through those delays and through playback.
 */
package com.norratia.android.ui;

import static app.util.CommonUtils.getStringResource;
import static com.norratia.android.testsupport.WatchSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.shadows.ShadowMediaPlayer.State.*;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;

import com.google.gson.Gson;
import com.norratia.android.server.model.intents.ReplayVideoPlayerIntentModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** A game's replay (its video and the player's voice track) played by ReplayActivity, started by the game. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReplayActivityTest {
    static final String VIDEO = "/data/game/files/replay.mp4";
    static final String VOICE = "/data/game/files/replay-voice.m4a";
    /**
     * Filled by the create listener. JUnit makes a new test instance for each test, so each test
     * starts with an empty list.
     */
    final List<ShadowMediaPlayer> players = new ArrayList<>();
    ActivityController<ReplayActivity> screen;

    @Before
    public void media() {
        // The listener is set before any activity is built, so every player the screen creates is
        // recorded.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The video prepares at once and lasts 4000 ms.
        addMedia(VIDEO, 4000);
        // The voice track takes longer to prepare than the video.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VOICE), new ShadowMediaPlayer.MediaInfo(4000, 300));
    }

    private View open(String video, String voice) {
        // startGame initialises the SDK. The activity is then built straight from an intent, not
        // through a call of the game.
        startGame();
        ReplayVideoPlayerIntentModel model = new ReplayVideoPlayerIntentModel();
        model.video_uri = video;
        model.voice_uri = voice;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReplayActivity.class)
                .putExtra("serialized", new Gson().toJson(model));
        screen = Robolectric.buildActivity(ReplayActivity.class, intent).setup();
        return screen.get().getWindow().getDecorView();
    }

    /** The display makes the video's texture available. */
    private static void textureAvailable(View root) {
        // The first TextureView on screen stands for the video. The display's role is played by
        // hand: a texture is set, the view's listener is told it is available at 320 by 240, and
        // 10 ms pass so posted work runs.
        TextureView view = find(root, TextureView.class).get(0);
        SurfaceTexture texture = new SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 320, 240);
        advance(10);
    }

    @Test
    public void replayPlaysVideoAndVoiceTogetherWithControlsAndLeavesAtTheEnd() {
        View root = open(VIDEO, VOICE);
        textureAvailable(root);
        // The video is prepared, the voice not yet: neither plays.
        assertEquals(PREPARED, players.get(0).getState());
        assertEquals(PREPARING, players.get(1).getState());
        // 300 ms covers the voice's preparation delay, after which both players start together.
        advance(300);
        assertEquals(STARTED, players.get(0).getState());
        assertEquals(STARTED, players.get(1).getState());
        settle(root);
        // No fullscreen control is on screen while the replay plays.
        assertNull(withText(root, getStringResource("norratiaFullscreen")));
        savePng(root, "replay");

        // Pause and Play each act on both players, keeping video and voice in step.
        withText(root, getStringResource("norratiaPause")).performClick();
        assertEquals(PAUSED, players.get(0).getState());
        assertEquals(PAUSED, players.get(1).getState());
        withText(root, getStringResource("norratiaPlay")).performClick();
        assertEquals(STARTED, players.get(0).getState());
        assertEquals(STARTED, players.get(1).getState());
        // 4000 ms is the registered duration, so playback reaches its end and the activity
        // finishes itself.
        advance(4000);
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void replayWithoutVoiceWaitsForTheTextureBeforePlaying() {
        // Without a voice only one player is made. After 100 ms it is prepared but stays unstarted
        // until the texture arrives.
        View root = open(VIDEO, null);
        advance(100);
        assertEquals(1, players.size());
        assertEquals(PREPARED, players.get(0).getState());
        textureAvailable(root);
        assertEquals(STARTED, players.get(0).getState());
    }
}
