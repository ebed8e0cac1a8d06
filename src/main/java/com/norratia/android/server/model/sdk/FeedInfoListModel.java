/*
 * Wrapper that Gson fills from the feed-list response of FeedApi.fetchFeeds.
 */
package com.norratia.android.server.model.sdk;

import java.util.List;

/**
 * The feeds the server offers, in tab order.
 */
public class FeedInfoListModel {
    public List<FeedInfoModel> feed_info_list;
}
