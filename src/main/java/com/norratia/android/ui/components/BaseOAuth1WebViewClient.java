package com.norratia.android.ui.components;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norratia.android.Norratia;
import com.norratia.android.OAuthAccessTask;
import com.norratia.android.SaveUsernameTask;
import com.norratia.oauth.Token;

import norratia.sdk.core.auth.ShareTargets.OAuthAccount;

/**
 * Catches the OAuth 1.0 callback URL in the login web view. With an oauth_verifier the request
 * token is exchanged for an access token and the username is fetched, both in the background;
 * a denied login clears the account's credentials. Either way the login screen is closed.
 */
public class BaseOAuth1WebViewClient extends WebViewClient {
    private String callbackUrl;
    private OAuthAccount account;
    private Token requestToken;
    protected Activity activity;

    public BaseOAuth1WebViewClient(String callbackUrl, OAuthAccount account, Token requestToken,
            Activity activity) {
        this.callbackUrl = callbackUrl;
        this.account = account;
        this.requestToken = requestToken;
        this.activity = activity;
    }

    /**
     * Returns true only for the callback URL, which is handled here and never loaded.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (callbackUrl == null || url == null || !url.startsWith(callbackUrl)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String verifier = uri.getQueryParameter("oauth_verifier");
        if (verifier != null && uri.getQueryParameter("denied") == null) {
            account.authorize(requestToken, verifier);
            // Both tasks run on AsyncTask's serial executor, so the username is fetched after
            // the access token.
            new OAuthAccessTask(account, null, requestToken).execute();
            new SaveUsernameTask(account.userInfoRequest(), account).execute();
        } else {
            Norratia.getAuthCenter().clearCredentials(account);
        }
        activity.onBackPressed();
        return true;
    }
}
