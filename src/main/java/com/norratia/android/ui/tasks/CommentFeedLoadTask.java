/*
 * Loads one page of comments for a video through CommentApi and appends them to a list the caller
 * owns. The caller's list reference is kept, and comments are added to it on the UI thread in
 * onPostExecute. onCommentsLoaded then passes the next-page token and the total, and the token can
 * be given as pageToken to a new task.
 */
package com.norratia.android.ui.tasks;

import android.os.AsyncTask;

import com.norratia.android.server.fetch.CommentApi;
import com.norratia.android.server.model.sdk.CommentFeedModel;
import com.norratia.android.server.model.sdk.CommentModel;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.StatusModel;

import java.util.List;

public final class CommentFeedLoadTask extends
        AsyncTask<Void, Void, GenericResponseModel<CommentFeedModel>> {
    private String videoId;
    /**
     * The null initializer is always replaced by the constructor argument.
     */
    private String pageToken = null;

    /**
     * Shared with the caller, not copied. It must be non-null and mutable, since each loaded
     * comment is added to it.
     */
    private List<CommentModel> comments;

    private CommentFeedListener listener;

    public CommentFeedLoadTask(List<CommentModel> comments, CommentFeedListener listener,
            String videoId, String pageToken) {
        this.comments = comments;
        this.listener = listener;
        this.videoId = videoId;
        this.pageToken = pageToken;
    }

    @Override
    protected final GenericResponseModel<CommentFeedModel> doInBackground(Void... params) {
        return CommentApi.fetchComments(videoId, pageToken);
    }

    @Override
    protected final void onPostExecute(GenericResponseModel<CommentFeedModel> resp) {
        // Success needs a non-null response, status and payload, with status equal to
        // ERROR_CODE_OK. Every other case calls onLoadFailed without touching the list.
        if (resp != null && resp.status != null && resp.response != null
                && resp.status.equals(StatusModel.ERROR_CODE_OK)) {
            String nextPage = resp.response.next_page;
            int total = resp.response.total;
            // A missing comment_list still counts as success: nothing is appended, but the
            // listener still gets the page token and total.
            if (resp.response.comment_list != null) {
                for (CommentModel comment : resp.response.comment_list) {
                    comments.add(comment);
                }
            }
            if (listener != null) {
                listener.onCommentsLoaded(nextPage, total);
            }
        } else if (resp != null && resp.status != null) {
            if (listener != null) {
                listener.onLoadFailed();
            }
        } else {
            if (listener != null) {
                listener.onLoadFailed();
            }
        }
    }

    public static interface CommentFeedListener {
        public void onCommentsLoaded(String nextPage, int total);

        public void onLoadFailed();
    }
}
