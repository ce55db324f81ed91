/*
 * Checked exception with a message; subtractBox throws it for cases it treats as already handled.
 */
package com.talrovel.client.utils;

public class SplitCaseException extends Exception {
    public SplitCaseException(String message) {
        super(message);
    }
}
