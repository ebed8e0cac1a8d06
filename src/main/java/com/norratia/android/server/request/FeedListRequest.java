/*
 * Builds a signed GET for the feed list on the SDK host; it takes no arguments, so every instance
 * asks for the same URI.
 */
package com.norratia.android.server.request;

import android.net.Uri;

import app.util.CommonUtils;

import java.net.URI;

import org.apache.http.client.methods.HttpGet;

/**
 * Use this to get the list of feeds: GET /sdk/v1/feeds.
 */
public final class FeedListRequest extends HttpGet {
    public FeedListRequest() {
        Uri.Builder builder;
        builder = ServerHosts.sdk().path("/sdk/v1/feeds");
        setURI(URI.create(builder.build().toString()));
        // Default headers go on before signing, the order every SDK request here keeps.
        RequestHeaders.addDefaultHeaders(this);
        CommonUtils.signRequest(this);
    }
}
