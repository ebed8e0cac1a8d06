/*
 * Reuses the OAuth 2.0 callback handling with the request token passed on, the grant read from
 * oauth_verifier, and any denied parameter treated as a refusal.
 */
package com.norratia.android.ui.components;

import android.app.Activity;

import org.scribe.model.Token;

import norratia.sdk.core.auth.ShareTargets.OAuthAccount;

/**
 * Catches the OAuth 1.0 callback URL in the login web view. With an oauth_verifier the request
 * token is exchanged for an access token and the username is fetched, both in the background;
 * a denied login clears the account's credentials. Either way the login screen is closed.
 */
public class BaseOAuth1WebViewClient extends BaseOAuth2WebViewClient {

    public BaseOAuth1WebViewClient(String callbackUrl, OAuthAccount account, Token requestToken,
            Activity activity) {
        super(callbackUrl, account, requestToken, "oauth_verifier", "denied", activity);
    }
}
