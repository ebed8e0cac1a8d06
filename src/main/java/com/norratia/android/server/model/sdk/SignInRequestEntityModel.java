/*
 * Two credential fields that Gson writes as JSON under the keys username and password.
 */
package com.norratia.android.server.model.sdk;

/**
 * Body of POST /sdk/v1/auth/token.
 */
public class SignInRequestEntityModel {
    public String username;
    public String password;

    public SignInRequestEntityModel(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
