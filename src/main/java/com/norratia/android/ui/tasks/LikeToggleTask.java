/*
 * Likes or unlikes one video in the background and reports success or failure to a listener. The
 * LikeAction fixed at construction chooses the call, and the video id is the first execute
 * argument. On failure the listener receives the task itself, and its getAction tells which change
 * failed.
 */
package com.norratia.android.ui.tasks;

import android.os.AsyncTask;

import com.norratia.android.server.fetch.GenericResponseLoader;
import com.norratia.android.server.fetch.UserFeedApi;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.StatusModel;

public final class LikeToggleTask extends AsyncTask<String, Void, GenericResponseModel<?>> {
    public static enum LikeAction {
        LIKE, UNLIKE;
    }

    private LikeToggleListener listener;
    private LikeAction action;

    public LikeToggleTask(LikeToggleListener listener, LikeAction action) {
        this.listener = listener;
        this.action = action;
    }

    @Override
    protected final GenericResponseModel<?> doInBackground(String... params) {
        GenericResponseModel<?> resp = null;
        // execute must be given at least one string, because running with no arguments throws
        // here.
        String videoId = params[0];
        // LIKE goes through UserFeedApi and UNLIKE through GenericResponseLoader. A null action
        // throws here on the background thread.
        switch (action) {
            case LIKE:
                resp = UserFeedApi.likeVideo(videoId);
                break;
            case UNLIKE:
                resp = GenericResponseLoader.unlikeVideo(videoId);
                break;
        }
        return resp;
    }

    @Override
    protected final void onPostExecute(GenericResponseModel<?> resp) {
        if (listener != null) {
            if (resp != null && resp.status != null
                    && resp.status.equals(StatusModel.ERROR_CODE_OK)) {
                listener.onLikeSucceeded();
            } else if (resp != null) {
                // A non-OK status and a null response both call onLikeFailed with this task.
                listener.onLikeFailed(this);
            } else {
                listener.onLikeFailed(this);
            }
        }
    }

    public final LikeAction getAction() {
        return action;
    }

    public static interface LikeToggleListener {
        public void onLikeSucceeded();

        public void onLikeFailed(LikeToggleTask task);
    }
}
