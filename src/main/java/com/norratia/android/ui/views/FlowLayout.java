/*
 * A ViewGroup that places its visible children in rows. onMeasure and onLayout walk the children
 * with the same wrap rule, so the laid-out rows match the measured size as long as layout gets the
 * measured width. GONE children are skipped in both passes. The layout-param overrides ensure
 * every child has MarginLayoutParams, which both passes cast to.
 */
package com.norratia.android.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import app.util.CommonUtils;

/**
 * Lays its children out left to right and starts a new line when the next one does not fit.
 * Children keep their margins; the default layout parameters leave a small gap after each one.
 */
public class FlowLayout extends ViewGroup {

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// With no width limit (UNSPECIFIED) nothing wraps and all children go on one row.
		int maxRight = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: MeasureSpec.getSize(widthMeasureSpec) - this.getPaddingRight();
		int x = this.getPaddingLeft();
		int y = this.getPaddingTop();
		int lineHeight = 0;
		int widest = 0;
		for (int i = 0; i < this.getChildCount(); i++) {
			View child = this.getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			// Each child is measured against the full width with none counted as used, so a single
			// child may be as wide as the whole layout.
			this.measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int childWidth = lp.leftMargin + child.getMeasuredWidth() + lp.rightMargin;
			int childHeight = lp.topMargin + child.getMeasuredHeight() + lp.bottomMargin;
			// The x check keeps a child that alone is wider than the row at the start of a row,
			// instead of breaking before it again. Example: no padding, maxRight 100, children 60
			// and 50 wide: 60 + 50 = 110 > 100, so the second child starts a new row below the
			// first.
			if (x + childWidth > maxRight && x > this.getPaddingLeft()) {
				x = this.getPaddingLeft();
				y += lineHeight;
				lineHeight = 0;
			}
			x += childWidth;
			lineHeight = Math.max(lineHeight, childHeight);
			// widest is the right edge of the longest row, left padding included.
			widest = Math.max(widest, x);
		}
		int width = widest + this.getPaddingRight();
		int height = y + lineHeight + this.getPaddingBottom();
		this.setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Rows break against the final width given to layout, not the measured one.
		int maxRight = r - l - this.getPaddingRight();
		int x = this.getPaddingLeft();
		int y = this.getPaddingTop();
		int lineHeight = 0;
		for (int i = 0; i < this.getChildCount(); i++) {
			View child = this.getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int childWidth = lp.leftMargin + child.getMeasuredWidth() + lp.rightMargin;
			int childHeight = lp.topMargin + child.getMeasuredHeight() + lp.bottomMargin;
			if (x + childWidth > maxRight && x > this.getPaddingLeft()) {
				x = this.getPaddingLeft();
				y += lineHeight;
				lineHeight = 0;
			}
			int left = x + lp.leftMargin;
			int top = y + lp.topMargin;
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			x += childWidth;
			lineHeight = Math.max(lineHeight, childHeight);
		}
	}

	/** Public, so callers can give the views they add the parameters of this layout. */
	@Override
	public LayoutParams generateDefaultLayoutParams() {
		MarginLayoutParams lp = new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// dpToPx(4) on the right and bottom separates neighbours within a row and between rows.
		int gap = CommonUtils.dpToPx(4, this.getContext());
		lp.rightMargin = gap;
		lp.bottomMargin = gap;
		return lp;
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new MarginLayoutParams(this.getContext(), attrs);
	}

	@Override
	protected LayoutParams generateLayoutParams(LayoutParams p) {
		return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
	}

	@Override
	protected boolean checkLayoutParams(LayoutParams p) {
		return p instanceof MarginLayoutParams;
	}
}
