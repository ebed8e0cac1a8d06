/*
 * Shows one tab per page of a ViewPager inside a horizontal scroller, with an underline that
 * follows the swipe. setViewPager installs a PageListener and builds a TextView per adapter page
 * into the single TabStrip child. As pages move, onPageScrolled passes the left page and its
 * fraction to TabStrip, which redraws the underline between two tabs, and scrolls the strip so
 * that point sits titleOffset from the left edge. scrollState, kept by onPageScrollStateChanged,
 * decides whether onPageSelected moves the underline itself or leaves that to the scroll
 * callbacks. A tap calls setCurrentItem with the tab's index.
 */
package com.norratia.android.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norratia.android.ui.adapters.VideoFeedListener;

import app.util.CommonUtils;

/**
 * A scrolling strip with one tab per page of a pager, titled by the adapter's page titles. The
 * selected tab is underlined; tapping a tab shows its page and the strip follows page changes.
 */
public class SlidingTabLayout extends HorizontalScrollView {

	public interface OnTabSelectedListener {
		void onTabSelected(int position);
	}

	private final TabStrip tabStrip;
	private CustomViewPager viewPager;
	private VideoFeedListener tabStripHider;
	/**
	 * Zero means the TextView's default size is kept, because applyTextSize only applies positive
	 * values.
	 */
	private int tabTextSize = 0;
	/**
	 * The last state reported by the pager, consulted by onPageSelected.
	 */
	private int scrollState = ViewPager.SCROLL_STATE_IDLE;
	/**
	 * Gap kept between the strip's left edge and the tab scrolled to, for every tab but the first
	 * at rest.
	 */
	private final int titleOffset;

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setHorizontalScrollBarEnabled(false);
		// A strip narrower than the view is stretched to fill it.
		this.setFillViewport(true);
		this.titleOffset = CommonUtils.dpToPx(24, context);
		this.tabStrip = new TabStrip(context);
		this.addView(this.tabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Text size of the tabs, in pixels. */
	public void setTabItemTextSize(int px) {
		this.tabTextSize = px;
		// Resizes tabs already built; tabs built later pick the size up in populateTabStrip. The
		// cast holds because only populateTabStrip adds children.
		for (int i = 0; i < this.tabStrip.getChildCount(); i++) {
			this.applyTextSize((TextView) this.tabStrip.getChildAt(i));
		}
	}

	/** The listener that hides the strip while a feed scrolls; a page change brings it back. */
	public void setTabStripHider(VideoFeedListener hider) {
		this.tabStripHider = hider;
	}

	/** Builds the tabs from the pager's adapter, which must already be set. */
	public void setViewPager(CustomViewPager pager) {
		// Old tabs go first, so a null pager leaves an empty strip.
		this.tabStrip.removeAllViews();
		this.viewPager = pager;
		if (pager != null) {
			pager.setOnPageChangeListener(new PageListener());
			// Tabs reflect the adapter as it is now; a later adapter change needs another
			// setViewPager call.
			this.populateTabStrip();
		}
	}

	private void populateTabStrip() {
		PagerAdapter adapter = this.viewPager.getAdapter();
		// Without an adapter the strip stays empty and no tab is selected.
		if (adapter == null) {
			return;
		}
		int padding = CommonUtils.dpToPx(16, this.getContext());
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView tab = new TextView(this.getContext());
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine(true);
			tab.setPadding(padding, 0, padding, 0);
			tab.setText(adapter.getPageTitle(i));
			this.applyTextSize(tab);
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The index is looked up from the clicked view at click time, so no position
					// is captured per listener.
					SlidingTabLayout.this.viewPager.setCurrentItem(SlidingTabLayout.this.tabStrip.indexOfChild(v));
				}
			});
			// WRAP_CONTENT width sizes each tab by its title, so the strip scrolls once the titles
			// are wider than the view.
			this.tabStrip.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
		}
		// Matches the pager's current page, with the underline placed at once, not animated.
		this.selectTab(this.viewPager.getCurrentItem());
	}

	private void applyTextSize(TextView tab) {
		if (this.tabTextSize > 0) {
			tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.tabTextSize);
		}
	}

	/**
	 * Marks the tab selected, snaps the underline there with offset 0 and scrolls to it. A
	 * position past the tabs selects none, and onDraw then draws no underline.
	 */
	private void selectTab(int position) {
		for (int i = 0; i < this.tabStrip.getChildCount(); i++) {
			this.tabStrip.getChildAt(i).setSelected(i == position);
		}
		this.tabStrip.onPageScrolled(position, 0f);
		this.scrollToTab(position, 0);
	}

	/** Scrolls so that the tab, moved on by the given pixels, sits near the left edge. */
	private void scrollToTab(int position, int positionOffset) {
		View tab = this.tabStrip.getChildAt(position);
		if (tab == null) {
			return;
		}
		int target = tab.getLeft() + positionOffset;
		// Example: the first tab at rest scrolls to its left, 0, so no gap is wasted. A tab at
		// 300px, halfway across a 200px tab, gives 300 + 100 - titleOffset. HorizontalScrollView
		// clamps the target to its scroll range.
		if (position > 0 || positionOffset > 0) {
			target -= this.titleOffset;
		}
		this.scrollTo(target, 0);
	}

	private final class PageListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// position is the left one of the two pages being shown; positionOffset runs from 0 to
			// 1 toward position + 1.
			View tab = SlidingTabLayout.this.tabStrip.getChildAt(position);
			if (tab == null) {
				return;
			}
			SlidingTabLayout.this.tabStrip.onPageScrolled(position, positionOffset);
			// The fraction becomes pixels of the current tab's width, e.g. 0.25 of a 160px tab is
			// 40px.
			SlidingTabLayout.this.scrollToTab(position, (int) (positionOffset * tab.getWidth()));
		}

		@Override
		public void onPageSelected(int position) {
			// When idle, no scroll callbacks will follow, so the underline and scroll are set
			// here. During a drag or settle onPageScrolled keeps moving them, so only the selected
			// flags change.
			if (SlidingTabLayout.this.scrollState == ViewPager.SCROLL_STATE_IDLE) {
				SlidingTabLayout.this.selectTab(position);
			} else {
				for (int i = 0; i < SlidingTabLayout.this.tabStrip.getChildCount(); i++) {
					SlidingTabLayout.this.tabStrip.getChildAt(i).setSelected(i == position);
				}
			}
			// Runs on every selection, swipes and taps alike.
			if (SlidingTabLayout.this.tabStripHider != null) {
				SlidingTabLayout.this.tabStripHider.refresh();
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// Read by the next onPageSelected.
			SlidingTabLayout.this.scrollState = state;
		}
	}

	/** The row of tabs; draws the underline under the selected tab, sliding while pages move. */
	private static final class TabStrip extends LinearLayout {
		private final Paint indicatorPaint = new Paint();
		private final int indicatorHeight;
		/**
		 * Left page of the pair shown and its fraction toward the next; set only by
		 * onPageScrolled.
		 */
		private int selectedPosition = 0;
		private float selectionOffset = 0f;

		TabStrip(Context context) {
			super(context);
			// LinearLayout skips onDraw by default; without this the underline is never drawn.
			this.setWillNotDraw(false);
			this.setOrientation(HORIZONTAL);
			// At least 2px on low densities where 3dp rounds smaller.
			this.indicatorHeight = Math.max(CommonUtils.dpToPx(3, context), 2);
			int color = CommonUtils.getColorResource("norratiaButtonActive");
			// A color of 0 is taken as a failed lookup by name, and a fixed color is used instead.
			this.indicatorPaint.setColor(color != 0 ? color : 0xff2f6fd6);
		}

		void onPageScrolled(int position, float positionOffset) {
			this.selectedPosition = position;
			this.selectionOffset = positionOffset;
			this.invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			View selected = this.getChildAt(this.selectedPosition);
			if (selected == null) {
				return;
			}
			float left = selected.getLeft();
			float right = selected.getRight();
			View next = this.getChildAt(this.selectedPosition + 1);
			// Interpolates both edges toward the next tab. Example: offset 0.5, current 0 to 100,
			// next 100 to 260 gives 50 to 180. The last tab has no next, so its underline stays
			// put.
			if (this.selectionOffset > 0f && next != null) {
				left += this.selectionOffset * (next.getLeft() - left);
				right += this.selectionOffset * (next.getRight() - right);
			}
			// A bar indicatorHeight tall along the strip's bottom edge.
			canvas.drawRect(left, this.getHeight() - this.indicatorHeight, right, this.getHeight(), this.indicatorPaint);
		}
	}
}
