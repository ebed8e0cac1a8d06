package com.norratia.android.ui.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.norratia.android.Norratia;
import com.norratia.android.login.ProviderRegistry;
import com.norratia.android.server.fetch.SearchResponseLoader;
import com.norratia.android.server.model.sdk.AuthTokenModel;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.request.ValidationType;
import com.norratia.android.ui.dialogs.ErrorDialog;
import com.norratia.android.ui.dialogs.LoginRequiredDialog;
import com.norratia.android.ui.dialogs.UnclaimedVideosDialog;
import com.norratia.android.ui.util.ViewUtils;

import app.util.CommonUtils;

/**
 * Account creation: username, email and password. The server checks each field when the user
 * leaves it and shows its reason on the field. A created account is signed in the same way as
 * SignInFragment signs in, and the form pops itself off the back stack.
 */
public final class CreateProfileFragment extends Fragment {

    private View rootView;
    private EditText usernameField;
    private EditText emailField;
    private EditText passwordField;
    private CreateProfileTask createTask;

    public CreateProfileFragment() { }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(CommonUtils.getResourceId("layout", "z_norratia_fragment_create_profile"), container, false);

        ViewUtils.setHeaderTitle(rootView, CommonUtils.getStringResource("norratiaCreateProfile"));
        rootView.findViewById(CommonUtils.getResourceId("id", "header_back")).setOnClickListener(ViewUtils.createBackClickListener());

        usernameField = (EditText) rootView.findViewById(CommonUtils.getResourceId("id", "username"));
        emailField = (EditText) rootView.findViewById(CommonUtils.getResourceId("id", "email"));
        passwordField = (EditText) rootView.findViewById(CommonUtils.getResourceId("id", "password"));
        usernameField.setOnFocusChangeListener(new ValidateOnLeave(ValidationType.USERNAME));
        emailField.setOnFocusChangeListener(new ValidateOnLeave(ValidationType.EMAIL));
        passwordField.setOnFocusChangeListener(new ValidateOnLeave(ValidationType.PASSWORD));

        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    createProfile();
                    return true;
                }
                return false;
            }
        });

        rootView.findViewById(CommonUtils.getResourceId("id", "createProfile")).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                createProfile();
            }
        });

        return rootView;
    }

    @Override
    public final void onPause() {
        super.onPause();
        CommonUtils.hideKeyboard(getActivity(), rootView);
        if (createTask != null) {
            createTask.cancel(true);
            ViewUtils.hideLoading((ViewGroup) rootView.getParent());
        }
    }

    /**
     * Every empty field is flagged at once. When offline the login-required dialog appears and no
     * request is sent.
     */
    private void createProfile() {
        String username = usernameField.getText().toString();
        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();

        boolean validInputs = true;
        if (username.length() == 0) {
            usernameField.setError(CommonUtils.getStringResource("norratiaUsernameEnter"));
            validInputs = false;
        }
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
        if (createTask != null) {
            createTask.cancel(true);
        }
        createTask = new CreateProfileTask();
        createTask.execute(username, email, password);
    }

    private void onProfileCreated(AuthTokenModel model) {
        ViewUtils.hideLoading((ViewGroup) rootView.getParent());
        Norratia.getSharedPreferences().edit().putString("NorratiaUsername", model.user.username)
                .putString("NorratiaAuthToken", model.auth_token)
                .putString("NorratiaUserModel", new Gson().toJson(model.user))
                .apply();
        Norratia.getAuthCenter().updateProviderState(ProviderRegistry.getNativeProvider().getProviderName(), true);

        FragmentActivity activity = getActivity();
        CommonUtils.hideKeyboard(activity, rootView);
        activity.getSupportFragmentManager().popBackStack();
        if (model.has_unclaimed_videos) {
            new UnclaimedVideosDialog().show(activity.getFragmentManager(), null);
        }
    }

    private void onCreateProfileFailed(StatusModel status) {
        ViewUtils.hideLoading((ViewGroup) rootView.getParent());
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // The server's reason is shown when it gave one, otherwise the connection hint.
            String message = (status != null && status.status_reason != null)
                    ? status.status_reason
                    : CommonUtils.getStringResource("norratiaCheckInternetConnection");
            new ErrorDialog().setTitle(CommonUtils.getStringResource("norratiaCreateProfileError"))
                    .setMessage(message)
                    .show(activity.getSupportFragmentManager(), null);
        }
    }

    /**
     * Sends a field's text to the server for checking when the field loses focus.
     */
    private final class ValidateOnLeave implements View.OnFocusChangeListener {
        private ValidationType type;

        ValidateOnLeave(ValidationType type) {
            this.type = type;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            String value = ((EditText) v).getText().toString();
            if (!hasFocus && value.length() > 0) {
                new ValidateTask((EditText) v, type).execute(value);
            }
        }
    }

    /**
     * Shows the server's reason on the field when it rejects the value, and clears the error when
     * it accepts it. A failed request leaves the field as it is.
     */
    private static final class ValidateTask extends AsyncTask<String, Void, GenericResponseModel<?>> {
        private EditText field;
        private ValidationType type;
        private String value;

        ValidateTask(EditText field, ValidationType type) {
            this.field = field;
            this.type = type;
        }

        @Override
        protected final GenericResponseModel<?> doInBackground(String... params) {
            value = params[0];
            return SearchResponseLoader.validate(type, value);
        }

        @Override
        protected final void onPostExecute(GenericResponseModel<?> resp) {
            // A result for text the user has since changed is dropped.
            if (resp == null || resp.status == null || !value.equals(field.getText().toString())) {
                return;
            }
            if (resp.status.equals(StatusModel.ERROR_CODE_OK)) {
                field.setError(null);
            } else {
                field.setError(resp.status.status_reason);
            }
        }
    }

    private final class CreateProfileTask extends AsyncTask<String, Void, GenericResponseModel<AuthTokenModel>> {
        @Override
        protected final GenericResponseModel<AuthTokenModel> doInBackground(String... params) {
            return SearchResponseLoader.createProfile(params[0], params[1], params[2]);
        }

        @Override
        protected final void onPostExecute(GenericResponseModel<AuthTokenModel> resp) {
            if (resp != null && resp.status != null && resp.response != null && resp.response.user != null
                    && resp.status.equals(StatusModel.ERROR_CODE_OK)) {
                onProfileCreated(resp.response);
            } else {
                onCreateProfileFailed(resp != null ? resp.status : null);
            }
        }
    }
}
