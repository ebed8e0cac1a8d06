/*
 * Listens to the result grid's scrolling for SearchFragment, forwarding every callback to the
 * filter panel and driving paging through the fragment's shared fields. When the last item is on
 * screen and loading and reachedEnd are both false, it marks loading and rebuilds the first page's
 * constraints. It then starts a SearchTask on fragment.videos from nextPageToken.
 */
package com.norratia.android.ui.fragments;

import android.widget.AbsListView;

import com.norratia.android.NorratiaMetadata;
import com.norratia.android.NorratiaTag;
import com.norratia.android.ui.tasks.SearchTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Moves the filter panel with the grid and loads the next page of results when the grid is
 * scrolled to its last row.
 */
final class SearchScrollListener implements AbsListView.OnScrollListener {
	private SearchFragment fragment;

	SearchScrollListener(SearchFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onScrollStateChanged(AbsListView view, int scrollState) {
		// The filter panel can be absent, so each forward is guarded.
		if (fragment.filterPanel != null) {
			fragment.filterPanel.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (fragment.filterPanel != null) {
			fragment.filterPanel.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}

		// loading is set before the task starts, so later scroll callbacks do not start
		// duplicates.
		if (!fragment.loading && !fragment.reachedEnd && firstVisibleItem + visibleItemCount == totalItemCount) {
			// The end test holds when the last item is visible: with 20 items and 8 visible from
			// index 12, 12 + 8 equals 20.
			fragment.loading = true;

			// Same constraints as the first page: the selected tags, then the other metadata.
			List<NorratiaMetadata> requestMetadata = new ArrayList<NorratiaMetadata>();
			for (String tag : fragment.selectedTags) {
				// Each selected tag is wrapped as a NorratiaTag; a null fragment.metadata adds
				// nothing after them.
				requestMetadata.add(new NorratiaTag(tag));
			}
			if (fragment.metadata != null) {
				requestMetadata.addAll(fragment.metadata);
			}

			if (fragment.searchTask != null) {
				// Any earlier search task is cancelled before the page request replaces it in
				// searchTask.
				fragment.searchTask.cancel(true);
			}
			// The query, sort and next page token are read at this moment, so the page continues
			// the current search.
			fragment.searchTask = new SearchTask(fragment.videos, fragment, fragment.searchQuery, fragment.sortModel, requestMetadata, fragment.nextPageToken);
			fragment.searchTask.execute();
		}
	}
}
