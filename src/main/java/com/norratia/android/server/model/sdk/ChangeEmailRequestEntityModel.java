/*
 * Serialized by Gson under its field names, so renaming a field changes the JSON key the server
 * reads.
 */
package com.norratia.android.server.model.sdk;

/**
 * Body of POST /sdk/v1/account/changeemail. code confirms the change; the edit-profile screen
 * sends the account password.
 */
public class ChangeEmailRequestEntityModel {
    public String email;
    public String code;

    public ChangeEmailRequestEntityModel(String email, String code) {
        this.email = email;
        this.code = code;
    }
}
