package com.norratia.android.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.norratia.android.server.model.sdk.VideoModel;
import com.norratia.android.ui.tasks.LikeToggleTask;
import com.norratia.android.ui.tasks.LikeToggleTask.LikeAction;

import app.util.CommonUtils;

/**
 * Likes or unlikes its video. The button starts from whether the viewer likes the video, as the
 * server's answer says, and flips (with the model) when a request succeeds.
 */
public class LikeUnlikeButton extends Button {

	private VideoModel video;
	private boolean liked = false;
	private LikeToggleTask.LikeToggleListener listener;

	public LikeUnlikeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.updateText();
		this.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LikeUnlikeButton.this.toggle();
			}
		});
	}

	public void setVideo(VideoModel video) {
		boolean sameVideo = this.video != null && video != null && this.video.video_id != null
				&& this.video.video_id.equals(video.video_id);
		if (!sameVideo) {
			this.liked = video != null && video.is_user_liking;
		}
		this.video = video;
		this.updateText();
	}

	/** Hears the result of each like or unlike. */
	public void setLikeUnlikeTaskListener(LikeToggleTask.LikeToggleListener listener) {
		this.listener = listener;
	}

	private void toggle() {
		if (this.video == null || this.video.video_id == null) {
			return;
		}
		final LikeAction action = this.liked ? LikeAction.UNLIKE : LikeAction.LIKE;
		final VideoModel target = this.video;
		// one request at a time
		this.setEnabled(false);
		new LikeToggleTask(new LikeToggleTask.LikeToggleListener() {
			@Override
			public void onLikeSucceeded() {
				LikeUnlikeButton.this.setEnabled(true);
				target.is_user_liking = action == LikeAction.LIKE;
				if (LikeUnlikeButton.this.video == target) {
					LikeUnlikeButton.this.liked = target.is_user_liking;
					LikeUnlikeButton.this.updateText();
				}
				if (LikeUnlikeButton.this.listener != null) {
					LikeUnlikeButton.this.listener.onLikeSucceeded();
				}
			}

			@Override
			public void onLikeFailed(LikeToggleTask task) {
				LikeUnlikeButton.this.setEnabled(true);
				if (LikeUnlikeButton.this.listener != null) {
					LikeUnlikeButton.this.listener.onLikeFailed(task);
				}
			}
		}, action).execute(target.video_id);
	}

	private void updateText() {
		this.setText(CommonUtils.getStringResource(this.liked ? "norratiaUnlike" : "norratiaLike"));
	}
}
