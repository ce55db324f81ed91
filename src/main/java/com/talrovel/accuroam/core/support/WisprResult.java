/*
 * Enumerates connection and WISPr outcomes, each carrying a numeric code from 0 to 4.
 */
package com.talrovel.accuroam.core.support;

public enum WisprResult {
    SUCCESS_WITHOUT_WISPR(0),
    SUCCESS_WITH_WISPR(1),
    WISPR_FAILED(2),
    ASSOCIATION_FAILED(3),
    FAILED_OTHER(4);

    int code;

    private WisprResult(int code) {
        this.code = code;
    }

}
