/*
 * One-field body that Gson writes as a JSON object with the single key email.
 */
package com.norratia.android.server.model.sdk;

/**
 * Body of POST /sdk/v1/validate/email.
 */
public class ValidateEmailRequestEntityModel {
    public String email;

    public ValidateEmailRequestEntityModel(String email) {
        this.email = email;
    }
}
