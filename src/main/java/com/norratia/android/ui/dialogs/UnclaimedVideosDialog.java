/*
 * Builds a one-button AlertDialog whose title and message are string resources fetched by name; it
 * keeps no arguments or state of its own. It extends the framework DialogFragment, so it is shown
 * through getFragmentManager, as CreateProfileFragment does.
 */
package com.norratia.android.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import app.util.CommonUtils;

/**
 * Shown after signing in when the account has videos that were recorded while signed out. It
 * tells the user those videos can now be claimed for the account.
 */
public final class UnclaimedVideosDialog extends DialogFragment {

    public UnclaimedVideosDialog() { }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(CommonUtils.getStringResource("norratiaUnclaimedVideosTitle"))
                .setMessage(CommonUtils.getStringResource("norratiaUnclaimedVideosMessage"))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
