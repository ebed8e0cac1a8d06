/*
 * Builds a signed PUT to /sdk/v1/videos/{videoID}/views on the SDK host, with videoID
 * percent-encoded as one path segment; default headers are added and no body is set.
 */
package com.norratia.android.server.request;

import android.net.Uri;

import app.util.CommonUtils;

import java.net.URI;

import org.apache.http.client.methods.HttpPut;

/**
 * Use this to record a view of a video.
 */
public final class RecordVideoViewPut extends HttpPut {
    public RecordVideoViewPut(String videoID) {
        Uri.Builder builder;
        builder = ServerHosts.sdk().path("/sdk/v1/videos").appendPath(videoID)
                .appendPath("views");
        setURI(URI.create(builder.build().toString()));
        RequestHeaders.addDefaultHeaders(this);
        CommonUtils.signRequest(this);
    }
}
