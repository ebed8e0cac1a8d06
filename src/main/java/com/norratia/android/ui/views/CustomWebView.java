/*
 * Wraps a WebView, created in the constructor, inside a FrameLayout that it fills. The settings,
 * client, loading, background colour and teardown calls are forwarded to that WebView.
 */
package com.norratia.android.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * A frame holding one WebView, so a loading indicator can be shown over the page (the frame is the
 * page's parent). The web calls are passed on to the WebView.
 */
public class CustomWebView extends FrameLayout {

	private final WebView webView;

	public CustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Created in code rather than inflated, so the frame owns this WebView from construction
		// on.
		this.webView = new WebView(context);
		this.addView(this.webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}

	public WebView getWebView() {
		return this.webView;
	}

	/**
	 * Returns the WebView's own settings object, so changes to it apply to the page directly.
	 */
	public WebSettings getSettings() {
		return this.webView.getSettings();
	}

	public void setWebViewClient(WebViewClient client) {
		this.webView.setWebViewClient(client);
	}

	public void loadUrl(String url) {
		this.webView.loadUrl(url);
	}

	/** The page shows the colour too until it draws its own background. */
	@Override
	public void setBackgroundColor(int color) {
		super.setBackgroundColor(color);
		this.webView.setBackgroundColor(color);
	}

	/** Frees the WebView; the view is not usable afterwards. */
	public void destroy() {
		// Removed from the frame before destroy is called, so the destroyed WebView is no longer
		// in the view hierarchy.
		this.removeView(this.webView);
		this.webView.destroy();
	}
}
