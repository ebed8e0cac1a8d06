package com.norratia.android.ui.tasks;

import android.os.AsyncTask;

import com.norratia.android.server.fetch.FeedApi;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.StatusModel;

/**
 * This is an asynchronous task object that records one view of a video through the Feed API.
 */

public final class FeedActionTask extends AsyncTask<String, Void, GenericResponseModel<?>> {
    private ActionListener listener;

    public FeedActionTask(ActionListener listener) {
        this.listener = listener;
    }

    @Override
    protected final GenericResponseModel<?> doInBackground(String... params) {
        return FeedApi.recordVideoView(params[0]);
    }

    @Override
    protected final void onPostExecute(GenericResponseModel<?> resp) {
        // Runs on the UI thread. With a null listener the response is dropped.
        if (listener != null) {
            // Only success is reported; failures are not passed to the listener.
            if (resp != null && resp.status != null
                    && resp.status.equals(StatusModel.ERROR_CODE_OK)) {
                listener.onViewCounted();
            }
        }
    }

    public static interface ActionListener {
        public void onViewCounted();
    }
}
