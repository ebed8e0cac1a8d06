/*
 * Fetches the list of feeds through FeedApi in the background and passes either the feed_info_list
 * or the failure status to a listener. clearListener can detach the listener before the task
 * finishes, and every callback checks for null first.
 */
package com.norratia.android.ui.tasks;

import android.os.AsyncTask;

import com.norratia.android.server.fetch.FeedApi;
import com.norratia.android.server.model.sdk.FeedInfoListModel;
import com.norratia.android.server.model.sdk.FeedInfoModel;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.StatusModel;

import java.util.List;

public final class FeedInfoLoadTask extends
        AsyncTask<Void, Void, GenericResponseModel<FeedInfoListModel>> {
    private FeedInfoListener listener;

    public FeedInfoLoadTask(FeedInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected final GenericResponseModel<FeedInfoListModel> doInBackground(Void... params) {
        return FeedApi.fetchFeeds();
    }

    @Override
    protected final void onPostExecute(GenericResponseModel<FeedInfoListModel> resp) {
        // Success needs a non-null response, status and payload, with status equal to
        // ERROR_CODE_OK.
        if (resp != null && resp.status != null && resp.response != null
                && resp.status.equals(StatusModel.ERROR_CODE_OK)) {
            if (listener != null) {
                // The list is passed through as received, without a null check.
                listener.onFeedsLoaded(resp.response.feed_info_list);
            }
        } else if (resp != null && resp.status != null) {
            if (listener != null) {
                listener.onFeedsFailed(resp.status);
            }
        } else {
            if (listener != null) {
                listener.onFeedsFailed(null);
            }
        }
    }

    /**
     * After this, onPostExecute makes no callback, even if the request has already completed.
     */
    public final void clearListener() {
        listener = null;
    }

    public static interface FeedInfoListener {
        public void onFeedsLoaded(List<FeedInfoModel> feeds);

        public void onFeedsFailed(StatusModel status);
    }
}
