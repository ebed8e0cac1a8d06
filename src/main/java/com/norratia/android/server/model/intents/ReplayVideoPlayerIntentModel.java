/*
 * Plain holder of two URI strings, with no validation or parsing.
 */
package com.norratia.android.server.model.intents;

/**
 * What the replay screen plays: a video and an optional voice-over track played with it.
 */
public class ReplayVideoPlayerIntentModel {
    public String video_uri;
    public String voice_uri;
}
