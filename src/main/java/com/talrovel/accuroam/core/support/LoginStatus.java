/*
 * Enumerates login outcomes, each tagged with a numeric code from 1 to 4 in a package-visible
 * field.
 */
package com.talrovel.accuroam.core.support;

public enum LoginStatus {
    LOGIN_NOT_COMPLETE(1),
    LOGIN_COMPLETE_WITH_USERNAME_PASSWORD(2),
    LOGIN_COMPLETE_WITH_NO_USERNAME_PASSWORD(3),
    LOGIN_COMPLETE_SERVER_REJECTS_CREDENTIALS_MISMATCH(4);

    int code;

    private LoginStatus(int code) {
        this.code = code;
    }
}
