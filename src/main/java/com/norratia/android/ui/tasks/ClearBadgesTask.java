/*
 * Sends one background request to the clear-badges endpoint. On the UI thread it calls the
 * listener only when the request did not succeed, so success is silent.
 */
package com.norratia.android.ui.tasks;

import android.os.AsyncTask;

import com.norratia.android.server.fetch.SearchResponseLoader;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.StatusModel;

/**
 * Tells the server that the user has seen the notifications, so the badge count is cleared. Only
 * a failure is reported.
 */
public final class ClearBadgesTask extends AsyncTask<Void, Void, GenericResponseModel<?>> {
    private ClearBadgesCallback listener;

    public ClearBadgesTask(ClearBadgesCallback listener) {
        this.listener = listener;
    }

    @Override
    protected final GenericResponseModel<?> doInBackground(Void... params) {
        // The path is fixed, and the task takes no parameters.
        return SearchResponseLoader.fetchGeneric("/sdk/v1/notifications/clearbadges");
    }

    @Override
    protected final void onPostExecute(GenericResponseModel<?> resp) {
        // Success carries nothing to report; a non-OK status or no response is a failure.
        if (listener != null && (resp == null || resp.status == null
                || !resp.status.equals(StatusModel.ERROR_CODE_OK))) {
            // A null response passes a null status, so the callback has to allow for null.
            listener.onClearBadgesFailure(resp != null ? resp.status : null);
        }
    }

    public static interface ClearBadgesCallback {
        public void onClearBadgesFailure(StatusModel status);
    }
}
