/*
 * Fetches one video by id through VideoResponseLoader and passes the task together with either the
 * VideoModel or the failure status to a listener.
 */
package com.norratia.android.ui.tasks;

import android.os.AsyncTask;

import com.norratia.android.server.fetch.VideoResponseLoader;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.VideoModel;

public final class VideoFetchTask extends
        AsyncTask<Void, Void, GenericResponseModel<VideoModel>> {
    private String videoId;
    /**
     * onPostExecute calls this listener without a null check, so it must be non-null when the task
     * finishes.
     */
    private VideoFetchListener listener;

    public VideoFetchTask(String videoId, VideoFetchListener listener) {
        this.videoId = videoId;
        this.listener = listener;
    }

    @Override
    protected final GenericResponseModel<VideoModel> doInBackground(Void... params) {
        return VideoResponseLoader.fetch(videoId);
    }

    @Override
    protected final void onPostExecute(GenericResponseModel<VideoModel> result) {
        if (result != null && result.status != null && result.response != null
                && result.status.equals(StatusModel.ERROR_CODE_OK)) {
            listener.onVideoComplete(this, result.response);
        } else if (result != null) {
            listener.onVideoError(this, result.status);
        } else {
            listener.onVideoError(this, null);
        }
    }

    public static interface VideoFetchListener {
        public void onVideoComplete(VideoFetchTask task, VideoModel video);

        public void onVideoError(VideoFetchTask task, StatusModel status);
    }
}
