/*
 * Builds a POST that carries an analytics JSON body to the data host's analytics path, with a
 * content-type header as its only header.
 */
package com.norratia.android.server.request;

import android.net.Uri;

import java.net.URI;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

/**
 * Uploads the analytics counters to the data server: POST /v1/analytics/ with the given JSON as
 * the body. Like the codec reports, it targets the data host and is neither given the default
 * headers nor signed.
 */
public final class AnalyticsPostRequest extends HttpPost {
    public AnalyticsPostRequest(String json) {
        Uri.Builder builder;
        // The data builder starts with only scheme and host set, so this path is the whole path.
        builder = ServerHosts.data().path("/v1/analytics/");
        setURI(URI.create(builder.build().toString()));
        addHeader("Content-Type", "application/json");
        // The JSON text is sent as UTF-8 bytes.
        setEntity(new StringEntity(json, "utf-8"));
    }
}
