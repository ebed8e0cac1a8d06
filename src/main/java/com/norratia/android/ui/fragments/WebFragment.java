/*
 * Shows a web page in a CustomWebView with JavaScript on. The URL comes from the "url" argument.
 * If the device is offline, a NoConnectionDialog is shown instead of loading. A loading indicator
 * is put on the inner web view and removed by WebPageClient.onPageFinished. The web view is
 * destroyed together with the fragment's view.
 */
package com.norratia.android.ui.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norratia.android.ui.dialogs.NoConnectionDialog;
import com.norratia.android.ui.util.ViewUtils;
import com.norratia.android.ui.views.CustomWebView;

import app.util.CommonUtils;

@SuppressLint("ValidFragment")
public class WebFragment extends Fragment {
	
	protected CustomWebView webView;
	
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(CommonUtils.getResourceId("layout", "z_norratia_fragment_web"), container, false);
		
		this.webView = (CustomWebView) result.findViewById(CommonUtils.getResourceId("id", "webView"));
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.setWebViewClient(new WebPageClient());
		
		this.webView.setBackgroundColor(CommonUtils.getColorResource("norratiaActivityBackground"));
		
		Bundle extras = this.getArguments();
		// Without arguments or a "url" key nothing is loaded.
		if (extras != null && extras.containsKey("url")) {
			// The dialog goes through the activity's platform fragment manager, not the support
			// manager this fragment lives in.
			if (!CommonUtils.isNetworkConnected()) {
				(new NoConnectionDialog()).show(this.getActivity().getFragmentManager(), null);
			} else {
				// The indicator is placed on the inner WebView, and onPageFinished hides it on the
				// view it is called with.
				ViewUtils.showLoading(this.webView.getWebView());
				this.webView.loadUrl(extras.getString("url"));
			}
		}
		
		return result;
	}
	
	@Override
	public final void onDestroyView() {
		super.onDestroyView();
		
		// Runs after super.onDestroyView, and once destroyed the web view is not used again.
		this.webView.destroy();
	}
	
	static final class WebPageClient extends WebViewClient {

		// links inside the page are not followed
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {

			// Returning true tells the WebView the URL was handled, so it loads nothing, and this
			// method does nothing else.
			return true;
		}
		
		@Override
		public final void onPageFinished(WebView view, String url) {
			// Runs when a page finishes loading, ending the indicator shown in onCreateView.
			ViewUtils.hideLoading(view);
		}
		
	}
}
