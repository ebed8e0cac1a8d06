/*
 * Runs one follow or unfollow request for the given user in the background and settles the result
 * on the UI thread. On an OK status the server's flag and count are copied onto the caller's
 * UserModel. With no body, the model is flipped locally, and only if it is not already in the
 * requested state. The success callback then gets the task itself, so the listener can read
 * getUser and getAction; a failure passes the status, or null when there was no response.
 */
package com.norratia.android.ui.tasks;

import android.os.AsyncTask;

import com.norratia.android.server.fetch.FeedApi;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.UserModel;

/**
 * Follows or unfollows a user. On success the user's follow flag and follower count are updated
 * before the callback runs, so every view showing the same UserModel can rebind from it.
 */
public final class FollowUnfollowTask extends
        AsyncTask<Void, Void, GenericResponseModel<UserModel>> {
    public static enum FollowAction {
        FOLLOW, UNFOLLOW;
    }

    private FollowUnfollowCallback listener;
    private FollowAction action;
    private UserModel user;

    public FollowUnfollowTask(FollowUnfollowCallback listener, FollowAction action,
            UserModel user) {
        this.listener = listener;
        this.action = action;
        this.user = user;
    }

    @Override
    protected final GenericResponseModel<UserModel> doInBackground(Void... params) {
        // The action becomes a boolean: true follows and false unfollows.
        return FeedApi.followUser(user.id, action == FollowAction.FOLLOW);
    }

    @Override
    protected final void onPostExecute(GenericResponseModel<UserModel> resp) {
        if (resp != null && resp.status != null
                && resp.status.equals(StatusModel.ERROR_CODE_OK)) {
            if (resp.response != null) {
                // The server's values win over any local guess when a body is present.
                user.is_user_following = resp.response.is_user_following;
                user.followers_count = resp.response.followers_count;
            } else if (user.is_user_following != (action == FollowAction.FOLLOW)) {
                // Without a body the state is flipped here, once, as the callbacks do.
                user.is_user_following = action == FollowAction.FOLLOW;
                // Following a user with 10 followers gives 11; a repeated success for a model
                // already following changes nothing.
                user.followers_count += user.is_user_following ? 1 : -1;
            }
            // The callback runs after the model is updated, so SingleUserFragment's state check
            // finds the new flag and leaves the count alone.
            if (listener != null) {
                listener.onFollowUnfollowSuccess(this);
            }
        } else if (listener != null) {
            listener.onFollowUnfollowFailure(this, resp != null ? resp.status : null);
        }
    }

    public final UserModel getUser() {
        return user;
    }

    public final FollowAction getAction() {
        return action;
    }

    public static interface FollowUnfollowCallback {
        public void onFollowUnfollowSuccess(FollowUnfollowTask task);

        public void onFollowUnfollowFailure(FollowUnfollowTask task, StatusModel status);
    }
}
