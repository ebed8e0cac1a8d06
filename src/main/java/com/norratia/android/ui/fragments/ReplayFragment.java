/*
 * Plays a replay video, with an optional separate voice track, inside a TextureView supplied to
 * the base player screen. Each resume builds one or two MediaPlayers behind a PlaybackController,
 * sets their sources and prepares them asynchronously; each pause saves the position and releases
 * them. Preparation and the drawing surface arrive in either order, so both are reported as
 * messages to PlaybackHandler, which starts playback only when all are ready. The fragment listens
 * to every callback of both players and forwards errors, seeks and completion to the controller,
 * closing the screen when playback ends.
 */
package com.norratia.android.ui.fragments;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.norratia.android.AnalyticsManager;
import com.norratia.android.Norratia;
import com.norratia.android.server.model.intents.ReplayVideoPlayerIntentModel;
import com.norratia.android.ui.ReplayActivity;
import com.norratia.android.ui.components.PlaybackController;
import com.norratia.android.ui.dialogs.ErrorDialog;
import com.norratia.android.ui.util.ViewUtils;
import com.norratia.android.ui.views.AspectRatioTextureView;

import app.util.CommonUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;

public final class ReplayFragment extends PlayerFragment implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
			MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
			MediaPlayer.OnVideoSizeChangedListener, TextureView.SurfaceTextureListener
{
	/**
	 * Serializes the "players prepared" and "surface ready" events on one thread and starts
	 * playback only when both flags are set, whichever arrives last.
	 */
	static final class PlaybackHandler extends Handler
	{
		/**
		 * Message codes 0 to 4, each one above the previous.
		 */
		public static final int MSG_NULL = 0;
		public static final int MSG_PREPARED = MSG_NULL + 1;
		public static final int MSG_SURFACE_AVAILABLE = MSG_PREPARED + 1;
		public static final int MSG_SURFACE_DESTROYED = MSG_SURFACE_AVAILABLE + 1;
		public static final int MSG_RELEASE = MSG_SURFACE_DESTROYED + 1;

		/**
		 * Held weakly so queued messages do not keep the fragment alive.
		 */
		private final WeakReference<ReplayFragment> fragment;
		private boolean prepared = false;
		private boolean surfaceAvailable = false;

		PlaybackHandler(ReplayFragment fragment)
		{
			this.fragment = new WeakReference<ReplayFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg)
		{
			Norratia.NorratiaLog.logVerbose("handleMessage with msg.what: " + msg.what);
			switch (msg.what)
			{
				case MSG_NULL:
				{
					prepared = false;
					surfaceAvailable = false;
					break;
				}
				case MSG_PREPARED:
				{
					prepared = true;
					startPlayback();
					break;
				}
				case MSG_SURFACE_AVAILABLE:
				{
					surfaceAvailable = true;
					startPlayback();
					break;
				}
				case MSG_SURFACE_DESTROYED:
				{
					surfaceAvailable = false;
					break;
				}
				// Only prepared is cleared: the TextureView's surface outlives a pause, so after
				// resume a new MSG_PREPARED alone is enough to start again.
				case MSG_RELEASE:
				{
					prepared = false;
					break;
				}
			}
		}

		// Starts playback once both the players are prepared and the surface is available
		private void startPlayback()
		{
			ReplayFragment frag = fragment.get();

			// playbackController is null between onPause and the next onResume, so a late message
			// in that window does nothing.
			if (prepared && surfaceAvailable && frag.playbackController != null && frag.videoView.getSurfaceTexture() != null)
			{
				try
				{
					// A fresh Surface wraps the view's current texture each start; onPause
					// releases it, and if this fails playback continues with sound only.
					frag.surface = new Surface(frag.videoView.getSurfaceTexture());
					frag.mediaPlayer.setSurface(frag.surface);
				}
				catch (Throwable e)
				{
					Norratia.NorratiaLog.logError("Couldn't set the MediaPlayer surface, audio playback only, for now.");
					e.printStackTrace();
				}

				// Restores the position saved in onPause; zero means start from the beginning.
				if (frag.currentPosition > 0)
				{
					frag.playbackController.seekTo(frag.currentPosition);
				}

				// After a pause, paused is true, so the player is positioned but left stopped:
				// pausing at 12000 ms gives seekTo(12000), no start(), then paused is cleared.
				if (!frag.paused)
				{
					frag.playbackController.start();
				}
				frag.paused = false;
				frag.mediaController.show();
				AnalyticsManager.recordEvent(2);
			}
		}
	}

	/**
	 * Created with the fragment, so it uses the Looper of the thread that constructed it.
	 */
	private Handler handler = new PlaybackHandler(this);

	private boolean paused = false;

	private AspectRatioTextureView videoView;

	private MediaPlayer mediaPlayer;
	/**
	 * Stays null when the replay has no voice track; the controller is then given null for it.
	 */
	private MediaPlayer voiceMediaPlayer = null;
	// The surface given to the player; released with the players.
	private Surface surface;

	private ReplayVideoPlayerIntentModel replayModel;

	private PlaybackController playbackController;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);

		videoView = new AspectRatioTextureView(getActivity());
		videoView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT, Gravity.CENTER));
		videoContainer.addView(videoView);
		videoView.setSurfaceTextureListener(this);

		com.google.gson.Gson parser = new com.google.gson.Gson();
		// The replay description arrives as a JSON string under the "serialized" argument.
		replayModel = parser.fromJson(getArguments().getString("serialized"), ReplayVideoPlayerIntentModel.class);

		// Without a video URI an error dialog is shown and the details view is left visible.
		if(replayModel.video_uri == null)
		{
			ErrorDialog errorDialog = new ErrorDialog();
			errorDialog.setMessage(CommonUtils.getStringResource("norratiaNoVideoAvailable")).show(getActivity().getSupportFragmentManager(), "");
			return view;
		}

		detailsView.setVisibility(View.GONE);
		mediaController.disableToggleFullscreen();

		return view;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Detached so the view stops posting surface messages to this fragment after the view is
		// gone.
		if (videoView != null)
		{
			videoView.setSurfaceTextureListener(null);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// New players each resume because onPause released the previous ones.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnInfoListener(this);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnSeekCompleteListener(this);
		mediaPlayer.setOnVideoSizeChangedListener(this);

		if (replayModel.voice_uri != null)
		{
			voiceMediaPlayer = new MediaPlayer();
			voiceMediaPlayer.setOnBufferingUpdateListener(this);
			voiceMediaPlayer.setOnCompletionListener(this);
			voiceMediaPlayer.setOnErrorListener(this);
			voiceMediaPlayer.setOnInfoListener(this);
			voiceMediaPlayer.setOnPreparedListener(this);
			voiceMediaPlayer.setOnSeekCompleteListener(this);
			voiceMediaPlayer.setOnVideoSizeChangedListener(this);
		}

		playbackController = new PlaybackController(mediaPlayer, voiceMediaPlayer);

		mediaController.setMediaPlayer(playbackController);
		mediaController.setEnabled(true);

		// A failure here is only logged; preparation is not started, so no prepared callback
		// arrives and playback does not begin.
		try
		{
			playbackController.setDataSources(replayModel.video_uri, replayModel.voice_uri);
			playbackController.prepareAsync();
		}
		catch (IllegalStateException e)
		{
			Norratia.NorratiaLog.logError("Media player source could not be set.");
			e.printStackTrace();
		}
		catch (IOException e)
		{
			Norratia.NorratiaLog.logError("Video data could not be read.");
			e.printStackTrace();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		if (mediaController != null)
		{
			mediaController.removeHandlerMessages();
		}

		if (playbackController != null)
		{
			// Saved before stop so the next startPlayback can seek back to it.
			currentPosition = playbackController.getCurrentPosition();
			playbackController.stop();
			playbackController.release();
			playbackController = null;

			if (mediaPlayer != null)
			{
				mediaPlayer.setOnBufferingUpdateListener(null);
				mediaPlayer.setOnCompletionListener(null);
				mediaPlayer.setOnErrorListener(null);
				mediaPlayer.setOnInfoListener(null);
				mediaPlayer.setOnPreparedListener(null);
				mediaPlayer.setOnSeekCompleteListener(null);
				mediaPlayer.setOnVideoSizeChangedListener(null);
			}
			mediaPlayer = null;

			if (voiceMediaPlayer  != null)
			{
				voiceMediaPlayer.setOnBufferingUpdateListener(null);
				voiceMediaPlayer.setOnCompletionListener(null);
				voiceMediaPlayer.setOnErrorListener(null);
				voiceMediaPlayer.setOnInfoListener(null);
				voiceMediaPlayer.setOnPreparedListener(null);
				voiceMediaPlayer.setOnSeekCompleteListener(null);
				voiceMediaPlayer.setOnVideoSizeChangedListener(null);
			}
			voiceMediaPlayer  = null;

			// Released together with the players; startPlayback creates a new one.
			if (surface != null)
			{
				surface.release();
				surface = null;
			}

			// Clears the handler's prepared flag so playback waits for the new players to prepare.
			handler.sendEmptyMessage(PlaybackHandler.MSG_RELEASE);
		}
		// Set even if the players were never created, so the next start after resume does not play
		// on its own.
		paused = true;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra)
	{
		// Shows a loading indicator over the video while either player buffers; false is returned
		// for every code.
		switch (what)
		{
			case MediaPlayer.MEDIA_INFO_BUFFERING_START:
			{
				ViewUtils.showLoading(videoContainer);
				return false;
			}
			case MediaPlayer.MEDIA_INFO_BUFFERING_END:
				ViewUtils.hideLoading(videoContainer);
				return false;
			default:
				return false;
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		// The controller's answer goes back to MediaPlayer; returning false makes MediaPlayer call
		// onCompletion next.
		return playbackController.handleError(what);
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
	{
		// Reports the video size to the view so it can keep that aspect ratio.
		videoView.setAspectRatio(width, height);
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent)
	{
		mediaController.setProgress();
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// Closes the screen when playback completes, unless back was already pressed; the host
		// activity must be a ReplayActivity.
		playbackController.handleCompletion();
		ReplayActivity replayActivity = (ReplayActivity) getActivity();
		if(!replayActivity.getBackPressed())
		{
			replayActivity.onBackPressed();
		}
	}

	@Override
	public void onSeekComplete(MediaPlayer mp)
	{
		playbackController.handleSeekComplete();
		mediaController.setProgress();
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// markPrepared records which player finished; MSG_PREPARED is sent only once the
		// controller reports every player prepared.
		playbackController.markPrepared(mp);
		if (playbackController.isPrepared())
		{
			handler.sendEmptyMessage(PlaybackHandler.MSG_PREPARED);
		}
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
	{
		// May arrive before or after preparation; the handler waits for both.
		handler.sendEmptyMessage(PlaybackHandler.MSG_SURFACE_AVAILABLE);
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
	{
		handler.sendEmptyMessage(PlaybackHandler.MSG_SURFACE_DESTROYED);
		// Returning true lets the TextureView release the texture itself.
		return true;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
}
