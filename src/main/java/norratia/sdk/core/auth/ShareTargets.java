/*
 * Builds the provider endpoint URLs on the SDK host for the scribe api classes Twitter (OAuth
 * 1.0a) and YouTube (OAuth 2.0). OAuthAccount runs one sign-in in a fixed order. getService
 * supplies the login page, authorize keeps what the callback returned, completeOAuth exchanges it
 * for the access token, and userInfoRequest().send() fetches the username signed with that token.
 * Calling completeOAuth before authorize throws; sending before completeOAuth sends the request
 * unsigned.
 */
package norratia.sdk.core.auth;

import android.net.Uri;

import com.google.gson.JsonParser;
import com.norratia.android.server.request.ServerHosts;

import java.util.Locale;

import org.scribe.builder.api.DefaultApi10a;
import org.scribe.builder.api.DefaultApi20;
import org.scribe.model.OAuthConfig;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

/**
 * The share targets users sign in to with OAuth, and the account object that runs the sign-in.
 */
public final class ShareTargets {

    private ShareTargets() {
    }

    /**
     * The URL of one endpoint of a share target's provider. The endpoints live on the SDK host
     * under /oauth1/&lt;name&gt;/ or /oauth2/&lt;name&gt;/ (the api class's name in lower case):
     * request_token, authorize, access_token and user for 1.0; authorize, token and user for 2.0.
     * The user endpoint answers a JSON object with a "username" field.
     */
    static Uri.Builder endpoint(Class<?> apiClass, String endpoint) {
        // Example: YouTube extends DefaultApi20, giving /oauth2/youtube/token; Twitter does not,
        // giving /oauth1/twitter/request_token. Locale.ENGLISH keeps the lower-casing the same
        // whatever the device's locale.
        return ServerHosts.sdk().path((DefaultApi20.class.isAssignableFrom(apiClass) ? "/oauth2/" : "/oauth1/")
                + apiClass.getSimpleName().toLowerCase(Locale.ENGLISH) + "/" + endpoint);
    }

    /**
     * Twitter, signed in with OAuth 1.0.
     */
    public static final class Twitter extends DefaultApi10a {
        @Override
        public String getRequestTokenEndpoint() {
            return endpoint(Twitter.class, "request_token").build().toString();
        }

        @Override
        public String getAccessTokenEndpoint() {
            return endpoint(Twitter.class, "access_token").build().toString();
        }

        @Override
        public String getAuthorizationUrl(Token requestToken) {
            // The request token travels as the oauth_token query parameter of the authorize page.
            return endpoint(Twitter.class, "authorize").appendQueryParameter("oauth_token", requestToken.getToken())
                    .build().toString();
        }
    }

    /**
     * YouTube, signed in with OAuth 2.0.
     */
    public static final class YouTube extends DefaultApi20 {
        @Override
        public String getAccessTokenEndpoint() {
            return endpoint(YouTube.class, "token").build().toString();
        }

        @Override
        public String getAuthorizationUrl(OAuthConfig config) {
            // Uri.Builder encodes each value; scope is added only when configured.
            Uri.Builder builder = endpoint(YouTube.class, "authorize").appendQueryParameter("response_type", "code")
                    .appendQueryParameter("client_id", config.getApiKey())
                    .appendQueryParameter("redirect_uri", config.getCallback());
            if (config.hasScope()) {
                builder.appendQueryParameter("scope", config.getScope());
            }
            return builder.build().toString();
        }
    }

    /**
     * One sign-in to a share target: the developer's API key and secret for it, and the tokens and
     * username the sign-in yields.
     */
    public static final class OAuthAccount {
        private final OAuthService service;
        private final Class<?> apiClass;
        /**
         * requestToken and verifierOrCode are written by authorize and read by completeOAuth.
         */
        private Token requestToken;
        private String verifierOrCode;
        /**
         * volatile, so a token or username set on one thread is seen by getters on others.
         */
        private volatile Token accessToken;
        private volatile String username;

        /**
         * service is built from apiClass (Twitter or YouTube) and the developer's key and secret,
         * see OAuthRequestBuilder.
         */
        public OAuthAccount(OAuthService service, Class<?> apiClass) {
            this.service = service;
            this.apiClass = apiClass;
        }

        /**
         * The provider's OAuth service: its request token (1.0) and login page, the loginUrl of
         * OAuthLoginFragment.
         */
        public OAuthService getService() {
            return service;
        }

        /**
         * Keeps what the provider's callback returned: OAuth 1.0 passes the request token and the
         * oauth_verifier, OAuth 2.0 passes null and the code.
         */
        public void authorize(Token requestToken, String verifierOrCode) {
            this.requestToken = requestToken;
            this.verifierOrCode = verifierOrCode;
        }

        /**
         * Exchanges what authorize kept for the access token. Throws when the provider refuses.
         */
        public Token completeOAuth() throws Exception {
            // Only the verifier is checked, since the request token is null under OAuth 2.0.
            if (verifierOrCode == null) {
                throw new IllegalStateException("authorize was not called");
            }
            // Stored only once the exchange returns; if it throws, the earlier value stays.
            accessToken = service.getAccessToken(requestToken, new Verifier(verifierOrCode));
            return accessToken;
        }

        /**
         * The request for the signed-in user's details. It is signed with the access token when
         * sent, and a successful answer sets the username.
         */
        public OAuthRequest userInfoRequest() {
            return new OAuthRequest(Verb.GET, endpoint(apiClass, "user").build().toString()) {
                @Override
                public Response send() {
                    // Read once, so the null check and the signing use the same token.
                    Token token = accessToken;
                    if (token != null) {
                        service.signRequest(token, this);
                    }
                    Response response = super.send();
                    // Only a successful answer replaces the username; a failed one leaves the
                    // earlier value.
                    if (response.isSuccessful()) {
                        username = JsonParser.parseString(response.getBody()).getAsJsonObject().get("username").getAsString();
                    }
                    return response;
                }
            };
        }

        /**
         * The share target's name, for example "Twitter".
         */
        public String getName() {
            // The simple class name, so "Twitter" or "YouTube".
            return apiClass.getSimpleName();
        }

        /**
         * Set once the user info request has succeeded; null before.
         */
        public String getUsername() {
            return username;
        }

        /**
         * Set once completeOAuth has succeeded; null before.
         */
        public Token getAccessToken() {
            return accessToken;
        }
    }
}
