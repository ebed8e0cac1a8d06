/*
 * The constructor builds the request in a fixed order: URI first, then default headers, then the
 * signature, so signing runs on the fully built request.
 */
package com.norratia.android.server.http.request;

import android.net.Uri;

import com.norratia.android.server.request.RequestHeaders;
import com.norratia.android.server.request.ServerHosts;

import app.util.CommonUtils;

import java.net.URI;

import org.apache.http.client.methods.HttpPost;

/**
 * Use this to post, with an empty body, to an SDK host path such as
 * "/sdk/v1/notifications/clearbadges". The path is used as given, so it must already be encoded.
 */
public final class GenericPostRequest extends HttpPost {
    public GenericPostRequest(String path) {
        Uri.Builder builder;
        // encodedPath keeps percent escapes as written, while path would encode them again.
        builder = ServerHosts.sdk().encodedPath(path);
        setURI(URI.create(builder.build().toString()));
        RequestHeaders.addDefaultHeaders(this);
        CommonUtils.signRequest(this);
    }
}
