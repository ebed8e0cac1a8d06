/*
 * Builds a signed POST that adds a comment to a video. The text is wrapped in a request model,
 * turned into JSON by Gson and sent as a UTF-8 body to the video's comments path.
 */
package com.norratia.android.server.request;

import android.net.Uri;

import com.google.gson.Gson;
import com.norratia.android.server.model.sdk.PostCommentRequestEntityModel;

import app.util.CommonUtils;

import java.net.URI;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;

/**
 * Use this to post a comment on a video as the signed-in user: POST /sdk/v1/videos/{id}/comments
 * with {"text": ...}. The server answers the new CommentModel.
 */
public final class PostCommentRequest extends HttpPost {
    public PostCommentRequest(String videoID, String text) {
        Uri.Builder builder;
        // This is the same path the comment list reads; only the method and the body differ.
        builder = ServerHosts.sdk().path("/sdk/v1/videos").appendPath(videoID).appendPath("comments");
        setURI(URI.create(builder.build().toString()));
        String json = new Gson().toJson(new PostCommentRequestEntityModel(text));
        setEntity(new StringEntity(json, HTTP.UTF_8));
        RequestHeaders.addDefaultHeaders(this);
        // The content type goes on after the default headers and before signing, the same order
        // the sign-in request uses.
        addHeader("content-type", "application/json");
        CommonUtils.signRequest(this);
    }
}
