/*
 * Abstract base for a screen that plays video in a container above a pull-to-refresh grid.
 * onCreateView inflates the layout, finds the video container and the grid, and builds a
 * MediaControllerView anchored to the container. Any touch on the root view goes to
 * toggleControls, which shows or hides that controller. The controller therefore exists only after
 * onCreateView has run, and subclasses share these protected fields and may override the empty
 * visibility hook.
 */
package com.norratia.android.ui.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.norratia.android.ui.views.MediaControllerView;
import com.norratia.android.ui.views.PullToRefreshGridView;

import app.util.CommonUtils;

public abstract class PlayerFragment extends Fragment {
	protected int currentPosition = 0;
	
	protected FrameLayout videoContainer;
	protected View rootView;
	protected PullToRefreshGridView intermediateBottom;
	// the details area under the video (the grid below it), which subclasses may hide
	protected View detailsView;
	
	protected MediaControllerView mediaController;
	
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// initialize the root view
		this.rootView = inflater.inflate(CommonUtils.getResourceId("layout", "z_norratia_fragment_player"), container, false);
		
		this.videoContainer = (FrameLayout) this.rootView.findViewById(CommonUtils.getResourceId("id", "videoSurfaceContainer"));
		this.intermediateBottom = (PullToRefreshGridView) this.rootView.findViewById(CommonUtils.getResourceId("id", "intermediateBottom"));
		// detailsView and intermediateBottom point at the same grid, so hiding one hides the
		// other.
		this.detailsView = this.intermediateBottom;
		
		// touch the video to display the controls
		this.rootView.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_DOWN toggles, so one tap flips the controls once rather than again
				// on the up event. Returning true consumes the gesture, which is also what keeps
				// the later events of that gesture coming to this listener.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					PlayerFragment.this.toggleControls();
				}
				
				return true;
			}
		});

		// setup the mediaController
		this.mediaController = new MediaControllerView(this.getActivity());
		// The controller is anchored to the container looked up above, so that lookup has to run
		// before this line.
		this.mediaController.setAnchorView(this.videoContainer);
		
		return this.rootView;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	protected final void toggleControls() {
		// The current state is read first and the opposite call is made, so every call reverses
		// the visibility: shown becomes hidden, hidden becomes shown.
		if (this.mediaController.isShowing()) {
			this.mediaController.hide();
		} else {
			this.mediaController.show(0);
		}
	}
	
	/**
	 * Does nothing here; subclasses override it only if they need it.
	 */
	protected void onControlsVisibilityChanged(boolean visible) { }
}
