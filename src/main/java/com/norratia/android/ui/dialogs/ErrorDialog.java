/*
 * Builds an AlertDialog from three optional texts kept in the fragment's arguments. The chained
 * setters write into the bundle the constructor creates, and onCreateDialog reads it back. It
 * joins the message and the second line and leaves out any part that is null. The only button is
 * OK.
 */
package com.norratia.android.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Error popup with a title, a message and a second line under it. The setters return the dialog
 * so they can be chained before show(). The texts live in the arguments, so a dialog rebuilt
 * after rotation shows the same text.
 */
public final class ErrorDialog extends DialogFragment {

    public ErrorDialog() {
        // Created here so the setters always have a bundle to write into, even before the dialog
        // is shown.
        setArguments(new Bundle());
    }

    public final ErrorDialog setTitle(String title) {
        getArguments().putString("title", title);
        return this;
    }

    /**
     * A null message clears the one set before.
     */
    public final ErrorDialog setMessage(String message) {
        getArguments().putString("message", message);
        return this;
    }

    public final ErrorDialog setSubMessage(String subMessage) {
        getArguments().putString("subMessage", subMessage);
        return this;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String title = args.getString("title");
        String message = args.getString("message");
        String subMessage = args.getString("subMessage");

        // The second line goes under the message, separated by a blank line.
        if (subMessage != null) {
            // Example: message "Failed" and second line "Try later" give "Failed", a blank line,
            // then "Try later". With no message, only "Try later" is shown.
            message = (message == null) ? subMessage : message + "\n\n" + subMessage;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (title != null) {
            builder.setTitle(title);
        }
        if (message != null) {
            builder.setMessage(message);
        }
        // A null listener, so OK only dismisses the dialog.
        builder.setPositiveButton(android.R.string.ok, null);
        return builder.create();
    }
}
