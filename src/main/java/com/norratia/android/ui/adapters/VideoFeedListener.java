/*
 * Moves a header view up and down with a grid's scroll. onScroll measures how far the first
 * visible child moved since the last call, adds that to a clamped offset and applies it as the
 * header's translation. onScrollStateChanged snaps a header left partly hidden to the nearer end.
 * Setters let the screen swap the header or its height, and reset, refresh and applyHeight place
 * the header again when the screen changes.
 */
package com.norratia.android.ui.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.norratia.android.ui.views.SlidingTabLayout;

/**
 * Hides a header that lies over the top of a grid (the feed tab strip or the search filter panel)
 * while the grid scrolls: the header moves up out of view by as much as the content moves up, and
 * comes back as the content moves down. When the grid comes to rest, a header caught halfway
 * finishes the nearer move. One listener may serve several grids (the pages under one tab strip);
 * it follows the grid that reported last.
 */
public final class VideoFeedListener implements AbsListView.OnScrollListener {
    private View header;
    private int headerHeight;
    // The header's translation, from -headerHeight (hidden) to 0 (fully shown).
    private int offset = 0;

    // The grid that reported last and where its first visible child was then.
    private AbsListView lastList = null;
    /**
     * These baseline values mean something only while lastList is not null.
     */
    private int lastFirstItem;
    private int lastTop;
    private int lastBottom;

    public VideoFeedListener(View header, int headerHeight) {
        this.header = header;
        this.headerHeight = headerHeight;
    }

    public void setTabLayout(SlidingTabLayout tabLayout) {
        // The new header is not moved here; call applyHeight or reset afterwards to place it.
        this.header = tabLayout;
    }

    public void setHeaderView(ViewGroup headerView) {
        this.header = headerView;
    }

    public void setHeaderHeight(int headerHeight) {
        this.headerHeight = headerHeight;
    }

    /** Keeps the header's translation within the height last set and applies it. */
    public void applyHeight() {
        // For example, an offset of -120 with a new height of 80 becomes -80.
        moveTo(offset);
    }

    /** Slides the header fully back into view. */
    public void refresh() {
        offset = 0;
        if (header != null) {
            // The offset becomes 0 at once, while the view animates there, so a scroll that starts
            // during the animation counts from the shown position.
            header.animate().translationY(0);
        }
    }

    /** Shows the header at once and forgets the grid seen last, for a newly built screen. */
    public void reset() {
        // With the grid forgotten, the next onScroll only records a baseline, so a stale position
        // never turns into a jump.
        lastList = null;
        moveTo(0);
    }

    private void moveTo(int newOffset) {
        // With a height of 100, -150 becomes -100 and 30 becomes 0.
        offset = Math.max(-headerHeight, Math.min(0, newOffset));
        if (header != null) {
            // A running snap or refresh animation is cancelled so it cannot overwrite the
            // translation set here.
            header.animate().cancel();
            header.setTranslationY(offset);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        // An empty grid has no child to measure, and the last baseline is kept.
        if (view.getChildCount() == 0) {
            return;
        }
        View first = view.getChildAt(0);
        int top = first.getTop();
        int bottom = first.getBottom();
        // The step is measured against the first visible child of the previous call. When the
        // first row changed, the new first row sat just below the old one (scrolling down) or the
        // old one sat just below the new one (scrolling up); the spacing between rows is ignored.
        if (view == lastList) {
            int delta;
            if (firstVisibleItem == lastFirstItem) {
                // When the first row is the same, the step is the change in its top: a top of 40
                // then 10 gives -30, hiding 30 more pixels.
                delta = top - lastTop;
            } else if (firstVisibleItem > lastFirstItem) {
                // When scrolled down past a row, the new first row's top is compared with the old
                // row's bottom: an old bottom of 20 and a new top of -10 give -30.
                delta = top - lastBottom;
            } else {
                // When scrolled up, the new first row's bottom is compared with the old top: an
                // old top of 0 and a new bottom of 25 give 25.
                delta = bottom - lastTop;
            }
            if (delta != 0) {
                moveTo(offset + delta);
            }
        }
        // A report from another grid only sets the baseline, so switching pages never moves the
        // header.
        lastList = view;
        lastFirstItem = firstVisibleItem;
        lastTop = top;
        lastBottom = bottom;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only a header caught between fully shown and fully hidden is snapped.
        if (scrollState == SCROLL_STATE_IDLE && offset != 0 && offset != -headerHeight) {
            // With a height of 100, -60 lies past the middle and hides while -40 shows; halving
            // uses integers, so a height of 101 puts the middle at -50.
            offset = (offset < -headerHeight / 2) ? -headerHeight : 0;
            if (header != null) {
                header.animate().translationY(offset);
            }
        }
    }
}
