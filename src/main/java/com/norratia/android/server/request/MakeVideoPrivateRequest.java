/*
 * Builds a signed PUT with no body to a video's private path on the SDK host; the path alone
 * carries the change.
 */
package com.norratia.android.server.request;

import android.net.Uri;

import app.util.CommonUtils;

import java.net.URI;

import org.apache.http.client.methods.HttpPut;

/**
 * Use this to make a video private: PUT /sdk/v1/videos/{id}/private. Only its owner may.
 */
public final class MakeVideoPrivateRequest extends HttpPut {
    public MakeVideoPrivateRequest(String videoID) {
        Uri.Builder builder;
        // The id becomes one encoded segment, followed by the fixed private segment.
        builder = ServerHosts.sdk().path("/sdk/v1/videos").appendPath(videoID).appendPath("private");
        setURI(URI.create(builder.build().toString()));
        RequestHeaders.addDefaultHeaders(this);
        CommonUtils.signRequest(this);
    }
}
