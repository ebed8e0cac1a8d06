/*
 * Watches the navigations in the login web view and picks out the one to the callback URL. The
 * public constructor serves OAuth 2.0, with a null request token and the code and error
 * parameters. The package constructor lets the OAuth 1.0 subclass pass its own token and parameter
 * names. On a match, shouldOverrideUrlLoading either authorizes the account and starts the
 * access-token and username tasks, or clears the credentials.
 */
package com.norratia.android.ui.components;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norratia.android.Norratia;
import com.norratia.android.OAuthAccessTask;
import com.norratia.android.SaveUsernameTask;
import org.scribe.model.Token;

import norratia.sdk.core.auth.ShareTargets.OAuthAccount;

/**
 * Catches the OAuth 2.0 callback URL in the login web view. With a code it is exchanged for an
 * access token and the username is fetched, both in the background; an error clears the
 * account's credentials. Either way the login screen is closed.
 */
public class BaseOAuth2WebViewClient extends WebViewClient {
    private String callbackUrl;
    private OAuthAccount account;
    private Token requestToken;
    private String grantParam;
    private String refusalParam;
    protected Activity activity;

    public BaseOAuth2WebViewClient(String callbackUrl, OAuthAccount account, Activity activity) {
        this(callbackUrl, account, null, "code", "error", activity);
    }

    /**
     * For OAuth 1.0 (BaseOAuth1WebViewClient): the request token, and the query parameters that
     * carry the grant and the refusal.
     */
    BaseOAuth2WebViewClient(String callbackUrl, OAuthAccount account, Token requestToken,
            String grantParam, String refusalParam, Activity activity) {
        this.callbackUrl = callbackUrl;
        this.account = account;
        this.requestToken = requestToken;
        this.grantParam = grantParam;
        this.refusalParam = refusalParam;
        this.activity = activity;
    }

    /**
     * Returns true only for the callback URL, which is handled here and never loaded.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // A prefix match, so the callback with any query, such as callbackUrl followed by
        // ?code=abc, is caught; with a null callback every page loads normally.
        if (callbackUrl == null || url == null || !url.startsWith(callbackUrl)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String code = uri.getQueryParameter(grantParam);
        // Both conditions must hold: a grant that comes with a refusal parameter, or no grant at
        // all, counts as a refusal.
        if (code != null && uri.getQueryParameter(refusalParam) == null) {
            account.authorize(requestToken, code);
            // Both tasks run on AsyncTask's serial executor, so the username is fetched after
            // the access token.
            new OAuthAccessTask(account, null, requestToken).execute();
            new SaveUsernameTask(account.userInfoRequest(), account).execute();
        } else {
            Norratia.getAuthCenter().clearCredentials(account);
        }
        // Runs on both paths, so the login screen closes as soon as the callback is seen.
        activity.onBackPressed();
        return true;
    }
}
