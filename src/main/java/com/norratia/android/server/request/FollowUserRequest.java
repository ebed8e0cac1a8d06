/*
 * Builds a signed request with no body to one user's follow path, whose HTTP method is chosen at
 * construction: POST to follow, DELETE to unfollow.
 */
package com.norratia.android.server.request;

import android.net.Uri;

import app.util.CommonUtils;

import java.net.URI;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * Use this to follow (POST) or unfollow (DELETE) a user as the signed-in user:
 * /sdk/v1/users/{id}/follow. The server answers the followed user's updated UserModel.
 */
public final class FollowUserRequest extends HttpRequestBase {
    /**
     * HttpRequestBase leaves the method abstract, so the chosen verb is held here and returned by
     * getMethod.
     */
    private final String method;

    public FollowUserRequest(String userID, boolean follow) {
        method = follow ? "POST" : "DELETE";
        Uri.Builder builder;
        // The user id is encoded as one segment between the users and follow segments.
        builder = ServerHosts.sdk().path("/sdk/v1/users").appendPath(userID).appendPath("follow");
        setURI(URI.create(builder.build().toString()));
        RequestHeaders.addDefaultHeaders(this);
        CommonUtils.signRequest(this);
    }

    @Override
    public String getMethod() {
        return method;
    }
}
