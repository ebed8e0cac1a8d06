package com.norratia.android.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.UserModel;
import com.norratia.android.ui.tasks.FollowUnfollowTask;
import com.norratia.android.ui.tasks.FollowUnfollowTask.FollowAction;

import app.util.CommonUtils;

/**
 * Follows or unfollows its user, after the user's is_user_following flag, and relabels itself from
 * that flag once the task has updated the user.
 */
public class FollowUnfollowButton extends Button {

	private UserModel user;
	private FollowUnfollowTask.FollowUnfollowCallback callback;

	public FollowUnfollowButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.updateText();
		this.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FollowUnfollowButton.this.toggle();
			}
		});
	}

	public void setUser(UserModel user) {
		this.user = user;
		this.setEnabled(true);
		this.updateText();
	}

	/** Hears the result of each follow or unfollow. */
	public void setFollowUnfollowTaskListener(FollowUnfollowTask.FollowUnfollowCallback callback) {
		this.callback = callback;
	}

	private void toggle() {
		if (this.user == null) {
			return;
		}
		FollowAction action = this.user.is_user_following ? FollowAction.UNFOLLOW : FollowAction.FOLLOW;
		// one request at a time
		this.setEnabled(false);
		new FollowUnfollowTask(new FollowUnfollowTask.FollowUnfollowCallback() {
			@Override
			public void onFollowUnfollowSuccess(FollowUnfollowTask task) {
				if (FollowUnfollowButton.this.callback != null) {
					FollowUnfollowButton.this.callback.onFollowUnfollowSuccess(task);
				}
				FollowUnfollowButton.this.setEnabled(true);
				FollowUnfollowButton.this.updateText();
			}

			@Override
			public void onFollowUnfollowFailure(FollowUnfollowTask task, StatusModel status) {
				if (FollowUnfollowButton.this.callback != null) {
					FollowUnfollowButton.this.callback.onFollowUnfollowFailure(task, status);
				}
				FollowUnfollowButton.this.setEnabled(true);
				FollowUnfollowButton.this.updateText();
			}
		}, action, this.user).execute();
	}

	private void updateText() {
		boolean following = this.user != null && this.user.is_user_following;
		this.setText(CommonUtils.getStringResource(following ? "norratiaUnfollow" : "norratiaFollow"));
	}
}
