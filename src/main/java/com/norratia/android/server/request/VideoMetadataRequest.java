/*
 * Builds a signed GET on the SDK host for the metadata one video holds under one key.
 */
package com.norratia.android.server.request;

import android.net.Uri;

import app.util.CommonUtils;

import java.net.URI;

import org.apache.http.client.methods.HttpGet;

/**
 * Use this to get a video's metadata under one key as filters: GET
 * /sdk/v1/videos/{id}/metadata/{key}, for example the key "tags".
 */
public final class VideoMetadataRequest extends HttpGet {
    public VideoMetadataRequest(String videoID, String key) {
        Uri.Builder builder;
        // The video id and the key are appended as separate encoded segments, so a key containing
        // a slash stays one segment.
        builder = ServerHosts.sdk().path("/sdk/v1/videos").appendPath(videoID).appendPath("metadata").appendPath(key);
        setURI(URI.create(builder.build().toString()));
        RequestHeaders.addDefaultHeaders(this);
        CommonUtils.signRequest(this);
    }
}
