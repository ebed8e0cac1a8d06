package com.norratia.android.ui.views;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.norratia.android.AuthListener;
import com.norratia.android.login.NativeLoginProvider;
import com.norratia.android.login.ProviderRegistry;
import com.norratia.android.server.model.sdk.UserModel;
import com.norratia.android.ui.fragments.NotificationListFragment;
import com.norratia.android.ui.fragments.SearchFragment;
import com.norratia.android.ui.fragments.TabbedFragment;
import com.norratia.android.ui.util.ViewUtils;

import app.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Drives the tab buttons of the tabbed screen (ids tab_share, tab_videos and tab_profile, in
 * pager order; mode 1 has no share tab) and its search and notifications buttons (tab_search,
 * tab_notifications). Tabs are titled by the pager's page titles, except that the profile tab
 * shows the signed-in username.
 */
public final class NorratiaTabBar implements AuthListener {

	private TabbedFragment fragment;
	private final List<TextView> tabs = new ArrayList<TextView>();
	private TextView profileTab;
	private View searchButton;
	private View notificationsButton;
	private CustomViewPager viewPager;
	private SlidingTabLayout.OnTabSelectedListener tabSelectedListener;

	public NorratiaTabBar(TabbedFragment fragment, View rootView, int mode, int tabIndex) {
		this.fragment = fragment;

		TextView shareTab = (TextView) rootView.findViewById(CommonUtils.getResourceId("id", "tab_share"));
		if (mode == 0) {
			this.tabs.add(shareTab);
		} else if (shareTab != null) {
			shareTab.setVisibility(View.GONE);
		}
		this.tabs.add((TextView) rootView.findViewById(CommonUtils.getResourceId("id", "tab_videos")));
		this.profileTab = (TextView) rootView.findViewById(CommonUtils.getResourceId("id", "tab_profile"));
		this.tabs.add(this.profileTab);

		for (int i = 0; i < this.tabs.size(); i++) {
			final int position = i;
			TextView tab = this.tabs.get(i);
			if (tab != null) {
				tab.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						NorratiaTabBar.this.selectTab(position);
					}
				});
			}
		}

		this.searchButton = rootView.findViewById(CommonUtils.getResourceId("id", "tab_search"));
		if (this.searchButton != null) {
			this.searchButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					NorratiaTabBar.this.open(new SearchFragment());
				}
			});
		}
		this.notificationsButton = rootView.findViewById(CommonUtils.getResourceId("id", "tab_notifications"));
		if (this.notificationsButton != null) {
			this.notificationsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					NorratiaTabBar.this.open(new NotificationListFragment());
				}
			});
		}

		this.highlight(tabIndex);
		this.updateProfileTab();
	}

	/** Tab taps show the tab's page; page changes highlight the tab. */
	public void setViewPager(CustomViewPager pager) {
		this.viewPager = pager;
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				NorratiaTabBar.this.highlight(position);
			}
		});
		PagerAdapter adapter = pager.getAdapter();
		if (adapter != null) {
			for (int i = 0; i < this.tabs.size() && i < adapter.getCount(); i++) {
				TextView tab = this.tabs.get(i);
				if (tab != null && tab != this.profileTab) {
					tab.setText(adapter.getPageTitle(i));
				}
			}
		}
		this.highlight(pager.getCurrentItem());
		this.updateProfileTab();
	}

	/** Hears every tap on a tab, before its page is shown. */
	public void setOnTabSelectedListener(SlidingTabLayout.OnTabSelectedListener listener) {
		this.tabSelectedListener = listener;
	}

	/** Drops the listeners and references, once the screen's view is gone. */
	public void cleanUp() {
		if (this.viewPager != null) {
			this.viewPager.setOnPageChangeListener(null);
			this.viewPager = null;
		}
		for (TextView tab : this.tabs) {
			if (tab != null) {
				tab.setOnClickListener(null);
			}
		}
		if (this.searchButton != null) {
			this.searchButton.setOnClickListener(null);
		}
		if (this.notificationsButton != null) {
			this.notificationsButton.setOnClickListener(null);
		}
		this.tabs.clear();
		this.profileTab = null;
		this.tabSelectedListener = null;
		this.fragment = null;
	}

	@Override
	public void onAuthChange(String platform, boolean isLoggedIn) {
		this.updateProfileTab();
	}

	@Override
	public void onUsernameUpdate(String platform) {
		this.updateProfileTab();
	}

	private void selectTab(int position) {
		// the listener is told first, so it can see whether the tab was already showing
		if (this.tabSelectedListener != null) {
			this.tabSelectedListener.onTabSelected(position);
		}
		if (this.viewPager != null) {
			this.viewPager.setCurrentItem(position);
		}
		this.highlight(position);
	}

	private void highlight(int position) {
		for (int i = 0; i < this.tabs.size(); i++) {
			if (this.tabs.get(i) != null) {
				this.tabs.get(i).setSelected(i == position);
			}
		}
	}

	/** The signed-in username, or the profile page's title while signed out. */
	private void updateProfileTab() {
		if (this.profileTab == null) {
			return;
		}
		String label = null;
		if (ProviderRegistry.getNativeProvider().isLoggedIn()) {
			UserModel user = NativeLoginProvider.getStoredUser();
			if (user != null && user.username != null && !user.username.isEmpty()) {
				label = user.username;
			}
		}
		if (label == null) {
			int position = this.tabs.indexOf(this.profileTab);
			PagerAdapter adapter = this.viewPager != null ? this.viewPager.getAdapter() : null;
			CharSequence title = adapter != null && position < adapter.getCount() ? adapter.getPageTitle(position) : null;
			label = title != null ? title.toString() : CommonUtils.getStringResource("norratiaProfile").toUpperCase(Locale.ENGLISH);
		}
		this.profileTab.setText(label);
	}

	private void open(Fragment screen) {
		FragmentActivity activity = this.fragment != null ? this.fragment.getActivity() : null;
		if (activity != null) {
			ViewUtils.showFragment(activity, screen);
		}
	}
}
