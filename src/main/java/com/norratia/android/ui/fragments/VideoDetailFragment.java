/*
 * Plays one video or a list of videos, and shows the current video's details, a comment box and
 * that video's comments in a pull-to-refresh grid below the player. onCreateView builds the
 * surface and header and starts the first comment load. onResume creates a MediaPlayer and
 * prepares the current URL asynchronously, and PlaybackHandler starts playback only after both the
 * prepared message and the surface-created message have arrived. Background tasks report back
 * through the listener methods at the end, which update the shared comments list, the counts on
 * the current VideoModel and the header views. currentIndex picks the video that every part works
 * on, and playNext/playPrevious move it and reload the player and the comments together.
 */
package com.norratia.android.ui.fragments;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils.TruncateAt;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.norratia.android.AnalyticsManager;
import com.norratia.android.Norratia.NorratiaLog;
import com.norratia.android.SettingsManager;
import com.norratia.android.fonts.FontLoader;
import com.norratia.android.fonts.FontLoader.FontWeight;
import com.norratia.android.login.NativeLoginProvider;
import com.norratia.android.login.ProviderRegistry;
import com.norratia.android.server.model.sdk.CommentModel;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.UserModel;
import com.norratia.android.server.model.sdk.VideoModel;
import com.norratia.android.server.model.sdk.metadata.MetadataFilter;
import com.norratia.android.server.model.sdk.metadata.MetadataType;
import com.norratia.android.ui.NorratiaActivity;
import com.norratia.android.ui.adapters.CommentAdapter;
import com.norratia.android.ui.adapters.HighlightTouchListener;
import com.norratia.android.ui.adapters.VideoPlayer;
import com.norratia.android.ui.dialogs.ErrorDialog;
import com.norratia.android.ui.dialogs.SignInDialog;
import com.norratia.android.ui.utils.FormatUtils;
import com.norratia.android.ui.util.ViewUtils;
import com.norratia.android.ui.tasks.CommentDeleteTask;
import com.norratia.android.ui.tasks.CommentFeedLoadTask;
import com.norratia.android.ui.tasks.FeedActionTask;
import com.norratia.android.ui.tasks.FollowUnfollowTask;
import com.norratia.android.ui.tasks.FollowUnfollowTask.FollowAction;
import com.norratia.android.ui.tasks.LikeToggleTask;
import com.norratia.android.ui.tasks.LikeToggleTask.LikeAction;
import com.norratia.android.ui.tasks.PostCommentTask;
import com.norratia.android.ui.tasks.VideoFilterLoadTask;
import com.norratia.android.ui.views.AspectRatioSurfaceView;
import com.norratia.android.ui.views.FlowLayout;
import com.norratia.android.ui.views.FollowUnfollowButton;
import com.norratia.android.ui.views.LikeUnlikeButton;
import com.norratia.android.ui.views.PullToRefreshGridView;

import app.util.CommonUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The fragment itself is the listener for every MediaPlayer event, for the surface holder and for
 * each background task, so all of these callbacks work on the fields declared below.
 */
@SuppressLint("SetJavaScriptEnabled")
public final class VideoDetailFragment extends PlayerFragment
		implements OnBufferingUpdateListener, OnCompletionListener, OnErrorListener,
		OnInfoListener, OnPreparedListener, OnSeekCompleteListener, OnVideoSizeChangedListener,
		Callback, PostCommentTask.PostCommentListener, FeedActionTask.ActionListener,
		CommentFeedLoadTask.CommentFeedListener, CommentDeleteTask.CommentDeleteListener,
		VideoFilterLoadTask.VideoFilterListener, FollowUnfollowTask.FollowUnfollowCallback,
		LikeToggleTask.LikeToggleListener, PullToRefreshGridView.PullToRefreshListener
{
	// Media
	List<VideoModel> videoList = new ArrayList<VideoModel>();
	/**
	 * When true, the controller's previous/next buttons step through videoList and completion
	 * moves to the next video; when false, onCreateView pins currentIndex to 0.
	 */
	private boolean autoAdvance = false;
    /**
     * Index into videoList of the video being shown. Header, comment and playback code all read
     * videoList.get(currentIndex), and playPrevious and playNext keep it within 0..size-1.
     */
    protected int currentIndex = 0;
	/**
	 * Leaves videoList empty, so onCreateView shows the no-video dialog and onResume returns
	 * without creating a player.
	 */
	public VideoDetailFragment() { }

	/**
	 * Starts with one video and startFullscreen set, so onCreateView and onResume switch to the
	 * fullscreen layout before the first playback.
	 */
	public VideoDetailFragment(VideoModel video)
	{
		videoList.add(video);
		startFullscreen = true;
	}

	/**
	 * Stores the caller's list itself, so the view_count and comment_count changes made by the
	 * callbacks below land on the caller's models.
	 */
	public VideoDetailFragment(List<VideoModel> videos, boolean autoAdvance)
	{
		videoList = videos;
		this.autoAdvance = autoAdvance;
	}

	// Video media
	private AspectRatioSurfaceView surfaceView;
	/**
	 * Created in onResume and set to null in onPause; videoPlayer wraps this same instance, and
	 * both are null between a pause and the next resume.
	 */
	private MediaPlayer mediaPlayer;
	public VideoPlayer videoPlayer;
	/**
	 * Turns the prepared and surface events into messages so that playback waits until both have
	 * happened.
	 */
	private Handler handler = new PlaybackHandler(this);

	// Header information
	private LinearLayout headerView;

	// Comment feed
	private PullToRefreshGridView commentGrid;
	/**
	 * Spinner footer shown while more comments are expected; refreshComments removes the old one
	 * before assigning a new FrameLayout here.
	 */
	private FrameLayout footerView;
	/**
	 * Footer shown after a failed load; onLoadFailed builds a new one each time, and a later
	 * success or reload removes it.
	 */
	private TextView errorFooterView;
	private CommentAdapter commentAdapter;
	private List<CommentModel> comments = new ArrayList<CommentModel>();
	/**
	 * Only the latest comment load is kept; starting a new load cancels the previous task before
	 * this field is replaced.
	 */
	private CommentFeedLoadTask commentsTask;
	/**
	 * Keeps the scroll listener to one paged load at a time; it is set before a task starts and
	 * cleared in onCommentsLoaded or onLoadFailed.
	 */
	private boolean loadingComments = false;
	/**
	 * Set once the server has returned everything or no cursor came back; only reloadComments
	 * clears it.
	 */
	private boolean noMoreComments = false;
    /**
     * Paging cursor returned by the last load; null makes the next load start from the first page.
     */
    private String commentCursor = null;
	/**
	 * Text typed but not posted; onDestroyView saves it here and bindVideoDetails puts it back
	 * into the rebuilt comment box.
	 */
	private String pendingComment = null;

	// Posting comments
	PostCommentTask postCommentTask;

	// Post tags
	private VideoFilterLoadTask tagsTask;
	/**
	 * String-typed filter values of the current video; while this list is empty, refreshComments
	 * requests them again.
	 */
	private List<String> tags = new ArrayList<String>();

	// Whether to start in fullscreen mode
	private boolean startFullscreen;

	/**
	 * While true, startPlaybackIfReady seeks and attaches the surface but does not call start(),
	 * then clears the flag, so playback after a resume waits for the user.
	 */
	private boolean paused = false; // Track if this fragment has been paused.
    /**
     * Size of the norratia_main layout saved on entering fullscreen; zero in either field means
     * nothing is saved, and restoring is then skipped.
     */
    private int savedWidth = 0;
    private int savedHeight = 0;
	/**
	 * Ensures playNext calls onBackPressed only once past the last video, even if completion fires
	 * again.
	 */
	private boolean exitRequested = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The base class builds the layout, including videoContainer, mediaController and the
		// intermediateBottom grid that is used here for comments.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		commentGrid = intermediateBottom;

		surfaceView = new AspectRatioSurfaceView(getActivity());
		surfaceView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
		this.videoContainer.addView(surfaceView);
		// Surface create/destroy events go to the fragment and on to PlaybackHandler; the view
		// stays hidden until attachSurface shows it.
		surfaceView.getHolder().addCallback(this);
		surfaceView.hide();

		// With no video, no header is inflated and headerView stays null, which onDestroyView
		// checks.
		if (videoList.size() == 0) {
	        ErrorDialog dialog = new ErrorDialog();
	        dialog.setMessage(CommonUtils.getStringResource("norratiaNoVideoAvailable"));
	        dialog.show(getActivity().getSupportFragmentManager(), "");
		} else {
			headerView = (LinearLayout) inflater.inflate(CommonUtils.getResourceId("layout", "z_norratia_header_intermediate"), null, false);

			// Applies the starting layout: full size after the single-video constructor, the split
			// layout with the comment grid otherwise.
			onControlsVisibilityChanged(startFullscreen);
			if (autoAdvance) {
				mediaController.setListeners(new View.OnClickListener() {
					public void onClick(View view) { playPrevious(); }
				}, new View.OnClickListener() {
					public void onClick(View view) { playNext(); }
				}, new View.OnClickListener() {
					public void onClick(View view) { onControlsVisibilityChanged(mediaController.isFullscreen()); }
				});
			} else {
				// Without auto-advance only the first video is used, and the controller gets no
				// previous/next handlers.
				currentIndex = 0;
				mediaController.setListeners(null, null, new View.OnClickListener() {
					public void onClick(View view) { onControlsVisibilityChanged(mediaController.isFullscreen()); }
				});
			}
			// With auto-advance the title shows the position; for example, the third of five
			// videos shows "Title - 3/5".
			mediaController.setVideoTitle(autoAdvance ? (videoList.get(currentIndex).title + " - " + (currentIndex+1) + "/" + videoList.size()) : videoList.get(0).title);
			mediaController.setIncludeTitle(false);

			// The header and adapter must be bound before refreshComments, which adds footers to
			// the grid and fills the list the adapter reads.
			bindVideoDetails();
			refreshComments();
		}

		return view;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		// Puts norratia_main back to its saved size so the activity is not left at fullscreen size
		// after this view is gone.
		if (mediaController.isFullscreen()) {
			onControlsVisibilityChanged(false);
		}

		// Cancels any comment, post or tag task still running before the views it would update go
		// away.
		if (commentsTask != null) {
			commentsTask.cancel(true);
		}
		if (postCommentTask != null) {
			postCommentTask.cancel(true);
		}
		if (tagsTask != null) {
			tagsTask.cancel(true);
		}
		if (surfaceView != null && surfaceView.getHolder() != null) {
			// Stops surface events from reaching the handler once the view is destroyed.
			surfaceView.getHolder().removeCallback(this);
		}

		// Save un-submitted comment in headerView between detaches; with no video there is no header.
		if (headerView != null) {
			pendingComment = ((EditText) headerView.findViewById(CommonUtils.getResourceId("id", "addComment"))).getEditableText().toString();
		}
	}

	// Refresh comments and video details.
	private void bindVideoDetails()
	{
		// Enable pull-to-refresh
		commentGrid = (PullToRefreshGridView) rootView.findViewById(CommonUtils.getResourceId("id", "intermediateBottom"));
		// bindVideoDetails also runs again from reloadComments, so each setting here is reapplied
		// to the same grid for each new video.
		commentGrid.setVisibility(View.VISIBLE);
		commentGrid.setPullToRefreshListener(this);
		commentGrid.initKeyboardTranslator();
		// The maximum pull is half of the overscroll dimension; for example, a resource of 120 px
		// allows a pull of 60 px.
		commentGrid.setMaxPullDistance(CommonUtils.getDimensionResource("norratiaRefreshMaxOverscroll")/2);

		// Fills the view, comment and follower counts from the current model before the rest of
		// the header is set up.
		updateCounts();

		// Video more info
		final Typeface tfRegular = FontLoader.getTypeface(FontWeight.REGULAR);
		// Typefaces are replaced only when the loader returns one; otherwise the fonts from the
		// layout stay.
		if (tfRegular != null) {
		    ((TextView) headerView.findViewById(CommonUtils.getResourceId("id", "title"))).setTypeface(tfRegular);
		    ((TextView) headerView.findViewById(CommonUtils.getResourceId("id", "author"))).setTypeface(tfRegular);
		    ((TextView) headerView.findViewById(CommonUtils.getResourceId("id", "comments"))).setTypeface(tfRegular);
		}

		// Every header field below reads this model, so the header shows the video at currentIndex
		// at the time of binding.
		final VideoModel model = videoList.get(currentIndex);
		((TextView) headerView.findViewById(CommonUtils.getResourceId("id", "title"))).setText(model.title.replace('\n', ' '));
		((TextView) headerView.findViewById(CommonUtils.getResourceId("id", "uploaded"))).setText(FormatUtils.formatUploadTime(model.upload_time));
        TextView descriptionView = (TextView) headerView.findViewById(CommonUtils.getResourceId("id", "description"));

        // The description and tags are shown only when SettingsManager reports this exact
        // session-time value; any other value collapses both.
        if (SettingsManager.getSessionTime() == 382815495L) {
            if (model.description == null || model.description.isEmpty()) {
                hideDescription();
            } else {
                descriptionView.setText(model.description);
                descriptionView.setVisibility(View.VISIBLE);
                descriptionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TextView description = (TextView) view;
                        // Each tap switches between two lines with a trailing ellipsis and the
                        // full text; any maxLines other than 2, including the layout's starting
                        // value, makes the tap collapse to two lines.
                        if (description.getMaxLines() == 2) {
                            description.setMaxLines(Integer.MAX_VALUE);
                            description.setEllipsize(null);
                        } else {
                            description.setMaxLines(2);
                            description.setEllipsize(TruncateAt.END);
                        }
                    }
                });
            }

            // Tags already loaded are drawn right away; otherwise the cloud stays collapsed until
            // onFiltersLoaded fills it.
            if (tags.size() > 0) {
                populateTags();
                showTags();
            } else {
                hideTags();
            }
        } else {
            hideDescription();
            hideTags();
        }

	    // Like/unlike
		LikeUnlikeButton likeUnlike = (LikeUnlikeButton) headerView.findViewById(CommonUtils.getResourceId("id", "likeUnlike"));
		// The button acts on this model and reports back through onLikeSucceeded or onLikeFailed.
		likeUnlike.setVideo(model);
		likeUnlike.setLikeUnlikeTaskListener(this);

		// Video author info
		TextView author = (TextView) headerView.findViewById(CommonUtils.getResourceId("id", "author"));
		FollowUnfollowButton followUnfollow = (FollowUnfollowButton) headerView.findViewById(CommonUtils.getResourceId("id", "followUnfollow"));
		followUnfollow.setFollowUnfollowTaskListener(this);
		// Author info needs a non-empty username because the profile letter is its first
		// character; otherwise the author block and its divider are hidden.
		if (model.user != null && model.user.username != null && !model.user.username.isEmpty()) {
			author.setText(model.user.username);
			final TextView profileLetter = (TextView) headerView.findViewById(CommonUtils.getResourceId("id", "profileLetter"));
			// The first character is upper-cased with the English locale; for example, "zed" gives
			// "Z".
			profileLetter.setText(model.user.username.substring(0, 1).toUpperCase(Locale.ENGLISH));
			// Gray is the default; a missing profile_color keeps it, and so does one that
			// parseColor rejects with an exception.
			int profileColor = Color.parseColor("#bbbbbb");
			if (model.user.profile_color != null) {
				try {
					profileColor = Color.parseColor(model.user.profile_color);
				} catch (Exception e) {
					// Invalid color; keep the default.
				}
			}
			// mutate() gives this view its own drawable state, so the multiply tint does not
			// spread to other views that share the same background.
			profileLetter.getBackground().mutate().setColorFilter(profileColor, Mode.MULTIPLY);

			// Norratia Letter Icon
			profileLetter.setTypeface(FontLoader.getTypeface(FontWeight.SEMIBOLD));

			View infoContainer = headerView.findViewById(CommonUtils.getResourceId("id", "author_info_container"));
			infoContainer.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
				  // Playback is paused before the author's page opens; videoPlayer exists only
				  // between onResume and onPause.
				  if (videoPlayer.canPause()) {
				        videoPlayer.pause();
				    }
					SingleUserFragment userFragment = new SingleUserFragment(model.user);
					ViewUtils.showFragment(getActivity(), userFragment);
				}
			});
			infoContainer.setOnTouchListener(new HighlightTouchListener(Color.parseColor("#ffffff"), Color.parseColor("#eeeeee")));

			followUnfollow.setUser(model.user);
		} else {
			headerView.findViewById(CommonUtils.getResourceId("id", "divider1")).setVisibility(View.GONE);
			headerView.findViewById(CommonUtils.getResourceId("id", "author_info_container")).setVisibility(View.GONE);
		}

        // Comment box
		final EditText text = (EditText) headerView.findViewById(CommonUtils.getResourceId("id", "addComment"));
		final Button button = (Button) headerView.findViewById(CommonUtils.getResourceId("id", "postComment"));
		// The post button is visible only while the box holds text.
		text.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (text.getEditableText().toString().length() > 0) {
					button.setVisibility(View.VISIBLE);
				} else {
					button.setVisibility(View.GONE);
				}
			}
		});
		// Restores text kept from the previous view and shows the post button for it.
		if (pendingComment != null && !pendingComment.isEmpty()) {
			text.setText(pendingComment);
			button.setVisibility(View.VISIBLE);
		}

		// Post the comment.
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Only a logged-in user can post; anyone else gets the sign-in dialog and nothing
				// is sent.
				if (ProviderRegistry.getNativeProvider().isLoggedIn()) {
					final VideoModel video = videoList.get(currentIndex);
					final String videoId = video.video_id;
					final String comment = text.getEditableText().toString();
				    button.setEnabled(false); // prevent double posting

				    // start the posting process
				    if (postCommentTask != null) {
				        // A post still in flight is cancelled so that only the latest text is
				        // sent; onCommentPosted or onCommentPostFailed re-enables the button.
				        postCommentTask.cancel(true);
				    }
				    postCommentTask = new PostCommentTask(VideoDetailFragment.this, videoId, NativeLoginProvider.getStoredUser(), comment);
				    postCommentTask.execute();
				}
				else {
					NorratiaActivity activity = (NorratiaActivity) getActivity();
					final SignInDialog dialog = new SignInDialog(activity, CommonUtils.getStringResource("norratiaMustSignInToComment"));
				    dialog.show(activity.getSupportFragmentManager(), null);
				}
			}
		});

		// The header is added before the adapter and takes the first positions of the grid, which
		// the click handlers below subtract.
		commentGrid.addHeaderView(headerView);
		commentAdapter = new CommentAdapter(getActivity(), comments, this);
		commentGrid.setAdapter(commentAdapter);
		commentGrid.setOnItemClickListener(new OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		        // The header fills one whole row of columns; for example, with 1 header and 2
		        // columns, position 5 maps to comment 3.
		        CommentModel comment = commentAdapter.getComment(position - commentGrid.getHeaderViewCount() * commentGrid.getNumColumns());
		        UserModel user = comment.user;
		        SingleUserFragment feed = new SingleUserFragment(user);
		        ViewUtils.showFragment(getActivity(), feed);
		    }
		});
		commentGrid.setOnItemLongClickListener(new OnItemLongClickListener() {
		    @Override
	        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

		        // Uses the same position mapping as the click handler; a null comment means the
		        // press was not on a comment row.
		        CommentModel comment = commentAdapter.getComment(position - commentGrid.getHeaderViewCount() * commentGrid.getNumColumns());
		        if (comment != null) {
		            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

		            String commentText = comment.text;
		            // Only non-blank text is copied; returning true consumes the long press in
		            // either case.
		            if ((commentText != null) && (commentText.trim() != null) && !commentText.trim().isEmpty()) {
		                ClipData clip = ClipData.newPlainText("Comment Copied", commentText);
		                clipboard.setPrimaryClip(clip);

		                Toast.makeText(getActivity().getApplicationContext(), CommonUtils.getStringResource("norratiaCopyToClipboard"), Toast.LENGTH_SHORT).show();
		            }
		        }
		        return true;
		    }
		});
		commentGrid.setOnScrollListener(new OnScrollListener() {
			public void onScrollStateChanged(final AbsListView view, final int scrollState) {
				/* Do nothing */
			}
			public void onScroll(final AbsListView view,
					final int firstVisibleItem, final int visibleItemCount,
					final int totalItemCount) {
				// Loads the next page once the last item is on screen, no load is running and the
				// end has not been reached; for example, first 10 + visible 5 == total 15 triggers
				// a load.
				final boolean loadMore = !loadingComments && (firstVisibleItem + visibleItemCount == totalItemCount) && !noMoreComments;
				if (loadMore) {
					loadingComments = true;
					if (commentsTask != null) {
						commentsTask.cancel(true);
					}

					// Passes the shared comments list, which the adapter also reads, together with
					// the cursor from the previous page.
					commentsTask = new CommentFeedLoadTask(comments, VideoDetailFragment.this, videoList.get(currentIndex).video_id, commentCursor);
					commentsTask.execute();
				}
			}
		});
	}

    /**
     * Collapses the description by zeroing its height and margins rather than hiding it; the cast
     * requires RelativeLayout params on this view.
     */
    private void hideDescription() {
        TextView descriptionView = (TextView) headerView.findViewById(CommonUtils.getResourceId("id", "description"));
        descriptionView.setText(null);
        LayoutParams params = (LayoutParams) descriptionView.getLayoutParams();
        params.height = 0;
        params.topMargin = 0;
        params.bottomMargin = 0;
        descriptionView.setLayoutParams(params);
    }

    /**
     * Empties the tag cloud and zeroes its height and margins, the reverse of showTags.
     */
    private void hideTags() {
        FlowLayout tagCloud = (FlowLayout) headerView.findViewById(CommonUtils.getResourceId("id", "tagCloud"));
        tagCloud.removeAllViews();
        LayoutParams tagParams = (LayoutParams) tagCloud.getLayoutParams();
        tagParams.height = 0;
        tagParams.topMargin = 0;
        tagParams.bottomMargin = 0;
        tagCloud.setLayoutParams(tagParams);
    }

    /**
     * Restores wrap-content height and 6 dp margins above and below the tag cloud.
     */
    private void showTags() {
        FlowLayout tagCloud = (FlowLayout) headerView.findViewById(CommonUtils.getResourceId("id", "tagCloud"));
        LayoutParams tagParams = (LayoutParams) tagCloud.getLayoutParams();
        tagParams.height = LayoutParams.WRAP_CONTENT;
        tagParams.topMargin = CommonUtils.dpToPx(6, getActivity());
        tagParams.bottomMargin = CommonUtils.dpToPx(6, getActivity());
        tagCloud.setLayoutParams(tagParams);
    }

    /**
     * Rebuilds the cloud with one toggle button per tag; tapping a button opens a search for its
     * text.
     */
    private void populateTags() {
        FlowLayout tagCloud = (FlowLayout) headerView.findViewById(CommonUtils.getResourceId("id", "tagCloud"));
        tagCloud.removeAllViews();
        for (String tag : tags) {
            ToggleButton button = (ToggleButton) ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(CommonUtils.getResourceId("layout", "z_norratia_view_tag"), tagCloud, false);
            // The inflated params are replaced with the flow layout's defaults so the cloud can
            // place the button.
            button.setLayoutParams(tagCloud.generateDefaultLayoutParams());
            button.setText(tag);
            button.setTextOn(tag);
            button.setTextOff(tag);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    SearchFragment feed = new SearchFragment(((TextView) view).getText().toString());
                    ViewUtils.showFragment(getActivity(), feed);
                }
            });
            tagCloud.addView(button);
        }
    }

	/**
	 * Writes the current model's counts into the header; likes, comments, views and follows all
	 * call it again so their changes show at once.
	 */
	private void updateCounts() {
		final VideoModel model = videoList.get(currentIndex);
		((TextView) headerView.findViewById(CommonUtils.getResourceId("id", "views"))).setText("  " + FormatUtils.formatCount(model.view_count));
		// The same formatted comment count goes into two labels, one of them prefixed with a
		// middle dot.
		final String commentCount = FormatUtils.formatCount(model.comment_count);
		((TextView) headerView.findViewById(CommonUtils.getResourceId("id", "commentsCount"))).setText(" \u00B7 " + commentCount);
		((TextView) headerView.findViewById(CommonUtils.getResourceId("id", "comments"))).setText("  " + commentCount);
		TextView followersCount = (TextView) headerView.findViewById(CommonUtils.getResourceId("id", "followersCount"));
		// Followers are updated only when the video has a user; otherwise the label keeps its
		// previous text.
		if (model.user != null) {
			followersCount.setText(CommonUtils.getPluralString("norratiaFollowers", model.user.followers_count, model.user.followers_count));
		}
	}

	// Refresh comments.
	private void refreshComments() {
	    // The spinner footer is removed first because either branch may add a new one.
	    commentGrid.removeFooterView(footerView);
		final VideoModel model = videoList.get(currentIndex);
		// An empty list means a first load: add a spinner footer and fetch from the first page
		// with a null cursor.
		if (comments.size() == 0) { // for initial load, remove the footer and instantiate the comment feed
			footerView = new FrameLayout(getActivity());
			footerView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			int simplePadding = CommonUtils.getDimensionResource("norratiaWatchPadding");
			footerView.setPadding(0, simplePadding, 0, simplePadding);
			ViewUtils.showLoading(footerView);
			commentGrid.addFooterView(footerView);

			comments.clear();
			loadingComments = true;
			if (commentsTask != null) {
				commentsTask.cancel(true);
			}
            commentCursor = null;
			commentsTask = new CommentFeedLoadTask(comments, this, model.video_id, commentCursor);
			commentsTask.execute();
		} else {
            if (commentCursor != null) { // if the last refresh return some comment fetching data
                footerView = new FrameLayout(getActivity());
                footerView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                int simplePadding = CommonUtils.getDimensionResource("norratiaWatchPadding");
                footerView.setPadding(0, simplePadding, 0, simplePadding);
                ViewUtils.showLoading(footerView);
                commentGrid.addFooterView(footerView);
            }
			// With comments already in the list no task is started here; the grid is made
			// refreshable again and redrawn.
			commentGrid.setRefreshable(true);
			commentAdapter.notifyDataSetChanged();
		}

		// Tags are requested under the same session-time condition as in bindVideoDetails, and
		// only while none are held.
		if (SettingsManager.getSessionTime() == 382815495L) {
		  	if (tags.size() == 0) {
		  		if (tagsTask != null) {
		  			tagsTask.cancel(true);
		  		}
		  		tagsTask = new VideoFilterLoadTask(this, model.video_id, "tags");
		  		tagsTask.execute();
		  	}
		}
	}

	// Remove all comments and reload from the server.
	private void reloadComments() {
		// Emptying the list makes refreshComments take its first-load branch; the header is
		// removed because bindVideoDetails adds it again.
		comments.clear();
		commentAdapter.notifyDataSetChanged();
		noMoreComments = false;
		commentGrid.removeHeaderView(headerView);
		commentGrid.removeFooterView(footerView);
		commentGrid.removeFooterView(errorFooterView);
		bindVideoDetails();
		refreshComments();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// With no video only the dialog from onCreateView is shown, and there is nothing to play.
		if (videoList.isEmpty()) {
			return;
		}

		// A new player is built on every resume because onPause releases the previous one.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnInfoListener(this);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnSeekCompleteListener(this);
		mediaPlayer.setOnVideoSizeChangedListener(this);
		videoPlayer = new VideoPlayer(mediaPlayer);
		mediaController.setMediaPlayer(videoPlayer);

		// Fullscreen is applied on the first resume after the single-video constructor, and the
		// flag is then cleared so later resumes keep the current layout.
		if (startFullscreen) {
			if (!mediaController.isFullscreen()) {
				mediaController.doToggleFullscreen();
			}
			onControlsVisibilityChanged(true);
			startFullscreen = false;
		}
		mediaController.setEnabled(true);
		try {
		    ViewUtils.showLoading(videoContainer);
			String url = videoList.get(currentIndex).mp4_video_url;
			if (url == null) {
			    // A missing URL is treated like unreadable video data.
			    throw new IOException();
			}
			// prepareAsync returns at once; onPrepared later sends the prepared message, and
			// playback starts once the surface is also ready.
			videoPlayer.setDataSource(url);
			videoPlayer.prepareAsync();
		} catch (IllegalStateException e) {
			NorratiaLog.logError("Media player source could not be set.");
			e.printStackTrace();
		} catch (IOException e) {
			NorratiaLog.logError("Video data could not be read.");
			e.printStackTrace();
			ErrorDialog dialog = new ErrorDialog();
	        dialog.setMessage(CommonUtils.getStringResource("norratiaNoVideoAvailable"));
	        dialog.show(getActivity().getSupportFragmentManager(), null);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if (mediaController != null) {
			// Pending controller messages are dropped before the player they would act on is
			// released.
			mediaController.removeHandlerMessages();
		}
		if (videoPlayer != null) {
			// The position is kept in the base class's currentPosition, and startPlaybackIfReady
			// seeks back to it after the next resume.
			currentPosition = videoPlayer.getCurrentPosition();
			videoPlayer.reset();
			videoPlayer.release();
			videoPlayer = null;
			if (mediaPlayer != null) {
				// Listeners are cleared so that no late event from the released player reaches
				// this fragment.
				mediaPlayer.setOnBufferingUpdateListener(null);
				mediaPlayer.setOnCompletionListener(null);
				mediaPlayer.setOnErrorListener(null);
				mediaPlayer.setOnInfoListener(null);
				mediaPlayer.setOnPreparedListener(null);
				mediaPlayer.setOnSeekCompleteListener(null);
				mediaPlayer.setOnVideoSizeChangedListener(null);
			}
			mediaPlayer = null;
			// Clears the handler's prepared flag, so the next resume waits for a new onPrepared.
			handler.sendEmptyMessage(PlaybackHandler.DETACH_ANDROID_SURFACE);
		}

		surfaceView.hide();
		// Makes the next startPlaybackIfReady seek to the saved position without starting
		// playback.
		paused = true;
	}

	@Override
	protected void onControlsVisibilityChanged(boolean isFullscreen)
	{
		// The video frame starts with height 0 and is then given either full size or a weight of 3
		// in the split layout.
		ViewGroup.LayoutParams frameParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
		NorratiaActivity activity = (NorratiaActivity)getActivity();
		View norratia_main = activity.findViewById(CommonUtils.getResourceId("id", "norratia_main"));
		ViewGroup.LayoutParams params = norratia_main.getLayoutParams();
		if (isFullscreen) {
			commentGrid.setVisibility(View.GONE);
			mediaController.setIncludeTitle(true);
			frameParams.width = LayoutParams.MATCH_PARENT;
			frameParams.height = LayoutParams.MATCH_PARENT;
            // Saves the size of norratia_main before stretching it to fill the screen, so leaving
            // fullscreen can restore it.
            savedWidth = params.width;
            savedHeight = params.height;
            params.width = LayoutParams.MATCH_PARENT;
            params.height = LayoutParams.MATCH_PARENT;
		} else {
			commentGrid.setVisibility(View.VISIBLE);
			mediaController.setIncludeTitle(false);
			frameParams.width = LayoutParams.MATCH_PARENT;
			frameParams.height = 0;
			((LinearLayout.LayoutParams)frameParams).weight = 3;
			// The size is restored only when one was saved; for example, leaving a layout that was
			// never made fullscreen leaves norratia_main unchanged.
			if (savedWidth != 0 && savedHeight != 0) {
                params.width = savedWidth;
                params.height = savedHeight;
    			savedWidth = 0;
    			savedHeight = 0;
			}
		}
		norratia_main.setLayoutParams(params);
		this.videoContainer.setLayoutParams(frameParams);
	}

	/**
	 * Does nothing on the first video; it is synchronized with playNext so that button clicks and
	 * completion change the index one at a time.
	 */
	public synchronized void playPrevious() {
		if (this.currentIndex > 0) {
			this.currentIndex--;
			playCurrentVideo();
		}
	}

	/**
	 * Past the last video, leaves the screen through the back action, only once.
	 */
	public synchronized void playNext() {
		if (this.currentIndex < videoList.size()-1) {
			this.currentIndex++;
			playCurrentVideo();
		} else if (!exitRequested) {
			exitRequested = true;
			getActivity().onBackPressed();
		}
	}

	public void reload()
	{
		// Stub
	}

	/**
	 * Reuses the current player: reset, set the new source and prepare asynchronously, then
	 * rebuild the header and comments for the new index. It uses videoPlayer, which exists only
	 * between onResume and onPause.
	 */
	private void playCurrentVideo()
	{
		try {
			mediaController.removeHandlerMessages();
			videoPlayer.reset();
			ViewUtils.showLoading(videoContainer);
			if (videoList.get(currentIndex).mp4_video_url == null) {
			    // A missing URL is treated like unreadable video data.
			    throw new IOException();
			}
			videoPlayer.setDataSource(videoList.get(currentIndex).mp4_video_url);
			videoPlayer.prepareAsync();
			mediaController.setVideoTitle(videoList.get(currentIndex).title + " - " + (currentIndex+1) + "/" + videoList.size());
		} catch (IOException e) {
			e.printStackTrace();
			ErrorDialog dialog = new ErrorDialog();
	        dialog.setMessage(CommonUtils.getStringResource("norratiaNoVideoAvailable"));
	        dialog.show(getActivity().getSupportFragmentManager(), null);
		} catch (IllegalStateException e) {
			// An IllegalStateException from the player leaves the screen through the back action.
			getActivity().onBackPressed();
		}
		// Runs on success and on failure alike, so the header and comments switch to the new index
		// either way.
		reloadComments();
	}

	// Shows the loading indicator while the player is buffering.
    public boolean onInfo(MediaPlayer mp, int what, int extra)
    {
        // Only buffering start and end are acted on, by showing or hiding the spinner over the
        // video.
        switch (what)
        {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                ViewUtils.showLoading(videoContainer);
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                ViewUtils.hideLoading(videoContainer);
                break;
        }
        // Returning false leaves the info event unhandled.
        return false;
    }

	public boolean onError(MediaPlayer mp, int what, int extra) {
		// The wrapper decides whether the error counts as handled; when false is returned,
		// MediaPlayer goes on to call onCompletion.
		return videoPlayer.handleError(what);
	}

	/**
	 * Called to indicate the video size
	 *
	 * @param mp
	 *            the MediaPlayer corresponding to this video stream.
	 */
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		// Passes the stream's size to the surface view so it keeps the video's aspect ratio.
		surfaceView.setAspectRatio(width, height);
	}

	/**
	 * Called to update status in buffering a media stream.
	 *
	 * @param mp the MediaPlayer the update pertains to
	 * @param percent the percentage (0-100) of the content
	 * that has been buffered or played thus far
	 */
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		videoPlayer.onBufferingUpdate(percent);
		mediaController.setProgress();
		// The controls are shown while playback is stopped and buffering is below 100 percent.
		if (!videoPlayer.isPlaying() && percent < 100) {
			mediaController.show();
		}

	}

	/**
	 * Called when the end of a media source has been reached
	 * during playback.
	 *
	 * @param mp the MediaPlayer that reached the end of the file
	 */
	public void onCompletion(MediaPlayer mp) {
		videoPlayer.onCompletion();
		// With auto-advance the next video plays; otherwise the controls show the ended state and
		// fullscreen is left.
		if (autoAdvance) {
			playNext();
		} else {
			mediaController.updatePausePlay();
			mediaController.show();
			if (mediaController.isFullscreen()) {
				mediaController.doToggleFullscreen();
				onControlsVisibilityChanged(false);
			}
		}
	}

	public void onSeekComplete(MediaPlayer mp) {
		videoPlayer.onSeekComplete();
		// The progress bar is redrawn once the seek has finished.
		mediaController.setProgress();
	}

	public void onPrepared(MediaPlayer mp) {
		// Hides the spinner, then passes the prepared event to the handler, which also waits for
		// the surface.
		ViewUtils.hideLoading(videoContainer);
		videoPlayer.onPrepared();
		handler.sendEmptyMessage(PlaybackHandler.MEDIA_PLAYER_PREPARED);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// Surface readiness goes through the handler so it can be matched with the prepared state.
		handler.sendEmptyMessage(PlaybackHandler.SURFACE_CREATED);
	}

	/**
	 * Size changes need no action; the aspect ratio follows onVideoSizeChanged.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		handler.sendEmptyMessage(PlaybackHandler.SURFACE_DESTROYED);
	}

	/**
	 * Shows the surface view and binds its surface to the player; a failure from setSurface is
	 * ignored.
	 */
	public void attachSurface() {
		surfaceView.show();
		try {
			mediaPlayer.setSurface(surfaceView.getHolder().getSurface());
		} catch (Throwable ex) {
			// Couldn't set the surface.
		}
	}

	/**
	 * Keeps two flags and starts playback only when the player is prepared and the surface exists,
	 * whichever message comes last. It holds the fragment through a WeakReference so queued
	 * messages do not keep it alive.
	 */
	static final class PlaybackHandler extends Handler {
		private final WeakReference<VideoDetailFragment> fragmentRef;

		private boolean prepared = false;
		private boolean surfaceReady = false;

		/**
		 * Message codes; INITIALIZE_PLAYBACK resets both flags, and the others are sent by the
		 * fragment's callbacks.
		 */
		static final int INITIALIZE_PLAYBACK = 0;
		static final int MEDIA_PLAYER_PREPARED = 1;
		static final int SURFACE_CREATED = 2;
		static final int SURFACE_DESTROYED = 3;
		static final int DETACH_ANDROID_SURFACE = 4;

		PlaybackHandler(VideoDetailFragment fragment) {
			this.fragmentRef = new WeakReference<VideoDetailFragment>(fragment);
		}

		@Override
		public void handleMessage(final Message msg) {
			NorratiaLog.logVerbose("handleMessage with msg.what: " + msg.what);
			switch (msg.what) {
			case INITIALIZE_PLAYBACK:
				prepared = false;
				surfaceReady = false;
				break;
			case MEDIA_PLAYER_PREPARED:
				this.prepared = true;
				startPlaybackIfReady();
				break;
			case SURFACE_CREATED:
				this.surfaceReady = true;
				startPlaybackIfReady();
				break;
			case SURFACE_DESTROYED:
				this.surfaceReady = false;
				break;
			// Only the prepared flag is cleared; the surface flag follows its own create and
			// destroy messages.
			case DETACH_ANDROID_SURFACE:
				this.prepared = false;
			}
		}

		/**
		 * Runs on every prepared or surface-created message and acts only when both flags are set,
		 * a player exists and the holder has a surface.
		 */
		private void startPlaybackIfReady() {
			VideoDetailFragment videoDetailFragment = fragmentRef.get();
	        if (prepared && surfaceReady && videoDetailFragment.videoPlayer != null && videoDetailFragment.surfaceView.getHolder().getSurface() != null) {
	        	try {
	        		videoDetailFragment.mediaPlayer.setSurface(videoDetailFragment.surfaceView.getHolder().getSurface());
	        	} catch (Throwable ex) {
	        		NorratiaLog.logError("Couldn't set the MediaPlayer surface, audio playback only, for now.");
	        	}

	        	// Resumes at the position saved by onPause; a position of zero starts from the
	        	// beginning.
	        	if (videoDetailFragment.currentPosition > 0) {
	        		videoDetailFragment.videoPlayer.seekTo(videoDetailFragment.currentPosition);
	        	}
	        	// After a pause the surface is attached but start() is skipped, so the user
	        	// resumes playback by hand.
	        	if (!videoDetailFragment.paused) { // If we were paused, don't automatically start playback.
	        		videoDetailFragment.videoPlayer.start();
	        	}

	        	videoDetailFragment.attachSurface();
	        	videoDetailFragment.paused = false; // We're not paused anymore!
	        	videoDetailFragment.mediaController.show();
	    		// Each time playback is set up, a FeedActionTask runs for the current video id and
	    		// an analytics event is recorded.
	    		new FeedActionTask(videoDetailFragment).execute(videoDetailFragment.videoList.get(videoDetailFragment.currentIndex).video_id);
	    		AnalyticsManager.recordEvent(4);
	        }
		}
	}

	@Override
	public void onCommentsLoaded(String cursor, int total) {
		commentAdapter.notifyDataSetChanged();
		commentGrid.setRefreshable(true);
		loadingComments = false;
        commentCursor = cursor;
		if ((comments.size() >= total) || (cursor == null)) {
            // nullifying cursor would make refresh happen all over again, and insure no more requesting as well
            noMoreComments = true;
			commentGrid.removeFooterView(footerView);
            commentCursor = null;
		}
        // An error footer left from an earlier failure is removed on any success.
        commentGrid.removeFooterView(errorFooterView);
	}

	@Override
	public void onLoadFailed() {
	    commentGrid.setRefreshable(true);
		loadingComments = false;
		commentGrid.removeFooterView(footerView);
		commentGrid.removeFooterView(errorFooterView);
		errorFooterView = new TextView(getActivity());
		errorFooterView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		int simplePadding = CommonUtils.getDimensionResource("norratiaWatchPadding");
		errorFooterView.setPadding(simplePadding, simplePadding, simplePadding, simplePadding);
		errorFooterView.setGravity(Gravity.CENTER);
		errorFooterView.setText(CommonUtils.getStringResource("norratiaErrorRetrievingComments"));
        errorFooterView.setTextColor(Color.BLACK);
		commentGrid.addFooterView(errorFooterView);
	}

	@Override
	public void onRefresh(PullToRefreshGridView gridView) {
	    // Pulling is disabled until the reload re-enables it through refreshComments,
	    // onCommentsLoaded or onLoadFailed.
	    commentGrid.setRefreshable(false);
	    reloadComments();
	}

	@Override
	public void onLikeSucceeded() {
		// Only redraws the counts from the current model.
		updateCounts();
	}

	@Override
	public void onLikeFailed(LikeToggleTask task) {
		// Dialogs are shown only while an activity is attached; the message depends on whether the
		// failed action was a like or an unlike.
		FragmentActivity activity = getActivity();
		if (activity != null) {
			String msg = (task.getAction() == LikeAction.LIKE) ? CommonUtils.getStringResource("norratiaErrorLike") : CommonUtils.getStringResource("norratiaErrorUnlike");
			ErrorDialog dialog = new ErrorDialog();
	        dialog.setMessage(msg);
	        dialog.setSubMessage(CommonUtils.getStringResource("norratiaCheckInternetConnection"));
	        dialog.show(activity.getSupportFragmentManager(), "");
		}
	}

    @Override
	public void onCommentPosted(CommentModel commentModel)
    {
        // The new comment goes to the top, its id goes into the adapter's id collection, and the
        // model's comment_count rises by one so that updateCounts shows it.
        comments.add(0, commentModel);
        commentAdapter.commentIds.add(commentModel.id);
        commentAdapter.notifyDataSetChanged();
        videoList.get(this.currentIndex).comment_count++;
        updateCounts();

        // Clear the focus of the comment EditText
        EditText commentText = (EditText) headerView.findViewById(CommonUtils.getResourceId("id", "addComment"));
        commentText.clearFocus();
        commentText.setText(null);

        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard that was open for the comment box.
        mgr.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        // Re-enables the post button that was disabled when posting began.
        headerView.findViewById(CommonUtils.getResourceId("id", "postComment")).setEnabled(true);
    }

	@Override
	public void onCommentPostFailed(StatusModel status)
	{
		FragmentActivity activity = getActivity();
		if (activity != null) {
			if (status != null && StatusModel.ERROR_CODE_USER_NOT_AUTHORIZED.equals(status)) {
				SignInDialog dialog = new SignInDialog((NorratiaActivity) activity, CommonUtils.getStringResource("norratiaMustSignInToComment"));
			    dialog.show(activity.getSupportFragmentManager(), null);
			} else {
				ErrorDialog dialog = new ErrorDialog();
		        dialog.setMessage(CommonUtils.getStringResource("norratiaErrorComment"));
		        dialog.setSubMessage(CommonUtils.getStringResource("norratiaCheckInternetConnection"));
		        dialog.show(activity.getSupportFragmentManager(), null);
			}
	        // The post button is re-enabled only while an activity is attached.
	        headerView.findViewById(CommonUtils.getResourceId("id", "postComment")).setEnabled(true);
		}
	}

	@Override
	public void onViewCounted()
	{
		// Raises the local view count so the header updates without reloading the video.
		videoList.get(this.currentIndex).view_count++;
		updateCounts();
	}

	@Override
	public void onCommentDeleted(CommentModel comment)
	{
		// Removes the comment from the list and its id from the adapter, then lowers the comment
		// count by one.
		comments.remove(comment);
		commentAdapter.commentIds.remove(comment.id);
		commentAdapter.notifyDataSetChanged();
		videoList.get(this.currentIndex).comment_count--;
		updateCounts();
	}

	@Override
	public void onDeleteFailed()
	{
		FragmentActivity activity = getActivity();
		if (activity != null) {
			ErrorDialog dialog = new ErrorDialog();
	        dialog.setMessage(CommonUtils.getStringResource("norratiaCouldntDeleteComment"));
	        dialog.setSubMessage(CommonUtils.getStringResource("norratiaCheckInternetConnection"));
	        dialog.show(activity.getSupportFragmentManager(), "");
		}
	}

	@Override
	public void onFollowUnfollowSuccess(FollowUnfollowTask task)
	{
		// Follower counts change only when the follow flag actually flips, so a repeated success
		// for the same action does not count twice; for example, FOLLOW on an already-followed
		// user leaves the count as it is.
		UserModel user = task.getUser();
		if (user != null) {
			switch (task.getAction()) {
				case FOLLOW:
					if (!user.is_user_following) {
						user.followers_count++;
						user.is_user_following = true;
					}
					break;
				case UNFOLLOW:
					if (user.is_user_following) {
						user.followers_count--;
						user.is_user_following = false;
					}
					break;
			}
			// Redraws the counts, reading the current video's user.
			updateCounts();
		}
	}

	@Override
	public void onFollowUnfollowFailure(FollowUnfollowTask task, StatusModel status)
	{
		FragmentActivity activity = getActivity();
		if (activity != null) {
			// The error message depends on whether the failed action was a follow or an unfollow.
			String msg = (task.getAction() == FollowAction.FOLLOW) ? CommonUtils.getStringResource("norratiaErrorFollow") : CommonUtils.getStringResource("norratiaErrorUnfollow");
			ErrorDialog dialog = new ErrorDialog();
	        dialog.setMessage(msg);
	        dialog.setSubMessage(CommonUtils.getStringResource("norratiaCheckInternetConnection"));
	        dialog.show(activity.getSupportFragmentManager(), null);
		}
	}

	@Override
	public void onFiltersLoaded(List<MetadataFilter> filters) {
		// Keeps only STRING-typed filter values as tags; null or empty filters collapse the cloud.
		tags.clear();
		if (filters != null && filters.size() > 0) {
			// Clear the existing tag views.
			((FlowLayout) headerView.findViewById(CommonUtils.getResourceId("id", "tagCloud"))).removeAllViews();
			for (MetadataFilter filter : filters) {
				if (filter.type == MetadataType.STRING) {
					// STRING-typed filters carry a String value, so the cast holds for these
					// entries.
					tags.add((String) filter.value);
				}
			}
			// The cloud is expanded first; populateTags then clears it again before adding one
			// button per tag.
			showTags();
			populateTags();
		} else {
			hideTags();
		}
    }

	@Override
	public void onFiltersFailed(StatusModel reason) {
		// Logs the status code and reason when a status is given, then collapses the cloud; tags
		// stays empty, so the next refreshComments requests them again.
		NorratiaLog.logVerbose("Something went wrong when trying to fetch the video tags.");
		if (reason != null) {
			NorratiaLog.logVerbose("  code: " + reason.status_code);
			NorratiaLog.logVerbose("  reason: " + reason.status_reason);
		}
		tags.clear();
	    hideTags();
	}
}
