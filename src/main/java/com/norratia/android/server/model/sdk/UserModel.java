/*
 * followers_count and is_user_following hold as of this response; FeedApi.followUser returns fresh
 * values.
 */
package com.norratia.android.server.model.sdk;

/**
 * A user profile. profile_color is "#rrggbb"; is_user_following tells whether the signed-in user
 * follows this one.
 */
public class UserModel {
    public String id;
    public String username;
    public String profile_color;
    public int followers_count;
    public boolean is_user_following;
}
