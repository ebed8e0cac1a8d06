/*
 * Filled by Gson from the sign-in response; the field names must match the JSON keys exactly.
 */
package com.norratia.android.server.model.sdk;

/**
 * A sign-in result: the user, the token later requests send as "user-token", and whether videos
 * recorded before signing in wait to be claimed.
 */
public class AuthTokenModel {
    public UserModel user;
    public String auth_token;
    public boolean has_unclaimed_videos;
}
