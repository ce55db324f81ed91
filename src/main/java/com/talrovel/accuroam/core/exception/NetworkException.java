/*
 * Checked exception with only a no-argument constructor, so no message.
 */
package com.talrovel.accuroam.core.exception;

public class NetworkException extends Exception {

    public NetworkException() {
        super();
    }

}
