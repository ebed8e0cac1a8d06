/*
 * Keeps one state for both MediaPlayers and forwards each allowed call to the video player and,
 * when there is one, the voice player. Preparation is counted per player: prepareAsync clears both
 * flags, and markPrepared sets the flag of the reporting player. The state becomes prepared once
 * the video and any voice track are done. Seeks are tracked the same way, with pendingSeeks
 * counting the seek-complete callbacks still due. The expected order is setDataSources,
 * prepareAsync, markPrepared from each player's prepared callback, then start. Nothing returns the
 * controller to idle, so a new source needs a new controller.
 */
package com.norratia.android.ui.components;

import android.media.MediaPlayer;

import com.norratia.android.Norratia.NorratiaLog;
import com.norratia.android.ui.views.MediaControllerView;

import java.io.IOException;

/**
 * Plays a replay video and its optional voice-over track as one: both players get their source,
 * prepare, seek, start, pause and stop together, and playback counts as prepared only once every
 * player present has reported prepared. A call the current state does not allow is skipped instead
 * of reaching the players. The screen forwards the players' callbacks to markPrepared and the
 * handle* methods.
 */
public final class PlaybackController implements MediaControllerView.MediaPlayerControl {
    /**
     * STOPPED is final in practice: isLoaded is false there and no call moves out of it, so
     * afterwards only release reaches the players.
     */
    private static enum State {
        IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, COMPLETED, ERROR,
        RELEASED;
    }

    private final MediaPlayer video;
    private final MediaPlayer voice;
    private State state = State.IDLE;
    /**
     * Cleared in prepareAsync and set in markPrepared, one for each player.
     */
    private boolean videoPrepared = false;
    private boolean voicePrepared = false;
    // Target of a seek that not every player has finished, reported as the position until then;
    // -1 when no seek is running.
    private int seekPosition = -1;
    /**
     * Seek-complete callbacks still expected for the current seek: 2 with a voice player, 1
     * without.
     */
    private int pendingSeeks = 0;

    /** voice is null when the replay has no voice-over track. */
    public PlaybackController(MediaPlayer video, MediaPlayer voice) {
        this.video = video;
        this.voice = voice;
    }

    // The states with prepared sources, in which start, seekTo, stop and the position calls are
    // allowed.
    private boolean isLoaded() {
        return state == State.PREPARED || state == State.STARTED || state == State.PAUSED
                || state == State.COMPLETED;
    }

    /**
     * Sets both sources on idle players (IllegalStateException otherwise). A missing source, the
     * video's or, with a voice player, the voice's, is reported like unreadable data.
     */
    public void setDataSources(String videoUri, String voiceUri) throws IOException {
        if (state != State.IDLE) {
            throw new IllegalStateException("setDataSources called in state " + state);
        }
        // Checked before either player is touched, so a missing source leaves both players and the
        // state idle.
        if (videoUri == null || (voice != null && voiceUri == null)) {
            throw new IOException("Missing media source.");
        }
        video.setDataSource(videoUri);
        if (voice != null) {
            voice.setDataSource(voiceUri);
        }
        state = State.INITIALIZED;
    }

    public void prepareAsync() {
        if (state == State.INITIALIZED) {
            videoPrepared = false;
            voicePrepared = false;
            video.prepareAsync();
            if (voice != null) {
                voice.prepareAsync();
            }
            state = State.PREPARING;
        }
    }

    /** Records that the given player reported prepared. */
    public void markPrepared(MediaPlayer mp) {
        if (state != State.PREPARING) {
            return;
        }
        // Players are matched by identity, so the callback must pass the same MediaPlayer instance
        // given to the constructor.
        if (mp == video) {
            videoPrepared = true;
        } else if (mp == voice) {
            voicePrepared = true;
        }
        // With a voice player, if the video reports first, only videoPrepared is true and the
        // state stays preparing. The voice's report then completes it. Without a voice player, the
        // video's report is enough.
        if (videoPrepared && (voice == null || voicePrepared)) {
            state = State.PREPARED;
        }
    }

    /** True once every player present is prepared (and until they stop, fail or are released). */
    public boolean isPrepared() {
        return isLoaded();
    }

    @Override
    public void start() {
        if (!isLoaded()) {
            return;
        }
        if (state == State.COMPLETED) {
            // A finished track would start again from the beginning and the other one where it
            // stopped, so both are sent back to the beginning.
            seekTo(0);
        }
        video.start();
        if (voice != null) {
            voice.start();
        }
        // Set after both players start, so isPlaying turns true only once both have been started.
        state = State.STARTED;
    }

    @Override
    public void pause() {
        if (state == State.STARTED) {
            video.pause();
            if (voice != null) {
                voice.pause();
            }
            state = State.PAUSED;
        }
    }

    public void stop() {
        if (isLoaded()) {
            // Also allowed from completed, so a finished replay can be stopped before release.
            video.stop();
            if (voice != null) {
                voice.stop();
            }
            state = State.STOPPED;
        }
    }

    public void release() {
        if (state != State.RELEASED) {
            video.release();
            if (voice != null) {
                voice.release();
            }
            state = State.RELEASED;
        }
    }

    @Override
    public void seekTo(int pos) {
        if (isLoaded()) {
            video.seekTo(pos);
            if (voice != null) {
                voice.seekTo(pos);
            }
            seekPosition = pos;
            // With a voice player, seekPosition stays set until both players have reported, and
            // the reported position does not jump between the two tracks' progress.
            pendingSeeks = (voice != null) ? 2 : 1;
        }
    }

    /** The video's position; the voice track follows it. */
    @Override
    public int getCurrentPosition() {
        if (seekPosition >= 0) {
            return seekPosition;
        }
        // Only the video is read; the voice player's own position is never consulted.
        return isLoaded() ? video.getCurrentPosition() : 0;
    }

    /** -1 while no source is prepared, as the duration is not known yet. */
    @Override
    public int getDuration() {
        return isLoaded() ? video.getDuration() : -1;
    }

    @Override
    public boolean isPlaying() {
        return state == State.STARTED;
    }

    /** A replay plays files on the device, which are fully available once prepared. */
    @Override
    public int getBufferPercentage() {
        // 0 before preparation; there are no buffering updates to track.
        return isLoaded() ? 100 : 0;
    }

    /**
     * Every replay can be paused once it plays; only failed or released players cannot. Whether a
     * pause does anything right now is up to pause().
     */
    @Override
    public boolean canPause() {
        return state != State.ERROR && state != State.RELEASED;
    }

    /**
     * Called from the screen's OnErrorListener, whose result it is. An error while the sources
     * are loading or loaded puts the controller in the error state, where only release reaches the
     * players, and returns false, so the failing player goes on to report completion and the
     * screen ends as at the end of the replay. With nothing active (idle, already failed,
     * released) the error is stale: it is consumed and true is returned.
     */
    public boolean handleError(int what) {
        NorratiaLog.logError("Replay player error " + what + " in state " + state + ".");
        if (state == State.IDLE || state == State.ERROR || state == State.RELEASED) {
            return true;
        }
        // The players are not touched here; the completion that follows still goes through
        // handleCompletion, which ignores the error state.
        state = State.ERROR;
        return false;
    }

    /** Whichever track ends first, the other is paused with it, so neither plays on alone. */
    public void handleCompletion() {
        if (state == State.STARTED || state == State.PAUSED) {
            video.pause();
            if (voice != null) {
                voice.pause();
            }
            // Completed still counts as loaded, so start can play again, and it seeks both tracks
            // to 0 first.
            state = State.COMPLETED;
        }
    }

    /** Each player reports its own seek; the seek is over once all of them have. */
    public void handleSeekComplete() {
        // Callbacks with nothing pending are ignored, so the count never drops below zero.
        // Example: seekTo(5000) with a voice player sets 2. The first callback leaves 1, and 5000
        // is still reported. The second leaves 0 and clears the target, so the video's own
        // position is read again.
        if (pendingSeeks > 0) {
            pendingSeeks--;
            if (pendingSeeks == 0) {
                seekPosition = -1;
            }
        }
    }
}
