/*
 * Hosts the top-level tabs of the screen: a NorratiaTabBar over a view pager whose page set
 * depends on mode (three pages for mode 0, two for mode 1). onCreateView takes mode and start page
 * from saved state, or takes mode from the activity intent. It then builds the tab bar, the
 * adapter and the pager, and registers the tab bar with the auth center until onDestroyView. Pages
 * built by TabPagerAdapter.getItem are recorded by position in a static map. onTabSelected uses
 * the map to scroll the current page to the top, and onDestroyView uses it to remove the pages
 * when this fragment leaves.
 */
package com.norratia.android.ui.fragments;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norratia.android.Norratia;
import com.norratia.android.ui.adapters.RootLayoutListener;
import com.norratia.android.ui.views.CustomViewPager;
import com.norratia.android.ui.views.NorratiaTabBar;
import com.norratia.android.ui.views.PullToRefreshGridView;
import com.norratia.android.ui.views.SlidingTabLayout;

import app.util.CommonUtils;

import java.util.Locale;

public final class TabbedFragment extends Fragment implements SlidingTabLayout.OnTabSelectedListener  {
	
	private View rootView;
	
	private CustomViewPager viewPager;
	private TabPagerAdapter adapter;
	private NorratiaTabBar tabBar;
	
	private RootLayoutListener layoutListener;
	
	private int mode = 0;  // 0: share, videos and profile tabs; 1: videos and profile tabs
	private int tabIndex = 0; // starting tab index
	
	// for error reporting
	private int progress;
	/**
	 * Static, so the nested static adapter can write to it. It is also shared by every
	 * TabbedFragment instance. Keys are pager positions.
	 */
	private static SparseArray<Fragment> fragments = new SparseArray<Fragment>();
	
	@Override
	public final View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
		
        try {
        	// Each completed step bumps progress so the catch block can report how far setup got.
        	// For example, 3 means the layout inflated but building the tab bar or later steps
        	// threw.
        	progress = 0;
        	
            super.onCreateView(layoutInflater, container, savedInstanceState);
            
            // Saved state wins over the intent. tabIndex is restored only from saved state.
            // Otherwise it keeps its field value: 0 at first, or the page recorded in
            // onDestroyView when this instance builds a new view.
            if (savedInstanceState != null) {
            	this.mode = savedInstanceState.getInt("mode", 0);
            	this.tabIndex = savedInstanceState.getInt("tab_index", 0);
            } else {
            	this.mode = this.getActivity().getIntent().getExtras().getInt("mode", 0);
            }
            
            progress++;
            int layoutId = CommonUtils.getResourceId("layout", "z_norratia_fragment_tab");
            progress++;
            this.rootView = layoutInflater.inflate(layoutId, container, false);
            progress++;
            // The tab bar receives the start page here, before the pager exists.
            this.tabBar = new NorratiaTabBar(this, this.rootView, this.mode, tabIndex);
            this.rootView.findViewById(CommonUtils.getResourceId("id", "tabbar_back")).setOnClickListener(new View.OnClickListener() {
				public final void onClick(View v) {
					TabbedFragment.this.getActivity().finish();
				}
            });
            
            progress++;
            this.adapter = new TabPagerAdapter(this.getFragmentManager(), this.mode);
            progress++;
            this.viewPager = (CustomViewPager)this.rootView.findViewById(CommonUtils.getResourceId("id", "pager"));
            // Restoring the pager's page would add its fragments while this one is being added.
            this.viewPager.setSaveEnabled(false);
            
            progress++;
            // A limit of 2 keeps every page alive in mode 0. From page 0, pages 1 and 2 are both
            // within two pages, so switching tabs does not rebuild them.
            this.viewPager.setOffscreenPageLimit(2);
            progress++;
            this.viewPager.setAdapter(this.adapter);
            
            // The auth center keeps the tab bar as a listener until onDestroyView removes it, so
            // the two calls must stay paired.
            Norratia.getAuthCenter().addListener(this.tabBar);
            this.tabBar.setViewPager(this.viewPager);
            this.tabBar.setOnTabSelectedListener(this);
            // Runs after setAdapter, because the pager has no pages to select before it.
            this.viewPager.setCurrentItem(this.tabIndex);
            
            // Only API level 11 (Honeycomb) and above get the global layout listener. Only the
            // first view built by this instance gets it, because the field stays set afterwards.
            if (this.layoutListener == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            	this.layoutListener = new RootLayoutListener(this.rootView);
            	this.rootView.getViewTreeObserver().addOnGlobalLayoutListener(this.layoutListener);
            }
            
            // start with an empty set of tracked tab fragments
            this.fragments = new SparseArray<Fragment>();
        	
        } catch (Exception e) {
        	// Any failure in setup is logged with the step count, and the hosting activity is
        	// finished rather than left on a half-built screen.
        	Norratia.NorratiaLog.logErrorTagged("NorratiaActivity", "There was an error in onCreate, progress = " + progress);
        	e.printStackTrace();
        	this.getActivity().finish();
        }
        
        return this.rootView;
    }
	
	@Override
	public final void onDestroyView() {
		super.onDestroyView();
		
		Norratia.getAuthCenter().removeListener(this.tabBar);
		// the pager comes back on this page with the next view
		this.tabIndex = this.viewPager.getCurrentItem();
		
		// remove references to fragments created by this tabbedFragment. The pages live in the
		// same fragment manager, so they leave with this screen and come back in a new pager.
		if (isRemoving()) {
			// Pages are removed only when this fragment itself is being removed. When just its
			// view is torn down, the pages are left in place. commitAllowingStateLoss lets the
			// removal go through even after the activity has saved its state.
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			for (int i = 0; i < this.fragments.size(); i++) {
				transaction.remove(this.fragments.valueAt(i));
			}
			transaction.commitAllowingStateLoss();
		}
		// The map is cleared in both cases, and pages built by the next pager register again
		// through getItem.
		this.fragments.clear();

		this.tabBar.cleanUp();
	}
    
    @Override
    public final void onResume() {
    	super.onResume();
    }
    
    @Override
    public final void onSaveInstanceState(Bundle outState) {
    	outState.putInt("mode", this.mode);
    	// save tab index
    	outState.putInt("tab_index", this.viewPager.getCurrentItem());
    	super.onSaveInstanceState(outState);
    }

	@Override
	public void onTabSelected(int position) {
		// hitting the tab button of the current tab scrolls to the top
		if (position == this.viewPager.getCurrentItem()) {
			// A position the adapter never built gives null, and instanceof is false for null, so
			// such a tap does nothing.
			Fragment fragment = this.fragments.get(position);
			if (fragment instanceof VideoListFragment)  {
				PullToRefreshGridView listView = ((VideoListFragment)fragment).listView;
				// The list is null until the page has built its view, hence the check before
				// jumping to row 0.
				if (listView != null)
					listView.setSelection(0);
			} else if (fragment instanceof SingleUserFragment) {
				PullToRefreshGridView listView = ((SingleUserFragment)fragment).listView;
				if (listView != null)
					listView.setSelection(0);
			}
		}
	}
    
    /**
     * Builds the top-level pages and records each one in the outer static map as it is created.
     */
    public static final class TabPagerAdapter extends FragmentPagerAdapter {
		
    	private int mode = 0;
		
		public TabPagerAdapter(FragmentManager fm, int mode) {
			super(fm);
			this.mode = mode;
		}
		
		@Override
		public final CharSequence getPageTitle(int position) {
			String title = null;
			// Titles follow the same page order as getItem's mode. Any position outside the listed
			// cases gets a null title.
			if (this.mode == 0) {
				switch (position) {
				case 0:
					title = CommonUtils.getStringResource("norratiaShare"); break;
				case 1:
					title = CommonUtils.getPluralString("norratiaVideosSansCount", 1000, 1000L); break;
				case 2:
					title = CommonUtils.getStringResource("norratiaProfile"); break;
				}
			} else if (this.mode == 1) {
				switch (position) {
				case 0:
					title = CommonUtils.getPluralString("norratiaVideosSansCount", 1000, 1000L); break;
				case 1:
					title = CommonUtils.getStringResource("norratiaProfile"); break;
				}
			}
			// Locale.ENGLISH keeps the upper-casing independent of the device language.
			if (title != null)
				title = title.toUpperCase(Locale.ENGLISH);		
			return title;
		}
		
		@Override
		public final Fragment getItem(int position) {
			
			Fragment fragment = null;
			
			// Position 0 gets a VideosFragment and position 1 a SingleUserFragment built with
			// null. No other position sets fragment.
			switch (position) {
			case 0:
				fragment = new VideosFragment(); break;
			case 1:
				fragment = new SingleUserFragment(null); break;
			}
			
			// store all the fragments
			fragments.put(position, fragment);
			
			return fragment;
		}
		
		@Override
		public final int getCount() {
			// Mode 0 reports three pages and mode 1 two. Any other mode gives an empty pager.
			if (this.mode == 0) {
				return 3;
			} else if (this.mode == 1) {
				return 2;
			}
			return 0;
		}
		
    }
}
