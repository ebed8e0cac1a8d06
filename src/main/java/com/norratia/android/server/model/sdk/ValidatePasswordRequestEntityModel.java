/*
 * One-field body that Gson writes as a JSON object with the single key password.
 */
package com.norratia.android.server.model.sdk;

/**
 * Body of POST /sdk/v1/validate/password.
 */
public class ValidatePasswordRequestEntityModel {
    public String password;

    public ValidatePasswordRequestEntityModel(String password) {
        this.password = password;
    }
}
