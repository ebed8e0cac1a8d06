/*
 * One-field body that Gson writes as a JSON object holding only the key username.
 */
package com.norratia.android.server.model.sdk;

/**
 * Body of POST /sdk/v1/validate/username.
 */
public class ValidateUsernameRequestEntityModel {
    public String username;

    public ValidateUsernameRequestEntityModel(String username) {
        this.username = username;
    }
}
