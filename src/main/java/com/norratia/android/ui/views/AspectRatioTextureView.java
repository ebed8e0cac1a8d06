/*
 * A TextureView whose onMeasure shrinks one side so the view keeps the video's width-to-height
 * ratio; its static fit method is also used by AspectRatioSurfaceView.
 */
package com.norratia.android.ui.views;

import android.content.Context;
import android.view.TextureView;
import android.view.View;

/**
 * A video texture that keeps the video's aspect ratio inside the space it is given.
 */
public class AspectRatioTextureView extends TextureView {

	private int videoWidth = 0;
	private int videoHeight = 0;

	public AspectRatioTextureView(Context context) {
		super(context);
	}

	/** The video's size; the view then measures to the largest size of that shape that fits. */
	public void setAspectRatio(int width, int height) {
		this.videoWidth = width;
		this.videoHeight = height;
		this.requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int[] size = fit(this.videoWidth, this.videoHeight, widthMeasureSpec, heightMeasureSpec);
		this.setMeasuredDimension(size[0], size[1]);
	}

	/**
	 * The largest width and height with the video's shape within the measure specs; the whole
	 * space while the video size is unknown.
	 */
	static int[] fit(int videoWidth, int videoHeight, int widthMeasureSpec, int heightMeasureSpec) {
		// getDefaultSize gives the spec size for EXACTLY and AT_MOST, and the video size for
		// UNSPECIFIED.
		int width = View.getDefaultSize(videoWidth, widthMeasureSpec);
		int height = View.getDefaultSize(videoHeight, heightMeasureSpec);
		if (videoWidth > 0 && videoHeight > 0) {
			// Cross-multiplied in long to avoid int overflow. Example: a 1920x1080 video in a
			// 1000x1000 space gives 1920*1000 > 1000*1080, so the video is wider and the height
			// becomes 1000*1080/1920 = 562.
			if ((long) videoWidth * height > (long) width * videoHeight) {
				height = (int) ((long) width * videoHeight / videoWidth);
			} else {
				width = (int) ((long) height * videoWidth / videoHeight);
			}
		}
		return new int[] { width, height };
	}
}
