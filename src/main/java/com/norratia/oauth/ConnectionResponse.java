package com.norratia.oauth;

/**
 * Status code and body of an answered OAuthRequest.
 */
public final class ConnectionResponse {
    private final int code;
    private final String body;

    public ConnectionResponse(int code, String body) {
        this.code = code;
        this.body = body;
    }

    /**
     * True for a 2xx status.
     */
    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }

    public String getBody() {
        return body;
    }
}
