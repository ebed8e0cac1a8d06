/*
 * Same paging shape as the comment and user pages, holding VideoModel elements.
 */
package com.norratia.android.server.model.sdk;

import java.util.List;

/**
 * One page of videos; next_page is null on the last page, total counts all pages.
 */
public class VideoFeedModel {
    public List<VideoModel> video_list;
    public String next_page;
    public int total;
}
