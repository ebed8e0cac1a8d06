/*
 * Pass next_page back to CommentApi.fetchComments as the page token to load the following page.
 */
package com.norratia.android.server.model.sdk;

import java.util.List;

/**
 * One page of a video's comments. next_page is null on the last page; total counts all pages.
 */
public class CommentFeedModel {
    public List<CommentModel> comment_list;
    public String next_page;
    public int total;
}
