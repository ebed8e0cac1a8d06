package com.norratia.android.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.util.CommonUtils;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Playback controls shown at the bottom of the video container: an optional title, the seek bar
 * with the elapsed and total time, previous, play/pause, next and fullscreen buttons. show()
 * hides the controls again after a few seconds; show(0) keeps them until hide().
 */
public class MediaControllerView extends FrameLayout {

	/** The player the controls drive. */
	public interface MediaPlayerControl {
		void start();
		void pause();
		int getDuration();
		int getCurrentPosition();
		void seekTo(int pos);
		boolean isPlaying();
		int getBufferPercentage();
		boolean canPause();
	}

	private static final int DEFAULT_TIMEOUT = 3000;

	private MediaPlayerControl player;
	private ViewGroup anchor;
	private boolean showing = false;
	private boolean dragging = false;
	private boolean fullscreen = false;
	private boolean fullscreenEnabled = true;
	private View.OnClickListener fullscreenListener;

	private final TextView titleView;
	private final TextView currentTime;
	private final TextView endTime;
	private final SeekBar seekBar;
	private final Button prevButton;
	private final Button pauseButton;
	private final Button nextButton;
	private final Button fullscreenButton;

	private final Handler handler = new ControllerHandler(this);

	public MediaControllerView(Context context) {
		super(context);
		// touches on the bar stay here instead of reaching the views behind it
		this.setClickable(true);

		LinearLayout bar = new LinearLayout(context);
		bar.setOrientation(LinearLayout.VERTICAL);
		bar.setBackgroundColor(0xcc000000);
		int padding = CommonUtils.dpToPx(6, context);
		bar.setPadding(padding, padding, padding, padding);

		this.titleView = this.newText(context);
		this.titleView.setSingleLine(true);
		this.titleView.setEllipsize(TextUtils.TruncateAt.END);
		this.titleView.setVisibility(View.GONE);
		bar.addView(this.titleView);

		LinearLayout progressRow = new LinearLayout(context);
		progressRow.setGravity(Gravity.CENTER_VERTICAL);
		this.currentTime = this.newText(context);
		this.endTime = this.newText(context);
		this.seekBar = new SeekBar(context);
		this.seekBar.setMax(1000);
		this.seekBar.setOnSeekBarChangeListener(new SeekListener());
		progressRow.addView(this.currentTime);
		progressRow.addView(this.seekBar, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		progressRow.addView(this.endTime);
		bar.addView(progressRow);

		LinearLayout buttonRow = new LinearLayout(context);
		buttonRow.setGravity(Gravity.CENTER);
		this.prevButton = this.newButton(context, buttonRow, CommonUtils.getStringResource("norratiaPrevious"));
		this.pauseButton = this.newButton(context, buttonRow, CommonUtils.getStringResource("norratiaPlay"));
		this.nextButton = this.newButton(context, buttonRow, CommonUtils.getStringResource("norratiaNext"));
		this.fullscreenButton = this.newButton(context, buttonRow, CommonUtils.getStringResource("norratiaFullscreen"));
		bar.addView(buttonRow);

		this.pauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MediaControllerView.this.doPauseResume();
				MediaControllerView.this.show(DEFAULT_TIMEOUT);
			}
		});
		this.fullscreenButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MediaControllerView.this.doToggleFullscreen();
				if (MediaControllerView.this.fullscreenListener != null) {
					MediaControllerView.this.fullscreenListener.onClick(v);
				}
				MediaControllerView.this.show(DEFAULT_TIMEOUT);
			}
		});
		// no previous or next until setListeners gives them something to do
		this.prevButton.setVisibility(View.GONE);
		this.nextButton.setVisibility(View.GONE);

		this.addView(bar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
	}

	private TextView newText(Context context) {
		TextView text = new TextView(context);
		text.setTextColor(Color.WHITE);
		text.setPadding(CommonUtils.dpToPx(4, context), 0, CommonUtils.dpToPx(4, context), 0);
		return text;
	}

	private Button newButton(Context context, LinearLayout row, String text) {
		Button button = new Button(context);
		button.setText(text);
		row.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return button;
	}

	/** The view the controls are shown in, at its bottom. */
	public void setAnchorView(ViewGroup view) {
		if (this.showing) {
			this.hide();
		}
		this.anchor = view;
	}

	public void setMediaPlayer(MediaPlayerControl player) {
		this.player = player;
		this.updatePausePlay();
	}

	/**
	 * Previous, next and fullscreen buttons; a null listener hides its button. The fullscreen
	 * listener runs after the button has flipped the fullscreen state.
	 */
	public void setListeners(View.OnClickListener prev, View.OnClickListener next, View.OnClickListener fullscreen) {
		this.prevButton.setOnClickListener(prev);
		this.prevButton.setVisibility(prev != null ? View.VISIBLE : View.GONE);
		this.nextButton.setOnClickListener(next);
		this.nextButton.setVisibility(next != null ? View.VISIBLE : View.GONE);
		this.fullscreenListener = fullscreen;
		this.updateFullscreen();
	}

	public void setVideoTitle(String title) {
		this.titleView.setText(title);
	}

	/** Whether the title is shown above the seek bar. */
	public void setIncludeTitle(boolean include) {
		this.titleView.setVisibility(include ? View.VISIBLE : View.GONE);
	}

	public boolean isShowing() {
		return this.showing;
	}

	/** Shows the controls for a few seconds. */
	public void show() {
		this.show(DEFAULT_TIMEOUT);
	}

	/** Shows the controls; they hide after timeout milliseconds, or stay when it is 0. */
	public void show(int timeout) {
		if (!this.showing && this.anchor != null) {
			this.setProgress();
			this.anchor.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
			this.showing = true;
		}
		this.updatePausePlay();
		this.updateFullscreen();
		this.handler.removeMessages(ControllerHandler.SHOW_PROGRESS);
		this.handler.sendEmptyMessage(ControllerHandler.SHOW_PROGRESS);
		this.handler.removeMessages(ControllerHandler.FADE_OUT);
		if (timeout != 0) {
			this.handler.sendEmptyMessageDelayed(ControllerHandler.FADE_OUT, timeout);
		}
	}

	public void hide() {
		if (this.anchor != null && this.showing) {
			this.anchor.removeView(this);
		}
		this.handler.removeMessages(ControllerHandler.SHOW_PROGRESS);
		this.showing = false;
	}

	/** Stops the progress updates and the pending hide, e.g. before the player goes away. */
	public void removeHandlerMessages() {
		this.handler.removeMessages(ControllerHandler.SHOW_PROGRESS);
		this.handler.removeMessages(ControllerHandler.FADE_OUT);
	}

	/** Moves the seek bar and the times to the player's position, which is returned. */
	public int setProgress() {
		if (this.player == null || this.dragging) {
			return 0;
		}
		int position = this.player.getCurrentPosition();
		int duration = this.player.getDuration();
		if (duration > 0) {
			this.seekBar.setProgress((int) (1000L * position / duration));
		}
		this.seekBar.setSecondaryProgress(this.player.getBufferPercentage() * 10);
		this.endTime.setText(formatTime(duration));
		this.currentTime.setText(formatTime(position));
		return position;
	}

	/** Labels the play/pause button after the player's state. */
	public void updatePausePlay() {
		if (this.player == null) {
			return;
		}
		this.pauseButton.setText(CommonUtils.getStringResource(this.player.isPlaying() ? "norratiaPause" : "norratiaPlay"));
	}

	/** Hides the fullscreen button for good. */
	public void disableToggleFullscreen() {
		this.fullscreenEnabled = false;
		this.updateFullscreen();
	}

	/** Flips the fullscreen state; the caller resizes the screen. */
	public void doToggleFullscreen() {
		if (!this.fullscreenEnabled) {
			return;
		}
		this.fullscreen = !this.fullscreen;
		this.updateFullscreen();
	}

	public boolean isFullscreen() {
		return this.fullscreen;
	}

	@Override
	public void setEnabled(boolean enabled) {
		this.pauseButton.setEnabled(enabled);
		this.prevButton.setEnabled(enabled);
		this.nextButton.setEnabled(enabled);
		this.fullscreenButton.setEnabled(enabled);
		this.seekBar.setEnabled(enabled);
		super.setEnabled(enabled);
	}

	private void updateFullscreen() {
		this.fullscreenButton.setVisibility(this.fullscreenEnabled && this.fullscreenListener != null ? View.VISIBLE : View.GONE);
		this.fullscreenButton.setText(CommonUtils.getStringResource(this.fullscreen ? "norratiaExitFullscreen" : "norratiaFullscreen"));
	}

	private void doPauseResume() {
		if (this.player == null) {
			return;
		}
		if (this.player.isPlaying()) {
			if (this.player.canPause()) {
				this.player.pause();
			}
		} else {
			this.player.start();
		}
		this.updatePausePlay();
	}

	/** m:ss, or h:mm:ss from an hour on. */
	static String formatTime(int millis) {
		int totalSeconds = Math.max(millis, 0) / 1000;
		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}

	private final class SeekListener implements SeekBar.OnSeekBarChangeListener {
		@Override
		public void onStartTrackingTouch(SeekBar bar) {
			// stays up while the thumb is held
			MediaControllerView.this.show(0);
			MediaControllerView.this.dragging = true;
			MediaControllerView.this.handler.removeMessages(ControllerHandler.SHOW_PROGRESS);
		}

		@Override
		public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
			MediaPlayerControl player = MediaControllerView.this.player;
			if (!fromUser || player == null) {
				return;
			}
			int position = (int) ((long) player.getDuration() * progress / 1000L);
			player.seekTo(position);
			MediaControllerView.this.currentTime.setText(formatTime(position));
		}

		@Override
		public void onStopTrackingTouch(SeekBar bar) {
			MediaControllerView.this.dragging = false;
			MediaControllerView.this.setProgress();
			MediaControllerView.this.updatePausePlay();
			MediaControllerView.this.show(DEFAULT_TIMEOUT);
		}
	}

	/** Hides the controls after the timeout and moves the seek bar each second while playing. */
	private static final class ControllerHandler extends Handler {
		static final int FADE_OUT = 1;
		static final int SHOW_PROGRESS = 2;

		private final WeakReference<MediaControllerView> viewRef;

		ControllerHandler(MediaControllerView view) {
			super(Looper.getMainLooper());
			this.viewRef = new WeakReference<MediaControllerView>(view);
		}

		@Override
		public void handleMessage(Message msg) {
			MediaControllerView view = this.viewRef.get();
			if (view == null) {
				return;
			}
			switch (msg.what) {
			case FADE_OUT:
				view.hide();
				break;
			case SHOW_PROGRESS:
				int position = view.setProgress();
				if (!view.dragging && view.showing && view.player != null && view.player.isPlaying()) {
					this.sendEmptyMessageDelayed(SHOW_PROGRESS, 1000 - (position % 1000));
				}
				break;
			}
		}
	}
}
