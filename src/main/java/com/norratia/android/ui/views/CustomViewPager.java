/*
 * A ViewPager subclass that only passes the XML inflation constructor on, so it behaves exactly
 * like ViewPager.
 */
package com.norratia.android.ui.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of the tabbed screen and of the feed tabs. The tab bar and the sliding tab strip
 * bind to it.
 */
public class CustomViewPager extends ViewPager {

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
