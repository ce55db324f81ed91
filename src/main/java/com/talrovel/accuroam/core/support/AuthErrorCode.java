/*
 * Lists authentication failure reasons, each paired with a fixed numeric code held in a
 * package-visible field.
 */
package com.talrovel.accuroam.core.support;

public enum AuthErrorCode {
    AUTHENTICATION_GENERAL_FAILURE(21),
    PROBE_URL_BLOCKED_BUT_NO_WISPR_DETECTED(38),
    SERVER_REJECTS_CREDENTIALS_MISMATCH(40),
    ACCESS_CONTROLLER_REPORTS_WISPR_ERROR(41),
    POLLING_LIMIT_REACHED(51);

    int code;

    private AuthErrorCode(int code) {
        this.code = code;
    }

}
