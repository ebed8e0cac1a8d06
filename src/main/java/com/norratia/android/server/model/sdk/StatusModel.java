/*
 * A value type keyed on status_code alone; the constants are shared instances, so treat them as
 * read-only even though their fields are public.
 */
package com.norratia.android.server.model.sdk;

/**
 * The server's status for one call. Two statuses are equal when their codes are equal, so a
 * parsed status can be compared with the constants below; the reason text is only for display.
 */
public class StatusModel {
    public static final StatusModel ERROR_CODE_OK = new StatusModel(200, "OK");
    public static final StatusModel ERROR_CODE_INVALID_CREDENTIALS = new StatusModel(401, "Invalid username or password");
    public static final StatusModel ERROR_CODE_USER_NOT_AUTHORIZED = new StatusModel(403, "User not authorized");

    public int status_code;
    public String status_reason;

    public StatusModel() {
    }

    public StatusModel(int statusCode, String statusReason) {
        this.status_code = statusCode;
        this.status_reason = statusReason;
    }

    @Override
    public boolean equals(Object o) {
        // new StatusModel(200, "Done") equals ERROR_CODE_OK, while null or any object that is not
        // a StatusModel gives false.
        return o instanceof StatusModel && ((StatusModel) o).status_code == status_code;
    }

    @Override
    public int hashCode() {
        // Matches equals: equal codes give equal hashes.
        return status_code;
    }
}
