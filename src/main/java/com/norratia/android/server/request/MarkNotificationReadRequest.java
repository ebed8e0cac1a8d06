/*
 * Builds a signed PUT with no body to one notification's read path on the SDK host.
 */
package com.norratia.android.server.request;

import android.net.Uri;

import app.util.CommonUtils;

import java.net.URI;

import org.apache.http.client.methods.HttpPut;

/**
 * Use this to mark a notification read: PUT /sdk/v1/notifications/{id}/read.
 */
public final class MarkNotificationReadRequest extends HttpPut {
    public MarkNotificationReadRequest(String notificationID) {
        Uri.Builder builder;
        // The notification id is encoded as a single segment between the notifications and read
        // segments.
        builder = ServerHosts.sdk().path("/sdk/v1/notifications").appendPath(notificationID).appendPath("read");
        setURI(URI.create(builder.build().toString()));
        RequestHeaders.addDefaultHeaders(this);
        CommonUtils.signRequest(this);
    }
}
