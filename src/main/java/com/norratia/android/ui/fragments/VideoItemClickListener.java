/*
 * Opens the detail view for a tapped video cell, converting the grid position to an index in the
 * fragment's video adapter.
 */
package com.norratia.android.ui.fragments;

import android.view.View;
import android.widget.AdapterView;

import com.norratia.android.server.model.sdk.VideoModel;
import com.norratia.android.ui.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

final class VideoItemClickListener implements AdapterView.OnItemClickListener {
    private VideoFeedFragment fragment;

    VideoItemClickListener(VideoFeedFragment fragment) {
        this.fragment = fragment;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        VideoModel clickedVideo;
        // Each header is treated as filling a full row of numColumns positions. Example: with 1
        // header and 3 columns, position 5 maps to video 2. In videos mode the header has been
        // removed, so the offset is 0.
        if ((clickedVideo = fragment.videoAdapter.getVideo(position
                - fragment.feedGrid.getHeaderViewCount() * fragment.feedGrid.getNumColumns())) != null) {
            List<VideoModel> videos = new ArrayList<VideoModel>();
            videos.add(clickedVideo);
            // The detail fragment gets a list holding only the tapped video.
            VideoDetailFragment detailFragment = new VideoDetailFragment(videos, false);
            ViewUtils.showFragment(fragment.getActivity(), detailFragment);
        }
    }
}
