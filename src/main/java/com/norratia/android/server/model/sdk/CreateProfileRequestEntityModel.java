/*
 * Carries the new account's username, email and password as plain fields, named after the JSON
 * keys that Gson writes.
 */
package com.norratia.android.server.model.sdk;

/**
 * Body of POST /sdk/v1/account/.
 */
public class CreateProfileRequestEntityModel {
    public String username;
    public String email;
    public String password;

    public CreateProfileRequestEntityModel(String username, String email, String password) {
        this.username = username;
        this.email = email;
        this.password = password;
    }
}
