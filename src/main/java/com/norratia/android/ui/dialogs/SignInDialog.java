/*
 * Builds an AlertDialog titled with the sign-in string that shows the message kept in the
 * arguments, with a sign-in and a cancel button. The message goes into the arguments rather than a
 * field, so a dialog rebuilt through the empty constructor shows it again. The sign-in button
 * hands the hosting activity, read when the dialog is built, to the native provider's
 * showLoginDialog.
 */
package com.norratia.android.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.norratia.android.login.ProviderRegistry;
import com.norratia.android.ui.NorratiaActivity;

import app.util.CommonUtils;

/**
 * Tells the user they must sign in for what they tried (for example commenting). Its sign-in
 * button opens the sign-in screen in the activity the dialog is shown in.
 */
public final class SignInDialog extends DialogFragment {

    /**
     * Used by the framework when it rebuilds the dialog; the message comes back from the
     * arguments.
     */
    public SignInDialog() { }

    /**
     * activity is the screen the dialog is shown over; the sign-in screen opens in it.
     */
    public SignInDialog(NorratiaActivity activity, String message) {
        Bundle args = new Bundle();
        args.putString("message", message);
        setArguments(args);
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // Final so the click listener can capture it; it is the activity hosting the dialog at
        // build time.
        final FragmentActivity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(CommonUtils.getStringResource("norratiaSignIn"));
        // Null when the empty constructor was used and no arguments were set; the dialog then has
        // a title and buttons but no message.
        if (getArguments() != null) {
            builder.setMessage(getArguments().getString("message"));
        }
        builder.setPositiveButton(CommonUtils.getStringResource("norratiaSignIn"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ProviderRegistry.getNativeProvider().showLoginDialog(activity);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }
}
