package com.norratia.oauth;

import java.io.Serializable;

/**
 * An OAuth token and its secret. OAuth 2.0 tokens have an empty secret.
 */
public final class Token implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String token;
    private final String secret;

    public Token(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }

    public String getToken() {
        return token;
    }

    public String getSecret() {
        return secret;
    }
}
