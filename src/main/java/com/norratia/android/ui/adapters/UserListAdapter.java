/*
 * Shows users as rows, each with a follow/unfollow button bound to that row's user. The callback
 * set on the adapter is handed to every button as its row is bound, which is how results of follow
 * actions reach the screen. The follower count comes from a plural string resource keyed by that
 * count.
 */
package com.norratia.android.ui.adapters;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norratia.android.server.model.sdk.UserModel;
import com.norratia.android.ui.tasks.FollowUnfollowTask;
import com.norratia.android.ui.views.FollowUnfollowButton;

import app.util.CommonUtils;

import java.util.List;

/**
 * User rows: the username, the follower count and a follow/unfollow button, whose task reports to
 * the callback set here.
 */
public final class UserListAdapter extends ListRowAdapter<UserModel> {
    /**
     * This stays null until it is set, so rows bound before then give their button a null
     * callback.
     */
    private FollowUnfollowTask.FollowUnfollowCallback followUnfollowCallback = null;

    private final int rowLayout = CommonUtils.getResourceId("layout", "z_norratia_row_user");
    private final int nameId = CommonUtils.getResourceId("id", "userRowName");
    private final int followersId = CommonUtils.getResourceId("id", "userRowFollowers");
    private final int followUnfollowId = CommonUtils.getResourceId("id", "userRowFollowUnfollow");

    public UserListAdapter(FragmentActivity activity, List<UserModel> users) {
        super(activity, users);
    }

    /** Rows bound after this call hand the callback to their follow/unfollow button. */
    public void setFollowUnfollowCallback(FollowUnfollowTask.FollowUnfollowCallback callback) {
        this.followUnfollowCallback = callback;
    }

    /**
     * Binds into convertView whenever one is given: after a follow or unfollow the callers rebind
     * a visible row in place and ignore the returned view.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row carries no stale values, because the name, the count and the button are
        // all set again below.
        View row = (convertView != null) ? convertView : inflater.inflate(rowLayout, parent, false);
        // items.get throws for a position outside the list.
        UserModel user = items.get(position);

        ((TextView) row.findViewById(nameId)).setText(user.username);
        ((TextView) row.findViewById(followersId)).setText(CommonUtils.getPluralString(
                "norratiaFollowers", user.followers_count, user.followers_count));
        FollowUnfollowButton followUnfollow = (FollowUnfollowButton) row.findViewById(followUnfollowId);
        // The callback goes on before setUser, so the button already holds it when the user is
        // applied.
        followUnfollow.setFollowUnfollowTaskListener(followUnfollowCallback);
        followUnfollow.setUser(user);
        return row;
    }
}
