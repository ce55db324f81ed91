/*
 * Checked exception that carries an optional message and no cause.
 */
package com.talrovel.accuroam.core.exception;

public class AccuroamException extends Exception {

    public AccuroamException() {
        super();
    }

    public AccuroamException(String message) {
        super(message);
    }

}
