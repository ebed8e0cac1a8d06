/*
 * Builds signed GET requests on the SDK host, with the constructor picked by argument count: one
 * id, none, or a user id plus page. Each sets the URI, adds the default headers and signs last.
 */
package com.norratia.android.server.request;

import android.net.Uri;

import app.util.CommonUtils;

import java.net.URI;

import org.apache.http.client.methods.HttpGet;

/**
 * Use this to get a video, the notification badge count or a user's followers.
 */
public final class UserVideoGetRequest extends HttpGet {
    public UserVideoGetRequest(String videoID) {
        Uri.Builder builder;
        // appendPath percent-encodes videoID, so it always forms a single path segment.
        builder = ServerHosts.sdk().path("/sdk/v1/videos").appendPath(videoID);
        setURI(URI.create(builder.build().toString()));
        RequestHeaders.addDefaultHeaders(this);
        CommonUtils.signRequest(this);
    }

    public UserVideoGetRequest() {
        Uri.Builder builder;
        builder = ServerHosts.sdk().path("/sdk/v1/notifications/getbadgecount");
        setURI(URI.create(builder.build().toString()));
        RequestHeaders.addDefaultHeaders(this);
        CommonUtils.signRequest(this);
    }

    public UserVideoGetRequest(String userID, String page) {
        Uri.Builder builder;
        builder = ServerHosts.sdk().path("/sdk/v1/users").appendPath(userID)
                .appendPath("followers");
        // Example: userID "u1" and page "3" give /sdk/v1/users/u1/followers?page=3; a null page
        // drops the query.
        if (page != null)
            builder.appendQueryParameter("page", page);
        setURI(URI.create(builder.build().toString()));
        RequestHeaders.addDefaultHeaders(this);
        CommonUtils.signRequest(this);
    }
}
