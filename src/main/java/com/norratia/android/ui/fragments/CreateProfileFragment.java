/*
 * Builds the account creation form and talks to the server in two ways. A ValidateTask runs for
 * each field when focus leaves it, and one CreateProfileTask runs when the user presses the button
 * or the keyboard's done key on the password field. createProfile checks the fields locally,
 * checks the connection and starts the task, cancelling an earlier one. The task's result goes
 * either to onProfileCreated or to showFailure. The static helpers take the fragment, root view
 * and task as arguments instead of reading fields, so any form with the same header and parent
 * layout can use them.
 */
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
import com.norratia.android.ui.dialogs.NoConnectionDialog;
import com.norratia.android.ui.dialogs.UnclaimedVideosDialog;
import com.norratia.android.ui.util.ViewUtils;

import app.util.CommonUtils;

/**
 * Account creation: username, email and password. The server checks each field when the user
 * leaves it and shows its reason on the field. A created account is signed in the same way as
 * SignInFragment signs in, and the form pops itself off the back stack.
 */
public final class CreateProfileFragment extends Fragment {

    /**
     * Its parent ViewGroup is where the loading view is shown and hidden.
     */
    private View rootView;
    private EditText usernameField;
    private EditText emailField;
    private EditText passwordField;
    /**
     * Set when a creation starts and kept afterwards; pauseForm cancels it and hides the loading
     * view.
     */
    private CreateProfileTask createTask;

    public CreateProfileFragment() { }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout and title are resource names, resolved at run time through CommonUtils.
        rootView = inflateForm(inflater, container, "z_norratia_fragment_create_profile", "norratiaCreateProfile");

        usernameField = (EditText) rootView.findViewById(CommonUtils.getResourceId("id", "username"));
        emailField = (EditText) rootView.findViewById(CommonUtils.getResourceId("id", "email"));
        passwordField = (EditText) rootView.findViewById(CommonUtils.getResourceId("id", "password"));
        // Each field gets its own listener carrying the validation type the server should apply.
        usernameField.setOnFocusChangeListener(new ValidateOnLeave(ValidationType.USERNAME));
        emailField.setOnFocusChangeListener(new ValidateOnLeave(ValidationType.EMAIL));
        passwordField.setOnFocusChangeListener(new ValidateOnLeave(ValidationType.PASSWORD));

        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the done action submits; other actions return false and are left to the
                // keyboard.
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
        pauseForm(this, rootView, createTask);
    }

    /**
     * The form helpers below serve EditProfileFragment too. This one inflates the layout and sets
     * up its header: the title and the back button.
     */
    static View inflateForm(LayoutInflater inflater, ViewGroup container, String layout, String title) {
        // Not attached here; the fragment manager adds the returned view to the container.
        View root = inflater.inflate(CommonUtils.getResourceId("layout", layout), container, false);
        ViewUtils.setHeaderTitle(root, CommonUtils.getStringResource(title));
        root.findViewById(CommonUtils.getResourceId("id", "header_back")).setOnClickListener(ViewUtils.createBackClickListener());
        return root;
    }

    /**
     * Hides the keyboard and cancels the running request, if any.
     */
    static void pauseForm(Fragment fragment, View rootView, AsyncTask<?, ?, ?> task) {
        CommonUtils.hideKeyboard(fragment.getActivity(), rootView);
        if (task != null) {
            // A cancelled AsyncTask does not run onPostExecute, so the loading view would stay up
            // unless it is hidden here.
            task.cancel(true);
            ViewUtils.hideLoading((ViewGroup) rootView.getParent());
        }
    }

    /**
     * Flags an empty field with the named message. Returns whether the field has text.
     */
    static boolean isFilled(EditText field, String emptyMessage) {
        // Only zero length counts as empty; a field of spaces passes.
        if (field.getText().length() == 0) {
            field.setError(CommonUtils.getStringResource(emptyMessage));
            return false;
        }
        return true;
    }

    /**
     * When offline shows the no-connection dialog and returns false; otherwise shows the loading
     * view and returns true.
     */
    static boolean startSending(Fragment fragment, View rootView) {
        if (!CommonUtils.isNetworkConnected()) {
            // NoConnectionDialog is a framework DialogFragment, so it needs the framework fragment
            // manager, not the support one.
            new NoConnectionDialog().show(fragment.getActivity().getFragmentManager(), null);
            return false;
        }
        // The loading view goes over the form's parent and stays until onPostExecute or pauseForm
        // hides it.
        ViewUtils.showLoading((ViewGroup) rootView.getParent());
        return true;
    }

    /**
     * Hides the loading view and, while attached, shows the server's reason when it gave one,
     * otherwise the connection hint, under the named title.
     */
    static void showFailure(Fragment fragment, View rootView, StatusModel status, String title) {
        ViewUtils.hideLoading((ViewGroup) rootView.getParent());
        FragmentActivity activity = fragment.getActivity();
        // A result that arrives after the fragment was detached shows no dialog, but the loading
        // view is still hidden.
        if (activity != null) {
            // Example: a status with reason "Username taken" shows that text; a null response or a
            // status without a reason shows the connection hint.
            String message = (status != null && status.status_reason != null)
                    ? status.status_reason
                    : CommonUtils.getStringResource("norratiaCheckInternetConnection");
            new ErrorDialog().setTitle(CommonUtils.getStringResource(title))
                    .setMessage(message)
                    .show(activity.getSupportFragmentManager(), null);
        }
    }

    /**
     * Every empty field is flagged at once. When offline the no-connection dialog appears and no
     * request is sent.
     */
    private void createProfile() {
        // Non-short-circuit &, so that every field is checked.
        boolean validInputs = isFilled(usernameField, "norratiaUsernameEnter")
                & isFilled(emailField, "norratiaEmailEnter") & isFilled(passwordField, "norratiaPasswordEnter");
        // The connection is checked, and the loading view shown, only after every field passes.
        if (!validInputs || !startSending(this, rootView)) {
            return;
        }
        // Cancelling the earlier task means only the latest result reaches onProfileCreated.
        if (createTask != null) {
            createTask.cancel(true);
        }
        createTask = new CreateProfileTask();
        // The order username, email, password matches params[0], [1] and [2] in CreateProfileTask.
        createTask.execute(usernameField.getText().toString(), emailField.getText().toString(),
                passwordField.getText().toString());
    }

    private void onProfileCreated(AuthTokenModel model) {
        ViewUtils.hideLoading((ViewGroup) rootView.getParent());
        // Stores the username, the auth token and the user as JSON; apply writes them in the
        // background.
        Norratia.getSharedPreferences().edit().putString("NorratiaUsername", model.user.username)
                .putString("NorratiaAuthToken", model.auth_token)
                .putString("NorratiaUserModel", new Gson().toJson(model.user))
                .apply();
        // Announces a sign-in under the native provider's name.
        Norratia.getAuthCenter().notifyAuthChange(ProviderRegistry.getNativeProvider().getProviderName(), true);

        FragmentActivity activity = getActivity();
        CommonUtils.hideKeyboard(activity, rootView);
        activity.getSupportFragmentManager().popBackStack();
        if (model.has_unclaimed_videos) {
            // UnclaimedVideosDialog is a framework DialogFragment, so it uses the framework
            // fragment manager.
            new UnclaimedVideosDialog().show(activity.getFragmentManager(), null);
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
            // Only on losing focus and only with text; empty fields are left to isFilled when the
            // form is submitted.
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
        /**
         * Filled in doInBackground and compared with the field's current text in onPostExecute.
         */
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
            // Any status other than OK counts as a rejection, and its reason is shown.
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
            // Reads the three values in the order createProfile passes them.
            return SearchResponseLoader.createProfile(params[0], params[1], params[2]);
        }

        @Override
        protected final void onPostExecute(GenericResponseModel<AuthTokenModel> resp) {
            // A user is required as well, since onProfileCreated reads model.user.username.
            if (resp != null && resp.status != null && resp.response != null && resp.response.user != null
                    && resp.status.equals(StatusModel.ERROR_CODE_OK)) {
                onProfileCreated(resp.response);
            } else {
                // A null response passes a null status, so showFailure falls back to the
                // connection hint.
                showFailure(CreateProfileFragment.this, rootView, resp != null ? resp.status : null,
                        "norratiaCreateProfileError");
            }
        }
    }
}
