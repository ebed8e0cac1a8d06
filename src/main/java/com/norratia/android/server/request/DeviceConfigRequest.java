/*
 * Builds a signed GET asking the SDK host for a configuration keyed by board and device names.
 */
package com.norratia.android.server.request;

import android.net.Uri;

import app.util.CommonUtils;

import java.net.URI;

import org.apache.http.client.methods.HttpGet;

/**
 * Use this to get the server's recording configuration for a board and device: GET
 * /sdk/v1/devices/config?board=..&device=..
 */
public final class DeviceConfigRequest extends HttpGet {
    public DeviceConfigRequest(String board, String device) {
        Uri.Builder builder;
        // The builder percent-encodes both names, so spaces or symbols in a device name stay
        // within their own parameter.
        builder = ServerHosts.sdk().path("/sdk/v1/devices/config").appendQueryParameter("board", board)
                .appendQueryParameter("device", device);
        setURI(URI.create(builder.build().toString()));
        RequestHeaders.addDefaultHeaders(this);
        CommonUtils.signRequest(this);
    }
}
