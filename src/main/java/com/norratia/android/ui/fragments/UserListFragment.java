/*
 * Lists the users attached to a notification's detail, starting with the first page the detail
 * model already carries and paging onward with NotificationDetailTask, keyed by model.id and a
 * next_page cursor. Every page task is handed the shared users list, and the load callbacks redraw
 * the adapter and update loading, endReached and nextPage. The adapter reports follow and unfollow
 * results back here: a success adjusts the user's follower count and rebinds that row, and a
 * failure shows a dialog. The model must be set through the one-argument constructor before
 * onCreateView, which dereferences it.
 */
package com.norratia.android.ui.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norratia.android.Norratia;
import com.norratia.android.server.model.sdk.NotificationDetailModel;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.UserModel;
import com.norratia.android.ui.adapters.UserListAdapter;
import com.norratia.android.ui.dialogs.ErrorDialog;
import com.norratia.android.ui.util.ViewUtils;
import com.norratia.android.ui.tasks.FollowUnfollowTask;
import com.norratia.android.ui.tasks.FollowUnfollowTask.FollowUnfollowCallback;
import com.norratia.android.ui.tasks.NotificationDetailTask;
import com.norratia.android.ui.tasks.NotificationDetailTask.NotificationDetailCallback;
import com.norratia.android.ui.views.PullToRefreshGridView;

import app.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This fragment displays the list of users attached to a notification's detail,
 * letting the user follow or unfollow them.
 */
public final class UserListFragment extends Fragment implements NotificationDetailCallback, FollowUnfollowCallback, PullToRefreshGridView.PullToRefreshListener {
	private PullToRefreshGridView list;
	private UserListAdapter adapter;
	private NotificationDetailTask loadTask;
	private List<UserModel> users = new ArrayList<UserModel>();
	private boolean loading = false;
	private boolean endReached = false;
	private String nextPage = null;
	private FrameLayout footerView;
	private TextView errorView;
	/**
	 * Supplies the header text, the first page of users, the id used for later pages and the first
	 * cursor.
	 */
	private NotificationDetailModel model;
	
	/**
	 * Leaves model null; onCreateView needs a model set through the other constructor.
	 */
	@SuppressWarnings({"unused", "WeakerAccess"})
	public UserListFragment() {}
	
	public UserListFragment(NotificationDetailModel model) {
		this.model = model;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(CommonUtils.getResourceId("layout", "z_norratia_fragment_list"), container, false);
		
		ViewUtils.setHeaderTitle(view, model.header_text);
		list = (PullToRefreshGridView) view.findViewById(CommonUtils.getResourceId("id", "list"));
		populateList();
		setupList();
		return view;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		if (loadTask != null) {
			loadTask.cancel(true);
		}
	}
	
	private void setupList() {
		adapter = new UserListAdapter(getActivity(), users);
		adapter.setFollowUnfollowCallback(this);
		list.setAdapter(adapter);
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (!loading && firstVisibleItem + visibleItemCount == totalItemCount && !endReached) {
					loading = true;
					// Same end-of-list test as the notification list, but the request is keyed by
					// this notification's id plus the stored cursor.
					new NotificationDetailTask(users, UserListFragment.this, model.id, nextPage).execute();
				}
			}
		});
		
		list.setPullToRefreshListener(this);
		list.setRefreshable(false);
		list.setMaxPullDistance(CommonUtils.getDimensionResource("norratiaRefreshMaxOverscroll"));
	}
	
	private void populateList() {
		// An empty list is seeded from the model's first page. If the model names a next page,
		// that page is fetched right away instead of waiting for a scroll.
		if (users.size() == 0) {
			users.addAll(model.user_list.user_list);
			
			if (model.next_page != null) {
				footerView = new FrameLayout(getActivity());
				footerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
				footerView.setPadding(0, CommonUtils.getDimensionResource("norratiaFollowListPadding"), 0, CommonUtils.getDimensionResource("norratiaFollowListPadding"));
				ViewUtils.showLoading(footerView);
				list.addFooterView(footerView);
				list.setRefreshable(false);
				loading = true;
				
				if (loadTask != null) {
					loadTask.cancel(true);
				}
				
				// The first cursor comes from the model; later cursors come from
				// onNotificationDetailLoaded.
				nextPage = model.next_page;
				loadTask = new NotificationDetailTask(users, UserListFragment.this, model.id, nextPage);
				loadTask.execute();
			} else {
				// no next_page means this is the last page
				endReached = true;
				list.setRefreshable(true);
			}
		} else {
			// A non-empty list means the view was rebuilt over existing data, so a spinner is
			// added only if more pages remain.
			if (nextPage != null) {
				footerView = new FrameLayout(getActivity());
				footerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
				footerView.setPadding(0, CommonUtils.getDimensionResource("norratiaFollowListPadding"), 0, CommonUtils.getDimensionResource("norratiaFollowListPadding"));
				ViewUtils.showLoading(footerView);
				list.addFooterView(footerView);
			}

			list.setRefreshable(true);
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onRefresh(PullToRefreshGridView view) {
		list.setRefreshable(false);
		// After clearing, populateList re-seeds from the model's stored first page rather than
		// fetching it again, then resumes paging from model.next_page.
		users.clear();
		adapter.notifyDataSetChanged();
		endReached = false;
		list.removeFooterView(footerView);
		list.removeFooterView(errorView);
		populateList();
		setupList();
	}
	
	@Override
	public void onFollowUnfollowSuccess(FollowUnfollowTask task) {
		UserModel user = task.getUser();
		
		if (user != null) {
			// Each change applies only when the flag differs, so a repeated success never counts
			// twice: following an already-followed user with 10 followers leaves 10.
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
			default:
				break;
			}
			
			// update the view
			// Only visible rows are rebound. getChildAt counts from the first visible row: with
			// start 5, position 7 is child 2.
			int start = list.getFirstVisiblePosition();
			int end = list.getLastVisiblePosition();
			View itemView;
			for (int index = start; index <= end; index++) {
				// Compares by identity, so only the exact object the task holds matches. Calling
				// getView with the existing child view rebinds that row in place.
				if (user == list.getItemAtPosition(index)) {
					itemView = list.getChildAt(index - start);
					list.getAdapter().getView(index, itemView, list);
				}
			}
		}
	}
	
	@Override
	public void onFollowUnfollowFailure(FollowUnfollowTask task, StatusModel statusModel) {
		// The dialog title depends on the attempted action, while the message always points to the
		// connection.
		String message = task.getAction() == FollowUnfollowTask.FollowAction.FOLLOW 
				? CommonUtils.getStringResource("norratiaErrorFollow") 
				: CommonUtils.getStringResource("norratiaErrorUnfollow");
		new ErrorDialog().setTitle(message).setMessage(CommonUtils.getStringResource("norratiaCheckInternetConnection")).show(getActivity().getSupportFragmentManager(), null);
	}
	
	@Override
	public void onNotificationDetailLoaded(NotificationDetailTask task, NotificationDetailModel resultModel) {
		// The task has appended to the shared users list, so the adapter redraws first.
		adapter.notifyDataSetChanged();
	
		loading = false;
		// A null cursor ends paging and removes the spinner; otherwise the new cursor feeds the
		// next scroll load.
		if (resultModel.next_page == null) {
			endReached = true;
			list.removeFooterView(footerView);
		}
		
		nextPage = resultModel.next_page;
		list.setRefreshable(true);
	}
	
	@Override
	public void onNotificationDetailFailure(StatusModel statusModel) {
		Norratia.NorratiaLog.logVerbose("There was a problem loading the follow list page.");
		if (statusModel != null) {
			Norratia.NorratiaLog.logVerbose("  Status " + statusModel.status_code + ": " + statusModel.status_reason);
		}
		
		// A failure stops scroll paging, swaps the spinner for an error row and re-enables refresh
		// so the user can retry.
		endReached = true;
		list.removeFooterView(footerView);
		list.removeFooterView(errorView);
		list.setRefreshable(true);
		errorView = new TextView(getActivity());
		errorView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		errorView.setPadding(CommonUtils.getDimensionResource("norratiaWatchPadding"), CommonUtils.getDimensionResource("norratiaWatchPadding"), CommonUtils.getDimensionResource("norratiaWatchPadding"), CommonUtils.getDimensionResource("norratiaWatchPadding"));
		errorView.setGravity(Gravity.CENTER);
		errorView.setText(CommonUtils.getStringResource("norratiaErrorRetrievingUserList"));
		errorView.setTextColor(Color.BLACK);
		list.addFooterView(errorView);
	}
}
