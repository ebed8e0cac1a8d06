/*
 * A SurfaceView that measures itself to the video's shape through AspectRatioTextureView.fit. It
 * covers or uncovers its surface with a background colour instead of changing visibility.
 */
package com.norratia.android.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.view.SurfaceView;

/**
 * A video surface that keeps the video's aspect ratio inside the space it is given.
 */
public class AspectRatioSurfaceView extends SurfaceView {

	/**
	 * Zero until setAspectRatio is called; while either is zero the view takes the whole space it
	 * is given.
	 */
	private int videoWidth = 0;
	private int videoHeight = 0;

	public AspectRatioSurfaceView(Context context) {
		super(context);
	}

	/** The video's size; the view then measures to the largest size of that shape that fits. */
	public void setAspectRatio(int width, int height) {
		this.videoWidth = width;
		this.videoHeight = height;
		// requestLayout makes onMeasure run again with the new ratio.
		this.requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int[] size = AspectRatioTextureView.fit(this.videoWidth, this.videoHeight, widthMeasureSpec, heightMeasureSpec);
		this.setMeasuredDimension(size[0], size[1]);
	}

	/**
	 * Covers the surface with black. The view stays visible, because a hidden SurfaceView gives up
	 * its surface and playback waits for the surface to exist.
	 */
	public void hide() {
		this.setBackgroundColor(Color.BLACK);
	}

	/** Uncovers the surface. */
	public void show() {
		this.setBackgroundColor(Color.TRANSPARENT);
	}
}
