/*
 * Shows a provider's OAuth login page in the fragment's web view and keeps the user inside that
 * provider's domain while they sign in. onCreateView reads the login URL and provider settings
 * from the arguments, builds an OAuthAccount, and installs the OAuth 1.0 or 2.0 web view client
 * that matches the "oauth" argument. Both clients hide the keyboard on each navigation and let
 * their base class act on the URL first. A URL the base class leaves alone stays in the web view
 * only if it shares loginHost's last two host labels or contains "oauth"; "market" links and other
 * off-domain links go to an external app. The page loads only when a network connection is
 * present.
 */
package com.norratia.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.norratia.android.Norratia;
import com.norratia.android.server.fetch.OAuthRequestBuilder;
import com.norratia.android.ui.components.BaseOAuth1WebViewClient;
import com.norratia.android.ui.components.BaseOAuth2WebViewClient;
import com.norratia.android.ui.dialogs.NoConnectionDialog;
import com.norratia.android.ui.util.ViewUtils;
import org.scribe.model.Token;
import app.util.CommonUtils;
import norratia.sdk.core.auth.ShareTargets.OAuthAccount;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * Shows an OAuth login page in a web view.
 * 
 */
public final class OAuthLoginFragment extends WebFragment {
    private String loginHost = "";
    /**
     * Set only when the "oauth" argument is "1.0" or "2.0"; otherwise it stays null.
     */
    private OAuthAccount oauthConfig;

    // Captures the last two labels of a host name.
    private static final Pattern hostPattern = Pattern.compile(".*?([^.]+\\.[^.]+)$");

    /**
     * Arguments read are loginUrl, oauth, class, apiKey, apiSecret, callback and, depending on the
     * version, scope (2.0) or a serialized Token (1.0). Without a "loginUrl" argument nothing is
     * configured or loaded.
     */
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, parent, savedInstanceState);

        webView.setBackgroundColor(Color.WHITE);

        Bundle args = getArguments();

        if (args != null && args.containsKey("loginUrl")) {
            Uri uri = Uri.parse(args.getString("loginUrl"));
            Matcher m = hostPattern.matcher(uri.getHost());

            // matches() needs the whole host to fit the pattern, so a host without a dot, such as
            // "localhost", leaves loginHost as the empty string.
            if (m.matches()) {
                loginHost = m.group(1);
            }

            // With no "oauth" argument, neither OAuth client from this class is installed, but the
            // page is still loaded below.
            if (args.getString("oauth") != null) {
                final String version = args.getString("oauth");

                // The version must equal "2.0" or "1.0" exactly; "2" or "1.0a" falls through to
                // the error log.
                if (version.equals("2.0")) {
                    oauthConfig = new OAuthRequestBuilder()
                            .setClass((Class) args.getSerializable("class"))
                            .setApiKey(args.getString("apiKey"))
                            .setApiSecret(args.getString("apiSecret"))
                            .setScope(args.getString("scope"))
                            .setCallback(args.getString("callback"))
                            .build();
                    webView.setWebViewClient(new OAuth2WebViewClient(args.getString("callback"),
                            oauthConfig, getActivity()));
                } else if (version.equals("1.0")) {
                    oauthConfig = new OAuthRequestBuilder()
                            .setClass((Class) args.getSerializable("class"))
                            .setApiKey(args.getString("apiKey"))
                            .setApiSecret(args.getString("apiSecret"))
                            .setCallback(args.getString("callback"))
                            .build();
                    Token token = (Token) args.getSerializable("token");
                    webView.setWebViewClient(new OAuth1WebViewClient(args.getString("callback"),
                            oauthConfig, token, getActivity()));
                } else {
                    Norratia.NorratiaLog.logError("Error: unknown oauth version " + version);
                }
            }

            // Only when connected does the loading indicator appear and the page load; otherwise
            // the no-connection dialog is shown instead.
            if (CommonUtils.isNetworkConnected()) {
                ViewUtils.showLoading(webView.getWebView());

                webView.loadUrl(args.getString("loginUrl"));
            } else {
                new NoConnectionDialog().show(getActivity().getFragmentManager(), null);
                resetOAuth();
            }
        }

        return v;
    }

    public void resetOAuth() {
        if (oauthConfig != null) {
            OAuthAccount account = oauthConfig;
        }
    }

    /**
     * Used for OAuth 1.0, with the request token passed in through the arguments.
     */
    final class OAuth1WebViewClient extends BaseOAuth1WebViewClient {
        private OAuthLoginFragment outerFragment;

        OAuth1WebViewClient(String callback, OAuthAccount oauthAccount, Token token,
                Activity activity) {
            super(callback, oauthAccount, token, activity);

            outerFragment = OAuthLoginFragment.this;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            ViewUtils.hideLoading(view);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The keyboard is hidden on every navigation attempt, before the base class sees the
            // URL.
            InputMethodManager imm = (InputMethodManager) outerFragment.getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(outerFragment.webView.getWindowToken(), 0);

            // When the base class handles the URL, true stops the web view from loading it and
            // none of the host checks below run.
            if (super.shouldOverrideUrlLoading(view, url)) {
                return true;
            }

            Uri newUri = Uri.parse(url);

            String newHost = "";
            // A link without a host, such as mailto:, matches no host and leaves the login domain.
            Matcher m = hostPattern.matcher(newUri.getHost() == null ? "" : newUri.getHost());
            if (m.matches()) {
                newHost = m.group(1);
            }

            if (newUri.getScheme().equals("market")
                    || (!newHost.equals(outerFragment.loginHost) && !newUri.toString().contains(
                            "oauth"))) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(newUri);
                    activity.startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException ae) {
                    Norratia.NorratiaLog.logError("Could not load activity with uri: " + newUri);
                    return true;
                }
            }
            // False lets the web view load the URL itself.
            return false;
        }
    }

    final class OAuth2WebViewClient extends BaseOAuth2WebViewClient {
        private OAuthLoginFragment outerFragment;

        OAuth2WebViewClient(String callback, OAuthAccount oauthAccount, Activity activity) {
            super(callback, oauthAccount, activity);

            outerFragment = OAuthLoginFragment.this;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // While the web view is disabled, every navigation is swallowed before the keyboard or
            // base-class handling runs.
            if (!view.isEnabled()) {
                return true;
            }

            InputMethodManager imm = (InputMethodManager) outerFragment.getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(outerFragment.webView.getWindowToken(), 0);

            if (super.shouldOverrideUrlLoading(view, url)) {
                return true;
            }

            Uri newUri = Uri.parse(url);

            String newHost = "";
            // A link without a host, such as mailto:, matches no host and leaves the login domain.
            Matcher m = hostPattern.matcher(newUri.getHost() == null ? "" : newUri.getHost());
            if (m.matches()) {
                newHost = m.group(1);
            }

            if (newUri.getScheme().equals("market")
                    || (!newHost.equals(outerFragment.loginHost) && !newUri.toString().contains(
                            "oauth"))) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(newUri);
                    activity.startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException ae) {
                    Norratia.NorratiaLog.logError("Could not load activity with uri: " + newUri);
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            ViewUtils.hideLoading(view);
        }
    }

    /**
     * Sets the inner web view's size. Values are assigned as given, so ViewGroup.LayoutParams
     * constants such as MATCH_PARENT work as well as pixel sizes. requestLayout makes the new
     * parameters take effect.
     */
    public void resizeWebView(int width, int height) {
        ViewGroup.LayoutParams lp = webView.getWebView().getLayoutParams();
        lp.width = width;
        lp.height = height;
        webView.getWebView().requestLayout();
    }
}
