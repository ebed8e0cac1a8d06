/*
 * Robolectric tests of the sign-in screen on a 360 by 640 dp xhdpi screen. Most tests open the
 * settings, tap its sign-in button and wait for the sign-in screen. They then type into fields by
 * resource name and check the dialog, shared preferences, stored user and auth token that follow.
 * One test reaches sign-in instead from the must-sign-in dialog raised by posting a comment on
 * video detail, and another follows the forgot-password screen to its reset link. setUp starts the
 * SDK through StandIn before each test, and close finishes and destroys the activity.
 */
package com.norratia.android.ui.fragments;

import static com.norratia.android.testsupport.AccountsSupport.*;
import static com.norratia.android.testsupport.WatchSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.norratia.android.Norratia;
import com.norratia.android.login.NativeLoginProvider;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.testsupport.StandIn;
import com.norratia.android.ui.NorratiaActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.util.CommonUtils;

/** Sign in, from the settings and from a must-sign-in dialog, and its forgot-password link. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SignInFragmentTest extends StandIn.PerClass {
    /**
     * Set by openSettings or open in each test, and closed in close.
     */
    private ActivityController<NorratiaActivity> screen;

    @Before public void setUp() { StandIn.initSdk(RuntimeEnvironment.getApplication()); }
    @After public void close() { if (screen != null) { screen.get().finish(); screen.pause().stop().destroy(); } }

    /** The settings' sign-in button opens the sign-in screen. */
    private NorratiaActivity openSignIn() {
        // No user is signed in here, so the settings button is the sign-in button.
        screen = openSettings();
        NorratiaActivity a = screen.get();
        signInOutButton(a).performClick();
        waitUntil("the sign-in screen", () -> shown(a, "SignInFragment"));
        return a;
    }

    private static Object field(Object o, String name) {
        try {
            // Reads a private field by reflection. getDeclaredField searches only the object's
            // runtime class, not its superclasses.
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            // A missing field or denied access is turned into an AssertionError, which fails the
            // test.
            throw new AssertionError(e);
        }
    }

    @Test
    public void goodCredentialsStoreTheUserAndReturn() {
        NorratiaActivity a = openSignIn();
        png(a, "sign-in");
        type(a, "username", "blockbuilder");
        type(a, "password", "builder789");
        // Heard is created before the click, so the onAuthChange call checked below comes after it
        // exists.
        Heard heard = new Heard();
        // A successful sign-in as blockbuilder raises the unclaimed-videos dialog.
        AlertDialog unclaimed = dialogAfter(() -> click(a, "signIn"));
        assertEquals(CommonUtils.getStringResource("norratiaUnclaimedVideosTitle"), title(unclaimed));
        png(unclaimed, "unclaimed-videos-dialog");

        SharedPreferences prefs = Norratia.getSharedPreferences();
        // The username, the user id u3 and a token starting with "token-" must all be stored.
        assertEquals("blockbuilder", prefs.getString("NorratiaUsername", null));
        assertEquals("u3", NativeLoginProvider.getStoredUser().id);
        assertTrue(prefs.getString("NorratiaAuthToken", "").startsWith("token-"));
        assertTrue(heard.calls.contains("onAuthChange Norratia true"));
        // After signing in, the screen returns to the settings, where the button now reads sign
        // out.
        waitUntil("the settings again", () -> shown(a, "ProfileSettingsFragment"));
        assertEquals(CommonUtils.getStringResource("norratiaSignOut"), ((TextView) signInOutButton(a)).getText().toString());
    }

    @Test
    public void badCredentialsShowTheInvalidCredentialsError() {
        NorratiaActivity a = openSignIn();
        type(a, "username", "player1");
        type(a, "password", "wrong-password");
        // A wrong password raises the sign-in error dialog with the invalid-credentials message.
        // No token is stored and the sign-in screen stays open.
        AlertDialog error = dialogAfter(() -> click(a, "signIn"));
        assertEquals(CommonUtils.getStringResource("norratiaSignInError"), title(error));
        assertEquals(CommonUtils.getStringResource("norratiaInvalidUsernameOrPassword"), message(error));
        png(error, "invalid-credentials-dialog");
        assertNull(NativeLoginProvider.getAuthToken());
        assertTrue(shown(a, "SignInFragment"));
    }

    @Test
    public void errorMessageFollowsTheStatus() {
        NorratiaActivity a = openSignIn();
        SignInFragment f = (SignInFragment) current(a);
        // No answer at all gives the connection hint; an answer other than 401 gives no message.
        assertEquals(CommonUtils.getStringResource("norratiaCheckInternetConnection"), message(dialogAfter(() -> f.onSignInError(null))));
        // A USER_NOT_AUTHORIZED status keeps the sign-in error title but gives an empty message.
        AlertDialog other = dialogAfter(() -> f.onSignInError(StatusModel.ERROR_CODE_USER_NOT_AUTHORIZED));
        assertEquals(CommonUtils.getStringResource("norratiaSignInError"), title(other));
        assertEquals("", message(other));
    }

    @Test
    public void emptyFieldsAreFlaggedAndOfflineShowsTheNoConnectionDialog() {
        NorratiaActivity a = openSignIn();
        // Clicking with both fields empty sets an error on each field.
        click(a, "signIn");
        assertEquals(CommonUtils.getStringResource("norratiaUsernameEnter"), ((EditText) view(a, "username")).getError().toString());
        assertEquals(CommonUtils.getStringResource("norratiaPasswordEnter"), ((EditText) view(a, "password")).getError().toString());
        png(a, "empty-fields");

        // Going offline makes even valid credentials raise the no-connection dialog, and no token
        // is stored.
        offline();
        type(a, "username", "player1");
        type(a, "password", "secret123");
        AlertDialog d = dialogAfter(() -> click(a, "signIn"));
        assertEquals(CommonUtils.getStringResource("norratiaNoConnection"), title(d));
        assertNull(NativeLoginProvider.getAuthToken());
    }

    @Test
    public void mustSignInDialogLeadsToSignIn() {
        // The media for v1 to v8 must exist before video v2 is opened directly.
        for (int i = 1; i <= 8; i++) addMedia(server.baseUrl() + "/media/v" + i + ".mp4", 5000);
        screen = open(startGame(), () -> Norratia.showVideoWithVideoID("v2"));
        NorratiaActivity a = screen.get();
        waitUntil("the video", () -> shown(a, "VideoDetailFragment"));
        // The comment box is a header of the comment grid, which the full-screen player hides.
        View header = (View) field(current(a), "headerView");
        ((EditText) header.findViewById(CommonUtils.getResourceId("id", "addComment"))).setText("Nice run");
        // No user is signed in, so posting the comment raises the must-sign-in dialog instead of
        // sending it.
        AlertDialog must = dialogAfter(() -> header.findViewById(CommonUtils.getResourceId("id", "postComment")).performClick());
        assertEquals(CommonUtils.getStringResource("norratiaMustSignInToComment"), message(must));
        png(must, "must-sign-in-dialog");
        // The dialog's positive button leads to the sign-in screen.
        must.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the sign-in screen", () -> shown(a, "SignInFragment"));
    }

    @Test
    public void forgotPasswordLinkOpensThePasswordReset() {
        NorratiaActivity a = openSignIn();
        click(a, "forgotPassword");
        waitUntil("the forgot-password screen", () -> shown(a, "ForgotPasswordFragment"));
        png(a, "forgot-password");
        click(a, "resetPassword");
        // The reset button starts an ACTION_VIEW intent for norratiaBaseUrl followed by
        // "password/reset".
        Intent reset = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, reset.getAction());
        assertEquals(Norratia.norratiaBaseUrl + "password/reset", reset.getDataString());
        // The header's back button returns from forgot password to sign in.
        click(a, "header_back");
        waitUntil("the sign-in screen", () -> shown(a, "SignInFragment"));
    }
}
