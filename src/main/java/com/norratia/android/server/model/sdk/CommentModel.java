/*
 * Plain Gson model whose fields mirror the JSON keys of a comment.
 */
package com.norratia.android.server.model.sdk;

/**
 * A comment on a video and its author.
 */
public class CommentModel {
    public String id;
    public String text;
    public UserModel user;
}
