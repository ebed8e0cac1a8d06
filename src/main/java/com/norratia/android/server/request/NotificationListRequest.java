/*
 * Builds a signed GET on the SDK host for a page of the user's notifications, adding a page query
 * parameter only when one is given.
 */
package com.norratia.android.server.request;

import android.net.Uri;

import app.util.CommonUtils;

import java.net.URI;

import org.apache.http.client.methods.HttpGet;

/**
 * Use this to get a page of the signed-in user's notifications: GET /sdk/v1/notifications. A null
 * page gets the first page.
 */
public final class NotificationListRequest extends HttpGet {
    public NotificationListRequest(String page) {
        Uri.Builder builder;
        builder = ServerHosts.sdk().path("/sdk/v1/notifications");
        if (page != null)
            builder.appendQueryParameter("page", page);
        // The URI is fixed here, with or without the page query, before headers and signing are
        // added.
        setURI(URI.create(builder.build().toString()));
        RequestHeaders.addDefaultHeaders(this);
        CommonUtils.signRequest(this);
    }
}
