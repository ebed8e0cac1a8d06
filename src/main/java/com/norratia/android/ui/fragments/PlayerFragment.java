package com.norratia.android.ui.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.norratia.android.ui.views.MediaControllerView;
import com.norratia.android.ui.views.PullToRefreshGridView;

public abstract class PlayerFragment extends a.a.a.a.KC_e {
	protected int currentPosition = 0;
	
	protected FrameLayout videoContainer;
	protected View rootView;
	protected PullToRefreshGridView intermediateBottom;
	
	protected MediaControllerView mediaController;
	
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public View a(LayoutInflater inflater, ViewGroup c, Bundle savedInstanceState) {
		// initialize the root view
		this.rootView = inflater.inflate(app.util.KC_a.a("layout", "z_norratia_fragment_player"), c, false);
		
		this.videoContainer = (FrameLayout) this.rootView.findViewById(app.util.KC_a.a("id", "videoSurfaceContainer"));
		this.intermediateBottom = (PullToRefreshGridView) this.rootView.findViewById(app.util.KC_a.a("id", "intermediateBottom"));
		
		// touch the video to display the controls
		this.rootView.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					PlayerFragment.this.toggleControls();
				}
				
				return true;
			}
		});

		// setup the mediaController
		this.mediaController = new MediaControllerView(this.i());
		this.mediaController.setAnchorView(this.videoContainer);
		
		return this.rootView;
	}
	
	@Override
	public void e() {
		super.e();
	}
	
	protected final void toggleControls() {
		if (this.mediaController.isShowing()) {
			this.mediaController.hide();
		} else {
			this.mediaController.show(0);
		}
	}
	
	protected void onControlsVisibilityChanged(boolean visible) { }
}
