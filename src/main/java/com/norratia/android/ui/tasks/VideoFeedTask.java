/*
 * Loads a page of videos off the UI thread and, on the UI thread, appends them to the caller's
 * list. A user feed comes from UserFeedApi.fetchUserVideos; a game feed comes from
 * AvcConfigRecord.fetchVideoFeed with a feed id. The listener gets the task itself together with
 * the next page token and total, or with the failure status. Success needs a status equal to
 * ERROR_CODE_OK and a non-null response. Which constructor arguments matter depends on feedType:
 * userId for USER, and for GAME the category, plus feedInfo for a custom feed.
 */
package com.norratia.android.ui.tasks;

import android.os.AsyncTask;

import com.norratia.android.server.api.request.FeedCategory;
import com.norratia.android.server.fetch.AvcConfigRecord;
import com.norratia.android.server.fetch.UserFeedApi;
import com.norratia.android.server.model.sdk.FeedInfoModel;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.VideoFeedModel;
import com.norratia.android.server.model.sdk.VideoModel;

import java.util.List;

/**
 * Fetches one page of a video feed and appends it to the caller's list, which is changed in place
 * on the UI thread. A game feed is chosen by its category: a custom feed by its FeedInfoModel id,
 * trending and recent by their fixed ids. A user feed holds the videos of the given user. Each
 * callback gets the task, so a caller can ignore results of a task it has replaced.
 */
public final class VideoFeedTask extends AsyncTask<Void, Void, GenericResponseModel<VideoFeedModel>> {
    public static enum FeedType {
        GAME, USER;
    }

    private List<VideoModel> videos;
    private VideoFeedCallback listener;
    private FeedType feedType;
    private String userId;
    private FeedCategory category;
    private FeedInfoModel feedInfo;
    private String pageToken;

    public VideoFeedTask(List<VideoModel> videos, VideoFeedCallback listener, FeedType feedType,
            String userId, FeedCategory category, FeedInfoModel feedInfo, String pageToken) {
        this.videos = videos;
        this.listener = listener;
        this.feedType = feedType;
        this.userId = userId;
        this.category = category;
        this.feedInfo = feedInfo;
        this.pageToken = pageToken;
    }

    @Override
    protected final GenericResponseModel<VideoFeedModel> doInBackground(Void... params) {
        // A USER feed with a null userId is not fetched as a user feed; it falls through to the
        // category lookup below.
        if (feedType == FeedType.USER && userId != null) {
            return UserFeedApi.fetchUserVideos(userId, pageToken);
        }
        String feedId;
        // category must be non-null whenever this switch is reached, since a switch on a null enum
        // throws NullPointerException.
        switch (category) {
            case TRENDING:
                feedId = "trending";
                break;
            case RECENT:
                feedId = "recent";
                break;
            default:
                // CUSTOM: without feed info the page fails like any other.
                if (feedInfo == null) {
                    // A null result reaches the last branch of onPostExecute, so the listener gets
                    // onVideoPageFailed with a null status.
                    return null;
                }
                feedId = feedInfo.id;
                break;
        }
        return AvcConfigRecord.fetchVideoFeed(feedId, pageToken);
    }

    @Override
    protected final void onPostExecute(GenericResponseModel<VideoFeedModel> resp) {
        if (resp != null && resp.status != null && resp.response != null
                && resp.status.equals(StatusModel.ERROR_CODE_OK)) {
            if (resp.response.video_list != null) {
                // Appended before the listener runs, and even with no listener.
                videos.addAll(resp.response.video_list);
            }
            if (listener != null) {
                // Passing this lets a caller that has started a newer task compare the two and
                // drop this page.
                listener.onVideoPageLoaded(this, resp.response.next_page, resp.response.total);
            }
        } else if (resp != null && resp.status != null) {
            if (listener != null) {
                listener.onVideoPageFailed(this, resp.status);
            }
        } else {
            if (listener != null) {
                listener.onVideoPageFailed(this, null);
            }
        }
    }

    public static interface VideoFeedCallback {
        public void onVideoPageLoaded(VideoFeedTask task, String nextPage, int total);

        public void onVideoPageFailed(VideoFeedTask task, StatusModel status);
    }
}
