/*
 * Sends one request through SearchResponseLoader.fetchGeneric, using the first execute argument,
 * and reports to a listener whether the server answered ERROR_CODE_OK.
 */
package com.norratia.android.ui.tasks;

import android.os.AsyncTask;

import com.norratia.android.server.fetch.SearchResponseLoader;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.StatusModel;

public final class MetadataActionTask extends AsyncTask<String, Void, GenericResponseModel<?>> {
    private MetadataActionListener listener;

    public MetadataActionTask(MetadataActionListener listener) {
        this.listener = listener;
    }

    @Override
    protected final GenericResponseModel<?> doInBackground(String... params) {
        // params[0] is required, so executing with no arguments throws.
        return SearchResponseLoader.fetchGeneric(params[0]);
    }

    @Override
    protected final void onPostExecute(GenericResponseModel<?> resp) {
        if (listener != null) {
            // Success only needs an OK status; the payload is never read.
            if (resp != null && resp.status != null
                    && resp.status.equals(StatusModel.ERROR_CODE_OK)) {
                listener.onSucceeded();
            } else if (resp != null) {
                listener.onFailed(resp.status);
            } else {
                listener.onFailed(null);
            }
        }
    }

    public static interface MetadataActionListener {
        public void onSucceeded();

        public void onFailed(StatusModel status);
    }
}
