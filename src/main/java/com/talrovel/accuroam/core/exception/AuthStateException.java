/*
 * Unchecked IllegalStateException subtype, created only without a message.
 */
package com.talrovel.accuroam.core.exception;

public class AuthStateException extends IllegalStateException {

    public AuthStateException() {
        super();
    }

}
