/*
 * Helpers for the account tests. They drive the watch screen's profile settings, find views and
 * fragments by resource name through CommonUtils.getResourceId, cut the network, catch the next
 * alert dialog, save screenshots and record what auth listeners are told. Each navigation step is
 * followed by a waitUntil on the resulting screen state, because tab switches and fragment
 * transactions complete after the click returns.
 */
package com.norratia.android.testsupport;

import static com.norratia.android.testsupport.WatchSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norratia.android.AuthListener;
import com.norratia.android.Norratia;
import com.norratia.android.ui.NorratiaActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import app.util.CommonUtils;

/** Helpers of the account tests: the watch screen's own profile, views by name, offline, dialogs. */
public final class AccountsSupport {
    private AccountsSupport() { }

    /** The game opens the watch screen; its profile tab and then the profile's settings are tapped. */
    public static ActivityController<NorratiaActivity> openSettings() {
        // The returned controller lets the caller go on driving the activity's lifecycle.
        ActivityController<NorratiaActivity> c = open(startGame(), Norratia::showWatchView);
        NorratiaActivity a = c.get();
        click(a, "tab_profile");
        // Both conditions are needed: the settings view can exist before the profile tab has made
        // it visible.
        waitUntil("the profile tab", () -> view(a, "profile_settings") != null && view(a, "profile_settings").isShown());
        click(a, "profile_settings");
        // Waits for the fragment's view as well as the fragment itself, since clicks on its
        // contents need the view.
        waitUntil("the settings", () -> shown(a, "ProfileSettingsFragment"));
        return c;
    }

    /** The settings' sign-in/sign-out button of the provider row (its id is cleared when bound). */
    public static View signInOutButton(FragmentActivity a) {
        // The button is found by position, child 2 of the first row of settings_items, because its
        // id is cleared. Reordering that row's layout breaks this lookup.
        return ((ViewGroup) ((ViewGroup) view(a, "settings_items")).getChildAt(0)).getChildAt(2);
    }

    /** The fragment in the activity's rootViewContainer. */
    public static Fragment current(FragmentActivity a) {
        // Returns the fragment held by the rootViewContainer, or null when there is none.
        return a.getSupportFragmentManager().findFragmentById(CommonUtils.getResourceId("id", "rootViewContainer"));
    }

    public static boolean shown(FragmentActivity a, String fragmentClass) {
        Fragment f = current(a);
        // False until the fragment has both the expected simple class name and a created view.
        return f != null && f.getClass().getSimpleName().equals(fragmentClass) && f.getView() != null;
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T view(FragmentActivity a, String id) {
        // The cast is unchecked, so a wrong T shows up as a ClassCastException where the caller
        // assigns the result.
        return (T) a.findViewById(CommonUtils.getResourceId("id", id));
    }

    public static void click(FragmentActivity a, String id) {
        // A view name with no matching view ends in a NullPointerException.
        view(a, id).performClick();
    }

    /**
     * Sets the text directly with no key events, so only text watchers see the change.
     */
    public static void type(FragmentActivity a, String id, String text) {
        ((TextView) view(a, id)).setText(text);
    }

    /** No active network from now on (CommonUtils.isNetworkConnected asks the application's manager). */
    public static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** Waits for an alert dialog shown after the call and returns it. */
    public static AlertDialog dialogAfter(Runnable call) {
        // The dialog showing before the call is captured and compared by identity, so an older
        // dialog is never returned as the new one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        call.run();
        // The latest dialog must differ from the earlier one, exist and be showing.
        waitUntil("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public static String message(AlertDialog d) {
        CharSequence m = shadowOf(d).getMessage();
        // Dialogs without a message give "", so callers can compare strings without a null check.
        return m == null ? "" : m.toString();
    }

    public static String title(AlertDialog d) {
        return shadowOf(d).getTitle().toString();
    }

    /** Saves the activity (and the dialog over it, if given) as target/screens/accounts-{name}.png. */
    public static void png(FragmentActivity a, String name) {
        waitUntil("a layout pass", () -> true);
        savePng(a.getWindow().getDecorView(), "accounts-" + name);
    }

    public static void png(AlertDialog d, String name) {
        savePng(d.getWindow().getDecorView(), "accounts-" + name);
    }

    /** Records what the auth listeners are told, as "onAuthChange Norratia false". */
    public static final class Heard implements AuthListener {
        /**
         * Holds calls in the order the auth center delivered them.
         */
        public final List<String> calls = new ArrayList<String>();

        public Heard() {
            // Registering in the constructor means only auth changes after creation are recorded.
            Norratia.getAuthCenter().addListener(this);
        }

        @Override
        public void onAuthChange(String platform, boolean isLoggedIn) {
            calls.add("onAuthChange " + platform + " " + isLoggedIn);
        }

        @Override
        public void onUsernameUpdate(String platform) {
            calls.add("onUsernameUpdate " + platform);
        }
    }
}
