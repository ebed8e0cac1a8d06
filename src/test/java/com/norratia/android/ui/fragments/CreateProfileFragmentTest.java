/*
 * Tests the create-profile form reached from a notification. player1 signs in, opens the watch
 * screen's notification list and taps notification n4, which must bring up CreateProfileFragment.
 * The form is driven through AccountsSupport helpers (type, click, shown, current, view,
 * dialogAfter) by resource or fragment name. The tests check three outcomes. A successful sign-up
 * stores and announces the new player and returns to the list. Leaving a field shows the server's
 * reason as that EditText's error. A refused account shows an alert with the reason while player1
 * stays stored.
 */
package com.norratia.android.ui.fragments;

import static com.norratia.android.testsupport.AccountsSupport.*;
import static com.norratia.android.testsupport.WatchSupport.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.norratia.android.Norratia;
import com.norratia.android.login.NativeLoginProvider;
import com.norratia.android.server.fetch.BitReader;
import com.norratia.android.server.model.sdk.NotificationModel;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.testsupport.StandIn;
import com.norratia.android.ui.NorratiaActivity;
import com.norratia.android.ui.views.PullToRefreshGridView;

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

/** Creating a profile, opened from a notification of that type. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CreateProfileFragmentTest extends StandIn.PerClass {
    private ActivityController<NorratiaActivity> screen;

    @Before public void setUp() { StandIn.initSdk(RuntimeEnvironment.getApplication()); }
    /**
     * finish comes before the lifecycle calls, so the activity tears down as finishing.
     */
    @After public void close() { if (screen != null) { screen.get().finish(); screen.pause().stop().destroy(); } }

    /** player1 taps the create-profile notification in the watch screen's notification list. */
    private NorratiaActivity openCreateProfile() {
        StandIn.signIn("player1", "secret123");
        screen = open(startGame(), Norratia::showWatchView);
        NorratiaActivity a = screen.get();
        click(a, "tab_notifications");
        // Both the list fragment and n4 in its adapter are awaited, since the items arrive from
        // the server after the fragment appears.
        waitUntil("the notifications", () -> shown(a, "NotificationListFragment") && position(list(a).getAdapter(), "n4") >= 0);
        PullToRefreshGridView list = list(a);
        int n4 = position(list.getAdapter(), "n4");
        // With no view and the found position as both position and id, performItemClick runs the
        // list's item-click handler as a tap would.
        list.performItemClick(null, n4, n4);
        waitUntil("the create-profile screen", () -> shown(a, "CreateProfileFragment"));
        return a;
    }

    private static PullToRefreshGridView list(NorratiaActivity a) {
        // The list is looked up in the view of the fragment currently shown.
        return current(a).getView().findViewById(CommonUtils.getResourceId("id", "list"));
    }

    private static int position(ListAdapter adapter, String notificationId) {
        // A null adapter or an id not in the list both give -1, so the waits above keep polling.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof NotificationModel && notificationId.equals(((NotificationModel) item).id)) return i;
        }
        return -1;
    }

    private static void leave(NorratiaActivity a, String field, String text) {
        EditText e = view(a, field);
        e.setText(text);
        // Calling the focus listener with false acts as the player leaving the field, which
        // triggers that field's validation.
        e.getOnFocusChangeListener().onFocusChange(e, false);
    }

    private static String errorOf(NorratiaActivity a, String field) {
        CharSequence error = ((EditText) view(a, field)).getError();
        // null when the field shows no error.
        return error == null ? null : error.toString();
    }

    @Test
    public void createsTheAccountAndSignsItIn() {
        NorratiaActivity a = openCreateProfile();
        // Created before the form is sent, so it records the onAuthChange call the sign-up makes.
        Heard heard = new Heard();
        type(a, "username", "newplayer");
        type(a, "email", "newplayer@example.com");
        type(a, "password", "newpass1");
        png(a, "create-profile");
        click(a, "createProfile");
        waitUntil("the list again", () -> shown(a, "NotificationListFragment"));

        // The new player must be stored in the preferences and by NativeLoginProvider, and
        // announced to the game.
        assertEquals("newplayer", Norratia.getSharedPreferences().getString("NorratiaUsername", null));
        assertEquals("newplayer", NativeLoginProvider.getStoredUser().username);
        assertTrue(heard.calls.contains("onAuthChange Norratia true"));
        // The server knows the new account and its password.
        assertEquals(StatusModel.ERROR_CODE_OK, BitReader.fetchAuthToken("newplayer", "newpass1").status);
    }

    @Test
    public void fieldsShowTheServersValidationReasons() {
        NorratiaActivity a = openCreateProfile();
        // Each value breaks a different rule: a taken name, a malformed email and a
        // three-character password.
        leave(a, "username", "player1");
        leave(a, "email", "not-an-email");
        leave(a, "password", "123");
        waitUntil("the three reasons", () -> errorOf(a, "username") != null && errorOf(a, "email") != null && errorOf(a, "password") != null);
        assertEquals("That username is taken", errorOf(a, "username"));
        assertEquals("That is not an email address", errorOf(a, "email"));
        assertEquals("Passwords have at least 6 characters", errorOf(a, "password"));
        png(a, "validation-errors");

        // A name not yet taken makes the server accept it, and the field's error is cleared.
        leave(a, "username", "free_name");
        waitUntil("the username accepted", () -> errorOf(a, "username") == null);
    }

    @Test
    public void aRefusedAccountShowsTheServersReason() {
        NorratiaActivity a = openCreateProfile();
        // The name speedqueen already belongs to a player at the server, so creating the account
        // is refused.
        type(a, "username", "speedqueen");
        type(a, "email", "other@example.com");
        type(a, "password", "newpass1");
        // dialogAfter runs the click and returns the alert the refusal brings up.
        AlertDialog error = dialogAfter(() -> click(a, "createProfile"));
        assertEquals(CommonUtils.getStringResource("norratiaCreateProfileError"), title(error));
        assertEquals("That username is taken", message(error));
        png(error, "create-profile-error");
        // The refused sign-up leaves player1 as the stored user.
        assertEquals("player1", Norratia.getSharedPreferences().getString("NorratiaUsername", null));
    }
}
