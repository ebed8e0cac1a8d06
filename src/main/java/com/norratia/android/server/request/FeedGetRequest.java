/*
 * Builds signed GET requests on the SDK host: no arguments gives recommended users, a feed id with
 * an optional page gives a feed, and one id gives a notification. Each constructor adds the
 * default headers, then signs.
 */
package com.norratia.android.server.request;

import android.net.Uri;

import app.util.CommonUtils;

import java.net.URI;

import org.apache.http.client.methods.HttpGet;

public class FeedGetRequest extends HttpGet {
    public FeedGetRequest() {
        Uri.Builder builder;
        builder = ServerHosts.sdk().path("/sdk/v1/users/recommended");
        setURI(URI.create(builder.build().toString()));
        RequestHeaders.addDefaultHeaders(this);
        CommonUtils.signRequest(this);
    }

    public FeedGetRequest(String feedID, String page) {
        Uri.Builder builder;
        // appendEncodedPath inserts feedID unescaped, so any slashes in it add path segments,
        // unlike the appendPath used for notification ids.
        builder = ServerHosts.sdk().path("/sdk/v1/feeds/").appendEncodedPath(feedID);
        // Example: page "2" gives /sdk/v1/feeds/<feedID>?page=2; null omits the parameter.
        if (page != null)
            builder.appendQueryParameter("page", page);
        setURI(URI.create(builder.build().toString()));
        RequestHeaders.addDefaultHeaders(this);
        CommonUtils.signRequest(this);
    }

    public FeedGetRequest(String id) {
        Uri.Builder builder;
        builder = ServerHosts.sdk().path("/sdk/v1/notifications/").appendPath(id);
        setURI(URI.create(builder.build().toString()));
        RequestHeaders.addDefaultHeaders(this);
        CommonUtils.signRequest(this);
    }
}
