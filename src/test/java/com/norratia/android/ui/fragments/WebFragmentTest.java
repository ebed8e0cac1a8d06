/*
 * Tests the plain web page fragment and the OAuth login fragment without a working WebView. Each
 * test opens the watch view, shows the fragment with a Bundle of arguments, and calls the web view
 * client's callbacks itself. For sign-in, the provider's authorization page is fetched over HTTP,
 * and the href of its allow or deny link is handed to shouldOverrideUrlLoading. The test then
 * waits for the credentials in shared preferences and for the listener calls recorded by Heard. A
 * test that opens several screens closes each one in its loop, and close ends the last.
 */
package com.norratia.android.ui.fragments;

import static com.norratia.android.testsupport.AccountsSupport.*;
import static com.norratia.android.testsupport.WatchSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norratia.android.Norratia;
import com.norratia.android.SaveUsernameTask;
import com.norratia.android.server.fetch.OAuthRequestBuilder;
import com.norratia.android.testsupport.StandIn;
import com.norratia.android.ui.NorratiaActivity;
import com.norratia.android.ui.util.ViewUtils;
import com.norratia.android.ui.views.CustomWebView;

import norratia.sdk.core.auth.ShareTargets.OAuthAccount;
import norratia.sdk.core.auth.ShareTargets.Twitter;
import norratia.sdk.core.auth.ShareTargets.YouTube;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Token;
import org.scribe.oauth.OAuthService;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.util.CommonUtils;

/**
 * A web page, and OAuth 1.0 and 2.0 sign-in in the login web view against the stand-in's
 * providers. A WebView loads nothing under Robolectric, so the provider's page is fetched here and
 * its links are handed to the fragment's web view client, as the WebView would hand them on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WebFragmentTest extends StandIn.PerClass {
    /**
     * The same callback goes into the built account and into the fragment's arguments, so both
     * sides agree on the redirect target.
     */
    private static final String CALLBACK = "https://game.example/oauth/callback";
    /**
     * Never fetched; used where only the client's handling of links is checked.
     */
    private static final String LOGIN = "https://accounts.example.com/oauth/authorize";
    private ActivityController<NorratiaActivity> screen;

    @Before public void setUp() { StandIn.initSdk(RuntimeEnvironment.getApplication()); }
    @After public void close() { if (screen != null) { screen.get().finish(); screen.pause().stop().destroy(); } }

    /**
     * Index 0 is the OAuth version passed to the fragment, 1 the key and 2 the secret. Any class
     * other than the 1.0 one gets the 2.0 client.
     */
    private static String[] client(Class<?> api) {
        return api == Twitter.class ? new String[] {"1.0", "example-twitter-key", "example-twitter-secret"}
                : new String[] {"2.0", "example-youtube-client", "example-youtube-secret"};
    }

    private static OAuthAccount account(Class<?> api) {
        // Scope is null for the 1.0 provider and profile for the 2.0 one.
        return new OAuthRequestBuilder().setClass(api).setApiKey(client(api)[1]).setApiSecret(client(api)[2])
                .setScope(api == Twitter.class ? null : "profile").setCallback(CALLBACK).build();
    }

    /** The fragment's arguments as its comment lists them; token only for 1.0, scope only for 2.0. */
    private static Bundle args(Class<?> api, String loginUrl, Token token) {
        Bundle b = new Bundle();
        b.putString("loginUrl", loginUrl);
        b.putString("oauth", client(api)[0]);
        b.putSerializable("class", api);
        b.putString("apiKey", client(api)[1]);
        b.putString("apiSecret", client(api)[2]);
        b.putString("callback", CALLBACK);
        // A 1.0 login carries the request token obtained before the page loads; a 2.0 login
        // carries the scope instead.
        if (token != null) b.putSerializable("token", token); else b.putString("scope", "profile");
        return b;
    }

    /** Shows the page in the watch screen (as a web-view notification does) and returns its web view. */
    private WebView show(WebFragment page, Bundle args, boolean online) {
        screen = open(startGame(), Norratia::showWatchView);
        NorratiaActivity a = screen.get();
        // Offline is set before the fragment is shown, so its first load already sees no
        // connection.
        if (!online) offline();
        page.setArguments(args);
        ViewUtils.showFragment(a, page);
        // Matched by the runtime class's simple name, so an OAuthLoginFragment is looked up under
        // its own name.
        waitUntil("the page", () -> shown(a, page.getClass().getSimpleName()));
        // Returns the WebView held inside the CustomWebView frame.
        return ((CustomWebView) view(a, "webView")).getWebView();
    }

    private WebView showLogin(Bundle args, boolean online) {
        return show(new OAuthLoginFragment(), args, online);
    }

    private static Bundle url(String url) {
        Bundle b = new Bundle();
        b.putString("url", url);
        return b;
    }

    @Test
    public void loadsTheUrlWithAnIndicatorUntilTheFirstPageFinishes() {
        String url = server.baseUrl() + "/pages/news";
        WebView web = show(new WebFragment(), url(url), true);
        CustomWebView frame = (CustomWebView) web.getParent();
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // Two children while loading, the web view and the indicator; onPageFinished leaves one.
        assertEquals(2, frame.getChildCount());
        png(screen.get(), "web-loading");

        WebViewClient client = shadowOf(web).getWebViewClient();
        // True means the fragment handles the link, and the web view does not navigate to it.
        assertTrue("links in the page are not followed", client.shouldOverrideUrlLoading(web, server.baseUrl() + "/pages/tournament"));
        client.onPageFinished(web, url);
        assertEquals(1, frame.getChildCount());
    }

    /** The href of the link with this id on the provider's page (no quotes or brackets in it). */
    private static String link(String pageUrl, String id) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(pageUrl).openConnection();
        // A redirect therefore fails the 200 check instead of the test quietly reading another
        // page.
        c.setInstanceFollowRedirects(false);
        assertEquals(200, c.getResponseCode());
        String html;
        try (InputStream in = c.getInputStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The id must come right before the href, with one space and double quotes, as the
        // provider's page writes it.
        Matcher m = Pattern.compile("id=\"" + id + "\" href=\"([^\"]+)\"").matcher(html);
        assertTrue(m.find());
        // Undoes the HTML escaping of ampersands in query strings, so the URL matches what a
        // WebView would pass on.
        return m.group(1).replace("&amp;", "&");
    }

    /** Signs in at the provider's page and checks what the SDK stores and announces. */
    private void signIn(Class<?> api, String name, String username) throws Exception {
        OAuthService service = account(api).getService();
        // Only 1.0 has a request token step; the 2.0 authorization URL is built without one.
        Token requestToken = api == Twitter.class ? service.getRequestToken() : null;
        String loginUrl = service.getAuthorizationUrl(requestToken);
        Heard heard = new Heard();
        WebView web = showLogin(args(api, loginUrl, requestToken), true);
        assertEquals(loginUrl, shadowOf(web).getLastLoadedUrl());
        png(screen.get(), "oauth-login-" + name);

        // Handing over the allow link's target acts as the provider's redirect with its grant; the
        // client takes it and returns true.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link(loginUrl, "allow")));
        SharedPreferences prefs = Norratia.getSharedPreferences();
        // Stored under the provider name plus Username. The wait ends only when the value matches
        // and the update has been announced.
        waitUntil("the username", () -> username.equals(prefs.getString(name + "Username", null))
                && heard.calls.contains("onUsernameUpdate " + name));
        assertTrue(prefs.getString(name + "AccessToken", "").startsWith("at-"));
        assertTrue(heard.calls.contains("onAuthChange " + name + " true"));
        assertFalse("the login screen closes", shown(screen.get(), "OAuthLoginFragment"));
    }

    @Test
    public void oauth1SignInSavesTheCredentialsAndUsername() throws Exception {
        signIn(Twitter.class, "Twitter", "player1_tw");
    }

    @Test
    public void oauth2SignInSavesTheCredentialsAndUsername() throws Exception {
        signIn(YouTube.class, "YouTube", "Player One");
    }

    @Test
    public void refusalsClearTheCredentials() throws Exception {
        SharedPreferences prefs = Norratia.getSharedPreferences();
        // Seeds old values so the refusal can be seen to remove both.
        prefs.edit().putString("YouTubeAccessToken", "old").putString("YouTubeUsername", "old").commit();
        String loginUrl = account(YouTube.class).getService().getAuthorizationUrl(null);
        Heard heard = new Heard();
        WebView web = showLogin(args(YouTube.class, loginUrl, null), true);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link(loginUrl, "deny")));
        waitUntil("the refusal announced", () -> heard.calls.contains("onAuthChange YouTube false"));
        assertFalse(prefs.contains("YouTubeAccessToken") || prefs.contains("YouTubeUsername"));

        // A provider that cannot be reached for the username counts as a refusal.
        prefs.edit().putString("TwitterAccessToken", "old").commit();
        OAuthAccount twitter = account(Twitter.class);
        // The user-info request is built while the SDK host points at an address that cannot be
        // reached. useForSdk restores the server first, but the built request keeps the
        // unreachable address.
        System.setProperty("norratia.sdkHost", "127.0.0.1:1");
        OAuthRequest unreachable = twitter.userInfoRequest();
        server.useForSdk();
        // Failing to fetch the username must remove the stored 1.0 access token.
        new SaveUsernameTask(unreachable, twitter).execute();
        waitUntil("the credentials cleared", () -> !prefs.contains("TwitterAccessToken"));
    }

    @Test
    public void pagesOutsideTheLoginDomainOpenElsewhere() {
        for (Class<?> api : new Class<?>[] {Twitter.class, YouTube.class}) {
            WebView web = showLogin(args(api, LOGIN, api == Twitter.class ? new Token("t", "s") : null), true);
            WebViewClient client = shadowOf(web).getWebViewClient();
            NorratiaActivity a = screen.get();
            // These two https pages stay in the web view: the client returns false and starts no
            // activity.
            assertFalse(client.shouldOverrideUrlLoading(web, "https://help.example.com/page"));
            assertFalse(client.shouldOverrideUrlLoading(web, "https://login.other.org/oauth/approve"));
            assertNull(shadowOf(a).getNextStartedActivity());
            for (String outside : new String[] {"https://other.org/page", "market://details?id=com.example.game", "mailto:help@example.com"}) {
                // Each of these goes to another app: the client returns true and starts one
                // ACTION_VIEW intent carrying the exact URL.
                assertTrue(client.shouldOverrideUrlLoading(web, outside));
                Intent view = shadowOf(a).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, view.getAction());
                assertEquals(outside, view.getDataString());
            }
            // Each pass opens its own screen, so it is closed before the next one opens.
            screen.get().finish(); screen.pause().stop().destroy();
        }
        // The 2.0 client ignores every navigation while its web view is disabled.
        WebView web = showLogin(args(YouTube.class, LOGIN, null), true);
        web.setEnabled(false);
        // With the web view disabled, even the callback returns true and nothing follows from it.
        // After a looper pass the login fragment is still shown.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, CALLBACK + "?code=x"));
        // A condition that holds at once, used only to let the main looper run its queued work.
        waitUntil("a pass of the main looper", () -> true);
        assertTrue(shown(screen.get(), "OAuthLoginFragment"));
    }

    @Test
    public void offlineShowsTheNoConnectionDialogAndLoadsNothing() {
        for (WebFragment page : new WebFragment[] {new WebFragment(), new OAuthLoginFragment()}) {
            Bundle args = page instanceof OAuthLoginFragment ? args(YouTube.class, LOGIN, null) : url(LOGIN);
            // One-element array so the lambda can hand back the web view.
            WebView[] web = new WebView[1];
            AlertDialog d = dialogAfter(() -> web[0] = show(page, args, false));
            // The no-connection dialog appears while the page is shown, and no URL is ever loaded.
            assertEquals(CommonUtils.getStringResource("norratiaNoConnection"), title(d));
            assertNull(shadowOf(web[0]).getLastLoadedUrl());
            screen.get().finish(); screen.pause().stop().destroy();
            // Nulled so close does not shut down the last screen a second time.
            screen = null;
        }
    }
}
