/*
 * Loads a page of users off the UI thread, choosing the fetch by UserListType. Then, on the UI
 * thread, it appends the users to the caller's list and reports the next page token and total, or
 * reports a failure. Only RECOMMENDED exists, and it uses UserFeedApi.fetchRecommendedUsers.
 * Success needs a status equal to ERROR_CODE_OK and a non-null response. A null result or a
 * missing status gives a failure with a null status.
 */
package com.norratia.android.ui.tasks;

import android.os.AsyncTask;

import com.norratia.android.server.fetch.UserFeedApi;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.UserFeedModel;
import com.norratia.android.server.model.sdk.UserModel;

import java.util.List;

/**
 * Fetches one page of a user list and appends it to the caller's list, which is changed in place
 * on the UI thread. A null page token asks for the first page.
 */
public final class RecommendedUsersTask extends
        AsyncTask<Void, Void, GenericResponseModel<UserFeedModel>> {
    /**
     * Each value needs a case in doInBackground; a value without one leaves resp null, which
     * onPostExecute reports as a failure with a null status.
     */
    public static enum UserListType {
        RECOMMENDED;
    }

    private List<UserModel> users;
    private RecommendedUsersCallback listener;
    private UserListType type;
    private String pageToken;

    public RecommendedUsersTask(List<UserModel> users, RecommendedUsersCallback listener,
            UserListType type, String pageToken) {
        this.users = users;
        this.listener = listener;
        this.type = type;
        this.pageToken = pageToken;
    }

    @Override
    protected final GenericResponseModel<UserFeedModel> doInBackground(Void... params) {
        GenericResponseModel<UserFeedModel> resp = null;
        // type must be non-null, since a switch on a null enum throws NullPointerException.
        switch (type) {
            case RECOMMENDED:
                resp = UserFeedApi.fetchRecommendedUsers(pageToken);
                break;
        }
        return resp;
    }

    @Override
    protected final void onPostExecute(GenericResponseModel<UserFeedModel> resp) {
        if (resp != null && resp.status != null && resp.response != null
                && resp.status.equals(StatusModel.ERROR_CODE_OK)) {
            if (resp.response.user_list != null) {
                // Appended before the listener runs, so onUserPageLoaded sees the list already
                // grown; this happens even with no listener.
                users.addAll(resp.response.user_list);
            }
            if (listener != null) {
                listener.onUserPageLoaded(resp.response.next_page, resp.response.total);
            }
        } else if (resp != null && resp.status != null) {
            // A non-OK status, or an OK status with no response, lands here.
            if (listener != null) {
                listener.onUserPageFailed(resp.status);
            }
        } else {
            if (listener != null) {
                listener.onUserPageFailed(null);
            }
        }
    }

    public static interface RecommendedUsersCallback {
        public void onUserPageLoaded(String nextPage, int total);

        public void onUserPageFailed(StatusModel status);
    }
}
