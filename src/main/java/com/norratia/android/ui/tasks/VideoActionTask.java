/*
 * Makes one video private or public in the background and tells a listener whether it worked. The
 * VideoVisibility given at construction picks the loader: PRIVATE uses ObjectResponseLoader and
 * PUBLIC uses ListResponseLoader, both with the video's video_id. Both callbacks receive the task,
 * and on success also the same VideoModel that was passed in.
 */
package com.norratia.android.ui.tasks;

import android.os.AsyncTask;

import com.norratia.android.server.fetch.ListResponseLoader;
import com.norratia.android.server.fetch.ObjectResponseLoader;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.VideoModel;

public final class VideoActionTask extends AsyncTask<Void, Void, GenericResponseModel<?>> {
    public static enum VideoVisibility {
        PRIVATE, PUBLIC
    };

    private VideoActionListener listener;
    /**
     * Public and not final, so it can be read from the task a callback receives. Changing it
     * before execute changes which request is sent.
     */
    public VideoVisibility action;
    private VideoModel video;

    public VideoActionTask(VideoActionListener listener, VideoVisibility action, VideoModel video) {
        this.listener = listener;
        this.action = action;
        this.video = video;
    }

    @Override
    protected final GenericResponseModel<?> doInBackground(Void... params) {
        GenericResponseModel<?> resp = null;
        // A null action or a null video throws here on the background thread.
        switch (action) {
            case PRIVATE:
                resp = ObjectResponseLoader.makeVideoPrivate(video.video_id);
                break;
            case PUBLIC:
                resp = ListResponseLoader.makeVideoPublic(video.video_id);
                break;
        }
        return resp;
    }

    @Override
    protected final void onPostExecute(GenericResponseModel<?> resp) {
        if (listener != null) {
            if (resp != null && resp.status != null
                    && resp.status.equals(StatusModel.ERROR_CODE_OK)) {
                // The VideoModel is returned as passed in; nothing in this task updates its
                // fields.
                listener.onActionComplete(this, video);
            } else if (resp != null) {
                listener.onActionFailed(this);
            } else {
                listener.onActionFailed(this);
            }
        }
    }

    public static interface VideoActionListener {
        public void onActionComplete(VideoActionTask task, VideoModel video);

        public void onActionFailed(VideoActionTask task);
    }
}
