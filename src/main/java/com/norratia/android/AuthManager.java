/*
 * Notifies listeners of provider login and username changes. Both notify methods wrap the listener
 * loop in runOnMainThread, and saveCredentials and clearCredentials end in notifyAuthChange after
 * queuing their preference edits. Registration and the per-notification copy share the instance
 * lock, while the listener calls themselves run outside it.
 */
package com.norratia.android;

import android.os.Handler;
import android.os.Looper;

import org.scribe.model.Token;

import norratia.sdk.core.auth.ShareTargets.OAuthAccount;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Keeps the share targets' OAuth credentials in shared preferences and tells its listeners about
 * login-state and username changes. Listeners are always called on the main thread.
 */
public final class AuthManager {
    /**
     * A set, so a listener added twice still gets one call per change.
     */
    private final HashSet<AuthListener> listeners = new HashSet<AuthListener>();
    /**
     * Posts notifications that are made off the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public synchronized void addListener(AuthListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(AuthListener listener) {
        listeners.remove(listener);
    }

    /**
     * Tells the listeners that the provider's login state changed.
     */
    public void notifyAuthChange(final String providerName, final boolean loggedIn) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The set is copied when the runnable runs, so a listener added after posting but
                // before running is called too.
                for (AuthListener l : copyListeners()) {
                    l.onAuthChange(providerName, loggedIn);
                }
            }
        });
    }

    /**
     * Stores the account's access token under "&lt;name&gt;AccessToken" and
     * "&lt;name&gt;AccessTokenSecret", and reports the target as logged in.
     */
    public void saveCredentials(OAuthAccount account) {
        Token token = account.getAccessToken();
        if (token == null) {
            // Without a token, nothing is stored and no change is reported.
            return;
        }
        // apply writes to disk in the background, but the in-memory preferences already hold the
        // token by the time listeners are told.
        Norratia.getSharedPreferences().edit()
                .putString(account.getName() + "AccessToken", token.getToken())
                .putString(account.getName() + "AccessTokenSecret", token.getSecret())
                .apply();
        notifyAuthChange(account.getName(), true);
    }

    /**
     * Removes the account's stored token and username, and reports the target as logged out.
     */
    public void clearCredentials(OAuthAccount account) {
        Norratia.getSharedPreferences().edit()
                .remove(account.getName() + "AccessToken")
                .remove(account.getName() + "AccessTokenSecret")
                .remove(account.getName() + "Username")
                .apply();
        // Reported even when nothing was stored for this account.
        notifyAuthChange(account.getName(), false);
    }

    /**
     * Tells the listeners that the provider's stored username changed.
     */
    public void notifyUsernameUpdate(final String providerName) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (AuthListener l : copyListeners()) {
                    l.onUsernameUpdate(providerName);
                }
            }
        });
    }

    /**
     * A copy, so a listener may remove itself while being called.
     */
    private synchronized ArrayList<AuthListener> copyListeners() {
        return new ArrayList<AuthListener>(listeners);
    }

    private void runOnMainThread(Runnable r) {
        // On the main thread, listeners run before the notify method returns; from any other
        // thread they run later, in posting order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }
}
