/*
 * Builds a signed GET on the SDK host for one page of a video's comments.
 */
package com.norratia.android.server.request;

import android.net.Uri;

import app.util.CommonUtils;

import java.net.URI;

import org.apache.http.client.methods.HttpGet;

/**
 * Use this to get a page of a video's comments: GET /sdk/v1/videos/{id}/comments. A null page
 * gets the first page.
 */
public final class CommentListRequest extends HttpGet {
    public CommentListRequest(String videoID, String page) {
        Uri.Builder builder;
        // appendPath encodes the video id as one path segment, so a slash in it cannot add
        // segments.
        builder = ServerHosts.sdk().path("/sdk/v1/videos").appendPath(videoID).appendPath("comments");
        if (page != null)
            builder.appendQueryParameter("page", page);
        setURI(URI.create(builder.build().toString()));
        // The URI is final before headers and signing are applied.
        RequestHeaders.addDefaultHeaders(this);
        CommonUtils.signRequest(this);
    }
}
