package com.norratia.android.ui.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.norratia.android.login.NativeLoginProvider;
import com.norratia.android.server.fetch.SearchResponseLoader;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.UserModel;
import com.norratia.android.ui.dialogs.ErrorDialog;
import com.norratia.android.ui.dialogs.LoginRequiredDialog;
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
        rootView = inflater.inflate(CommonUtils.getResourceId("layout", "z_norratia_fragment_edit_profile"), container, false);

        ViewUtils.setHeaderTitle(rootView, CommonUtils.getStringResource("norratiaEditProfile"));
        rootView.findViewById(CommonUtils.getResourceId("id", "header_back")).setOnClickListener(ViewUtils.createBackClickListener());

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
        CommonUtils.hideKeyboard(getActivity(), rootView);
        if (changeEmailTask != null) {
            changeEmailTask.cancel(true);
            ViewUtils.hideLoading((ViewGroup) rootView.getParent());
        }
    }

    private void changeEmail() {
        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();

        boolean validInputs = true;
        if (email.length() == 0) {
            emailField.setError(CommonUtils.getStringResource("norratiaEmailEnter"));
            validInputs = false;
        }
        if (password.length() == 0) {
            passwordField.setError(CommonUtils.getStringResource("norratiaPasswordEnter"));
            validInputs = false;
        }
        if (!validInputs) {
            return;
        }
        if (!CommonUtils.isNetworkConnected()) {
            new LoginRequiredDialog().show(getActivity().getFragmentManager(), null);
            return;
        }

        ViewUtils.showLoading((ViewGroup) rootView.getParent());
        if (changeEmailTask != null) {
            changeEmailTask.cancel(true);
        }
        changeEmailTask = new ChangeEmailTask();
        changeEmailTask.execute(email, password);
    }

    private void onEmailChanged(UserModel user) {
        ViewUtils.hideLoading((ViewGroup) rootView.getParent());
        NativeLoginProvider.saveUser(user);
        CommonUtils.hideKeyboard(getActivity(), rootView);
        getActivity().getSupportFragmentManager().popBackStack();
    }

    private void onChangeEmailFailed(StatusModel status) {
        ViewUtils.hideLoading((ViewGroup) rootView.getParent());
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // The server's reason is shown when it gave one, otherwise the connection hint.
            String message = (status != null && status.status_reason != null)
                    ? status.status_reason
                    : CommonUtils.getStringResource("norratiaCheckInternetConnection");
            new ErrorDialog().setTitle(CommonUtils.getStringResource("norratiaEditProfileError"))
                    .setMessage(message)
                    .show(activity.getSupportFragmentManager(), null);
        }
    }

    private final class ChangeEmailTask extends AsyncTask<String, Void, GenericResponseModel<UserModel>> {
        @Override
        protected final GenericResponseModel<UserModel> doInBackground(String... params) {
            return SearchResponseLoader.changeEmail(params[0], params[1]);
        }

        @Override
        protected final void onPostExecute(GenericResponseModel<UserModel> resp) {
            if (resp != null && resp.status != null && resp.response != null
                    && resp.status.equals(StatusModel.ERROR_CODE_OK)) {
                onEmailChanged(resp.response);
            } else {
                onChangeEmailFailed(resp != null ? resp.status : null);
            }
        }
    }
}
