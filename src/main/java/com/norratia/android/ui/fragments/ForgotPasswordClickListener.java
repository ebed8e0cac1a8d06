/*
 * Opens a new ForgotPasswordFragment in the host activity of the given sign-in fragment; each
 * click builds a fresh fragment.
 */
package com.norratia.android.ui.fragments;

import android.view.View;

import com.norratia.android.ui.util.ViewUtils;

final class ForgotPasswordClickListener implements View.OnClickListener {
	private SignInFragment fragment;

	ForgotPasswordClickListener(SignInFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {
		ForgotPasswordFragment forgotPasswordFragment = new ForgotPasswordFragment();
    	ViewUtils.showFragment(fragment.getHostActivity(), forgotPasswordFragment);
	}
}
