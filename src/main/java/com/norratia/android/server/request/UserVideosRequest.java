/*
 * Builds a signed GET on the SDK host for a page of one user's videos.
 */
package com.norratia.android.server.request;

import android.net.Uri;

import app.util.CommonUtils;

import java.net.URI;

import org.apache.http.client.methods.HttpGet;

/**
 * Use this to get a page of a user's videos: GET /sdk/v1/users/{id}/videos. A null page gets the
 * first page.
 */
public final class UserVideosRequest extends HttpGet {
    public UserVideosRequest(String userID, String page) {
        Uri.Builder builder;
        // The user id sits between the users and videos segments as one encoded segment.
        builder = ServerHosts.sdk().path("/sdk/v1/users").appendPath(userID).appendPath("videos");
        if (page != null)
            builder.appendQueryParameter("page", page);
        // Any page query is already on the builder when the URI is built.
        setURI(URI.create(builder.build().toString()));
        RequestHeaders.addDefaultHeaders(this);
        CommonUtils.signRequest(this);
    }
}
