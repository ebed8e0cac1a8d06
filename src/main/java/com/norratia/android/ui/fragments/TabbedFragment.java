package com.norratia.android.ui.fragments;

import android.os.Build;
import android.os.Bundle;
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

import java.util.Locale;

public final class TabbedFragment extends a.a.a.a.KC_e implements SlidingTabLayout.OnTabSelectedListener  {
	
	private View rootView;
	
	private CustomViewPager viewPager;
	private TabPagerAdapter adapter;
	private NorratiaTabBar tabBar;
	
	private RootLayoutListener layoutListener;
	
	private int mode = 0;  // 0: share, videos and profile tabs; 1: videos and profile tabs
	private int tabIndex = 0; // starting tab index
	
	// for error reporting
	private int progress;
	private static SparseArray<a.a.a.a.KC_e> fragments = new SparseArray<a.a.a.a.KC_e>();
	
	@Override
	public final View a(LayoutInflater layoutInflater, ViewGroup c, Bundle savedInstanceState) {
		
        try {
        	progress = 0;
        	
            super.a(layoutInflater, c, savedInstanceState);
            
            if (savedInstanceState != null) {
            	this.mode = savedInstanceState.getInt("mode", 0);
            	this.tabIndex = savedInstanceState.getInt("tab_index", 0);
            } else {
            	this.mode = this.i().getIntent().getExtras().getInt("mode", 0);
            }
            
            progress++;
            int layoutId = app.util.KC_a.a("layout", "z_norratia_fragment_tab");
            progress++;
            this.rootView = layoutInflater.inflate(layoutId, c, false);
            progress++;
            this.tabBar = new NorratiaTabBar(this, this.rootView, this.mode, tabIndex);
            this.rootView.findViewById(app.util.KC_a.a("id", "tabbar_back")).setOnClickListener(new View.OnClickListener() {
				public final void onClick(View v) {
					TabbedFragment.this.i().finish();
				}
            });
            
            progress++;
            this.adapter = new TabPagerAdapter(this.k(), this.mode);
            progress++;
            this.viewPager = (CustomViewPager)this.rootView.findViewById(app.util.KC_a.a("id", "pager"));
            
            progress++;
            this.viewPager.setOffscreenPageLimit(2);
            progress++;
            this.viewPager.setAdapter(this.adapter);
            
            Norratia.getAuthCenter().addListener(this.tabBar);
            this.tabBar.setViewPager(this.viewPager);
            this.tabBar.setOnTabSelectedListener(this);
            this.viewPager.setCurrentItem(this.tabIndex);
            
            if (this.layoutListener == null && Build.VERSION.SDK_INT >= 11) {
            	this.layoutListener = new RootLayoutListener(this.rootView);
            	this.rootView.getViewTreeObserver().addOnGlobalLayoutListener(this.layoutListener);
            }
            
            // start with an empty set of tracked tab fragments
            this.fragments = new SparseArray<a.a.a.a.KC_e>();
        	
        } catch (Exception e) {
        	Norratia.NorratiaLog.logErrorTagged("NorratiaActivity", "There was an error in onCreate, progress = " + progress);
        	e.printStackTrace();
        	this.i().finish();
        }
        
        return this.rootView;
    }
	
	@Override
	public final void e() {
		super.e();
		
		Norratia.getAuthCenter().removeListener(this.tabBar);
		
		// remove references to fragments created by this tabbedFragment
		this.fragments.clear();

		this.tabBar.cleanUp();
	}
    
    @Override
    public final void r() {
    	super.r();
    }
    
    @Override
    public final void d(Bundle outState) {
    	outState.putInt("mode", this.mode);
    	// save tab index
    	outState.putInt("tab_index", this.viewPager.getCurrentItem());
    	super.d(outState);
    }

	@Override
	public void onTabSelected(int position) {
		// hitting the tab button of the current tab scrolls to the top
		if (position == this.viewPager.getCurrentItem()) {
			a.a.a.a.KC_e f = this.fragments.get(position);
			if (f instanceof VideoListFragment)  {
				PullToRefreshGridView listView = ((VideoListFragment)f).listView;
				if (listView != null)
					listView.setSelection(0);
			} else if (f instanceof SingleUserFragment) {
				PullToRefreshGridView listView = ((SingleUserFragment)f).listView;
				if (listView != null)
					listView.setSelection(0);
			}
		}
	}
    
    public static final class TabPagerAdapter extends a.a.a.a.KC_k {
		
    	private int mode = 0;
		
		public TabPagerAdapter(a.a.a.a.KC_h fm, int mode) {
			super(fm);
			this.mode = mode;
		}
		
		@Override
		public final CharSequence b(int position) {
			String title = null;
			if (this.mode == 0) {
				switch (position) {
				case 0:
					title = app.util.KC_a.c("norratiaShare"); break;
				case 1:
					title = app.util.KC_a.a("norratiaVideosSansCount", 1000, 1000L); break;
				case 2:
					title = app.util.KC_a.c("norratiaProfile"); break;
				}
			} else if (this.mode == 1) {
				switch (position) {
				case 0:
					title = app.util.KC_a.a("norratiaVideosSansCount", 1000, 1000L); break;
				case 1:
					title = app.util.KC_a.c("norratiaProfile"); break;
				}
			}
			if (title != null)
				title = title.toUpperCase(Locale.ENGLISH);		
			return title;
		}
		
		@Override
		public final a.a.a.a.KC_e a(int position) {
			
			a.a.a.a.KC_e f = null;
			
			switch (position) {
			case 0:
				f = new VideosFragment(); break;
			case 1:
				f = new SingleUserFragment(null); break;
			}
			
			// store all the fragments
			fragments.put(position, f);
			
			return f;
		}
		
		@Override
		public final int c() {
			if (this.mode == 0) {
				return 3;
			} else if (this.mode == 1) {
				return 2;
			}
			return 0;
		}
		
    }
}
