/*
 * Finishes an OAuth sign-in for one account on an AsyncTask background thread. When a token comes
 * back, it saves that account's credentials through the auth center; otherwise it logs a warning
 * about the developer key and secret.
 */
package com.norratia.android;

import android.os.AsyncTask;

import norratia.sdk.core.auth.ShareTargets.OAuthAccount;
import com.norratia.android.server.fetch.UserFeedApi;
import org.scribe.model.Token;

public final class OAuthAccessTask extends AsyncTask<Void, Void, Void> {
    private OAuthAccount account;
    private Token credentials;
    private Token accessToken;
    private UserFeedApi serverClient;

    public OAuthAccessTask(OAuthAccount account, UserFeedApi serverClient, Token credentials) {
        this.account = account;
        this.serverClient = serverClient;
        this.credentials = credentials;
    }

    private Void completeAccess() {
        try {
            accessToken = account.completeOAuth();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An exception from completeOAuth leaves accessToken null, so a failed call takes the
        // warning branch and nothing is saved.
        if (accessToken != null) {
            Norratia.getAuthCenter().saveCredentials(account);
        } else {
            Norratia.NorratiaLog.logWarn("Unable to complete OAuthAccessTask. Please make sure your developer key and developer secret are set correctly for each share target.");
        }
        return null;
    }

    @Override
    protected final Void doInBackground(Void... params) {
        return completeAccess();
    }
}
