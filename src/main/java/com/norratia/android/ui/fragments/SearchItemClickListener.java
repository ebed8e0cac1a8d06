/*
 * Opens the detail screen for a tapped video in the search grid. The tapped grid position is
 * turned into an index in the video adapter by skipping the header rows, and the chosen video is
 * passed alone to a new VideoDetailFragment.
 */
package com.norratia.android.ui.fragments;

import android.view.View;
import android.widget.AdapterView;

import com.norratia.android.server.model.sdk.VideoModel;
import com.norratia.android.ui.util.ViewUtils;

import java.util.ArrayList;

final class SearchItemClickListener implements AdapterView.OnItemClickListener {
	private SearchFragment fragment;

	SearchItemClickListener(SearchFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
	    // Each header row fills numColumns grid positions; e.g. one spacer row in a 3-column grid
	    // maps position 5 to video 2.
	    VideoModel item = fragment.videoAdapter.getVideo(position - fragment.resultsGrid.getHeaderViewCount() * fragment.resultsGrid.getNumColumns());
	    if (item != null) {
	    	ArrayList<VideoModel> videos = new ArrayList<VideoModel>();
	    	videos.add(item);
	    	// A one-item list is built, so the detail screen holds only this video.
	    	VideoDetailFragment innerFragment = new VideoDetailFragment(videos, false);
	    	ViewUtils.showFragment(fragment.getHostActivity(), innerFragment);
	    }
	}
}
