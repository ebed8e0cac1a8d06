/*
 * Shows the user's notifications in a pull-to-refresh grid and opens whatever a tapped
 * notification points to. onCreateView builds the view, populateList adds a spinner footer and
 * starts the first NotificationListTask, and setupList attaches the adapter along with tap, scroll
 * and refresh listeners. Every NotificationListTask is handed the same notifications list, and its
 * callbacks redraw the adapter and update the shared state: loading, endReached and the nextPage
 * cursor. A tap marks the notification read and, if it has an action type, fetches its detail.
 * onNotificationDetailLoaded then picks a screen, browser or store page from that action type.
 */
package com.norratia.android.ui.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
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

import com.norratia.android.Norratia;
import com.norratia.android.server.model.sdk.NotificationDetailModel;
import com.norratia.android.server.model.sdk.NotificationModel;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.ui.adapters.NotificationListAdapter;
import com.norratia.android.ui.util.ViewUtils;
import com.norratia.android.ui.tasks.ClearBadgesTask;
import com.norratia.android.ui.tasks.ClearBadgesTask.ClearBadgesCallback;
import com.norratia.android.ui.tasks.MarkReadTask;
import com.norratia.android.ui.tasks.MarkReadTask.MarkReadCallback;
import com.norratia.android.ui.tasks.NotificationDetailTask;
import com.norratia.android.ui.tasks.NotificationDetailTask.NotificationDetailCallback;
import com.norratia.android.ui.tasks.NotificationListTask;
import com.norratia.android.ui.tasks.NotificationListTask.NotificationListCallback;
import com.norratia.android.ui.views.PullToRefreshGridView;

import app.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This fragment displays a scrollable list of received notifications and
 * opens the target of a notification when it is tapped.
 */
public final class NotificationListFragment extends Fragment implements ClearBadgesCallback, NotificationDetailCallback, MarkReadCallback, NotificationListCallback, PullToRefreshGridView.PullToRefreshListener {
	/**
	 * Assigned in onCreateView; every other method dereferences it, so none may run before the
	 * view exists.
	 */
	private PullToRefreshGridView list;
	private NotificationListAdapter adapter;
	/**
	 * Holds only the first-page task from populateList; tasks started by scrolling are not stored,
	 * so onDestroyView cancels only this one.
	 */
	private NotificationListTask loadTask;
	/**
	 * The single list handed to the adapter and to every NotificationListTask; refresh clears it
	 * in place rather than replacing it.
	 */
	private List<NotificationModel> notifications = new ArrayList<NotificationModel>();
	/**
	 * Set before each page request and cleared in onNotificationsLoaded, so repeated onScroll
	 * calls during a request start no second task.
	 */
	private boolean loading = false;
	/**
	 * Becomes true when a page returns no cursor or a load fails, which stops scroll paging until
	 * onRefresh resets it.
	 */
	private boolean endReached = false;
	/**
	 * Cursor for the next page; null requests the first page.
	 */
	private String nextPage = null;
	/**
	 * Spinner row shown while more pages may come; errorView holds the empty or error message row.
	 */
	private FrameLayout footerView;
	private TextView errorView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(CommonUtils.getResourceId("layout", "z_norratia_fragment_list"), container, false);
		
		ViewUtils.setHeaderTitle(view, CommonUtils.getStringResource("norratiaNotifications"));
		list = (PullToRefreshGridView) view.findViewById(CommonUtils.getResourceId("id", "list"));
		// On first creation the list is empty, so populateList takes its loading branch and never
		// touches adapter, which setupList creates next.
		populateList();
		setupList();
		return view;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Only the tracked first-page task is cancelled here; any page task started by scrolling
		// is left running.
		if (loadTask != null) {
			loadTask.cancel(true);
		}
	}
	
	private void setupList() {
		adapter = new NotificationListAdapter(getActivity(), notifications);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
				NotificationModel notification = (NotificationModel) parent.getAdapter().getItem(position);
				
				// Any tap with an id marks the notification read. The detail fetch also needs an
				// action type, and its spinner covers the whole fragment view until a detail
				// callback hides it.
				if (notification != null && notification.id != null) {
					new MarkReadTask(NotificationListFragment.this, notification).execute();
				}
				
				if (notification != null && notification.id != null && notification.action != null && notification.action.action_type != null) {
					ViewUtils.showLoading((ViewGroup) getView());
					new NotificationDetailTask(NotificationListFragment.this, notification).execute();
				}
			}
		});
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Fires when the last row is on screen, for example first visible 3 plus 7 visible
				// equals 10 total. It then requests the page named by nextPage.
				if (!loading && firstVisibleItem + visibleItemCount == totalItemCount && !endReached) {
					loading = true;
					new NotificationListTask(notifications, NotificationListFragment.this, nextPage).execute();
				}
			}
		});
		
		list.setPullToRefreshListener(this);
		list.setMaxPullDistance(CommonUtils.getDimensionResource("norratiaRefreshMaxOverscroll"));
	}
	
	private void populateList() {
		// The spinner footer is added only while more pages may exist; onRefresh clears endReached
		// first, so a refresh always gets one.
		if (!endReached) {
			footerView = new FrameLayout(getActivity());
			footerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			footerView.setPadding(0, CommonUtils.dpToPx(16, getActivity()), 0, CommonUtils.dpToPx(16, getActivity()));
			ViewUtils.showLoading(footerView);
			list.addFooterView(footerView);
		}
		
		// An empty list means a fresh start. Refresh is disabled until the page arrives, any
		// earlier first-page task is cancelled, the cursor is reset to fetch page one, and badges
		// are cleared at the same time. A non-empty list is only redrawn.
		if (notifications.size() == 0) {
			list.setRefreshable(false);
			loading = true;
			
			if (loadTask != null) {
				loadTask.cancel(true);
			}
			
			nextPage = null;
			loadTask = new NotificationListTask(notifications, NotificationListFragment.this, nextPage);
			loadTask.execute();
			
			ClearBadgesTask task = new ClearBadgesTask(this);
			task.execute();
		} else {
			list.setRefreshable(true);
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onNotificationsLoaded(String nextPage) {
		// The task has filled the shared list, so the adapter redraws before the end-of-list
		// check.
		adapter.notifyDataSetChanged();
		loading = false;
		// A null cursor marks the last page, so the spinner is removed. If nothing at all was
		// loaded, a "no notifications" row replaces any earlier message row.
		if (nextPage == null) {
			endReached = true;
			list.removeFooterView(footerView);
			
			if (notifications.size() == 0) {
				list.removeFooterView(errorView);
				
				errorView = new TextView(getActivity());
				errorView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
				errorView.setPadding(CommonUtils.getDimensionResource("norratiaWatchPadding"), CommonUtils.getDimensionResource("norratiaWatchPadding"), CommonUtils.getDimensionResource("norratiaWatchPadding"), CommonUtils.getDimensionResource("norratiaWatchPadding"));
				errorView.setGravity(Gravity.CENTER);
				errorView.setText(CommonUtils.getStringResource("norratiaNoNotifications"));
				errorView.setTextColor(Color.BLACK);
				list.addFooterView(errorView);
			}
		}
		
		// Stored after the check so the next scroll load continues from this cursor.
		this.nextPage = nextPage;
		list.setRefreshable(true);
	}
	
	@Override
	public void onNotificationsFailure(StatusModel statusModel) {
		Norratia.NorratiaLog.logVerbose("There was a problem loading the notification list page.");
		if (statusModel != null) {
			Norratia.NorratiaLog.logVerbose("  Status " + statusModel.status_code + ": " + statusModel.status_reason);
		}
		// A failure stops scroll paging. The spinner and any earlier message are swapped for an
		// error row, and refresh is re-enabled as the way to retry.
		endReached = true;
		list.removeFooterView(footerView);
		list.removeFooterView(errorView);
		list.setRefreshable(true);
		errorView = new TextView(getActivity());
		errorView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		errorView.setPadding(CommonUtils.getDimensionResource("norratiaWatchPadding"), CommonUtils.getDimensionResource("norratiaWatchPadding"), CommonUtils.getDimensionResource("norratiaWatchPadding"), CommonUtils.getDimensionResource("norratiaWatchPadding"));
		errorView.setGravity(Gravity.CENTER);
		errorView.setText(CommonUtils.getStringResource("norratiaErrorRetrievingNotificationList"));
		errorView.setTextColor(Color.BLACK);
		list.addFooterView(errorView);
	}
	
	@Override
	public void onClearBadgesFailure(StatusModel statusModel) {
		// Only a non-null status is passed to Gson; a null status is logged as the text null.
		Norratia.NorratiaLog.logVerbose("onClearBadgesFailure(" + ((statusModel != null) ? new com.google.gson.Gson().toJson(statusModel) : statusModel) + ")");
	}
	
	@Override
	public void onRefresh(PullToRefreshGridView view) {
		// Clearing in place and redrawing removes the stale rows. Resetting endReached and
		// dropping both footers lets populateList start again from the first page. setupList then
		// rebuilds the adapter and the listeners.
		list.setRefreshable(false);
		notifications.clear();
		adapter.notifyDataSetChanged();
		endReached = false;
		list.removeFooterView(footerView);
		list.removeFooterView(errorView);
		populateList();
		setupList();
	}
	
	@Override
	public void onNotificationDetailLoaded(NotificationDetailTask task, NotificationDetailModel model) {
		// Hides the spinner shown by the tap handler before anything else, whatever the action
		// turns out to be.
		ViewUtils.hideLoading((ViewGroup) getView());
		NotificationModel notification;
		FragmentActivity activity = getActivity();
	
		notification = task.getNotification();
		// Dispatches on the action type. The video and user branches also need their payload
		// lists, and with those missing nothing opens.
		if (notification != null && notification.action != null && notification.action.action_type != null) {
			if (notification.action.action_type == NotificationModel.Action.Type.VIDEO
					&& model.video_list != null && model.video_list.video_list != null) {
				// Several videos open full screen: two videos give true, one gives false.
				boolean fullScreen = model.video_list.video_list.size() > 1;
				VideoDetailFragment fragment = new VideoDetailFragment(model.video_list.video_list, fullScreen);
				ViewUtils.showFragment(activity, fragment);
			} else if (notification.action.action_type == NotificationModel.Action.Type.USER
					&& model.user_list != null && model.user_list.user_list != null) {
				// One user opens a single profile, several open UserListFragment with the whole
				// detail model, and an empty list opens nothing.
				if (model.user_list.user_list.size() == 1) {
					SingleUserFragment fragment = new SingleUserFragment(model.user_list.user_list.get(0));
					ViewUtils.showFragment(activity, fragment);
				} else if (model.user_list.user_list.size() > 1) {
					UserListFragment fragment = new UserListFragment(model);
					ViewUtils.showFragment(activity, fragment);
				}
			} else if (notification.action.action_type == NotificationModel.Action.Type.SDK_CREATE_PROFILE) {
				CreateProfileFragment fragment = new CreateProfileFragment();
				ViewUtils.showFragment(activity, fragment);
			} else if (notification.action.action_type == NotificationModel.Action.Type.SDK_OPEN_BROWSER) {
				// The URL goes to a system VIEW intent; when no app can handle it, a warning is
				// logged instead of letting the exception escape.
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(notification.action.url));
					activity.startActivity(intent);
				} catch (ActivityNotFoundException exception) {
					Norratia.NorratiaLog.logWarn("Unable to find an activity to view " + notification.action.url + "!");
				}
			} else if (notification.action.action_type == NotificationModel.Action.Type.SDK_OPEN_WEBVIEW) {
				WebFragment fragment = new WebFragment();
				Bundle data = new Bundle();
				data.putString("url", notification.action.url);
				fragment.setArguments(data);
				ViewUtils.showFragment(activity, fragment);
			} else if (notification.action.action_type == NotificationModel.Action.Type.SDK_OPEN_PLAYSTORE) {
				// Here action.url is used as an application id and prefixed into a market URI.
				String url = "market://details?id=" + notification.action.url;
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					activity.startActivity(intent);
				} catch (ActivityNotFoundException exception) {
					Norratia.NorratiaLog.logWarn("Unable to find an activity to view " + url + "!");
				}
			}
		}
	}
	
	@Override
	public void onNotificationDetailFailure(StatusModel statusModel) {
		// Only logs and hides the spinner; no message is shown to the user.
		Norratia.NorratiaLog.logVerbose("Something went wrong when trying to fetch the notification detail.");
		if (statusModel != null) {
			Norratia.NorratiaLog.logVerbose("  code: " + statusModel.status_code);
			Norratia.NorratiaLog.logVerbose("  reason: " + statusModel.status_reason);
		}
		
		ViewUtils.hideLoading((ViewGroup) getView());
	}
	
	@Override
	public void onNotificationMarkedRead(MarkReadTask task) {
		// Updates both the model's flag and the adapter; the adapter check guards against a
		// callback arriving before setupList ran.
		NotificationModel notification = task.getNotification();
		notification.read = true;
		
		if (adapter != null) {
			adapter.markAsRead(notification.id);
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onMarkReadFailure(StatusModel statusModel) {
		// Only logs; the notification keeps its unread state.
		Norratia.NorratiaLog.logWarn("Error marking notification as read.");
		
		if (statusModel != null) {
			Norratia.NorratiaLog.logWarn("  status: " + statusModel.status_code + ", reason: " + statusModel.status_reason);
		}
	}
}
