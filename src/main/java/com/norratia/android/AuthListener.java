/*
 * Callback pair for AuthManager, which passes each provider by its name as platform.
 */
package com.norratia.android;

/**
 * Hears login-state and username changes of the login and share-target providers. Called on the
 * main thread.
 */
public interface AuthListener {

    void onAuthChange(String platform, boolean isLoggedIn);

    void onUsernameUpdate(String platform);
}
