/*
 * Shows a fixed help screen. Its header back button leaves the screen, and its reset button sends
 * the user to the service's password reset page in the browser. The network is checked at tap
 * time, so with no connection a dialog is shown and no browser is opened.
 */
package com.norratia.android.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norratia.android.Norratia;
import com.norratia.android.ui.dialogs.NoConnectionDialog;
import com.norratia.android.ui.util.ViewUtils;

import app.util.CommonUtils;

/**
 * Explains how a forgotten password is reset and opens the reset page in the browser.
 */
public final class ForgotPasswordFragment extends Fragment {

    public ForgotPasswordFragment() { }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(CommonUtils.getResourceId("layout", "z_norratia_fragment_forgot_password"), container, false);

        ViewUtils.setHeaderTitle(rootView, CommonUtils.getStringResource("norratiaForgotPassword"));
        // The back button uses the shared listener from ViewUtils, as SingleUserFragment's header
        // does.
        rootView.findViewById(CommonUtils.getResourceId("id", "header_back")).setOnClickListener(ViewUtils.createBackClickListener());

        rootView.findViewById(CommonUtils.getResourceId("id", "resetPassword")).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (CommonUtils.isNetworkConnected()) {
                    // The address is the configured base URL with "password/reset" appended
                    // directly, so the base needs its trailing slash for this to form a path.
                    ViewUtils.openUrl(getActivity(), Norratia.norratiaBaseUrl + "password/reset");
                } else {
                    // NoConnectionDialog is shown through the platform FragmentManager, not the
                    // support one that ErrorDialog uses.
                    new NoConnectionDialog().show(getActivity().getFragmentManager(), null);
                }
            }
        });

        return rootView;
    }
}
