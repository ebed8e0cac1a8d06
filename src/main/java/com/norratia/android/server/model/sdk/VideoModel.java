/*
 * upload_time is a long because epoch milliseconds exceed the int range; is_user_liking holds for
 * the signed-in user.
 */
package com.norratia.android.server.model.sdk;

/**
 * One video of a feed, a search result or a notification. upload_time is in epoch milliseconds.
 */
public class VideoModel {
    public String video_id;
    public String title;
    public String description;
    public String mp4_video_url;
    public long upload_time;
    public UserModel user;
    public int view_count;
    public int comment_count;
    public boolean is_user_liking;
}
