/*
 * Builds a plain AlertDialog whose title and message are string resources looked up by name
 * through CommonUtils, with an OK button that only dismisses it. It extends the framework
 * DialogFragment, so callers show it through the activity's getFragmentManager.
 */
package com.norratia.android.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import app.util.CommonUtils;

/**
 * Shown when a screen needs the network and the device has no connection. It asks the user to
 * connect and try again.
 */
public final class NoConnectionDialog extends DialogFragment {

    public NoConnectionDialog() { }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(CommonUtils.getStringResource("norratiaNoConnection"))
                .setMessage(CommonUtils.getStringResource("norratiaCheckInternetConnection"))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
