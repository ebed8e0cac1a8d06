/*
 * Stand-in for the share targets' OAuth 1.0 and 2.0 sign-in providers (sign-in services that
 * cannot be had), served by the server stand-in.
 */
package com.norratia.standin;

import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.norratia.standin.StandInServer.Answer;
import com.norratia.standin.StandInServer.Req;

/**
 * Test stand-in for the SDK's server (which cannot be had): the OAuth 1.0 and 2.0 sign-in
 * providers of the share targets, under /oauth1/{provider}/ and /oauth2/{provider}/ (the table is
 * in StandInServer). The clients (consumer key and secret) and the provider account each signs in
 * as come from the oauth_clients of standin-data.json; the tokens, verifiers and codes it issues
 * are kept in memory. OAuth 1.0 requests must carry a valid HMAC-SHA1 Authorization header; OAuth
 * 2.0 takes what scribe 1.3.7 sends: the token request as a GET with query parameters, answered
 * form-encoded, and the access_token as a query parameter of signed requests.
 */
final class OAuthProvider {
    /** An issued OAuth 1.0 request token, or an access token of either version. */
    private static final class Grant {
        Store.OAuthClient client;
        String secret, callback, verifier;
    }

    /** An issued OAuth 2.0 authorization code. */
    private static final class Code {
        Store.OAuthClient client;
        String redirectUri;
    }

    private final Store store;
    private final Map<String, Grant> requestTokens = new HashMap<>();
    private final Map<String, Grant> accessTokens = new HashMap<>();
    private final Map<String, Code> codes = new HashMap<>();
    private final Set<String> nonces = new HashSet<>();

    OAuthProvider(Store store) {
        this.store = store;
    }

    Answer handle(Req r, boolean oauth2, String provider, String endpoint) {
        String route = r.method + " " + endpoint;
        if (oauth2) {
            switch (route) {
                case "GET authorize": return authorize2(r, provider);
                case "GET token": return token2(r, provider);
                case "GET user": return user2(r, provider);
            }
        } else {
            switch (route) {
                case "POST request_token": return requestToken1(r, provider);
                case "GET authorize": return authorize1(r, provider);
                case "POST access_token": return accessToken1(r, provider);
                case "GET user": return user1(r, provider);
            }
        }
        return new Answer(404, "text/plain", "Not found");
    }

    private Store.OAuthClient client(String provider, String version, String key) {
        for (Store.OAuthClient c : store.oauthClients) {
            if (c.provider.equals(provider) && c.version.equals(version) && c.key.equals(key)) return c;
        }
        return null;
    }

    // ---- OAuth 1.0 ----

    private Answer requestToken1(Req r, String provider) {
        Map<String, String> oauth = authorization1(r);
        Store.OAuthClient client = oauth == null ? null : client(provider, "1.0", oauth.get("oauth_consumer_key"));
        if (client == null || !signature1Valid(r, oauth, client, "")) return refused("invalid consumer or signature");
        if (!oauth.containsKey("oauth_callback")) return refused("oauth_callback missing");
        Grant g = new Grant();
        g.client = client;
        g.secret = Store.newToken("");
        g.callback = oauth.get("oauth_callback");
        String token = Store.newToken("rt-");
        requestTokens.put(token, g);
        // The answer carries only oauth_token and oauth_token_secret; RFC 5849 also has the server
        // return oauth_callback_confirmed=true here.
        return form("oauth_token", token, "oauth_token_secret", g.secret);
    }

    private Answer authorize1(Req r, String provider) {
        String token = r.query.get("oauth_token");
        Grant g = token == null ? null : requestTokens.get(token);
        if (g == null || !g.client.provider.equals(provider)) {
            return Answer.html(400, "Sign-in failed", "<p>Unknown or expired request token.</p>");
        }
        g.verifier = Store.newToken("");
        return page(provider, g.client,
                withQuery(g.callback, "oauth_token", token, "oauth_verifier", g.verifier),
                withQuery(g.callback, "denied", token));
    }

    private Answer accessToken1(Req r, String provider) {
        Map<String, String> oauth = authorization1(r);
        Grant g = oauth == null ? null : requestTokens.get(oauth.get("oauth_token"));
        if (g == null || !g.client.provider.equals(provider) || !g.client.key.equals(oauth.get("oauth_consumer_key"))
                || !signature1Valid(r, oauth, g.client, g.secret)) {
            return refused("invalid request token or signature");
        }
        if (g.verifier == null || !g.verifier.equals(oauth.get("oauth_verifier"))) return refused("invalid oauth_verifier");
        requestTokens.remove(oauth.get("oauth_token"));
        Grant access = new Grant();
        access.client = g.client;
        access.secret = Store.newToken("");
        String token = Store.newToken("at-");
        accessTokens.put(token, access);
        return form("oauth_token", token, "oauth_token_secret", access.secret);
    }

    private Answer user1(Req r, String provider) {
        Map<String, String> oauth = authorization1(r);
        Grant g = oauth == null ? null : accessTokens.get(oauth.get("oauth_token"));
        if (g == null || !g.client.provider.equals(provider) || !g.client.key.equals(oauth.get("oauth_consumer_key"))
                || !signature1Valid(r, oauth, g.client, g.secret)) {
            return refused("invalid access token or signature");
        }
        return userInfo(g.client);
    }

    /** The oauth_* parameters of an "Authorization: OAuth ..." header, or null. */
    private static Map<String, String> authorization1(Req r) {
        String header = r.header("Authorization");
        if (header == null || !header.startsWith("OAuth ")) return null;
        Map<String, String> out = new LinkedHashMap<>();
        // A realm parameter, if sent, lands in this map like the oauth_* ones and is then signed;
        // RFC 5849 leaves realm out of the signature base string.
        for (String part : header.substring(6).split(",")) {
            String[] nv = part.trim().split("=", 2);
            if (nv.length == 2 && nv[1].length() >= 2 && nv[1].startsWith("\"") && nv[1].endsWith("\"")) {
                out.put(StandInServer.decode(nv[0]), StandInServer.decode(nv[1].substring(1, nv[1].length() - 1)));
            }
        }
        return out;
    }

    /**
     * Recomputes the HMAC-SHA1 signature over the method, the base url (as the client addressed
     * it: scheme, Host header, path) and the sorted oauth, query and form parameters.
     */
    private boolean signature1Valid(Req r, Map<String, String> oauth, Store.OAuthClient client, String tokenSecret) {
        // Only HMAC-SHA1 is taken; RFC 5849 also defines PLAINTEXT and RSA-SHA1.
        if (!"HMAC-SHA1".equals(oauth.get("oauth_signature_method")) || !oauth.containsKey("oauth_signature")
                || oauth.get("oauth_nonce") == null || oauth.get("oauth_timestamp") == null) {
            return false;
        }
        List<String> pairs = new ArrayList<>();
        for (Map.Entry<String, String> e : oauth.entrySet()) {
            if (!e.getKey().equals("oauth_signature")) pairs.add(encode(e.getKey()) + "=" + encode(e.getValue()));
        }
        // The query and form maps keep one value per name, the last one parsed, so a repeated
        // parameter is signed once; RFC 5849 signs every occurrence.
        for (Map.Entry<String, String> e : r.query.entrySet()) pairs.add(encode(e.getKey()) + "=" + encode(e.getValue()));
        String type = r.header("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            for (Map.Entry<String, String> e : StandInServer.form(r.text()).entrySet()) {
                pairs.add(encode(e.getKey()) + "=" + encode(e.getValue()));
            }
        }
        Collections.sort(pairs);
        String host = r.header("Host");
        String base = "http://" + (host == null ? "" : host.toLowerCase()) + r.exchange.getRequestURI().getRawPath();
        String baseString = r.method + "&" + encode(base) + "&" + encode(String.join("&", pairs));
        String expected;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec((encode(client.secret) + "&" + encode(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            expected = Base64.getEncoder().encodeToString(mac.doFinal(baseString.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // A nonce is good for one request of its consumer.
        return expected.equals(oauth.get("oauth_signature")) && nonces.add(client.key + " " + oauth.get("oauth_nonce"));
    }

    // ---- OAuth 2.0 ----

    private Answer authorize2(Req r, String provider) {
        Store.OAuthClient client = client(provider, "2.0", r.query.get("client_id"));
        String redirect = r.query.get("redirect_uri");
        if (client == null || redirect == null || !"code".equals(r.query.get("response_type"))) {
            return Answer.html(400, "Sign-in failed", "<p>Unknown client, or redirect_uri or response_type=code missing.</p>");
        }
        Code c = new Code();
        c.client = client;
        c.redirectUri = redirect;
        String code = Store.newToken("code-");
        codes.put(code, c);
        // No state parameter from the request is copied onto either redirect; RFC 6749 sends it
        // back with the code or the error when the request had one.
        return page(provider, client, withQuery(redirect, "code", code), withQuery(redirect, "error", "access_denied"));
    }

    private Answer token2(Req r, String provider) {
        Map<String, String> f = r.query;
        Store.OAuthClient client = client(provider, "2.0", f.get("client_id"));
        // grant_type is never read here; RFC 6749 requires grant_type=authorization_code on this
        // request.
        if (client == null || !client.secret.equals(f.get("client_secret"))) return error2(401, "invalid_client");
        Code c = codes.get(f.get("code"));
        if (c == null || c.client != client || !c.redirectUri.equals(f.get("redirect_uri"))) return error2(400, "invalid_grant");
        codes.remove(f.get("code"));
        Grant g = new Grant();
        g.client = client;
        String token = Store.newToken("at-");
        accessTokens.put(token, g);
        return form("access_token", token);
    }

    private Answer user2(Req r, String provider) {
        Grant g = accessTokens.get(r.query.get("access_token"));
        if (g == null || !g.client.provider.equals(provider) || !g.client.version.equals("2.0")) return error2(401, "invalid_token");
        return userInfo(g.client);
    }

    private static Answer error2(int code, String error) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        return Answer.json(code, o);
    }

    // ---- shared ----

    private Answer userInfo(Store.OAuthClient client) {
        JsonObject o = new JsonObject();
        o.addProperty("username", client.username);
        return Answer.json(200, o);
    }

    /** The provider's sign-in page: an allow link and a deny link, each to the client's callback. */
    private Answer page(String provider, Store.OAuthClient client, String allow, String deny) {
        String app = store.developers.isEmpty() ? "The game" : store.developers.values().iterator().next().app;
        return Answer.html(200, "Sign in with " + provider,
                "<p>" + StandInServer.escape(app) + " asks to sign in as <b>" + StandInServer.escape(client.username) + "</b>.</p>"
                        + "<p><a id=\"allow\" href=\"" + StandInServer.escape(allow) + "\">Allow</a> "
                        + "<a id=\"deny\" href=\"" + StandInServer.escape(deny) + "\">Cancel</a></p>");
    }

    private static Answer refused(String why) {
        return new Answer(401, "text/plain; charset=utf-8", "Refused: " + why);
    }

    private static Answer form(String... nameValues) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < nameValues.length; i += 2) {
            if (b.length() > 0) b.append('&');
            b.append(encode(nameValues[i])).append('=').append(encode(nameValues[i + 1]));
        }
        return new Answer(200, "application/x-www-form-urlencoded", b.toString());
    }

    /** url with the parameters added to its query. */
    private static String withQuery(String url, String... nameValues) {
        StringBuilder b = new StringBuilder(url);
        for (int i = 0; i < nameValues.length; i += 2) {
            b.append(b.indexOf("?") < 0 ? '?' : '&').append(encode(nameValues[i])).append('=').append(encode(nameValues[i + 1]));
        }
        return b.toString();
    }

    /** Percent-encoding of RFC 3986, as OAuth 1.0 requires. */
    private static String encode(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8)
                .replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
