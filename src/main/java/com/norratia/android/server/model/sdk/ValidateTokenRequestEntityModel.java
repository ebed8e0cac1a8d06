/*
 * Sends the stored auth_token back under the same key that AuthTokenModel reads it from.
 */
package com.norratia.android.server.model.sdk;

/**
 * Body of POST /sdk/v1/auth/token/validate.
 */
public class ValidateTokenRequestEntityModel {
    public String auth_token;

    public ValidateTokenRequestEntityModel(String authToken) {
        this.auth_token = authToken;
    }
}
