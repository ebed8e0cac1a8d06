/*
 * Builds a signed PUT with no body to a video's public path on the SDK host; the path alone
 * carries the change.
 */
package com.norratia.android.server.request;

import android.net.Uri;

import app.util.CommonUtils;

import java.net.URI;

import org.apache.http.client.methods.HttpPut;

/**
 * Use this to make a video public: PUT /sdk/v1/videos/{id}/public. Only its owner may.
 */
public final class MakeVideoPublicRequest extends HttpPut {
    public MakeVideoPublicRequest(String videoID) {
        Uri.Builder builder;
        // The id becomes one encoded segment, followed by the fixed public segment.
        builder = ServerHosts.sdk().path("/sdk/v1/videos").appendPath(videoID).appendPath("public");
        setURI(URI.create(builder.build().toString()));
        RequestHeaders.addDefaultHeaders(this);
        CommonUtils.signRequest(this);
    }
}
