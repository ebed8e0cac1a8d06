/*
 * Fetches a notification's detail in the background in one of two modes set by the constructor.
 * The first takes a NotificationModel and requests the first page. The paging form takes an id, a
 * page token and the caller's user list, which the fetched users are added to. Both hand the whole
 * detail model to the listener on the UI thread. Failures pass the server status, or null when
 * there was no response.
 */
package com.norratia.android.ui.tasks;

import android.os.AsyncTask;

import com.norratia.android.server.fetch.NotificationDetailApi;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.NotificationDetailModel;
import com.norratia.android.server.model.sdk.NotificationModel;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.UserModel;

import java.util.List;

/**
 * Loads the detail behind a notification: the videos or users it points to. The paging form
 * fetches a further page of the users and appends them to the caller's list on the UI thread.
 */
public final class NotificationDetailTask extends
        AsyncTask<Void, Void, GenericResponseModel<NotificationDetailModel>> {
    private NotificationModel notification;
    /**
     * Kept apart from notification so that the paging form can fetch by id alone.
     */
    private String notificationId;
    private String pageToken;
    private List<UserModel> users;

    private NotificationDetailCallback listener;

    public NotificationDetailTask(NotificationDetailCallback listener,
            NotificationModel notification) {
        this.listener = listener;
        this.notification = notification;
        // notification must be non-null, because its id is read at construction.
        this.notificationId = notification.id;
    }

    /**
     * getNotification() returns null for a task made with this constructor.
     */
    public NotificationDetailTask(List<UserModel> users, NotificationDetailCallback listener,
            String notificationId, String pageToken) {
        // The list belongs to the caller and is added to in place.
        this.users = users;
        this.listener = listener;
        this.notificationId = notificationId;
        this.pageToken = pageToken;
    }

    @Override
    protected final GenericResponseModel<NotificationDetailModel> doInBackground(Void... params) {
        // Without a page token the first page is fetched.
        if (pageToken != null) {
            return NotificationDetailApi.fetchNotificationDetail(notificationId, pageToken);
        }
        return NotificationDetailApi.fetchNotificationDetail(notificationId);
    }

    @Override
    protected final void onPostExecute(GenericResponseModel<NotificationDetailModel> resp) {
        if (resp != null && resp.status != null && resp.response != null
                && resp.status.equals(StatusModel.ERROR_CODE_OK)) {
            if (users != null && resp.response.user_list != null
                    && resp.response.user_list.user_list != null) {
                // Only the paging form has a list, so the first form never adds users; they are
                // added before the listener runs, so it sees the longer list.
                users.addAll(resp.response.user_list.user_list);
            }
            if (listener != null) {
                listener.onNotificationDetailLoaded(this, resp.response);
            }
        } else if (resp != null && resp.status != null) {
            if (listener != null) {
                // An OK status with no body also lands here, passing that OK status as a failure.
                listener.onNotificationDetailFailure(resp.status);
            }
        } else {
            if (listener != null) {
                listener.onNotificationDetailFailure(null);
            }
        }
    }

    public final NotificationModel getNotification() {
        return notification;
    }

    public static interface NotificationDetailCallback {
        public void onNotificationDetailLoaded(NotificationDetailTask task,
                NotificationDetailModel model);

        public void onNotificationDetailFailure(StatusModel status);
    }
}
