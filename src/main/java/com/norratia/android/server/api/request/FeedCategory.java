/*
 * The constants carry no data; CUSTOM needs a feed id that the caller supplies separately.
 */
package com.norratia.android.server.api.request;

/**
 * Which game feed a video list shows: CUSTOM is the feed named by its FeedInfoModel id, TRENDING
 * and RECENT are the server's fixed feeds.
 */
public enum FeedCategory {
    CUSTOM, TRENDING, RECENT
}
