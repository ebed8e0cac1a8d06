package com.norratia.android.ui.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norratia.android.ui.dialogs.LoginRequiredDialog;
import com.norratia.android.ui.utils.ViewUtils;
import com.norratia.android.ui.views.CustomWebView;

@SuppressLint("ValidFragment")
public class WebFragment extends a.a.a.a.KC_e {
	
	protected CustomWebView webView;
	
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public View a(LayoutInflater inflater, ViewGroup c, Bundle savedInstanceState) {
		View result = inflater.inflate(app.util.KC_a.a("layout", "z_norratia_fragment_web"), c, false);
		
		this.webView = (CustomWebView) result.findViewById(app.util.KC_a.a("id", "webView"));
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.setWebViewClient(new WebPageClient());
		
		this.webView.setBackgroundColor(app.util.KC_a.e("norratiaActivityBackground"));
		
		Bundle extras = this.h();
		if (extras != null && extras.containsKey("url")) {
			if (!app.util.KC_a.a()) {
				(new LoginRequiredDialog()).show(this.i().getFragmentManager(), null);
			} else {
				ViewUtils.showProgress(this.webView.getWebView());
				this.webView.loadUrl(extras.getString("url"));
			}
		}
		
		return result;
	}
	
	@Override
	public final void e() {
		super.e();
		
		this.webView.destroy();
	}
	
	static final class WebPageClient extends WebViewClient {

		// links inside the page are not followed
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {

			return true;
		}
		
		@Override
		public final void onPageFinished(WebView view, String url) {
			ViewUtils.hideProgress(view);
		}
		
	}
}
