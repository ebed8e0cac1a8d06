/*
 * Requests an auth token through BitReader.fetchAuthToken on a background thread and reports the
 * outcome to the listener on the UI thread. Success needs a status equal to ERROR_CODE_OK and a
 * non-null response. Otherwise the listener gets the status, or null when the result or its status
 * is missing.
 */
package com.norratia.android.ui.tasks;

import android.os.AsyncTask;

import com.norratia.android.server.fetch.BitReader;
import com.norratia.android.server.model.sdk.AuthTokenModel;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.StatusModel;

/**
 * Signs in with a username and password, the two execute arguments in that order, and hands the
 * auth token and user back on the UI thread.
 */
public final class SignInTask extends
        AsyncTask<String, Void, GenericResponseModel<AuthTokenModel>> {
    private SignInListener listener;

    public SignInTask(SignInListener listener) {
        this.listener = listener;
    }

    @Override
    protected final GenericResponseModel<AuthTokenModel> doInBackground(String... params) {
        // execute must get at least two strings; with fewer, this index throws on the background
        // thread.
        return BitReader.fetchAuthToken(params[0], params[1]);
    }

    @Override
    protected final void onPostExecute(GenericResponseModel<AuthTokenModel> resp) {
        // Without a listener the token is dropped.
        if (listener != null) {
            if (resp != null && resp.status != null && resp.response != null
                    && resp.status.equals(StatusModel.ERROR_CODE_OK)) {
                listener.onSignInSuccess(resp.response);
            } else if (resp != null && resp.status != null) {
                // Bad credentials arrive here as ERROR_CODE_INVALID_CREDENTIALS.
                listener.onSignInError(resp.status);
            } else {
                listener.onSignInError(null);
            }
        }
    }

    public static interface SignInListener {
        public void onSignInSuccess(AuthTokenModel model);

        public void onSignInError(StatusModel status);
    }
}
