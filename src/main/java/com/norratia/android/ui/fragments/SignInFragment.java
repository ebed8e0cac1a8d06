/*
 * Lets the user sign in with a username and password and stores the result. Both the Done key in
 * the password field and the sign-in button call signIn, which checks the fields and connectivity,
 * shows a loading overlay and runs a SignInTask. The task reports to onSignInSuccess, which saves
 * the token and user in shared preferences, notifies the auth center and closes this screen, or to
 * onSignInError, which shows an error dialog. onPause cancels a running task and hides the
 * keyboard.
 */
package com.norratia.android.ui.fragments;

import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.norratia.android.Norratia;
import com.norratia.android.fonts.FontLoader;
import com.norratia.android.login.ProviderRegistry;
import com.norratia.android.server.model.sdk.AuthTokenModel;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.ui.dialogs.ErrorDialog;
import com.norratia.android.ui.dialogs.NoConnectionDialog;
import com.norratia.android.ui.dialogs.UnclaimedVideosDialog;
import com.norratia.android.ui.tasks.SignInTask;
import app.util.CommonUtils;
import com.norratia.android.ui.util.ViewUtils;
import core.ui.base.app.BaseFragment;

public final class SignInFragment extends BaseFragment implements SignInTask.SignInListener {

    private View rootView;
    private EditText usernameField;
    private EditText passwordField;
    private Button signInButton;
    private SignInTask signInTask;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(CommonUtils.getResourceId("layout", "z_norratia_fragment_sign_in"), container, false);

        TextView forgotPassword = (TextView) rootView.findViewById(CommonUtils.getResourceId("id", "forgotPassword"));
        // Adds the underline flag while keeping the existing paint flags.
        forgotPassword.setPaintFlags(forgotPassword.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        forgotPassword.setTypeface(FontLoader.getTypeface(FontLoader.FontWeight.REGULAR));
        forgotPassword.setOnClickListener(new ForgotPasswordClickListener(this));

        ViewUtils.setHeaderTitle(rootView, CommonUtils.getStringResource("norratiaSignIn"));

        usernameField = (EditText) rootView.findViewById(CommonUtils.getResourceId("id", "username"));

        passwordField = (EditText) rootView.findViewById(CommonUtils.getResourceId("id", "password"));
        // Only the Done action signs in, but the listener returns true for every action, so the
        // field consumes them all.
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        		if (actionId == EditorInfo.IME_ACTION_DONE) {
        			String username = usernameField.getText().toString();
        			String password = passwordField.getText().toString();
        			signIn(username, password);
        		}
        		return true;
        	}
        });

        signInButton = (Button)rootView.findViewById(CommonUtils.getResourceId("id", "signIn"));
        signInButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String username = usernameField.getText().toString();
                String password = passwordField.getText().toString();
                signIn(username, password);
            }
        });

        return rootView;
    }

    @Override
    public final void onPause() {
        super.onPause();
        // The keyboard is hidden using the decor view, which works whichever field has focus.
        CommonUtils.hideKeyboard(getHostActivity().getApplicationContext(), getHostActivity().getWindow().getDecorView());
        if (signInTask != null) {
            signInTask.cancel(true);
        }
    }

    /**
     * Both empty fields are flagged before returning, so every missing field shows an error at
     * once. When offline, the no-connection dialog appears and no task starts. A running sign-in
     * is cancelled before a new one is created.
     */
    public final void signIn(String username, String password) {
        boolean validInputs = true;

    	if (username.length() == 0) {
            usernameField.setError(CommonUtils.getStringResource("norratiaUsernameEnter"));
            validInputs = false;
        }
        if (password.length() == 0) {
            passwordField.setError(CommonUtils.getStringResource("norratiaPasswordEnter"));
            validInputs = false;
        }
        if (validInputs) {
            if (!CommonUtils.isNetworkConnected()) {
                (new NoConnectionDialog()).show(getHostActivity().getFragmentManager(), null);
                return;
            }

            // The overlay is placed on the parent view; each of the two task callbacks removes it.
            ViewUtils.showLoading((ViewGroup) rootView.getParent());

            if (signInTask != null) {
                signInTask.cancel(true);
            }
            signInTask = new SignInTask(this);
            signInTask.execute(username, password);
        }

    }

    @Override
    public final void onSignInSuccess(AuthTokenModel model) {
        ViewUtils.hideLoading((ViewGroup) rootView.getParent());
        String username = model.user.username;
        String authToken = model.auth_token;
        boolean has_unclaimed_videos = model.has_unclaimed_videos;
        SharedPreferences prefs = Norratia.getSharedPreferences();
        // Username, token and the user serialized with Gson are written in a single editor and
        // applied asynchronously.
        prefs.edit().putString("NorratiaUsername", username)
                    .putString("NorratiaAuthToken", authToken)
                    .putString("NorratiaUserModel", new Gson().toJson(model.user))
                    .apply();
        // Other parts listening to the auth center learn that the native provider is now signed
        // in.
        Norratia.getAuthCenter().notifyAuthChange(ProviderRegistry.getNativeProvider().getProviderName(), true);
        CommonUtils.hideKeyboard(getHostActivity(), passwordField);
        // Popping the back stack returns to the screen that opened sign-in before any
        // unclaimed-videos dialog appears.
        getHostActivity().getSupportFragmentManager().popBackStack();

        if (has_unclaimed_videos) {
        	UnclaimedVideosDialog unclaimedVideosDialog = new UnclaimedVideosDialog();
    		unclaimedVideosDialog.show(getHostActivity().getFragmentManager(), null);
        }

    }

    @Override
    public final void onSignInError(StatusModel statusModel) {
        ViewUtils.hideLoading((ViewGroup) rootView.getParent());
        CommonUtils.hideKeyboard(getHostActivity(), passwordField);
        // The default message asks the user to check their connection; with a status present it is
        // cleared and only filled when the invalid-credentials constant's equals reports a match
        // with that status.
        if (getHostActivity() != null) {
            ErrorDialog errorDialog = new ErrorDialog()
                .setTitle(CommonUtils.getStringResource("norratiaSignInError"))
                .setMessage(CommonUtils.getStringResource("norratiaCheckInternetConnection"));
            if (statusModel != null) {
                errorDialog.setMessage(null);
                if (StatusModel.ERROR_CODE_INVALID_CREDENTIALS.equals(statusModel)) {
                    errorDialog.setMessage(CommonUtils.getStringResource("norratiaInvalidUsernameOrPassword"));
                }
            }
            errorDialog.show(getHostActivity().getSupportFragmentManager(), "");
        }
    }

}
