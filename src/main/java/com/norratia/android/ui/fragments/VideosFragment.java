/*
 * Shows a strip of feed tabs over a pager of feed pages. onCreateView wires one VideoFeedListener
 * to the tab strip and calls loadFeeds. loadFeeds shows a spinner and starts a FeedInfoLoadTask.
 * When the feeds arrive, onFeedsLoaded makes one tab per feed and a FragmentStatePagerAdapter that
 * builds each page and hands it the same listener and the strip height as a pull-bar margin. On
 * failure an error panel offers a retry that runs loadFeeds again, and onDestroyView detaches and
 * cancels any running task.
 */
package com.norratia.android.ui.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.norratia.android.Norratia;
import com.norratia.android.server.api.request.FeedCategory;
import com.norratia.android.server.model.sdk.FeedInfoModel;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.ui.adapters.VideoFeedListener;
import com.norratia.android.ui.tasks.FeedInfoLoadTask;
import com.norratia.android.ui.util.ViewUtils;
import com.norratia.android.ui.views.CustomViewPager;
import com.norratia.android.ui.views.SlidingTabLayout;

import app.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class VideosFragment extends Fragment implements FeedInfoLoadTask.FeedInfoListener {
	private ViewGroup rootView;
	private ViewGroup errorView;
	
	private CustomViewPager viewPager;
    private FeedPagerAdapter pagerAdapter;
    
    private ArrayList<FeedTab> feedTabs = new ArrayList<FeedTab>();
	private SlidingTabLayout tabLayout;
	
	private FeedInfoLoadTask feedInfoTask;
	/**
	 * One listener lives for this fragment's lifetime. It is shared by the tab strip and every
	 * feed page.
	 */
	private VideoFeedListener tabHider = null;
	
	/**
	 * Read once when the class loads. It is used both by the listener and as the pull-bar margin
	 * of every page, so pages pull down below the strip.
	 */
	private static final int tabBarHeight = CommonUtils.getDimensionResource("norratiaSubTabbarHeight");

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = (ViewGroup) inflater.inflate(CommonUtils.getResourceId("layout", "z_norratia_fragment_videos"), container, false);
		this.tabLayout = (SlidingTabLayout) rootView.findViewById(CommonUtils.getResourceId("id", "videos_fragment_tabs"));
		this.viewPager = (CustomViewPager) rootView.findViewById(CommonUtils.getResourceId("id", "videos_fragment_pager"));
		this.errorView = (ViewGroup) rootView.findViewById(CommonUtils.getResourceId("id", "feed_list_error"));
		
		this.tabLayout.setTabItemTextSize(CommonUtils.getDimensionResource("norratiaSubTabItemTextSize"));
		
		// On a rebuilt view the existing listener is kept and pointed at the new tab layout, then
		// reset.
		if (this.tabHider == null) {
			this.tabHider = new VideoFeedListener(this.tabLayout, tabBarHeight);
		} else {
			this.tabHider.setTabLayout(this.tabLayout);
		}
		
		this.tabHider.reset();
		this.tabLayout.setTabStripHider(tabHider);
		
		this.loadFeeds();	
		
		return rootView;
	}
	
	private void loadFeeds() {
		// Every attempt, including a retry, hides the error panel and shows the spinner again.
		this.errorView.setVisibility(View.GONE);
		ViewUtils.showLoading(rootView);
		
		this.feedInfoTask = new FeedInfoLoadTask(this);
		this.feedInfoTask.execute();
	}
	
	@Override
	public final void onDestroyView() {
		super.onDestroyView();
		
		if (this.feedInfoTask != null) {
			// The listener is cleared as well as the task cancelled when the view goes away.
			this.feedInfoTask.clearListener();
			this.feedInfoTask.cancel(true);
		}
	}
	
	@Override
	public final void onFeedsLoaded(List<FeedInfoModel> result) {
		// A screen pushed over the tabs meanwhile is put up first: it takes this page's pager off
		// the window, where the feed pages would find no container.
		getFragmentManager().executePendingTransactions();
		// A null window token means the root view is no longer attached. Nothing is built then,
		// and the spinner is left as is.
		if (rootView.getWindowToken() == null) {
			return;
		}
		// Every feed becomes a CUSTOM tab, in the order the task returned them.
		this.feedTabs = new ArrayList<FeedTab>();
		
		ViewUtils.hideLoading(rootView);
		
		for (FeedInfoModel feed : result) {
			this.feedTabs.add(new FeedTab(FeedCategory.CUSTOM, feed));
		}
		
		// The adapter keeps this same tabs list, and getCount reads its size.
		this.pagerAdapter = new FeedPagerAdapter(this.getFragmentManager(), this.feedTabs, this.tabHider);
        this.viewPager.setAdapter(this.pagerAdapter);
        // Pages the fragment manager restored are already in the pager and need a new layout.
        this.viewPager.requestLayout();
        this.tabLayout.setViewPager(this.viewPager);
        
        // Refreshed last, once the pager and tab strip are connected.
        this.tabHider.refresh();
	}
	
	@Override
	public final void onFeedsFailed(StatusModel status) {
		Norratia.NorratiaLog.logVerbose("Something went wrong when trying to fetch the list of feeds.");
		if (status != null) {
			Norratia.NorratiaLog.logVerbose("  code: " + status.status_code);
			Norratia.NorratiaLog.logVerbose("  reason: " + status.status_reason);
		}
		
		ViewUtils.hideLoading(rootView);
		
		TextView text = (TextView) this.errorView.findViewById(CommonUtils.getResourceId("id", "feed_list_error_message"));
		text.setText(CommonUtils.getStringResource("norratiaErrorGettingFeeds"));
		Button btn = (Button) this.errorView.findViewById(CommonUtils.getResourceId("id", "try_again_button"));
		// setOnClickListener replaces any earlier listener, so repeated failures leave one retry
		// action.
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				VideosFragment.this.loadFeeds();
			}
		});
		this.errorView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The field defaults are always replaced by the constructor. Their initializers still run
	 * first, including the string lookup.
	 */
	static final class FeedTab {
		public FeedCategory feedType = FeedCategory.RECENT;
		public FeedInfoModel feedInfo = new FeedInfoModel(CommonUtils.getStringResource("norratiaRecent"), null, null);
		
		public FeedTab(FeedCategory feedType, FeedInfoModel feedInfo) {
			this.feedType = feedType;
			this.feedInfo = feedInfo;
		}
	}
	
	static final class FeedPagerAdapter extends FragmentStatePagerAdapter {
    	private ArrayList<FeedTab> tabs;
    	private VideoFeedListener tabHider;
    	
    	public FeedPagerAdapter(FragmentManager fm, ArrayList<FeedTab> tabs, VideoFeedListener tabHider) {
    		super(fm);
    		this.tabs = tabs;
    		this.tabHider = tabHider;
    	}
    	
    	@Override
    	public final Fragment getItem(int position) {
    		FeedTab tab = this.tabs.get(position);
    		Fragment f = null;
    		// Pages are chosen by feed id: one id gets a VideoFeedFragment, and every other feed
    		// gets a VideoListFragment. Both kinds get the shared listener and the strip height.
    		if (tab.feedInfo.id.equals("my_feed_game_feed")) {
    			f = new VideoFeedFragment(tab.feedInfo);
    			((VideoFeedFragment)f).setFeedListener(this.tabHider);
    			((VideoFeedFragment)f).setPullBarTopMargin(tabBarHeight);
    		} else {
    			// Only this one feed id turns on the empty-list message.
    			boolean showEmptyMessage = tab.feedInfo.id.equals("my_likes_game_feed");
    			f = new VideoListFragment(tab.feedType, tab.feedInfo, showEmptyMessage);
    			((VideoListFragment)f).setScrollListener(this.tabHider);
    			((VideoListFragment)f).setPullBarTopMargin(tabBarHeight);
    		}

    		return f;
    	}
    	
    	@Override
    	public final CharSequence getPageTitle(int position) {
    		// Locale.ENGLISH keeps the upper-casing independent of the device language.
    		return this.tabs.get(position).feedInfo.name.toUpperCase(Locale.ENGLISH);
    	}
    	
    	@Override
    	public final int getCount() {
    		return this.tabs.size();
    	}
    }
}
