/*
 * Builds a profile screen in one of two modes, chosen by whether the arguments hold a "user" JSON
 * string: a player's profile, or the profile tab bound to the stored sign-in. showUser binds the
 * header and then, through initListView and updateList, a paged grid of the user's recent videos
 * that VideoFeedTask loads using the shared videos list. The page state (nextPage,
 * loadingNextPage, loadedAllVideos) is shared by the scroll listener, the feed callbacks, pull to
 * refresh and sign-in changes, and each path resets it before it starts a load. Follow results
 * arrive through FollowUnfollowTask callbacks. The profile tab listens to the auth center from
 * view creation to view destruction.
 */
package com.norratia.android.ui.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.norratia.android.AuthListener;
import com.norratia.android.Norratia;
import com.norratia.android.login.NativeLoginProvider;
import com.norratia.android.login.ProviderRegistry;
import com.norratia.android.server.api.request.FeedCategory;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.UserModel;
import com.norratia.android.server.model.sdk.VideoModel;
import com.norratia.android.ui.adapters.VideoGridAdapter;
import com.norratia.android.ui.dialogs.ErrorDialog;
import com.norratia.android.ui.dialogs.NoConnectionDialog;
import com.norratia.android.ui.tasks.FollowUnfollowTask;
import com.norratia.android.ui.tasks.VideoFeedTask;
import com.norratia.android.ui.util.ViewUtils;
import com.norratia.android.ui.views.FollowUnfollowButton;
import com.norratia.android.ui.views.PullToRefreshGridView;

import app.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A player's profile: their name, follower count and follow button above a grid of their videos.
 * Without a user it is the signed-in user's profile tab, which has a settings button instead of
 * the follow button and, while signed out, a sign-in button and no videos.
 */
public final class SingleUserFragment extends Fragment implements VideoFeedTask.VideoFeedCallback,
		PullToRefreshGridView.PullToRefreshListener, FollowUnfollowTask.FollowUnfollowCallback, AuthListener {

	PullToRefreshGridView listView;
	private VideoGridAdapter adapter;
	/**
	 * The one feed request in flight; every new request cancels the previous one first.
	 */
	private VideoFeedTask feedTask;
	private View rootView;
	/**
	 * The loading footer at the grid's end; a new one replaces it each time, and it is removed
	 * when the last page arrives or a load fails.
	 */
	private FrameLayout footerView;
	/**
	 * The error footer added by onVideoPageFailed; updateList removes it again.
	 */
	private TextView messageView;

	private List<VideoModel> videos = new ArrayList<VideoModel>();
	/**
	 * True from the start of a page request until its callback, a teardown or a sign-in change; it
	 * stops the scroll listener from starting another request.
	 */
	private boolean loadingNextPage = false;
	/**
	 * Set when a page comes back with no next token or a load fails; it stops paging until refresh
	 * or a change of user clears it.
	 */
	private boolean loadedAllVideos = false;
	/**
	 * The token of the page to request next; null means the first page.
	 */
	private String nextPage = null;

	/**
	 * The user shown; for the profile tab it is read from the stored sign-in each time the view
	 * is built, and is null while signed out.
	 */
	private UserModel user;

	/**
	 * The signed-in user's profile tab.
	 */
	public SingleUserFragment() { }

	/**
	 * Works on the given model, so a follow here shows on the screen that opened it; a copy is kept
	 * in the arguments so the screen can be rebuilt by the framework. Null gives the signed-in
	 * user's profile tab.
	 */
	public SingleUserFragment(UserModel user) {
		// The caller's object itself is kept, not a parsed copy.
		this.user = user;
		if (user != null) {
			Bundle args = new Bundle();
			// The JSON copy also marks this fragment as a player profile for isProfileTab.
			args.putString("user", new Gson().toJson(user));
			setArguments(args);
		}
	}

	private boolean isProfileTab() {
		// The mode depends only on the arguments: no arguments, or no "user" key, means the
		// profile tab.
		return getArguments() == null || !getArguments().containsKey("user");
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Views are found by resource name through CommonUtils rather than by generated R
		// constants.
		rootView = inflater.inflate(CommonUtils.getResourceId("layout", "z_norratia_fragment_single_user"), container, false);
		listView = (PullToRefreshGridView) rootView.findViewById(CommonUtils.getResourceId("id", "list"));

		if (isProfileTab()) {
			// The tab bar is the header of the profile tab.
			rootView.findViewById(CommonUtils.getResourceId("id", "profile_header_bar")).setVisibility(View.GONE);
			// Registered once per view; onDestroyView removes it under the same check, so each add
			// is paired with a remove.
			Norratia.getAuthCenter().addListener(this);
		} else {
			rootView.findViewById(CommonUtils.getResourceId("id", "header_back")).setOnClickListener(ViewUtils.createBackClickListener());
		}

		showUser();
		return rootView;
	}

	@Override
	public final void onDestroyView() {
		super.onDestroyView();
		if (isProfileTab()) {
			Norratia.getAuthCenter().removeListener(this);
		}
		if (feedTask != null) {
			// A pending page request is cancelled along with the view.
			feedTask.cancel(true);
		}
		// The page is loaded again with the next view.
		loadingNextPage = false;
	}

	/**
	 * Binds the header to the current user and fills the video grid.
	 */
	private void showUser() {
		if (isProfileTab()) {
			// The stored user counts only while the native provider reports a sign-in.
			UserModel storedUser = ProviderRegistry.getNativeProvider().isLoggedIn() ? NativeLoginProvider.getStoredUser() : null;
			// Another account (or none) means the videos held belong to someone else.
			if (storedUser == null || !NativeLoginProvider.isSameUser(user)) {
				// Clearing the page state makes updateList fetch the first page again for the new
				// account.
				videos.clear();
				nextPage = null;
				loadedAllVideos = false;
			}
			// The tab always takes the freshly stored model, which is null when signed out.
			user = storedUser;
		} else if (user == null) {
			// A player profile rebuilt by the framework has no user field set, so the model is
			// parsed again from its arguments; the result is a copy, not the opener's object.
			user = new Gson().fromJson(getArguments().getString("user"), UserModel.class);
		}

		TextView username = (TextView) rootView.findViewById(CommonUtils.getResourceId("id", "username"));
		TextView followersCount = (TextView) rootView.findViewById(CommonUtils.getResourceId("id", "followersCount"));
		FollowUnfollowButton followUnfollow = (FollowUnfollowButton) rootView.findViewById(CommonUtils.getResourceId("id", "followUnfollow"));
		View settings = rootView.findViewById(CommonUtils.getResourceId("id", "profile_settings"));
		View signIn = rootView.findViewById(CommonUtils.getResourceId("id", "signIn"));

		// The own profile has settings instead of following; the tab always offers them, since
		// signing in starts there too.
		boolean ownProfile = isProfileTab() || NativeLoginProvider.isSameUser(user);
		settings.setVisibility(ownProfile ? View.VISIBLE : View.GONE);
		settings.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ViewUtils.showFragment(getActivity(), new ProfileSettingsFragment());
			}
		});

		if (user == null) {
			// Signed out: ask to sign in and show no videos.
			username.setText(CommonUtils.getStringResource("norratiaSignInToSeeProfile"));
			followersCount.setVisibility(View.GONE);
			followUnfollow.setVisibility(View.GONE);
			signIn.setVisibility(View.VISIBLE);
			signIn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!CommonUtils.isNetworkConnected()) {
						new NoConnectionDialog().show(getActivity().getFragmentManager(), null);
					} else {
						ProviderRegistry.getNativeProvider().showLoginDialog(getActivity());
					}
				}
			});
			// Returning here skips initListView and updateList, so a signed-out tab starts no feed
			// request.
			listView.setVisibility(View.GONE);
			return;
		}

		if (!isProfileTab()) {
			// Only a player profile sets its own header title; the tab's header bar is hidden.
			ViewUtils.setHeaderTitle(rootView, user.username);
		}
		username.setText(user.username);
		followersCount.setVisibility(View.VISIBLE);
		updateFollowersCount();
		signIn.setVisibility(View.GONE);
		if (ownProfile) {
			followUnfollow.setVisibility(View.GONE);
		} else {
			followUnfollow.setVisibility(View.VISIBLE);
			// Follow results come back to this fragment's onFollowUnfollowSuccess and
			// onFollowUnfollowFailure.
			followUnfollow.setFollowUnfollowTaskListener(this);
			followUnfollow.setUser(user);
		}

		listView.setVisibility(View.VISIBLE);
		initListView();
		updateList();
	}

	private void updateFollowersCount() {
		TextView followersCount = (TextView) rootView.findViewById(CommonUtils.getResourceId("id", "followersCount"));
		// The count is passed twice, as with Android quantity strings: once to choose the plural
		// form and once as the format argument.
		followersCount.setText(CommonUtils.getPluralString("norratiaFollowers", user.followers_count, user.followers_count));
	}

	private void initListView() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Each header row takes numColumns positions.
				VideoModel model = adapter.getVideo(position - listView.getHeaderViewCount() * listView.getNumColumns());
				if (model != null) {
					List<VideoModel> data = new ArrayList<VideoModel>();
					data.add(model);
					// The detail screen gets a one-item list holding only the tapped video.
					ViewUtils.showFragment(getActivity(), new VideoDetailFragment(data, false));
				}
			}
		});

		// All the videos are this player's, so the cells leave the author out.
		adapter = new VideoGridAdapter(getActivity(), videos, true, null, null);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// With 9 items and 6 visible from index 3, 3 + 6 equals 9, so the end has been
				// reached; loadingNextPage is set first so later scroll callbacks do not start a
				// second request.
				if (!loadingNextPage && !loadedAllVideos && firstVisibleItem + visibleItemCount == totalItemCount) {
					loadingNextPage = true;
					startFeedTask();
				}
			}
		});

		listView.setPullToRefreshListener(this);
		// Pull to refresh stays off until a page has loaded or failed, and both of those turn it
		// back on.
		listView.setRefreshable(false);
		listView.setMaxPullDistance(CommonUtils.getDimensionResource("norratiaRefreshMaxOverscroll"));
	}

	private void startFeedTask() {
		if (feedTask != null) {
			feedTask.cancel(true);
		}
		// The shared videos list and the current page token go to the task for the user's RECENT
		// feed.
		feedTask = new VideoFeedTask(videos, this, VideoFeedTask.FeedType.USER, user.id, FeedCategory.RECENT, null, nextPage);
		feedTask.execute();
	}

	private FrameLayout newLoadingFooter() {
		FrameLayout footer = new FrameLayout(getActivity());
		// The footer spans the full row width of the grid.
		footer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		footer.setPadding(0, CommonUtils.getDimensionResource("norratiaWatchPadding"), 0, CommonUtils.getDimensionResource("norratiaWatchPadding"));
		ViewUtils.showLoading(footer);
		return footer;
	}

	private void updateList() {
		// Both footers are removed first, so repeated calls do not stack them.
		listView.removeFooterView(footerView);
		listView.removeFooterView(messageView);

		if (videos.size() == 0 && !loadedAllVideos) {
			// Nothing loaded yet: show a loading footer and fetch the first page.
			footerView = newLoadingFooter();
			listView.addFooterView(footerView);
			loadingNextPage = true;
			nextPage = null;
			// Setting loadingNextPage and clearing nextPage before the request keeps the scroll
			// listener waiting and starts the feed at page one.
			startFeedTask();
		} else {
			// More pages to come, show a loading footer
			if (!loadedAllVideos) {
				footerView = newLoadingFooter();
				listView.addFooterView(footerView);
			}
			// With videos already held the grid is only redrawn; nothing is fetched here, and
			// further pages come from scrolling.
			listView.setRefreshable(true);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public final void onVideoPageLoaded(VideoFeedTask task, String nextPage, int count) {
		adapter.notifyDataSetChanged();
		listView.setRefreshable(true);
		loadingNextPage = false;
		// The token is stored for the scroll listener's next request; a null token ends paging
		// below.
		this.nextPage = nextPage;

		// if last page
		if (nextPage == null) {
			loadedAllVideos = true;
			// With no more pages, the loading footer is taken away.
			listView.removeFooterView(footerView);
		}
	}

	@Override
	public final void onVideoPageFailed(VideoFeedTask task, StatusModel status) {
		Norratia.NorratiaLog.logVerbose("Something went wrong when trying to fetch the user's videos.");
		if (status != null) {
			Norratia.NorratiaLog.logVerbose("  code: " + status.status_code);
			Norratia.NorratiaLog.logVerbose("  reason: " + status.status_reason);
		}

		// Paging stops; pull to refresh is the way to try again.
		loadingNextPage = false;
		loadedAllVideos = true;
		listView.removeFooterView(footerView);
		listView.removeFooterView(messageView);
		listView.setRefreshable(true);

		// A new text footer takes the loading footer's place; updateList removes it on refresh or
		// a change of user.
		messageView = new TextView(getActivity());
		messageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		messageView.setPadding(CommonUtils.getDimensionResource("norratiaWatchPadding"), CommonUtils.getDimensionResource("norratiaWatchPadding"), CommonUtils.getDimensionResource("norratiaWatchPadding"), CommonUtils.getDimensionResource("norratiaWatchPadding"));
		messageView.setGravity(Gravity.CENTER);
		messageView.setText(CommonUtils.getStringResource("norratiaErrorRetrievingFeed"));
		messageView.setTextColor(Color.BLACK);
		listView.addFooterView(messageView);
	}

	@Override
	public final void onRefresh(PullToRefreshGridView view) {
		// Refresh stays off until the reload answers, and the cleared list and flags send
		// updateList down its first-page branch.
		listView.setRefreshable(false);
		videos.clear();
		adapter.notifyDataSetChanged();
		loadedAllVideos = false;
		updateList();
	}

	@Override
	public final void onFollowUnfollowSuccess(FollowUnfollowTask task) {
		// FollowUnfollowTask has already set the model's follow flag and count before this runs,
		// so the checks below normally find nothing to change.
		UserModel taskUser = task.getUser();
		if (taskUser != null) {
			// The state check keeps a repeated success from changing the count twice.
			if (task.getAction() == FollowUnfollowTask.FollowAction.FOLLOW && !taskUser.is_user_following) {
				taskUser.followers_count++;
				taskUser.is_user_following = true;
			} else if (task.getAction() == FollowUnfollowTask.FollowAction.UNFOLLOW && taskUser.is_user_following) {
				taskUser.followers_count--;
				taskUser.is_user_following = false;
			}
			// The count is redrawn only when the task's model is the very object shown here and
			// the view still exists.
			if (taskUser == user && getView() != null) {
				updateFollowersCount();
			}
		}
	}

	@Override
	public final void onFollowUnfollowFailure(FollowUnfollowTask task, StatusModel status) {
		// A result can arrive after the fragment has left its activity, and then no dialog is
		// shown.
		FragmentActivity activity = getActivity();
		if (activity != null) {
			String message = (task.getAction() == FollowUnfollowTask.FollowAction.FOLLOW)
					? CommonUtils.getStringResource("norratiaErrorFollow")
					: CommonUtils.getStringResource("norratiaErrorUnfollow");
			new ErrorDialog().setMessage(message)
					.setSubMessage(CommonUtils.getStringResource("norratiaCheckInternetConnection"))
					.show(activity.getSupportFragmentManager(), null);
		}
	}

	@Override
	public final void onAuthChange(String platform, boolean isLoggedIn) {
		// The profile tab follows the signed-in account.
		FragmentActivity activity = getActivity();
		if (activity != null) {
			// The rebinding touches views, so it is posted to the UI thread.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// The view can be destroyed between posting and running.
					if (getView() != null) {
						if (feedTask != null) {
							feedTask.cancel(true);
						}
						// Cleared so that showUser's updateList can start a new first-page request
						// for the new account.
						loadingNextPage = false;
						showUser();
					}
				}
			});
		}
	}

	/**
	 * Username changes need no action here.
	 */
	@Override
	public final void onUsernameUpdate(String platform) {
	}
}
