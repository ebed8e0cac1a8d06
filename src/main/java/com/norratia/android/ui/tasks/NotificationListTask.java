/*
 * Loads a page of notifications off the UI thread through BitReader.fetchNotificationList. Then,
 * on the UI thread, it appends them to the list given at construction and reports the next page
 * token, or reports a failure status. The caller's list is written only in onPostExecute, so no
 * other thread may change it meanwhile. A result counts as success only when its status is
 * non-null and equal to ERROR_CODE_OK and its response is non-null.
 */
package com.norratia.android.ui.tasks;

import android.os.AsyncTask;

import com.norratia.android.server.fetch.BitReader;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.NotificationListModel;
import com.norratia.android.server.model.sdk.NotificationModel;
import com.norratia.android.server.model.sdk.StatusModel;

import java.util.List;

/**
 * Fetches one page of notifications and appends them to the caller's list, which is changed in
 * place on the UI thread. A null page token asks for the first page.
 */
public final class NotificationListTask extends
        AsyncTask<Void, Void, GenericResponseModel<NotificationListModel>> {
    private List<NotificationModel> notifications;
    private NotificationListCallback listener;
    private String pageToken;

    public NotificationListTask(List<NotificationModel> notifications,
            NotificationListCallback listener, String pageToken) {
        this.notifications = notifications;
        this.listener = listener;
        this.pageToken = pageToken;
    }

    @Override
    protected final GenericResponseModel<NotificationListModel> doInBackground(Void... params) {
        return BitReader.fetchNotificationList(pageToken);
    }

    @Override
    protected final void onPostExecute(GenericResponseModel<NotificationListModel> resp) {
        // The notifications are appended even when no listener was given.
        if (resp != null && resp.status != null && resp.response != null
                && resp.status.equals(StatusModel.ERROR_CODE_OK)) {
            if (resp.response.notification_list != null) {
                notifications.addAll(resp.response.notification_list);
            }
            if (listener != null) {
                listener.onNotificationsLoaded(resp.response.next_page);
            }
        } else if (resp != null && resp.status != null) {
            // Reached with any non-OK status, and also with an OK status that came with no
            // response, so a failure can carry ERROR_CODE_OK.
            if (listener != null) {
                listener.onNotificationsFailure(resp.status);
            }
        } else {
            if (listener != null) {
                // A null status means the fetch returned no result or a result without a status.
                listener.onNotificationsFailure(null);
            }
        }
    }

    public static interface NotificationListCallback {
        public void onNotificationsLoaded(String nextPage);

        public void onNotificationsFailure(StatusModel status);
    }
}
