/*
 * Built like the other SDK requests: the constructor sets the URI, adds the default headers, then
 * signs.
 */
package com.norratia.android.server.http.request;

import android.net.Uri;

import com.norratia.android.server.request.RequestHeaders;
import com.norratia.android.server.request.ServerHosts;

import app.util.CommonUtils;

import java.net.URI;

import org.apache.http.client.methods.HttpDelete;

/**
 * Use this to take back the signed-in user's like of a video: DELETE /sdk/v1/videos/{id}/like.
 */
public final class UnlikeVideoRequest extends HttpDelete {
    public UnlikeVideoRequest(String videoID) {
        Uri.Builder builder;
        // appendPath encodes the id, so an id such as "a/b" stays one segment, a%2Fb.
        builder = ServerHosts.sdk().path("/sdk/v1/videos").appendPath(videoID).appendPath("like");
        setURI(URI.create(builder.build().toString()));
        RequestHeaders.addDefaultHeaders(this);
        CommonUtils.signRequest(this);
    }
}
