package com.norratia.oauth;

import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * A GET or POST request to an OAuth provider, signed either with an OAuth 1.0 HMAC-SHA1
 * Authorization header or with an OAuth 2.0 bearer token.
 */
public class OAuthRequest {
    private static final SecureRandom random = new SecureRandom();

    private final String method;
    private final String url;
    private final Map<String, String> bodyParameters = new LinkedHashMap<String, String>();
    private final Map<String, String> oauthParameters = new LinkedHashMap<String, String>();
    private String authorization;

    /**
     * method is "GET" or "POST".
     */
    public OAuthRequest(String method, String url) {
        this.method = method;
        this.url = url;
    }

    /**
     * A form parameter of a POST body.
     */
    public void addBodyParameter(String name, String value) {
        bodyParameters.put(name, value);
    }

    /**
     * An extra oauth_* parameter for the OAuth 1.0 header, such as oauth_verifier or
     * oauth_callback. Add it before signOAuth1.
     */
    public void addOAuthParameter(String name, String value) {
        oauthParameters.put(name, value);
    }

    /**
     * Signs with OAuth 1.0 HMAC-SHA1: the signature covers the method, the URL without its query,
     * and every oauth, query and body parameter. token is null when there is none yet (request
     * token step).
     */
    public void signOAuth1(String consumerKey, String consumerSecret, Token token) {
        Map<String, String> oauth = new LinkedHashMap<String, String>(oauthParameters);
        oauth.put("oauth_consumer_key", consumerKey);
        oauth.put("oauth_nonce", Long.toHexString(random.nextLong()));
        oauth.put("oauth_signature_method", "HMAC-SHA1");
        oauth.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        if (token != null) {
            oauth.put("oauth_token", token.getToken());
        }
        oauth.put("oauth_version", "1.0");

        // Parameters are sorted by encoded name, then value.
        List<String> pairs = new ArrayList<String>();
        for (Map.Entry<String, String> e : oauth.entrySet()) {
            pairs.add(encode(e.getKey()) + "=" + encode(e.getValue()));
        }
        for (Map.Entry<String, String> e : bodyParameters.entrySet()) {
            pairs.add(encode(e.getKey()) + "=" + encode(e.getValue()));
        }
        URI uri = URI.create(url);
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                String[] nv = pair.split("=", 2);
                pairs.add(encode(decode(nv[0])) + "=" + encode(nv.length > 1 ? decode(nv[1]) : ""));
            }
        }
        Collections.sort(pairs);
        StringBuilder normalized = new StringBuilder();
        for (String pair : pairs) {
            if (normalized.length() > 0) {
                normalized.append('&');
            }
            normalized.append(pair);
        }
        String baseUrl = uri.getScheme().toLowerCase() + "://" + uri.getRawAuthority().toLowerCase() + uri.getRawPath();
        String baseString = method.toUpperCase() + "&" + encode(baseUrl) + "&" + encode(normalized.toString());
        String key = encode(consumerSecret) + "&" + (token != null ? encode(token.getSecret()) : "");
        oauth.put("oauth_signature", hmacSha1(key, baseString));

        StringBuilder header = new StringBuilder("OAuth ");
        boolean first = true;
        for (Map.Entry<String, String> e : oauth.entrySet()) {
            if (!first) {
                header.append(", ");
            }
            header.append(encode(e.getKey())).append("=\"").append(encode(e.getValue())).append('"');
            first = false;
        }
        authorization = header.toString();
    }

    /**
     * Signs with an OAuth 2.0 bearer token.
     */
    public void signBearer(Token token) {
        authorization = "Bearer " + token.getToken();
    }

    /**
     * Sends the request and waits for the answer.
     */
    public ConnectionResponse send() throws IOException {
        HttpRequestBase request;
        if ("POST".equalsIgnoreCase(method)) {
            HttpPost post = new HttpPost(url);
            List<NameValuePair> form = new ArrayList<NameValuePair>();
            for (Map.Entry<String, String> e : bodyParameters.entrySet()) {
                form.add(new BasicNameValuePair(e.getKey(), e.getValue()));
            }
            post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
            request = post;
        } else {
            request = new HttpGet(url);
        }
        if (authorization != null) {
            request.addHeader("Authorization", authorization);
        }
        HttpResponse response = new DefaultHttpClient().execute(request);
        String body = response.getEntity() != null ? EntityUtils.toString(response.getEntity(), "UTF-8") : "";
        return new ConnectionResponse(response.getStatusLine().getStatusCode(), body);
    }

    /**
     * Percent-encoding of RFC 3986, as OAuth 1.0 requires.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8")
                    .replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hmacSha1(String key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
            byte[] raw = mac.doFinal(data.getBytes("UTF-8"));
            return Base64.encodeToString(raw, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
