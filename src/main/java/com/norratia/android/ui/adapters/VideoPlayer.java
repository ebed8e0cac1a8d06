/*
 * Keeps a state that mirrors the MediaPlayer's lifecycle and checks every call against it. The
 * screen drives setDataSource, prepareAsync, start, reset and release. The MediaPlayer's callbacks
 * come back through onPrepared, onCompletion, onSeekComplete, onBufferingUpdate and handleError,
 * and these advance the state. The playback controls read position, duration and buffering through
 * the MediaPlayerControl methods. The expected order is setDataSource, prepareAsync, then start
 * once onPrepared has moved the state to prepared. reset returns to idle for a new source; after
 * release, setDataSource throws and no other call reaches the MediaPlayer.
 */
package com.norratia.android.ui.adapters;

import android.media.MediaPlayer;

import com.norratia.android.Norratia.NorratiaLog;
import com.norratia.android.ui.views.MediaControllerView;

import java.io.IOException;

/**
 * Wraps the detail screen's MediaPlayer and tracks its state, so the screen and the playback
 * controls may call it at any time: a call the current state does not allow is skipped instead of
 * reaching the MediaPlayer. The screen forwards the player's callbacks to the on* methods and
 * handleError.
 */
public final class VideoPlayer implements MediaControllerView.MediaPlayerControl {
    /**
     * Each state is entered right after the matching MediaPlayer call returns or its callback
     * arrives.
     */
    private static enum State {
        IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, COMPLETED, ERROR, RELEASED;
    }

    private final MediaPlayer mediaPlayer;
    private State state = State.IDLE;
    /**
     * Last value from onBufferingUpdate; reset sets it back to 0 so a new source starts empty.
     */
    private int bufferPercentage = 0;
    // Target of a seek that has not completed yet, reported as the position until it lands; -1
    // when no seek is running.
    private int seekPosition = -1;

    public VideoPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    // The states with a prepared source, in which start, seekTo and the position calls are
    // allowed.
    private boolean isLoaded() {
        return state == State.PREPARED || state == State.STARTED || state == State.PAUSED
                || state == State.COMPLETED;
    }

    /**
     * Like the MediaPlayer, only an idle player takes a source; reset() brings it back to idle.
     * Otherwise IllegalStateException is thrown without touching the MediaPlayer.
     */
    public void setDataSource(String url) throws IOException {
        if (state != State.IDLE) {
            throw new IllegalStateException("setDataSource called in state " + state);
        }
        mediaPlayer.setDataSource(url);
        // Set only after the call returns, so an IOException from an unreadable url leaves the
        // player idle and a new source may be tried.
        state = State.INITIALIZED;
    }

    public void prepareAsync() {
        if (state == State.INITIALIZED) {
            mediaPlayer.prepareAsync();
            // onPrepared acts only in this state, so a prepared callback that arrives after a
            // reset is ignored.
            state = State.PREPARING;
        }
    }

    public void reset() {
        if (state != State.RELEASED) {
            // Allowed from every state except released, including error, so reset is the way back
            // from a failure to a new source.
            mediaPlayer.reset();
            state = State.IDLE;
            bufferPercentage = 0;
            // Drops a pending seek target so it cannot pin the position reported for the next
            // source.
            seekPosition = -1;
        }
    }

    public void release() {
        if (state != State.RELEASED) {
            mediaPlayer.release();
            state = State.RELEASED;
        }
    }

    @Override
    public void start() {
        if (isLoaded()) {
            mediaPlayer.start();
            // From completed the MediaPlayer plays again from the beginning; the state returns to
            // started so pause works again.
            state = State.STARTED;
        }
    }

    @Override
    public void pause() {
        if (state == State.STARTED) {
            mediaPlayer.pause();
            state = State.PAUSED;
        }
    }

    /** -1 while no source is prepared, as the duration is not known yet. */
    @Override
    public int getDuration() {
        return isLoaded() ? mediaPlayer.getDuration() : -1;
    }

    @Override
    public int getCurrentPosition() {
        // While a seek runs the target is reported, so a seek bar dragged to 30000 stays at 30000
        // until the MediaPlayer has landed there.
        if (seekPosition >= 0) {
            return seekPosition;
        }
        return isLoaded() ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public void seekTo(int pos) {
        if (isLoaded()) {
            mediaPlayer.seekTo(pos);
            // Recorded after the call; onSeekComplete clears it.
            seekPosition = pos;
        }
    }

    @Override
    public boolean isPlaying() {
        return state == State.STARTED;
    }

    @Override
    public int getBufferPercentage() {
        return bufferPercentage;
    }

    /**
     * Every source can be paused once it plays; only a failed or released player cannot. Whether
     * a pause does anything right now is up to pause().
     */
    @Override
    public boolean canPause() {
        return state != State.ERROR && state != State.RELEASED;
    }

    /**
     * Called from the screen's OnErrorListener, whose result it is. An error while a source is
     * loading or loaded puts the player in the error state, where only reset and release reach the
     * MediaPlayer, and returns false, so the MediaPlayer goes on to report completion and the screen
     * moves on as at the end of a video. With no source active (idle, already failed, released)
     * the error is stale: it is consumed and true is returned.
     */
    public boolean handleError(int what) {
        NorratiaLog.logError("Media player error " + what + " in state " + state + ".");
        if (state == State.IDLE || state == State.ERROR || state == State.RELEASED) {
            return true;
        }
        state = State.ERROR;
        return false;
    }

    public void onBufferingUpdate(int percent) {
        bufferPercentage = percent;
    }

    public void onCompletion() {
        // In the error state completion is not recorded, so the completion that follows a false
        // handleError leaves the player failed.
        if (state == State.STARTED || state == State.PAUSED) {
            state = State.COMPLETED;
        }
    }

    public void onSeekComplete() {
        seekPosition = -1;
    }

    public void onPrepared() {
        // A prepared callback outside the preparing state, for example after a reset, changes
        // nothing.
        if (state == State.PREPARING) {
            state = State.PREPARED;
        }
    }
}
