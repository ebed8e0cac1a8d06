package norratia.sdk.core.auth;

import android.net.Uri;

import com.google.gson.JsonParser;
import com.norratia.android.server.request.ServerHosts;
import com.norratia.oauth.ConnectionResponse;
import com.norratia.oauth.OAuthRequest;
import com.norratia.oauth.Token;

import java.io.IOException;
import java.util.Locale;

/**
 * The share targets users sign in to with OAuth, and the account object that runs the sign-in.
 */
public final class ShareTargets {

    private ShareTargets() {
    }

    /**
     * An OAuth provider. A subclass names the provider and its OAuth version and has a public
     * no-arg constructor; OAuthAccount creates it from its class. The endpoints live on the SDK
     * host under /oauth1/&lt;name&gt;/ or /oauth2/&lt;name&gt;/ (name in lower case):
     * request_token, authorize, access_token and user for 1.0; authorize, token and user for 2.0.
     * The user endpoint answers a JSON object with a "username" field.
     */
    public abstract static class OAuthApi {
        private final String name;
        private final boolean oauth2;

        protected OAuthApi(String name, boolean oauth2) {
            this.name = name;
            this.oauth2 = oauth2;
        }

        public final String getName() {
            return name;
        }

        public final boolean isOAuth2() {
            return oauth2;
        }

        /**
         * The URL of one endpoint of this provider, for example "authorize".
         */
        public final String getEndpoint(String endpoint) {
            return ServerHosts.sdk()
                    .path((oauth2 ? "/oauth2/" : "/oauth1/") + name.toLowerCase(Locale.ENGLISH) + "/" + endpoint)
                    .build().toString();
        }
    }

    /**
     * Twitter, signed in with OAuth 1.0.
     */
    public static final class Twitter extends OAuthApi {
        public Twitter() {
            super("Twitter", false);
        }
    }

    /**
     * YouTube, signed in with OAuth 2.0.
     */
    public static final class YouTube extends OAuthApi {
        public YouTube() {
            super("YouTube", true);
        }
    }

    /**
     * One sign-in to a share target: the developer's API key and secret for it, and the tokens and
     * username the sign-in yields.
     */
    public static final class OAuthAccount {
        private final OAuthApi api;
        private final String apiKey;
        private final String apiSecret;
        private final String scope;
        private final String callback;
        private Token requestToken;
        private String verifierOrCode;
        private volatile Token accessToken;
        private volatile String username;

        /**
         * apiClass is an OAuthApi subclass. scope is used by OAuth 2.0 only.
         */
        public OAuthAccount(Class<?> apiClass, String apiKey, String apiSecret, String scope, String callback) {
            try {
                this.api = (OAuthApi) apiClass.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                throw new IllegalArgumentException("Not an OAuthApi class: " + apiClass, e);
            }
            this.apiKey = apiKey;
            this.apiSecret = apiSecret;
            this.scope = scope;
            this.callback = callback;
        }

        /**
         * OAuth 1.0: asks the provider for a request token, to pass to getAuthorizationUrl.
         */
        public Token getRequestToken() throws IOException {
            OAuthRequest request = new OAuthRequest("POST", api.getEndpoint("request_token"));
            request.addOAuthParameter("oauth_callback", callback);
            request.signOAuth1(apiKey, apiSecret, null);
            Uri form = checkedForm(request.send());
            return new Token(form.getQueryParameter("oauth_token"), form.getQueryParameter("oauth_token_secret"));
        }

        /**
         * The provider's login page, the loginUrl of OAuthLoginFragment. requestToken is null for
         * OAuth 2.0.
         */
        public String getAuthorizationUrl(Token requestToken) {
            Uri.Builder builder = Uri.parse(api.getEndpoint("authorize")).buildUpon();
            if (api.isOAuth2()) {
                builder.appendQueryParameter("response_type", "code")
                        .appendQueryParameter("client_id", apiKey)
                        .appendQueryParameter("redirect_uri", callback);
                if (scope != null) {
                    builder.appendQueryParameter("scope", scope);
                }
            } else {
                builder.appendQueryParameter("oauth_token", requestToken.getToken());
            }
            return builder.build().toString();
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
            if (verifierOrCode == null) {
                throw new IllegalStateException("authorize was not called");
            }
            ConnectionResponse response;
            if (api.isOAuth2()) {
                OAuthRequest request = new OAuthRequest("POST", api.getEndpoint("token"));
                request.addBodyParameter("grant_type", "authorization_code");
                request.addBodyParameter("code", verifierOrCode);
                request.addBodyParameter("redirect_uri", callback);
                request.addBodyParameter("client_id", apiKey);
                request.addBodyParameter("client_secret", apiSecret);
                response = request.send();
                if (!response.isSuccessful()) {
                    throw new IOException("Token request refused: " + response.getBody());
                }
                String token = JsonParser.parseString(response.getBody()).getAsJsonObject().get("access_token").getAsString();
                accessToken = new Token(token, "");
            } else {
                OAuthRequest request = new OAuthRequest("POST", api.getEndpoint("access_token"));
                request.addOAuthParameter("oauth_verifier", verifierOrCode);
                request.signOAuth1(apiKey, apiSecret, requestToken);
                Uri form = checkedForm(request.send());
                accessToken = new Token(form.getQueryParameter("oauth_token"), form.getQueryParameter("oauth_token_secret"));
            }
            return accessToken;
        }

        /**
         * The request for the signed-in user's details. It is signed with the access token when
         * sent, and a successful answer sets the username.
         */
        public OAuthRequest userInfoRequest() {
            return new OAuthRequest("GET", api.getEndpoint("user")) {
                @Override
                public ConnectionResponse send() throws IOException {
                    Token token = accessToken;
                    if (token != null) {
                        if (api.isOAuth2()) {
                            signBearer(token);
                        } else {
                            signOAuth1(apiKey, apiSecret, token);
                        }
                    }
                    ConnectionResponse response = super.send();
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
            return api.getName();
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

        /**
         * A form-encoded answer (OAuth 1.0 token endpoints) as a Uri to read parameters from.
         */
        private static Uri checkedForm(ConnectionResponse response) throws IOException {
            if (!response.isSuccessful()) {
                throw new IOException("Token request refused: " + response.getBody());
            }
            return new Uri.Builder().encodedQuery(response.getBody()).build();
        }
    }
}
