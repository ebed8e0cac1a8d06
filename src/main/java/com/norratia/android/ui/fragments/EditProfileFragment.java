/*
 * Lets the signed-in user change their email from a two-field form, using CreateProfileFragment's
 * static helpers for inflation, field checks, the sending state, pausing and failure display. A
 * save tap checks both fields and then starts a ChangeEmailTask with the email and password,
 * replacing any task still held. The task's result comes back on the UI thread. An OK status with
 * a user body goes to onEmailChanged, which stores that user and pops the screen, and any other
 * outcome goes to the shared failure display. onPause hands the held task to the shared pause
 * helper.
 */
package com.norratia.android.ui.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.norratia.android.login.NativeLoginProvider;
import com.norratia.android.server.fetch.SearchResponseLoader;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.UserModel;
import com.norratia.android.ui.util.ViewUtils;

import app.util.CommonUtils;

/**
 * Changes the signed-in account's email. The current password confirms the change. The user the
 * server returns replaces the stored one, and the form pops itself off the back stack.
 */
public final class EditProfileFragment extends Fragment {

    private View rootView;
    private EditText emailField;
    private EditText passwordField;
    private ChangeEmailTask changeEmailTask;

    public EditProfileFragment() { }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = CreateProfileFragment.inflateForm(inflater, container, "z_norratia_fragment_edit_profile", "norratiaEditProfile");

        // Views are looked up by resource name through CommonUtils.getResourceId rather than by
        // generated R constants.
        emailField = (EditText) rootView.findViewById(CommonUtils.getResourceId("id", "email"));
        passwordField = (EditText) rootView.findViewById(CommonUtils.getResourceId("id", "password"));
        rootView.findViewById(CommonUtils.getResourceId("id", "saveProfile")).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                changeEmail();
            }
        });

        return rootView;
    }

    @Override
    public final void onPause() {
        super.onPause();
        CreateProfileFragment.pauseForm(this, rootView, changeEmailTask);
    }

    private void changeEmail() {
        // Non-short-circuit &, so that both fields are checked.
        boolean validInputs = CreateProfileFragment.isFilled(emailField, "norratiaEmailEnter")
                & CreateProfileFragment.isFilled(passwordField, "norratiaPasswordEnter");
        // A false from startSending ends the tap without a request, just as an empty field does.
        if (!validInputs || !CreateProfileFragment.startSending(this, rootView)) {
            return;
        }
        // Only one change request is kept: a second tap cancels the earlier task, and a cancelled
        // AsyncTask never reaches onPostExecute.
        if (changeEmailTask != null) {
            changeEmailTask.cancel(true);
        }
        changeEmailTask = new ChangeEmailTask();
        // The email goes in as params[0] and the password as params[1], the order doInBackground
        // reads them in.
        changeEmailTask.execute(emailField.getText().toString(), passwordField.getText().toString());
    }

    private void onEmailChanged(UserModel user) {
        // Loading is hidden on the root view's parent container, not on the root itself.
        ViewUtils.hideLoading((ViewGroup) rootView.getParent());
        NativeLoginProvider.saveUser(user);
        CommonUtils.hideKeyboard(getActivity(), rootView);
        // Popping the back stack returns to whichever screen opened this form.
        getActivity().getSupportFragmentManager().popBackStack();
    }

    private final class ChangeEmailTask extends AsyncTask<String, Void, GenericResponseModel<UserModel>> {
        @Override
        protected final GenericResponseModel<UserModel> doInBackground(String... params) {
            // Runs on a background thread; a null result is treated as a failure in onPostExecute.
            return SearchResponseLoader.changeEmail(params[0], params[1]);
        }

        @Override
        protected final void onPostExecute(GenericResponseModel<UserModel> resp) {
            // Success needs a response, a status, a user body and the OK code together, so an OK
            // status without a body still counts as a failure.
            if (resp != null && resp.status != null && resp.response != null
                    && resp.status.equals(StatusModel.ERROR_CODE_OK)) {
                onEmailChanged(resp.response);
            } else {
                // A null response passes a null status, so the failure display gets no server
                // code.
                CreateProfileFragment.showFailure(EditProfileFragment.this, rootView,
                        resp != null ? resp.status : null, "norratiaEditProfileError");
            }
        }
    }
}
