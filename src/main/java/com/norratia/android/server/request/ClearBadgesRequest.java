package com.norratia.android.server.request;

import android.net.Uri;

import app.util.CommonUtils;

import java.net.URI;

import org.apache.http.client.methods.HttpPost;

/**
 * Use this to clear the signed-in user's notification badge count: POST
 * /sdk/v1/notifications/clearbadges.
 */
public final class ClearBadgesRequest extends HttpPost {
    public ClearBadgesRequest() {
        Uri.Builder builder;
        builder = ServerHosts.sdk().path("/sdk/v1/notifications/clearbadges");
        setURI(URI.create(builder.build().toString()));
        RequestHeaders.addDefaultHeaders(this);
        CommonUtils.signRequest(this);
    }
}
