/*
 * Builds a signed POST with no body to a video's like path on the SDK host.
 */
package com.norratia.android.server.request;

import android.net.Uri;

import app.util.CommonUtils;

import java.net.URI;

import org.apache.http.client.methods.HttpPost;

/**
 * Use this to like a video as the signed-in user: POST /sdk/v1/videos/{id}/like.
 */
public final class LikeVideoRequest extends HttpPost {
    public LikeVideoRequest(String videoID) {
        Uri.Builder builder;
        // The video id is encoded as a single path segment ahead of the fixed like segment.
        builder = ServerHosts.sdk().path("/sdk/v1/videos").appendPath(videoID).appendPath("like");
        setURI(URI.create(builder.build().toString()));
        RequestHeaders.addDefaultHeaders(this);
        CommonUtils.signRequest(this);
    }
}
