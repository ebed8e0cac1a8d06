/*
 * Sends one background request to mark a notification read by its id and reports the outcome on
 * the UI thread. A success hands back the task itself, so the listener can find the notification
 * it marked; a failure passes the server status, or null when there was no response. With no
 * listener the result is dropped.
 */
package com.norratia.android.ui.tasks;

import android.os.AsyncTask;

import com.norratia.android.server.fetch.NotificationDetailApi;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.NotificationModel;
import com.norratia.android.server.model.sdk.StatusModel;

/**
 * Marks one notification as read on the server. The task is handed back on success, so the
 * listener can read getNotification() and update its row.
 */
public final class MarkReadTask extends AsyncTask<Void, Void, GenericResponseModel<?>> {
    private MarkReadCallback listener;
    private NotificationModel notification;

    public MarkReadTask(MarkReadCallback listener, NotificationModel notification) {
        this.listener = listener;
        this.notification = notification;
    }

    @Override
    protected final GenericResponseModel<?> doInBackground(Void... params) {
        // notification must be non-null, since its id is read here.
        return NotificationDetailApi.markNotificationRead(notification.id);
    }

    @Override
    protected final void onPostExecute(GenericResponseModel<?> resp) {
        if (listener != null) {
            if (resp != null && resp.status != null
                    && resp.status.equals(StatusModel.ERROR_CODE_OK)) {
                // An OK status is enough; the response body is not read.
                listener.onNotificationMarkedRead(this);
            } else if (resp != null) {
                // A response with no status also ends here, with a null status.
                listener.onMarkReadFailure(resp.status);
            } else {
                listener.onMarkReadFailure(null);
            }
        }
    }

    public final NotificationModel getNotification() {
        return notification;
    }

    public static interface MarkReadCallback {
        public void onNotificationMarkedRead(MarkReadTask task);

        public void onMarkReadFailure(StatusModel status);
    }
}
