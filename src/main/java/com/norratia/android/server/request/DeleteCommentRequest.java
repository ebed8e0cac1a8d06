/*
 * Builds a signed DELETE with no body for one comment by id on the SDK host.
 */
package com.norratia.android.server.request;

import android.net.Uri;

import app.util.CommonUtils;

import java.net.URI;

import org.apache.http.client.methods.HttpDelete;

/**
 * Use this to delete one of the signed-in user's comments: DELETE /sdk/v1/comments/{id}.
 */
public final class DeleteCommentRequest extends HttpDelete {
    public DeleteCommentRequest(String commentID) {
        Uri.Builder builder;
        // The id becomes one encoded path segment after the comments segment.
        builder = ServerHosts.sdk().path("/sdk/v1/comments").appendPath(commentID);
        setURI(URI.create(builder.build().toString()));
        RequestHeaders.addDefaultHeaders(this);
        CommonUtils.signRequest(this);
    }
}
