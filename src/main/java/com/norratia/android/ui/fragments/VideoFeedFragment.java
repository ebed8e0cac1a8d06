/*
 * Shows a paged, pull-to-refresh grid of videos and, when the first video page comes back empty,
 * switches to a one-column list of recommended users with follow buttons. The scroll listeners set
 * in setupListForMode and the first-page logic in refreshFooter start VideoFeedTask or
 * RecommendedUsersTask. These tasks are handed the fragment's own lists, which the callbacks then
 * read as filled. The callbacks update the shared paging state (loading, loadedAll, nextPage) and
 * swap the spinner footer for an error footer on failure. The current mode, its list, the paging
 * state and feedInfo are saved to the Bundle as Gson JSON and restored in onCreateView before the
 * adapters are built.
 */
package com.norratia.android.ui.fragments;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norratia.android.Norratia;
import com.norratia.android.server.model.sdk.FeedInfoModel;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.UserModel;
import com.norratia.android.server.model.sdk.VideoModel;
import com.norratia.android.server.api.request.FeedCategory;
import com.norratia.android.ui.adapters.UserListAdapter;
import com.norratia.android.ui.adapters.VideoFeedListener;
import com.norratia.android.ui.adapters.VideoGridAdapter;
import com.norratia.android.ui.dialogs.ErrorDialog;
import com.norratia.android.ui.util.ViewUtils;
import com.norratia.android.ui.tasks.FollowUnfollowTask;
import com.norratia.android.ui.tasks.RecommendedUsersTask;
import com.norratia.android.ui.tasks.VideoFeedTask;
import com.norratia.android.ui.views.PullToRefreshGridView;
import core.ui.base.app.BaseFragment;
import app.util.CommonUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * This fragment is used to display a list of video previews as a clickable
 * grid.
 *
 */
public final class VideoFeedFragment extends BaseFragment
        implements
            RecommendedUsersTask.RecommendedUsersCallback,
            FollowUnfollowTask.FollowUnfollowCallback,
            VideoFeedTask.VideoFeedCallback,
            PullToRefreshGridView.PullToRefreshListener {
    /**
     * The same list object is given to the adapter and to each VideoFeedTask, so it is replaced on
     * restore only before setupListForMode wraps it in an adapter.
     */
    List<VideoModel> videos = new ArrayList<VideoModel>();
    VideoGridAdapter videoAdapter;
    /**
     * The most recent video fetch; the video callbacks ignore results from any other task by
     * comparing against this reference.
     */
    VideoFeedTask videoTask;
    PullToRefreshGridView feedGrid;
    List<UserModel> recommendedUsers = new ArrayList<UserModel>();
    RecommendedUsersTask recommendedTask;

    private UserListAdapter userAdapter;

    /**
     * Set before a fetch starts so repeated scroll events start no second task. A loaded page
     * clears it; a failed page leaves it set and sets loadedAll instead.
     */
    boolean loading = false;
    /**
     * Set when a page reaches the reported count, returns no next token, or fails. It stops
     * scroll-triggered fetches until reloadFeed clears it.
     */
    boolean loadedAll = false;
    /**
     * Page token shared by both modes; null makes the next task fetch the first page, and
     * refreshFooter adds a spinner footer for a non-empty list only when it is non-null.
     */
    String nextPage = null;
    /**
     * Captured in onPause, saved with the state and applied by setSelection at the end of
     * refreshFooter. A fresh first-page load resets it to 0.
     */
    private int firstVisiblePosition = 0;

    /**
     * Passed unchanged to each VideoFeedTask this class creates.
     */
    FeedCategory feedType = FeedCategory.CUSTOM;
    FeedInfoModel feedInfo = null;

    VideoFeedListener feedListener;

    private TextView headerText;
    private FrameLayout footerLoading;
    private TextView footerError;

    /**
     * Zero means unset; setupListForMode applies it only when positive, so a value given through
     * the setter takes effect at the next grid setup.
     */
    private int pullBarTopMargin = 0;

    /**
     * Grid margins and vertical spacing as inflated, kept so videos mode can restore them after
     * recommended mode replaces them with 8dp values.
     */
    private ListLayoutState savedLayout;

    static final class ListLayoutState {
        public int leftMargin;
        public int rightMargin;
        public int verticalSpacing;

        private ListLayoutState() {}
    }

    enum FeedMode {
        VIDEOS, RECOMMENDED
    };

    private FeedMode mode = FeedMode.VIDEOS;

    /**
     * No-arg form for the system to re-create the fragment. feedInfo then comes from the saved
     * state.
     */
    public VideoFeedFragment() {}

    /**
     * Standard constructor with packaged FeedInfo.
     * @param feedInfo Information about the feed to display.
     */
    public VideoFeedFragment(FeedInfoModel feedInfo) {
        this.feedInfo = feedInfo;
    }

    /**
     * Restores state before building the grid. Only the list for the saved mode is in the Bundle,
     * so the other list starts empty. Restored lists must be in place before setupListForMode
     * creates an adapter around them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View v = inflater.inflate(CommonUtils.getResourceId("layout",
                "z_norratia_fragment_video_list"), parent, false);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("mode")) {
                mode = FeedMode.valueOf(savedInstanceState.getString("mode"));

                switch (mode) {
                    case VIDEOS:
                        if (savedInstanceState.containsKey("videoList")) {
                            Type listType = new TypeToken<List<VideoModel>>() {
                            }.getType();
                            videos = new Gson().fromJson(savedInstanceState.getString("videoList"), listType);
                        }
                        break;
                    case RECOMMENDED:
                        if (savedInstanceState.containsKey("recommendedList")) {
                            Type listType = new TypeToken<List<UserModel>>() {
                            }.getType();
                            recommendedUsers = new Gson().fromJson(
                                    savedInstanceState.getString("recommendedList"), listType);
                        }
                        break;
                }
            }

            if (savedInstanceState.containsKey("feedInfo")) {
                feedInfo = new Gson().fromJson(savedInstanceState.getString("feedInfo"), FeedInfoModel.class);
            }

            if (savedInstanceState.containsKey("nextPage")) {
                nextPage = savedInstanceState.getString("nextPage");
            }

            if (savedInstanceState.containsKey("firstVisiblePosition")) {
                firstVisiblePosition = savedInstanceState.getInt("firstVisiblePosition");
            }

            if (savedInstanceState.containsKey("loadedAllVideos")) {
                loadedAll = savedInstanceState.getBoolean("loadedAllVideos");
            }
        }

        feedGrid = (PullToRefreshGridView) v.findViewById(CommonUtils.getResourceId("id", "list"));

        // Read from the inflated layout before setupListForMode runs, because recommended mode
        // overwrites these margins and spacing.
        savedLayout = new ListLayoutState();
        RelativeLayout.LayoutParams feedGridLayoutParams = (RelativeLayout.LayoutParams) feedGrid
                .getLayoutParams();
        savedLayout.leftMargin = feedGridLayoutParams.leftMargin;
        savedLayout.rightMargin = feedGridLayoutParams.rightMargin;
        savedLayout.verticalSpacing = feedGrid.getVerticalSpacing();

        // A restored mode stays; a new view starts on the videos.
        if (savedInstanceState == null) {
            mode = FeedMode.VIDEOS;
        }

        // The adapter for the mode must exist before refreshFooter, which either starts the first
        // fetch or notifies that adapter.
        setupListForMode();

        refreshFooter();

        return v;
    }

    /**
     * Cancels running fetches but leaves loading set, so onResume can tell that a page was cut off
     * and start it again.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (videoTask != null) {
            videoTask.cancel(true);
        }

        if (recommendedTask != null) {
            recommendedTask.cancel(true);
        }

        firstVisiblePosition = feedGrid.getFirstVisiblePosition();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A page fetch that onPause cancelled starts again from the same page.
        if (loading && !loadedAll && mode == FeedMode.VIDEOS && videoTask != null && videoTask.isCancelled()) {
            videoTask = new VideoFeedTask(videos, this, VideoFeedTask.FeedType.GAME, null,
                    feedType, feedInfo, nextPage);
            videoTask.execute();
        } else if (loading && !loadedAll && mode == FeedMode.RECOMMENDED && recommendedTask != null
                && recommendedTask.isCancelled()) {
            recommendedTask = new RecommendedUsersTask(recommendedUsers, this,
                    RecommendedUsersTask.UserListType.RECOMMENDED, nextPage);
            recommendedTask.execute();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("mode", mode.name());

        switch (mode) {
            case VIDEOS:
                outState.putString("videoList", new Gson().toJson(videos));
                break;
            case RECOMMENDED:
                outState.putString("recommendedList", new Gson().toJson(recommendedUsers));
                break;
        }

        outState.putString("feedInfo", new Gson().toJson(feedInfo));
        outState.putBoolean("loadedAllVideos", loadedAll);
        outState.putString("nextPage", nextPage);
        // Read at the last pause, since the grid may be gone with the view.
        outState.putInt("firstVisiblePosition", firstVisiblePosition);
    }

    /**
     * Configures the grid for the current mode and is called from onCreateView and reloadFeed.
     * Videos mode restores the inflated margins, uses the resource column count and opens a detail
     * view on click. Recommended mode uses one column, 8dp margins and spacing, no item clicks and
     * a text header. Both modes install a scroll listener that fetches the next page near the end
     * of the list.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupListForMode() {
        switch (mode) {
            case VIDEOS:
                if (savedLayout != null) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) feedGrid
                            .getLayoutParams();
                    layoutParams.leftMargin = savedLayout.leftMargin;
                    layoutParams.rightMargin = savedLayout.rightMargin;
                    feedGrid.setLayoutParams(layoutParams);

                    feedGrid.setNumColumns(CommonUtils.getIntegerResource("norratiaVideoFeedColumns"));
                    feedGrid.setVerticalSpacing(savedLayout.verticalSpacing);
                }

                feedGrid.setOnItemClickListener(new VideoItemClickListener(this));
                videoAdapter = new VideoGridAdapter(getActivity(), videos, false, null, null);
                feedGrid.setAdapter(videoAdapter);

                feedGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
                    public void onScroll(AbsListView view, int first, int visible, int total) {
                        // A fetch starts once the first visible position passes total minus one
                        // minus two screens. With visible 6 and total 30, the threshold is 17, so
                        // first = 18 triggers it. With an empty grid (0 > -1), it fires at once
                        // unless loading is already set.
                        if (!loading && !loadedAll && first > total - 1 - visible * 2) {
                            // Set before execute so onScroll calls arriving while the task runs do
                            // not start a duplicate.
                            loading = true;

                            videoTask = new VideoFeedTask(videos, VideoFeedFragment.this,
                                    VideoFeedTask.FeedType.GAME, null, feedType, feedInfo, nextPage);
                            videoTask.execute();
                        }
                    }

                    public void onScrollStateChanged(AbsListView view, int scrollState) {}
                });
                break;
            case RECOMMENDED:
                feedGrid.setOnItemClickListener(null);
                feedGrid.setNumColumns(1);

                RelativeLayout.LayoutParams feedGridLayoutParams = (RelativeLayout.LayoutParams) feedGrid
                        .getLayoutParams();
                feedGridLayoutParams.leftMargin = CommonUtils.dpToPx(8, getActivity());
                feedGridLayoutParams.rightMargin = CommonUtils.dpToPx(8, getActivity());
                feedGrid.setLayoutParams(feedGridLayoutParams);

                feedGrid.setVerticalSpacing(CommonUtils.dpToPx(8, getActivity()));

                userAdapter = new UserListAdapter(getActivity(), recommendedUsers);
                userAdapter.setFollowUnfollowCallback(this);
                feedGrid.setAdapter(userAdapter);

                feedGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScroll(AbsListView view, int first, int visible, int total) {
                        if (!loading && !loadedAll && first > total - 1 - visible * 2) {
                            loading = true;
                            recommendedTask = new RecommendedUsersTask(recommendedUsers,
                                    VideoFeedFragment.this, RecommendedUsersTask.UserListType.RECOMMENDED,
                                    nextPage);
                            recommendedTask.execute();
                        }
                    }

                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {}
                });

                // The old header is removed before a new one is added, so repeated setup in
                // recommended mode shows a single header.
                feedGrid.removeHeaderView(headerText);

                headerText = new TextView(getActivity());
                headerText.setTextColor(Color.BLACK);
                headerText.setText(CommonUtils.getStringResource("norratiaFollowSomePlayers"));
                headerText.setGravity(Gravity.CENTER);
                headerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

                int headerPadding = CommonUtils.dpToPx(12, getActivity());
                headerText.setPadding(headerPadding, headerPadding, headerPadding, 0);
                // The header takes list positions, which VideoItemClickListener subtracts from the
                // clicked position; reloadFeed removes it again before rebuilding.
                feedGrid.addHeaderView(headerText);
                break;
        }

        feedGrid.setPullToRefreshListener(this);
        // Refresh stays off until a page arrives or the list is already filled; refreshFooter and
        // the callbacks turn it back on.
        feedGrid.setRefreshable(false);
        feedGrid.setMaxPullDistance(CommonUtils.getDimensionResource("norratiaRefreshMaxOverscroll"));

        if (pullBarTopMargin > 0) {
            feedGrid.setPullBarTopMargin(pullBarTopMargin);
        }
    }

    /**
     * For an empty list in the current mode, it shows a spinner footer, cancels any older task,
     * resets nextPage and fetches the first page. For a filled list, it shows the spinner only if
     * more pages remain, enables refresh and redraws. Either way it scrolls to
     * firstVisiblePosition.
     */
    private void refreshFooter() {
        feedGrid.removeFooterView(footerLoading);

        switch (mode) {
            case VIDEOS:
                if (videos.size() == 0) {
                    footerLoading = new FrameLayout(getActivity());
                    footerLoading.setLayoutParams(new AbsListView.LayoutParams(
                            AbsListView.LayoutParams.FILL_PARENT,
                            AbsListView.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                    footerLoading.setPadding(0, CommonUtils.getDimensionResource("norratiaWatchPadding"),
                            0, CommonUtils.getDimensionResource("norratiaWatchPadding"));
                    ViewUtils.showLoading(footerLoading);
                    feedGrid.addFooterView(footerLoading);

                    videos.clear();
                    loading = true;

                    // The replaced task is cancelled, and since videoTask then points at the new
                    // task, a late result from the old one is ignored in the callbacks.
                    if (videoTask != null) {
                        videoTask.cancel(true);
                    }

                    nextPage = null;
                    videoTask = new VideoFeedTask(videos, this, VideoFeedTask.FeedType.GAME, null,
                            feedType, feedInfo, nextPage);
                    videoTask.execute();

                    firstVisiblePosition = 0;
                } else {
                    if (nextPage != null) {
                        footerLoading = new FrameLayout(getActivity());
                        footerLoading.setLayoutParams(new AbsListView.LayoutParams(
                                AbsListView.LayoutParams.FILL_PARENT,
                                AbsListView.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                        footerLoading.setPadding(0, CommonUtils.getDimensionResource("norratiaWatchPadding"),
                                0, CommonUtils.getDimensionResource("norratiaWatchPadding"));
                        ViewUtils.showLoading(footerLoading);
                        feedGrid.addFooterView(footerLoading);
                    }

                    feedGrid.setRefreshable(true);
                    videoAdapter.notifyDataSetChanged();
                }
                break;
            case RECOMMENDED:
                if (recommendedUsers.size() == 0) {
                    footerLoading = new FrameLayout(getActivity());
                    footerLoading.setLayoutParams(new AbsListView.LayoutParams(
                            AbsListView.LayoutParams.FILL_PARENT,
                            AbsListView.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                    footerLoading.setPadding(0, CommonUtils.getDimensionResource("norratiaWatchPadding"),
                            0, CommonUtils.getDimensionResource("norratiaWatchPadding"));
                    ViewUtils.showLoading(footerLoading);
                    feedGrid.addFooterView(footerLoading);

                    recommendedUsers.clear();
                    loading = true;

                    if (recommendedTask != null) {
                        recommendedTask.cancel(true);
                    }

                    nextPage = null;
                    recommendedTask = new RecommendedUsersTask(recommendedUsers, this,
                            RecommendedUsersTask.UserListType.RECOMMENDED, nextPage);
                    recommendedTask.execute();

                    firstVisiblePosition = 0;
                } else {
                    if (nextPage != null) {
                        footerLoading = new FrameLayout(getActivity());
                        footerLoading.setLayoutParams(new AbsListView.LayoutParams(
                                AbsListView.LayoutParams.FILL_PARENT,
                                AbsListView.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                        footerLoading.setPadding(0, CommonUtils.getDimensionResource("norratiaWatchPadding"),
                                0, CommonUtils.getDimensionResource("norratiaWatchPadding"));
                        ViewUtils.showLoading(footerLoading);
                        feedGrid.addFooterView(footerLoading);
                    }

                    feedGrid.setRefreshable(true);
                    userAdapter.notifyDataSetChanged();
                }
                break;
        }

        // Restores the scroll position after a re-creation; after a fresh first-page request this
        // is 0.
        feedGrid.setSelection(firstVisiblePosition);
    }

    /**
     * Sets the feed listener.
     * @param listener The listener to be set. See {@link VideoFeedListener}.
     */
    public void setFeedListener(VideoFeedListener listener) {
        feedListener = listener;
    }

    /**
     * Lay out the refresh wheel appropriately.
     * @param value Pixel value of the margin to be added.
     */
    public void setPullBarTopMargin(int value) {
        // Only stores the value; it is applied at the next setupListForMode, for example when the
        // view is created.
        pullBarTopMargin = value;
    }

    /**
     * Reload the video or user feed.
     */
    private void reloadFeed() {
        videos.clear();
        recommendedUsers.clear();
        // A page restored with recommended users has no video adapter yet.
        if (videoAdapter != null) {
            videoAdapter.notifyDataSetChanged();
        }
        loadedAll = false;
        feedGrid.removeHeaderView(headerText);
        feedGrid.removeFooterView(footerLoading);
        feedGrid.removeFooterView(footerError);
        setupListForMode();
        refreshFooter();
    }

    /**
     * Callback from {@link PullToRefreshGridView.PullToRefreshListener} (i.e., after
     * being pulled to refresh).
     * @param list The grid that was pulled.
     */
    @Override
    public void onRefresh(PullToRefreshGridView list) {
        // Pull to refresh always returns to the video feed, and a running recommended-users fetch
        // is dropped so its page cannot land there.
        mode = FeedMode.VIDEOS;
        // Refresh is turned off during the reload and turned back on when the new page or an error
        // arrives.
        feedGrid.setRefreshable(false);
        if (recommendedTask != null) {
            recommendedTask.cancel(true);
        }

        reloadFeed();
    }

    /**
     * Callback for {@link VideoFeedTask.VideoFeedCallback}.
     * @param task The source task returning results.
     * @param nextPage The next page token.
     * @param count The total number of videos available.
     */
    @Override
    public void onVideoPageLoaded(VideoFeedTask task, String nextPage, int count) {
        // Results from a task other than the current videoTask are dropped. An empty list after
        // the first page means no videos at all, so the fragment switches to recommended users and
        // reloads.
        if (task == videoTask) {
            if (videos.size() == 0) {
                mode = FeedMode.RECOMMENDED;
                reloadFeed();
            } else {
                videoAdapter.notifyDataSetChanged();
                feedGrid.setRefreshable(true);

                loading = false;
                this.nextPage = nextPage;

                // Example: count 40 with two pages of 20 gives size 40, so loading ends; a null
                // token also ends it regardless of count.
                if (videos.size() >= count || nextPage == null) {
                    loadedAll = true;
                    feedGrid.removeFooterView(footerLoading);
                    // Cleared so that a later refreshFooter on this filled list does not add the
                    // spinner footer back.
                    this.nextPage = null;
                }
            }
        }
    }

    /**
     * Callback for {@link VideoFeedTask.VideoFeedCallback}.
     * @param task The source task that failed.
     * @param errorModel Error values from server.
     */
    @Override
    public void onVideoPageFailed(VideoFeedTask task, StatusModel errorModel) {
        Norratia.NorratiaLog.logVerbose("Something went wrong when trying to fetch feed page.");
        if (errorModel != null) {
            Norratia.NorratiaLog.logVerbose("  code: " + errorModel.status_code);
            Norratia.NorratiaLog.logVerbose("  reason: " + errorModel.status_reason);
        }

        // Only a failure of the current task changes the view. loadedAll stops further scroll
        // fetches, the previous error footer is removed so only one shows, and refresh is enabled
        // so pulling is the way to retry.
        if (task == videoTask) {
            loadedAll = true;
            feedGrid.removeFooterView(footerLoading);
            feedGrid.removeFooterView(footerError);
            feedGrid.setRefreshable(true);

            footerError = new TextView(getActivity());
            footerError.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.FILL_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            footerError.setPadding(CommonUtils.getDimensionResource("norratiaWatchPadding"),
                    CommonUtils.getDimensionResource("norratiaWatchPadding"),
                    CommonUtils.getDimensionResource("norratiaWatchPadding"),
                    CommonUtils.getDimensionResource("norratiaWatchPadding"));
            footerError.setGravity(Gravity.CENTER);
            footerError.setText(CommonUtils.getStringResource("norratiaErrorRetrievingFeed"));
            footerError.setTextColor(Color.BLACK);

            feedGrid.addFooterView(footerError);
        }
    }

    /**
     * Callback for {@link RecommendedUsersTask.RecommendedUsersCallback}.
     * @param nextPage The next page token.
     * @param count The total number of users available.
     */
    @Override
    public void onUserPageLoaded(String nextPage, int count) {
        // There is no task argument to check, so a result is applied whenever it arrives;
        // otherwise it updates paging state like onVideoPageLoaded.
        userAdapter.notifyDataSetChanged();
        loading = false;
        this.nextPage = nextPage;

        if (recommendedUsers.size() >= count || nextPage == null) {
            loadedAll = true;
            feedGrid.removeFooterView(footerLoading);
            this.nextPage = null;
        }

        feedGrid.setRefreshable(true);
    }

    /**
     * Callback for {@link RecommendedUsersTask.RecommendedUsersCallback}.
     * @param errorModel Error data from server.
     */
    @Override
    public void onUserPageFailed(StatusModel errorModel) {
        Norratia.NorratiaLog.logVerbose("There was a problem loading the follow list page.");
        if (errorModel != null) {
            Norratia.NorratiaLog.logVerbose("  Status " + errorModel.status_code + ": "
                    + errorModel.status_reason);
        }

        loadedAll = true;
        feedGrid.removeFooterView(footerLoading);
        feedGrid.removeFooterView(footerError);
        feedGrid.setRefreshable(true);

        footerError = new TextView(getActivity());
        footerError.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        footerError.setPadding(CommonUtils.getDimensionResource("norratiaWatchPadding"),
                CommonUtils.getDimensionResource("norratiaWatchPadding"),
                CommonUtils.getDimensionResource("norratiaWatchPadding"),
                CommonUtils.getDimensionResource("norratiaWatchPadding"));
        footerError.setGravity(Gravity.CENTER);
        footerError.setText(CommonUtils.getStringResource("norratiaErrorRetrievingUserList"));
        footerError.setTextColor(Color.BLACK);

        feedGrid.addFooterView(footerError);
    }

    /**
     * Callback for {@link FollowUnfollowTask.FollowUnfollowCallback}.
     * @param task The source task.
     */
    @Override
    public void onFollowUnfollowSuccess(FollowUnfollowTask task) {
        // The count and flag change only when the local state differs from the action, so a second
        // success for the same action does not count twice. The matching visible row is then
        // redrawn in place by calling getView with its existing child view, without refreshing the
        // whole list. Positions from getItemAtPosition include the header, and i - firstVisible
        // maps a list position to a child index.
        UserModel user;

        if ((user = task.getUser()) != null) {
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

            int firstVisible = feedGrid.getFirstVisiblePosition();
            int lastVisible = feedGrid.getLastVisiblePosition();

            for (int i = firstVisible; i <= lastVisible; i++) {
                if (user == feedGrid.getItemAtPosition(i)) {
                    View v = feedGrid.getChildAt(i - firstVisible);
                    feedGrid.getAdapter().getView(i, v, feedGrid);
                }
            }
        }
    }

    /**
     * Callback for {@link FollowUnfollowTask.FollowUnfollowCallback}.
     * @param task The source task.
     * @param errorModel Error data from server.
     */
    @Override
    public void onFollowUnfollowFailure(FollowUnfollowTask task, StatusModel errorModel) {
        String message;

        // Any action other than FOLLOW gets the unfollow message.
        if (task.getAction() == FollowUnfollowTask.FollowAction.FOLLOW) {
            message = CommonUtils.getStringResource("norratiaErrorFollow");
        } else {
            message = CommonUtils.getStringResource("norratiaErrorUnfollow");
        }

        new ErrorDialog().setMessage(message)
                .setSubMessage(CommonUtils.getStringResource("norratiaCheckInternetConnection"))
                .show(getActivity().getSupportFragmentManager(), null);
    }
}
