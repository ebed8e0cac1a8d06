/*
 * Plain Gson model nesting a page of users and a page of videos under one notification id.
 */
package com.norratia.android.server.model.sdk;

/**
 * The detail behind a notification: the users or the videos it names. next_page pages through
 * user_list.
 */
public class NotificationDetailModel {
    public String id;
    public String header_text;
    public String next_page;
    public UserFeedModel user_list;
    public VideoFeedModel video_list;
}
