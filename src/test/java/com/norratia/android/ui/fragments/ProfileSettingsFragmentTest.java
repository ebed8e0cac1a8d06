/*
 * Robolectric tests of the own-profile settings screen, on a 360 by 640 dp xhdpi screen, and of
 * edit profile reached from it. Each test starts the SDK through StandIn and, if it needs to,
 * signs a user in. It then opens the settings with openSettings and drives views by resource name.
 * Results are read from dialogs, shared preferences, the stored user and the server's token
 * answer. The activity controller kept in screen is finished and destroyed after every test.
 */
package com.norratia.android.ui.fragments;

import static com.norratia.android.testsupport.AccountsSupport.*;
import static com.norratia.android.testsupport.WatchSupport.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.norratia.android.Norratia;
import com.norratia.android.SettingsManager;
import com.norratia.android.login.NativeLoginProvider;
import com.norratia.android.server.fetch.BitReader;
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

/** The settings of the own profile, reached from the watch screen's profile tab, and edit profile. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProfileSettingsFragmentTest extends StandIn.PerClass {
    /**
     * Set by openSettings in each test; close skips it when a test never opened a screen.
     */
    private ActivityController<NorratiaActivity> screen;

    /**
     * Runs before every test, ahead of any sign-in or openSettings call, so each test starts with
     * the SDK set up against the Robolectric application.
     */
    @Before public void setUp() { StandIn.initSdk(RuntimeEnvironment.getApplication()); }
    @After public void close() { if (screen != null) { screen.get().finish(); screen.pause().stop().destroy(); } }

    /** The provider row's name, username and button (their ids are cleared when bound). */
    private static TextView rowView(NorratiaActivity a, int part) {
        // The first child of settings_items is the provider row. Its child 1 is a group holding
        // the name at index 0 and the username at index 1, and its child 2 is the button.
        ViewGroup row = (ViewGroup) ((ViewGroup) view(a, "settings_items")).getChildAt(0);
        // part 2 returns the button. part 0 or 1 returns the matching text inside the inner group.
        return part == 2 ? (TextView) row.getChildAt(2) : (TextView) ((ViewGroup) row.getChildAt(1)).getChildAt(part);
    }

    @Test
    public void signedInRowSignsOutAfterAsking() {
        StandIn.signIn("player1", "secret123");
        screen = openSettings();
        NorratiaActivity a = screen.get();
        assertEquals("Norratia", rowView(a, 0).getText().toString());
        assertEquals("player1", rowView(a, 1).getText().toString());
        assertEquals(CommonUtils.getStringResource("norratiaSignOut"), rowView(a, 2).getText().toString());
        assertEquals(View.VISIBLE, view(a, "editProfileLayout").getVisibility());
        png(a, "settings-signed-in");

        // dialogAfter performs the click and returns the dialog it raised, here the sign-out
        // confirmation.
        AlertDialog ask = dialogAfter(() -> rowView(a, 2).performClick());
        assertEquals(CommonUtils.getStringResource("norratiaConfirmNorratiaSignOut"), title(ask));
        png(ask, "sign-out-dialog");
        // Confirming sign-out; the row updates afterwards, so the next step waits rather than
        // asserting at once.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitUntil("the row to show signed out", () -> rowView(a, 1).getText().toString()
                .equals(CommonUtils.getStringResource("norratiaNoAccountLinked")));
        // Signing out must remove the stored auth token and hide the edit-profile entry.
        assertFalse(Norratia.getSharedPreferences().contains("NorratiaAuthToken"));
        assertEquals(CommonUtils.getStringResource("norratiaSignIn"), rowView(a, 2).getText().toString());
        assertEquals(View.GONE, view(a, "editProfileLayout").getVisibility());
        png(a, "settings-signed-out");
    }

    @Test
    public void cancellingSignOutKeepsTheUserSignedIn() {
        StandIn.signIn("player1", "secret123");
        screen = openSettings();
        NorratiaActivity a = screen.get();
        // The row's button is a ToggleButton. Clicking it checks it, so cancelling must leave it
        // unchecked again.
        ToggleButton button = (ToggleButton) rowView(a, 2);
        AlertDialog ask = dialogAfter(button::performClick);
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The button only returns to unchecked after the negative button is handled, hence the
        // wait.
        waitUntil("the button restored", () -> !button.isChecked());
        // The token is still stored and the button still reads sign out, so nothing of the
        // sign-out ran.
        assertTrue(Norratia.getSharedPreferences().contains("NorratiaAuthToken"));
        assertEquals(CommonUtils.getStringResource("norratiaSignOut"), button.getText().toString());
    }

    @Test
    public void signInAndLinksOpenTheirTargets() {
        screen = openSettings();
        NorratiaActivity a = screen.get();
        // No user is signed in in this test, so the row's button is sign in and opens the sign-in
        // screen.
        rowView(a, 2).performClick();
        waitUntil("the sign-in screen", () -> shown(a, "SignInFragment"));
        // Pops the back stack directly to return to the settings.
        a.getSupportFragmentManager().popBackStack();
        waitUntil("the settings again", () -> shown(a, "ProfileSettingsFragment"));

        click(a, "termsOfServiceLayout");
        // getNextStartedActivity removes the intent it returns, so the privacy-policy call below
        // sees the next intent.
        Intent terms = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertTrue(terms.getDataString().endsWith("/legal/tos/"));
        click(a, "privacyPolicyLayout");
        assertTrue(shadowOf(a).getNextStartedActivity().getDataString().endsWith("/legal/privacy/"));
    }

    @Test
    public void offlineSignInAndLinksShowTheNoConnectionDialog() {
        screen = openSettings();
        NorratiaActivity a = screen.get();
        // While offline, each link shows a dialog titled with the no-connection text and starts no
        // activity.
        offline();
        for (String entry : new String[] {"termsOfServiceLayout", "privacyPolicyLayout"}) {
            AlertDialog d = dialogAfter(() -> click(a, entry));
            assertEquals(CommonUtils.getStringResource("norratiaNoConnection"), title(d));
            d.dismiss();
        }
        // The sign-in button shows a different dialog when offline: its message is the
        // check-connection text.
        AlertDialog d = dialogAfter(() -> rowView(a, 2).performClick());
        assertEquals(CommonUtils.getStringResource("norratiaCheckInternetConnection"), message(d));
        png(d, "no-connection-dialog");
        // Null proves that none of the three clicks started an activity, and the settings screen
        // is still showing.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(shown(a, "ProfileSettingsFragment"));
    }

    @Test
    public void reloadShowsTheStoredVoiceOverlaySettings() {
        screen = openSettings();
        NorratiaActivity a = screen.get();
        // The voice overlay flags are stored in the norratiaDeveloperSettings preferences, not the
        // SDK's own shared preferences.
        SharedPreferences prefs = a.getSharedPreferences("norratiaDeveloperSettings", Context.MODE_PRIVATE);
        try {
            // With the overlay enabled, recording true must show status On, button text Disable
            // and an unchecked button. Recording false must show Off, Enable and a checked button.
            for (boolean recording : new boolean[] {true, false}) {
                prefs.edit().putBoolean("VOICE_OVERLAY_ENABLED", true).putBoolean("VOICE_RECORDING_ON", recording).commit();
                // restore runs after each commit and before reload. The test relies on this order
                // to show the values just written.
                SettingsManager.restore();
                ((ProfileSettingsFragment) current(a)).reload();
                ToggleButton button = view(a, "voice_overlay_button");
                assertEquals(View.VISIBLE, view(a, "voice_overlay_container").getVisibility());
                assertEquals(CommonUtils.getStringResource(recording ? "norratiaOn" : "norratiaOff"), ((TextView) view(a, "voice_status")).getText().toString());
                assertEquals(CommonUtils.getStringResource(recording ? "norratiaDisable" : "norratiaEnable"), button.getText().toString());
                assertEquals(!recording, button.isChecked());
            }
        } finally {
            // Both flags are reset and restored even if an assertion fails, so later tests in this
            // class don't start with the overlay shown.
            prefs.edit().putBoolean("VOICE_OVERLAY_ENABLED", false).putBoolean("VOICE_RECORDING_ON", false).commit();
            SettingsManager.restore();
        }
    }

    private NorratiaActivity openEditProfile() {
        // speedqueen is signed in so the settings show the edit-profile entry.
        StandIn.signIn("speedqueen", "racer456");
        screen = openSettings();
        NorratiaActivity a = screen.get();
        click(a, "editProfileLayout");
        waitUntil("the edit-profile screen", () -> shown(a, "EditProfileFragment"));
        return a;
    }

    @Test
    public void emailChangeIsSentAndTheStoredUserUpdated() {
        NorratiaActivity a = openEditProfile();
        // The stored user is cleared before saving. The later username check then proves that the
        // save stored the user again.
        NativeLoginProvider.saveUser(null);
        type(a, "email", "queen@example.com");
        type(a, "password", "racer456");
        png(a, "edit-profile");
        // A successful save returns to the settings screen.
        click(a, "saveProfile");
        waitUntil("the settings again", () -> shown(a, "ProfileSettingsFragment"));

        assertEquals("speedqueen", NativeLoginProvider.getStoredUser().username);
        // The server signs the user in with the new address.
        assertEquals(StatusModel.ERROR_CODE_OK, BitReader.fetchAuthToken("queen@example.com", "racer456").status);
    }

    @Test
    public void aWrongPasswordShowsTheServersReason() {
        NorratiaActivity a = openEditProfile();
        // A wrong password makes the server refuse the change. Its reason text is shown as the
        // dialog message, and edit profile stays open.
        type(a, "email", "queen2@example.com");
        type(a, "password", "wrong-password");
        AlertDialog error = dialogAfter(() -> click(a, "saveProfile"));
        assertEquals(CommonUtils.getStringResource("norratiaEditProfileError"), title(error));
        assertEquals("The password is not correct", message(error));
        png(error, "edit-profile-error");
        assertTrue(shown(a, "EditProfileFragment"));
    }
}
