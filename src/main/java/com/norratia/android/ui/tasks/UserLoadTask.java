/*
 * Loads one user's profile through UserResponseLoader and delivers either the UserModel or the
 * failure status to a listener. A null user id sends no request and is reported as a failure.
 */
package com.norratia.android.ui.tasks;

import android.os.AsyncTask;

import com.norratia.android.server.fetch.UserResponseLoader;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.UserModel;

public final class UserLoadTask extends AsyncTask<Void, Void, GenericResponseModel<UserModel>> {
    private String userId;
    private UserLoadListener listener;

    public UserLoadTask(UserLoadListener listener, String userId) {
        this.listener = listener;
        this.userId = userId;
    }

    @Override
    protected final GenericResponseModel<UserModel> doInBackground(Void... params) {
        GenericResponseModel<UserModel> result = null;
        // When userId is null, the request is skipped and the null result reaches onPostExecute,
        // which calls onUserFailed(null).
        if (userId != null) {
            result = UserResponseLoader.fetch(userId);
        }
        return result;
    }

    @Override
    protected final void onPostExecute(GenericResponseModel<UserModel> resp) {
        if (listener != null) {
            // Success needs a non-null response, status and payload, with status equal to
            // ERROR_CODE_OK.
            if (resp != null && resp.status != null && resp.response != null
                    && resp.status.equals(StatusModel.ERROR_CODE_OK)) {
                listener.onUserLoaded(resp.response);
            } else if (resp != null && resp.status != null) {
                listener.onUserFailed(resp.status);
            } else {
                listener.onUserFailed(null);
            }
        }
    }

    public static interface UserLoadListener {
        public void onUserLoaded(UserModel userModel);

        public void onUserFailed(StatusModel status);
    }
}
