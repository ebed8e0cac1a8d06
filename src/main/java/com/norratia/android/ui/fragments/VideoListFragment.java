/*
 * Shows one video feed as a paged grid. The videos list is handed both to the grid adapter and to
 * each VideoFeedTask, and the task callbacks only notify the adapter. The first page is fetched by
 * updateList when the list is empty. Later pages are fetched from onScroll when the last cell
 * comes into view, with the nextPage token returned by the previous page. loadingNextPage and
 * loadedAllVideos keep that to one request at a time and stop it after the last page or a failure.
 * Pull to refresh clears everything and starts over, and the loaded list, feed and paging state
 * are saved as JSON so a rebuilt fragment can skip the fetch.
 */
package com.norratia.android.ui.fragments;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norratia.android.Norratia;
import com.norratia.android.server.api.request.FeedCategory;
import com.norratia.android.server.model.sdk.FeedInfoModel;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.VideoModel;
import com.norratia.android.ui.adapters.VideoFeedListener;
import com.norratia.android.ui.adapters.VideoGridAdapter;
import com.norratia.android.ui.tasks.VideoFeedTask;
import com.norratia.android.ui.util.ViewUtils;
import com.norratia.android.ui.views.PullToRefreshGridView;

import app.util.CommonUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public final class VideoListFragment extends Fragment implements VideoFeedTask.VideoFeedCallback, PullToRefreshGridView.PullToRefreshListener {
    
    VideoGridAdapter adapter;
    PullToRefreshGridView listView;
    VideoFeedTask feedTask;
    private FrameLayout footerView;
    private TextView messageView;
    
    private VideoFeedListener scrollListener;
    
    List<VideoModel> videos = new ArrayList<VideoModel>();
    
    /**
     * True from the moment a page request starts until onVideoPageLoaded. While it is true, scroll
     * events do not start another request.
     */
    boolean loadingNextPage = false;
    /**
     * Set when a page comes back with no next token, or when a request fails. After that only a
     * refresh turns paging back on.
     */
    boolean loadedAllVideos = false;
    private boolean showEmptyMessage = false;
    
    /**
     * Token of the next page to fetch. null means either nothing has been loaded yet or no pages
     * remain; updateList tells the two apart by whether videos is empty.
     */
    String nextPage = null;
    
    /**
     * Scroll position applied by updateList. It is kept across a view rebuild by onDestroyView and
     * across recreation through saved state.
     */
    private int firstVisiblePosition = 0;
    
    private FeedCategory feedType = FeedCategory.TRENDING;
    private FeedInfoModel feedInfo = null;
    
    /**
     * 0 leaves the grid's default. The value is applied only in initListView, so it must be set
     * before the view is built.
     */
    private int pullBarTopMargin = 0;
    
    /**
     * Used when the system recreates the page. The feed defaults below then hold until saved state
     * replaces them in onCreateView.
     */
    public VideoListFragment() { }
    
    public VideoListFragment(FeedCategory feedType,  FeedInfoModel feedInfo, boolean showEmptyMessage) {
    	this.feedType = feedType;
    	this.feedInfo = feedInfo;
    	this.showEmptyMessage = showEmptyMessage;
    }
    
    @Override
    @SuppressWarnings("serial")
	public final View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
    	View result = layoutInflater.inflate(CommonUtils.getResourceId("layout", "z_norratia_fragment_video_list"), container, false);
    	
    	if (savedInstanceState != null) {
    		if (savedInstanceState.containsKey("videoList")) {
        		// The TypeToken carries the element type List<VideoModel> that Gson needs, which a
        		// plain List.class would lose.
        		Type type = new TypeToken<List<VideoModel>>() {}.getType();
        		this.videos = new Gson().fromJson(savedInstanceState.getString("videoList"), type);
    		}
    		// A page the system re-created with the no-arg form gets its feed back from here.
    		if (savedInstanceState.containsKey("feedType")) {
    			// The name written by onSaveInstanceState is turned back into the same constant
    			// here.
    			this.feedType = FeedCategory.valueOf(savedInstanceState.getString("feedType"));
    			this.feedInfo = new Gson().fromJson(savedInstanceState.getString("feedInfo"), FeedInfoModel.class);
    			this.showEmptyMessage = savedInstanceState.getBoolean("showEmptyMessage");
    		}
    		if (savedInstanceState.containsKey("nextPage")) {
    			this.nextPage = savedInstanceState.getString("nextPage");
    		}
    		if (savedInstanceState.containsKey("firstVisiblePosition")) {
    			this.firstVisiblePosition = savedInstanceState.getInt("firstVisiblePosition");
    		}
    		if (savedInstanceState.containsKey("loadedAllVideos")) {
    			this.loadedAllVideos = savedInstanceState.getBoolean("loadedAllVideos");
    		}
    	}
    	
    	this.listView = (PullToRefreshGridView) result.findViewById(CommonUtils.getResourceId("id", "list"));
    	// initListView must run first, because updateList uses the adapter and adds footers to the
    	// list view it configures.
    	this.initListView();
    	this.updateList();
    	
    	return result;
    }
    
    @Override
    public final void onDestroyView() {
    	super.onDestroyView();
    	// Any outstanding page request is cancelled together with the view it would update.
    	if (this.feedTask != null) {
    		this.feedTask.cancel(true);
    	}
    	// remember the scroll position
    	this.firstVisiblePosition = this.listView.getFirstVisiblePosition();
    }
    
    @Override
    public final void onSaveInstanceState(Bundle outState) {
    	// The whole loaded list goes into the bundle, so its size grows with every page loaded.
    	String json = new Gson().toJson(this.videos);
    	outState.putString("videoList", json);
    	outState.putString("feedType", this.feedType.name());
    	outState.putString("feedInfo", new Gson().toJson(this.feedInfo));
    	outState.putBoolean("showEmptyMessage", this.showEmptyMessage);
    	outState.putString("nextPage", this.nextPage);
    	outState.putBoolean("loadedAllVideos", this.loadedAllVideos);
    	outState.putInt("firstVisiblePosition", this.listView.getFirstVisiblePosition());
    }
    
    @SuppressLint("ClickableViewAccessibility")
	private void initListView() {
    	this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		@Override
    		public final void onItemClick(AdapterView<?> parent, View view,
    				int position, long id) {
    			// Headers sit before the videos and each header takes a full row of numColumns
    			// cells, so the row cells are subtracted. With 1 header and 3 columns, position 5
    			// becomes video index 2. A null model is ignored.
    			VideoModel model = VideoListFragment.this.adapter.getVideo(position - VideoListFragment.this.listView.getHeaderViewCount() * VideoListFragment.this.listView.getNumColumns());
    			if (model != null) {
    				ArrayList<VideoModel> data = new ArrayList<VideoModel>();
    				data.add(model);
    				
    				// The detail screen receives a list holding just the tapped video.
    				VideoDetailFragment frag = new VideoDetailFragment(data, false);
    				ViewUtils.showFragment(VideoListFragment.this.getActivity(), frag);
    			}
    		}
    	});
    	
    	this.adapter = new VideoGridAdapter(this.getActivity(), this.videos, false, null, null);
    	this.listView.setAdapter(this.adapter);
    	this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
    		@Override
    		public final void onScrollStateChanged(AbsListView view, int scrollState) {
    			if (VideoListFragment.this.scrollListener != null)
    				VideoListFragment.this.scrollListener.onScrollStateChanged(view, scrollState);
    		}

    		@Override
    		public final void onScroll(AbsListView view, int firstVisibleItem,
    				int visibleItemCount, int totalItemCount) {
    			if (VideoListFragment.this.scrollListener != null)
    				VideoListFragment.this.scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    			// The sum equals the total once the last cell, footers included, is on screen. For
    			// example, with 12 cells, first visible 6 and 6 visible, 6 + 6 = 12, so the next
    			// page is requested. The flag is set before the task starts, so further scroll
    			// events wait.
    			if (!VideoListFragment.this.loadingNextPage && firstVisibleItem + visibleItemCount == totalItemCount) {
    				if (!VideoListFragment.this.loadedAllVideos) {
    					VideoListFragment.this.loadingNextPage = true;
    					if (VideoListFragment.this.feedTask != null)
    						VideoListFragment.this.feedTask.cancel(true);
    					// The request continues from the stored nextPage token, for the same feed
    					// type and feed info.
    					VideoListFragment.this.feedTask = new VideoFeedTask(VideoListFragment.this.videos, VideoListFragment.this, VideoFeedTask.FeedType.GAME, null, VideoListFragment.this.feedType, VideoListFragment.this.feedInfo, VideoListFragment.this.nextPage);
    					VideoListFragment.this.feedTask.execute();
    				}
    			}
    		}
    	});
    	
    	this.listView.setPullToRefreshListener(this);
    	
    	// Set up pull to refresh
    	this.listView.setRefreshable(false);
    	this.listView.setMaxPullDistance(CommonUtils.getDimensionResource("norratiaRefreshMaxOverscroll"));
    	// Only a positive margin is applied.
    	if (this.pullBarTopMargin > 0)
    		this.listView.setPullBarTopMargin(this.pullBarTopMargin);
    }
    
	/**
	 * Either starts a fresh first-page fetch or, when videos already holds data (for example,
	 * restored from saved state), just redraws it without a request.
	 */
	private void updateList() {
		
		// Remove any existing footers
		this.listView.removeFooterView(this.footerView);
		
		// Nothing loaded yet: show a loading footer and fetch the first page.
		if (this.videos.size() == 0) {
			this.footerView = new FrameLayout(this.getActivity());
			this.footerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			this.footerView.setPadding(0, CommonUtils.getDimensionResource("norratiaWatchPadding"), 0, CommonUtils.getDimensionResource("norratiaWatchPadding"));
			ViewUtils.showLoading(footerView);
			this.listView.addFooterView(this.footerView);
			
			this.videos.clear();
			// The flag is raised before the task starts, so scroll events on the nearly empty grid
			// do not start a second request.
			this.loadingNextPage = true;
			if (this.feedTask != null) {
				this.feedTask.cancel(true);
			}
			// A null token makes the task fetch the first page.
			this.nextPage = null;
			this.feedTask = new VideoFeedTask(this.videos, this, VideoFeedTask.FeedType.GAME, null, this.feedType, this.feedInfo, this.nextPage);
			this.feedTask.execute();	
			// A fresh load always starts at the top.
			this.firstVisiblePosition = 0;
		} else {
			// More pages to come, show a loading footer
			if (this.nextPage != null) {
				this.footerView = new FrameLayout(this.getActivity());
				this.footerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
				this.footerView.setPadding(0, CommonUtils.getDimensionResource("norratiaWatchPadding"), 0, CommonUtils.getDimensionResource("norratiaWatchPadding"));
				ViewUtils.showLoading(footerView);
				this.listView.addFooterView(this.footerView);
			}
			
			this.listView.setRefreshable(true);
			this.adapter.notifyDataSetChanged();
		}
		
		// Scroll to the last selected position
		this.listView.setSelection(this.firstVisiblePosition);
	}
	
	/**
	 * The listener is looked up on every scroll event, so it can be set at any time.
	 */
	public final void setScrollListener(VideoFeedListener scrollListener) {
		this.scrollListener = scrollListener;
	}
	
	/**
	 * Has effect only if called before onCreateView.
	 */
	public final void setPullBarTopMargin(int pullBarTopMargin) {
		this.pullBarTopMargin = pullBarTopMargin;
	}
	
	@Override
	public final void onVideoPageLoaded(VideoFeedTask task, String nextPage, int total) {
		// The adapter is notified first, then refresh is allowed again and the loading flag is
		// cleared so the next scroll can ask for more.
		this.adapter.notifyDataSetChanged();
		this.listView.setRefreshable(true);
		this.loadingNextPage = false;
		
		this.nextPage = nextPage;
		
		// if last page
		if (nextPage == null) {
			this.loadedAllVideos = true;
			
			// remove the loading footer
			this.listView.removeFooterView(this.footerView);
			
			this.nextPage = null;
			
			// The empty message shows only when the whole feed came back empty and the page was
			// built with showEmptyMessage set.
			if (this.videos.size() == 0 && this.showEmptyMessage) {
				// Any earlier message is removed first so repeated loads do not stack footers.
				this.listView.removeFooterView(this.messageView);
				
				this.messageView = new TextView(this.getActivity());
				this.messageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
				this.messageView.setPadding(CommonUtils.getDimensionResource("norratiaWatchPadding"), CommonUtils.getDimensionResource("norratiaWatchPadding"), CommonUtils.getDimensionResource("norratiaWatchPadding"), CommonUtils.getDimensionResource("norratiaWatchPadding"));
				this.messageView.setGravity(Gravity.CENTER);
				this.messageView.setText(CommonUtils.getStringResource("norratiaNoVideosLiked"));
				this.messageView.setTextColor(Color.BLACK);
				this.listView.addFooterView(this.messageView);
			}
		}
	}
	
	@Override
	public final void onVideoPageFailed(VideoFeedTask task, StatusModel status) {
		Norratia.NorratiaLog.logVerbose("Something went wrong when trying to fetch feed page.");
		if (status != null) {
			Norratia.NorratiaLog.logVerbose("  code: " + status.status_code);
			Norratia.NorratiaLog.logVerbose("  reason: " + status.status_reason);
		}
		
		// A failure stops paging. Only a pull to refresh tries again.
		this.loadedAllVideos = true;
		
		// Both the loading footer and any old message are removed before the error message is
		// added, so only one footer remains.
		this.listView.removeFooterView(this.footerView);
		this.listView.removeFooterView(this.messageView);
		
		this.listView.setRefreshable(true);
		
		this.messageView = new TextView(this.getActivity());
		this.messageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		this.messageView.setPadding(CommonUtils.getDimensionResource("norratiaWatchPadding"), CommonUtils.getDimensionResource("norratiaWatchPadding"), CommonUtils.getDimensionResource("norratiaWatchPadding"), CommonUtils.getDimensionResource("norratiaWatchPadding"));
		this.messageView.setGravity(Gravity.CENTER);
		this.messageView.setText(CommonUtils.getStringResource("norratiaErrorRetrievingFeed"));
		this.messageView.setTextColor(Color.BLACK);
		this.listView.addFooterView(this.messageView);
	}
	
	@Override
	public final void onRefresh(PullToRefreshGridView view) {
		// Refresh is disabled until the new first page arrives.
		this.listView.setRefreshable(false);
		
		// With the list emptied and paging reset, initListView rebuilds the adapter and listeners,
		// and updateList sees an empty list and starts a first-page fetch.
		this.videos.clear();
		this.adapter.notifyDataSetChanged();
		
		this.loadedAllVideos = false;
		
		this.listView.removeFooterView(this.footerView);
		this.listView.removeFooterView(this.messageView);
		
		this.initListView();
		
		this.updateList();
	}
}
