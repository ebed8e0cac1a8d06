/*
 * Builds a signed GET for one user by id on the SDK host.
 */
package com.norratia.android.server.request;

import android.net.Uri;

import app.util.CommonUtils;

import java.net.URI;

import org.apache.http.client.methods.HttpGet;

/**
 * Use this to get a user: GET /sdk/v1/users/{id}.
 */
public final class UserGetRequest extends HttpGet {
    public UserGetRequest(String userID) {
        Uri.Builder builder;
        // The id is appended as one encoded path segment.
        builder = ServerHosts.sdk().path("/sdk/v1/users").appendPath(userID);
        setURI(URI.create(builder.build().toString()));
        RequestHeaders.addDefaultHeaders(this);
        CommonUtils.signRequest(this);
    }
}
