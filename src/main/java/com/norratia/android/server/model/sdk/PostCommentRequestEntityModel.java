/*
 * Single-field body; the video id travels in the path, not here.
 */
package com.norratia.android.server.model.sdk;

/**
 * Body of POST /sdk/v1/videos/{id}/comments.
 */
public class PostCommentRequestEntityModel {
    public String text;

    public PostCommentRequestEntityModel(String text) {
        this.text = text;
    }
}
